/*
 * Reads the authorization reply from the socket held by the ResponseReader2 base class and pulls
 * three values out of the XML by plain string search. parseResponse(int) reads chunks until one of
 * these happens: header end plus content length is reached, the stream ends, the listener cancels,
 * or the timeout passes. Along the way it reports progress. At the end it makes one onEvent call
 * with the result, hash and error text, and returns the error text.
 */
package app.catalog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResponseReader extends ResponseReader2
{
    /**
     * Filled by the string parser; these stay empty when the reply fails before parsing.
     */
    private String authResult = "";
    private String hash = "";
    /**
     * The local variable of the same name in parseResponse(String, ResponseHeader) shadows this
     * field.
     */
    private String error = "";
	
	// parse response data
	private String parseResponse(String xmlString, ResponseHeader header)
	{
		// initialise
		String error = "";
		
		// parse xml
		try
		{
			// result
			authResult = extractTag(xmlString, "Auth_OResult");
			hash = extractTag(xmlString, "nHash");
			error = extractTag(xmlString, "sError");
		}
		catch (Exception e)
		{
			error = "ERROR white getting response: " + e.getLocalizedMessage();
		}
		
		return error;
	}
	
    // extract tag from string
    private String extractTag(String sData, String sTag)
    {
    	String sStartTag = "<" + sTag + ">";
    	String sCloseTag = "</" + sTag + ">";
    	String sValue = "";
    	
    	// Only the first occurrence counts, and tags with attributes do not match; for example,
    	// <nHash>12</nHash> gives 12, while <nHash a="1">12</nHash> gives an empty string.
    	int i = sData.indexOf(sStartTag);
    	if (i >= 0)
    	{
    		// The close tag is searched for from the open tag's position; a missing close tag
    		// gives an empty value.
    		int j = sData.indexOf(sCloseTag, i);
    		if (j >= 0)
    		{
    			int n = sStartTag.length();
    			sValue = sData.substring(i + n, j);
    		}
    	}

    	return sValue;
    }
    

	// read response
	@Override
	protected String parseResponse(int iTimeout) 
	{
        // initialise
        long tesStartTime = System.currentTimeMillis();
        boolean bTimeout = false;
        boolean bError = false;
        boolean bCancel = false;
        boolean bInteger = false;
        long iSoFar = 0;
        int iNextByte = 0;
        // 10 KB read buffer.
        byte[] buf = new byte[1024 * 10];
        ResponseHeader header = new ResponseHeader();
        ByteArrayOutputStream oBuilder = new ByteArrayOutputStream(); 
		
        // read response
		InputStream oStream = null;
		try
		{
			oStream = socket.getInputStream();
		
	        // read data
	        while (!bTimeout)
	        {
	        	iNextByte = oStream.read(buf, 0, 1024 * 10);
	        	if (iNextByte == -1)
	        	{
	        		// A stream that ends before the expected length counts as a read error, even
	        		// if some data arrived.
	        		bError = true;
	        		break;
	        	}
	        	else
	        	{	        
		            // read header if necessary
		            if (!bInteger)
		            {
		            	// Headers are parsed from the first chunk only; if parseHeaders returns
		            	// false the loop stops, and the reply is reported as an error below.
		            	bInteger = parseHeaders(buf, header);
		            	if (!bInteger) break;
		            	
		            	// inform listener bytes available
		            	if (listener != null) listener.onProgress(header.end, header.contentLength);
		            }
		            
		            // build response (its bytes, decoded as a whole once read)
		            oBuilder.write(buf, 0, iNextByte);
		            		            
		            // total bytes received this far
		            iSoFar += iNextByte;
		            
		            // report progress, listener may cancel
		            if (listener != null) bCancel = listener.shouldRender((float)iSoFar / (header.end + header.contentLength));
		            // shouldRender gets the fraction read so far; for example, 500 bytes read with
		            // header end 200 and content length 800 gives 0.5. Returning true cancels the
		            // read.
		            if (bCancel) break;
		            
		            // done ?
		            if (iSoFar >= (header.end + header.contentLength)) break;
		            
		        	// calculate time so far and check for timeout (i.e. > response timeout)
		        	long lTime = (System.currentTimeMillis() - tesStartTime);
		        	// iTimeout is in seconds and is checked only after a read returns, so a read
		        	// that blocks is not cut short here.
		        	if (lTime > (iTimeout * 1000)) bTimeout = true;
	        	}
	        }
	        
	        socket.close();
		}
		 catch (Exception e)
		 {
			 try { socket.close(); } catch (Exception x) { }
			 if (listener != null) listener.onEvent("", "", "Error: " + e.getLocalizedMessage());
			 // On an exception the listener gets an error event and the message is returned; no
			 // final result event follows.
			 return e.getLocalizedMessage();
		 }
		
		
        // response
        String sResult = new String(oBuilder.toByteArray(), StandardCharsets.UTF_8);
        
        // check for timeout
        if (bTimeout)
        {
        	// The checks run in this order, so a timeout wins over other flags, and only a
        	// complete, uncancelled read is parsed.
        	error = "\nError: response timed out.";
        }
        else if (bError)
        {
        	error = "\nError: Socket reading error.";
        }
        else if (!bInteger)
        {
        	error = "\nError: Unable to decrypt song";
        }
        else if (bCancel)
        {
        	error = "\nError: Interrupted by user.";
        }       
        else
        {    
        	// parse meta-data
        	error = parseResponse(sResult, header);
        }
        
		// result
		if (listener != null) listener.onEvent(authResult, hash, error);
		// An empty return means the reply was read in full and carried no sError value.
		return error;
	}
}

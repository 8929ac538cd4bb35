/*
 * Reads the raw reply to an AuthRemoved request from the inherited socket and pulls tag values out
 * of it. parseResponse(int) reads chunks of up to 10240 bytes, and the first chunk must pass
 * parseHeaders. Reading stops when header.end plus header.contentLength bytes have arrived, the
 * stream ends, the time limit passes or the listener cancels. Only a complete, uncancelled read is
 * decoded as UTF-8 and passed to the private parseResponse, whose sError text becomes the result;
 * every other outcome sets a fixed error line.
 */
package app.catalog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AuthRemovedReader extends ResponseReader2 {

	private String authRemovedResponse="";
	private String result="";
	
	
	/**
	 * Returns the sError text, or "" when that tag is absent; the AuthRemovedResponse value is
	 * only stored in its field. A failure while scanning becomes the returned error text instead.
	 */
	private String parseResponse(String resp,ResponseHeader header) {
		String error="";
		
		try {
			// Capture main values of interest
			authRemovedResponse=extractTagValue(resp,"AuthRemovedResponse");
			error=extractTagValue(resp,"sError");
		}
		catch (Exception e) {
			error="ERROR white getting response: " + e.getLocalizedMessage();
		}
		return error;	
	}
	
	/**
	 * Returns the text between the first <name> and the first </name> after it, or "" if either is
	 * missing; for example sError on "<sError>Bad</sError>" gives "Bad". A tag written with
	 * attributes does not match the exact start tag.
	 */
	private String extractTagValue(String text,String name) {
		String result="";
		
		String stag = "<"+name +">";
		String etag = "</"+name +">";
		int but =text.indexOf(stag);
		if (but>=0) {
			int eut=text.indexOf(etag, but);
			if (eut>=0)
				result=text.substring(but+stag.length(), eut);
		}
		return result;
	}
	
	@Override
	protected String parseResponse(int timeoutInSecs) {
		long start=System.currentTimeMillis();
		
		byte buffer[]=new byte[10240];
		ResponseHeader header=new ResponseHeader();
		ByteArrayOutputStream output=new ByteArrayOutputStream();
		int count;
		
		boolean decrypted=false;			// Has the response been succesfully decrypted,
		boolean socketError=false;			// Did the stream end before the whole response arrived?
		boolean abnormalTimeout=false;
		boolean cancelled=false;
		long	n=0;
		
		try {
			InputStream inputStream = socket.getInputStream();
			while (!abnormalTimeout) {
				count = inputStream.read(buffer, 0, 10240);
				if (count == -1) {
					socketError=true;
					break;
				}
				if (!decrypted) {
					// Headers are parsed on the first chunk only; if they fail, the loop stops and
					// the result reports the decrypt error.
					decrypted=parseHeaders(buffer,header);
					if (!decrypted) break;
					if (this.listener!=null)
						this.listener.onProgress(header.end,header.contentLength);
				}
				// The bytes are kept and decoded as a whole, so a multi-byte UTF-8 character split
				// across reads stays whole.
				output.write(buffer, 0, count);
				n+=count;
				if (this.listener!=null) {
					// Progress over the whole reply: with header.end 200 and contentLength 800,
					// 500 bytes read gives 0.5.
					float fraction=(float)n/(float)(header.end+header.contentLength);
					cancelled=this.listener.shouldRender(fraction);
				}
				if (cancelled)
					break;
				if (n>=header.end+header.contentLength)		// Is this the end of the response?
					break;
				long now=System.currentTimeMillis();
				// The limit is checked only after a read returns, so a read that blocks is not cut
				// short by it.
				abnormalTimeout=((now-start)>timeoutInSecs*1000); 
			}
			socket.close ();
		}
		catch (Exception e) {
			try { socket.close(); } catch (Exception x) { }
			if (this.listener!=null) {
				this.listener.onEvent("","","Error: " + e.getLocalizedMessage ());
			}
			
			// On an exception the message is returned directly and the result field keeps its
			// earlier value.
			return e.getLocalizedMessage ();
		}
		// Assign the result
		if (abnormalTimeout) 
			result="\nError: response timed out.";
		else
		if (socketError) 
			result="\nError: Socket reading error.";
		else
		if (!decrypted)
			result="\nError: Unable to decrypt song";
		else
		if (cancelled)
			result="\nError: Interrupted by user.";
		else
			result=this.parseResponse(new String(output.toByteArray(), StandardCharsets.UTF_8),header);

		return result;	
	}

}

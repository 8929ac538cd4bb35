/*
 * Runs a document authorization request off the UI thread and reports the outcome to an optional
 * ScanListener. doInBackground takes six strings in a fixed order (document ID, OS ID, disk ID,
 * code, version, file name) and logs them. It then uses JavelinGlobal.useSoapClient() to pick one
 * of two paths: a ksoap2 call built through RequestFactory, or a hand-built request sent by a
 * ResponseReader. Both paths send the same five named properties to the Auth_O method, and the
 * file name is only logged. The listener field is read on the background thread, so set it before
 * the task executes.
 */
package app.catalog;

import android.os.AsyncTask;

import com.fennotia.javelin3.JavelinGlobal;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Vector;

import soap.SoapTransport;

public class AuthTask extends AsyncTask<String, String, String>
{
	/**
	 * Receives the onEvent calls from both paths; while null, results are only logged and
	 * returned.
	 */
	ScanListener listener = null;
    
	
	/**
	 * params must hold at least six values; fewer throws ArrayIndexOutOfBoundsException on the
	 * background thread.
	 */
	@Override
	protected String doInBackground(String... params)
	{
		// get params
	 	String  sDocID = params[0];
	 	String  sOSID = params[1];
	 	String  sDiskID = params[2];
	 	String  sCode = params[3];
	 	String  sVersion = params[4];
	 	String sFileName = params[5];
	 	
	 	// status
	 	LogWriter.logThrottled("Authorization start"); 
	 	LogWriter.logThrottled("DocID: " + sDocID); 
	 	LogWriter.logThrottled("OSID: " + sOSID); 
	 	LogWriter.logThrottled("DiskID: " + sDiskID); 
	 	LogWriter.logThrottled("Code: " + sCode); 
	 	LogWriter.logThrottled("Ver: " + sVersion); 
	 	LogWriter.logThrottled("File: " + sFileName); 
	 	
	 	// choose method
	 	return JavelinGlobal.useSoapClient() ? authorizeSoap(sDocID, sOSID, sDiskID, sCode, sVersion) : authorizeStandard(sDocID, sOSID, sDiskID, sCode, sVersion);
	}
 
	
	// Soap approach (using ksoap)
	private String authorizeSoap(String sDocID, String sOSID, String sDiskID, String sCode, String sVersion)
	{
		// initialise
		String sError = "";
		
		// define necessary constants
		String NAMESPACE = JavelinGlobal.getSoapNamespace();
		String URL = JavelinGlobal.getServiceUrl();  
		LogWriter.logThrottled("KSOAP authorization");    
		 		 		
		// construct request
		SoapObject request = new SoapObject(NAMESPACE, "Auth_O");
				
		// create parameters
		request.addProperty("s1", sOSID);		
		// Same names and order as in authorizeStandard: the disk ID goes as dw1 and the document
		// ID as dw2.
		request.addProperty("dw1", sDiskID);
		request.addProperty("dw2", sDocID);
		request.addProperty("sCode", sCode);
		request.addProperty("sVersion", sVersion);
		
		// create envelope and transport
		SoapSerializationEnvelope envelope = RequestFactory.createEnvelope(request);
		// 60000 ms timeout for the SOAP call.
		SoapTransport transport = RequestFactory.createTransport(URL, 60000);

		
		try
		{
            // perform authorisation
			transport.call(NAMESPACE + "Auth_O", envelope);
             
			// get response
			Object result = envelope.getResponse();
			// A response that is not a Vector falls through to the final listener call with sError
			// still empty, so the method returns an empty string.
			if (result instanceof Vector<?>)
			{					
				Vector<?> results = (Vector<?>)result;
				SoapPrimitive response1 = null;
				SoapPrimitive response2 = null;
 				SoapObject response = null;

				// error response
				if (results.size() == 2)
				{
					 // items                         	
             	    response1 = (SoapPrimitive)results.get(0);
					response2 = (SoapPrimitive)results.get(1);
					
					// display message
					LogWriter.logThrottled("ERROR: " + response1.toString() + "   " + response2.toString());
					// A two-item reply goes to onEvent's second and third arguments with an empty
					// first, and the method still returns "OK", so the listener event is where the
					// error shows.
					if (listener != null) listener.onEvent("", response1.toString(), response2.toString());
					return "OK";
				}
				else if (results.size() == 3)
				{
					// status 
					LogWriter.logThrottled("Authorisation successful");
					
					// items                         	
             	    response1 = (SoapPrimitive)results.get(0);
					response2 = (SoapPrimitive)results.get(1);
					// The third item is cast but only the first two reach the listener; an item of
					// another type throws ClassCastException, which the catch below turns into an
					// error.
					response = (SoapObject)results.get(2);
					
					// status
					if (listener != null) listener.onEvent(response1.toString(), response2.toString(), "");
					return "OK";
				}
				else
				{
					// Any other item count is reported as a generic error by the listener call
					// below.
					sError = "ERROR: Unable to authorize document";
				}
			}
		}
		catch (Exception e) 
		{
			// Transport failures and cast failures end here; the message becomes both the return
			// value and the third onEvent argument.
			sError = "ERROR: " + e.getLocalizedMessage();  
			LogWriter.logThrottled("ERROR: " + e.toString());
		}
		
		// display response
		if (listener != null) listener.onEvent("", "", sError);
		LogWriter.logThrottled("ERROR RESPONSE: " + sError);
		 	
		return sError;
	}
	
	
	// Soap approach (using device standard http comms)
	private String authorizeStandard(String sDocID, String sOSID, String sDiskID, String sCode, String sVersion)
	{
		// initialise
		String sResponse = "";
		
		// process
		ResponseReader2 reader = new ResponseReader();
		LogWriter.logThrottled("Standard Comms");
			 	
	 	// build request
	 	reader.webPath = JavelinGlobal.getServiceUrl();
        reader.methodName = "Auth_O";
        reader.namespace = JavelinGlobal.getSoapNamespace();
        reader.host = JavelinGlobal.getHost();
        // As in the SOAP path, the action is the namespace followed directly by the method name.
        reader.soapAction = JavelinGlobal.getSoapNamespace() + "Auth_O";
        // The reader receives the listener and makes the onEvent calls for this path; this method
        // never calls onEvent itself.
        reader.setListener(listener);
		        
        // parameters
   		reader.addParam("s1", sOSID);		
   		reader.addParam("dw1", sDiskID);
   		reader.addParam("dw2", sDocID);
   		reader.addParam("sCode", sCode);
   		reader.addParam("sVersion", sVersion);
   		
   		try
   		{
   			sResponse = reader.send();
   			LogWriter.logThrottled("Response: " + sResponse);
   		}
   		catch(Exception e)
   		{
   			// getLocalizedMessage may return null, so this path can return null on failure.
   			sResponse = e.getLocalizedMessage();
   			LogWriter.logThrottled("ERROR: " + e.toString());
   		}
   		
   		// done
		return sResponse;
	}
	
	
	public void setListener(ScanListener listener)
	{
		this.listener = listener;
	}
}

/*
 * Checks a code for a document on the server in the background. doInBackground takes the document
 * ID and the code as its first two parameters, waits 2 seconds, then sends a CheckCode SOAP
 * request. checkCode leaves an integer in resultCode and returns text, and onPostExecute passes
 * both to the listener. A two-element reply supplies the code and text from the server; other
 * outcomes get local negative codes: -108 for a reply that is not a vector, -100 for three
 * elements, -101 for any other size and -102 for an exception.
 */
package app.catalog;

import android.content.Context;
import android.os.AsyncTask;

import com.fennotia.javelin3.JavelinGlobal;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.util.Vector;

import soap.SoapTransport;

public class CheckCodeTask extends AsyncTask<String, String, String> {
	private Context 				context=null;
	private boolean 				cancelled=false;
	private AuthResultListener 		listener 	 =null;
	private boolean					ready=true;
	private int 					resultCode = 0;		// Result from calling 'CheckCode'
	
	private String checkCode(String docId,String sPassword) {
		// Reset at the start of every call, so a value from an earlier check does not carry over.
		resultCode=-200;
		String namespace = JavelinGlobal.getSoapNamespace();
		
		String servicePath = JavelinGlobal.getServiceUrl();
		String soapAction = namespace + "CheckCode"; 
		SoapObject request = new SoapObject(namespace, "CheckCode");

		request.addProperty("nDocID"	,docId);
		request.addProperty("sCode"		,sPassword);
		
		SoapSerializationEnvelope envelope = RequestFactory.createEnvelope(request);
		SoapTransport transport = RequestFactory.createTransport(servicePath, 60000);

		try {
			transport.call(soapAction, envelope);
			Object response = envelope.getResponse();

			if (!(response instanceof Vector<?>)) {
				this.resultCode=-108;
				return "ERROR: Invalid server response";
			}
			@SuppressWarnings("unchecked")
			Vector<SoapPrimitive> v2 = (Vector<SoapPrimitive>) response;
			if (v2 == null){
				this.resultCode=-109;
				return "ERROR: Invalid server response";
			}
			if (v2.size()==2) {
				SoapPrimitive pSTo = (SoapPrimitive) v2.get(0);
				SoapPrimitive pS = (SoapPrimitive) v2.get(1);

				// The first element is parsed as an integer; text that is not a number throws
				// NumberFormatException, which the catch turns into -102.
				this.resultCode=Integer.parseInt(pSTo.toString());		// Result of calling 'CheckCode'
				return pS.toString();
			}
			else
			if (v2.size()==3) {
				this.resultCode=-100;
				return "ERROR: Invalid server response";
			}
			else {
				this.resultCode=-101;
				String err="ERROR: Unable to authorize document";
				LogWriter.logThrottled("ERROR RESPONSE: " + err);
				return err;
			}
		} catch (Exception ex) {
			this.resultCode=-102;
			String err="ERROR: " + ex.getLocalizedMessage(); 
			LogWriter.logThrottled("ERROR: " + ex.toString());
			LogWriter.logThrottled("ERROR RESPONSE: " + err);
			return err;
		}
	}
	
	@Override
	protected String doInBackground(String... params) {
		try {Thread.sleep(2000);} catch (InterruptedException ignored) {}
		// params must hold at least two values: the document ID, then the code.
		return checkCode(params[0],params[1]);
	}
	
	@Override
	protected void onPostExecute(String error) {
		if (this.listener!=null)
			this.listener.onCheckResult(this.resultCode, error);
	}
	
	public void setListener(AuthResultListener newListener) {
		this.listener=newListener;
	}

}

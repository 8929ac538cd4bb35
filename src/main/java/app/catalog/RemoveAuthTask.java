/*
 * Tells the server in the background that a document's authorization was removed, taking a
 * document ID and a description as its first two parameters. JavelinGlobal.useSoapClient() chooses
 * between a ksoap2 call and a raw request read by AuthRemovedReader. Both paths return an error
 * string, "" from the SOAP path on success, and onPostExecute ignores it.
 */
package app.catalog;

import android.os.AsyncTask;

import com.fennotia.javelin3.JavelinGlobal;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import soap.SoapTransport;

public class RemoveAuthTask extends AsyncTask<String, String, String> {
	
	private String removeAuthorizationRemote(String docId,String dn) {
		String namespace = JavelinGlobal.getSoapNamespace();
		
		String servicePath = JavelinGlobal.getServiceUrl();
		String soapAction = namespace + "AuthRemoved";
		SoapObject request = new SoapObject(namespace, "AuthRemoved");

		request.addProperty("nDocID"	,docId);
		request.addProperty("sDesc"		,dn);
		
		SoapSerializationEnvelope envelope = RequestFactory.createEnvelope(request);
		SoapTransport transport = RequestFactory.createTransport(servicePath, 60000);

		try {
			transport.call(soapAction, envelope);
			// The response is fetched but not inspected; only an exception turns into an error
			// string.
			envelope.getResponse();

			return "";
		} catch (Exception ex) {
			return "ERROR: " + ex.getLocalizedMessage(); 
		}
	}
	
	private String removeAuthorizationViaRequest(String docId,String dn) {
		ResponseReader2 req=new AuthRemovedReader();
		req.host			= JavelinGlobal.getHost();
		req.methodName 		= "AuthRemoved";
		req.namespace 	    = JavelinGlobal.getSoapNamespace();
		req.webPath 		= JavelinGlobal.getRequestPath();
		req.soapAction 		= JavelinGlobal.getSoapNamespace()+req.methodName;
		req.addParam("nDocID"	,docId);
		req.addParam("sDesc"	,dn);
		String error="";
		try {
			// Returns whatever send gives back, or the exception message if it throws.
			error=req.send();
		}
		catch (Exception e ) {
			error=e.getLocalizedMessage();
		}
		return error; 
	}
	@Override
	protected String doInBackground(String... params) {
		String docId 	= params[0];
		String dn 		= params[1];
		
		if (JavelinGlobal.useSoapClient())
			return removeAuthorizationRemote(docId,dn);
		else
			return removeAuthorizationViaRequest(docId,dn);
	}

	@Override
	protected void onPostExecute(String error) {
	}
}

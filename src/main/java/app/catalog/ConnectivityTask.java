/*
 * Waits 20 seconds in the background, checks whether the device is online using the context given
 * to setContext, and passes the boolean to the listener when done. setContext must be called
 * before execute, since the context starts as null.
 */
package app.catalog;

import android.content.Context;
import android.os.AsyncTask;

import com.fennotia.javelin3.JavelinGlobal;

public class ConnectivityTask extends AsyncTask<String, String, String> {
	private Context 				context=null;
	private boolean 				connected=false;
	private BooleanResultListener 	listener 	 =null;
	private boolean					ready=true;
	

	@Override
	protected String doInBackground(String... params) {
		try {Thread.sleep(20000);} catch (InterruptedException ignored) {}
		this.connected=JavelinGlobal.isOnline(this.context);
		return "";
	}
	
	@Override
	protected void onPostExecute(String error) {
		if (this.listener!=null)
			this.listener.onResult(connected);
	}
	
	public void setContext(Context context) {
		this.context=context;
	}
	public void setListener(BooleanResultListener newListener) {
		this.listener=newListener;
	}

}

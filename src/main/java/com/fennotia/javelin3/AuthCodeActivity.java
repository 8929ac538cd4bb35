/*
 * Collects an authorisation code for the DRM document held by JavelinApp and returns the outcome
 * to the calling activity as a result intent. The code is either typed and submitted by button or
 * keyboard action, or read from the DL_AUTH_CODE extra and submitted at once from onCreate.
 * authorise checks connectivity and code length, then starts an AuthTask on the thread pool and
 * records it in JavelinGlobal. onEvent receives the task's result, adds a check hash and finishes
 * the activity. Three codes that are too short finish it with an error result instead.
 */
package com.fennotia.javelin3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.catalog.AuthTask;
import app.catalog.ScanListener;

public class AuthCodeActivity extends Activity implements ScanListener, OnClickListener , OnEditorActionListener
{
	/**
	 * This is the document being authorised, from JavelinApp.getDrmInfo. When it is null, onCreate
	 * wires no listeners and does no automatic submission.
	 */
	private FileRecord authDoc;
	private JavelinApp app = null;
	/**
	 * Holds the lower-cased code last sent to the server; onEvent returns it in the result.
	 */
	private String code = "";
	/**
	 * Only codes shorter than four characters use up an attempt; offline taps and codes of valid
	 * length do not.
	 */
	private int remainingAttempts = 3;
	
	private void authorise() {
		if (JavelinGlobal.isOnline(this)) {
			EditText editControl = (EditText) findViewById(R.id.editTextAuthCode);
			// Lower-casing happens before both the length check and the send, so the task only
			// receives lower-case codes.
			String sAuthCode = editControl.getText().toString().toLowerCase();
			// With three attempts, the first two short codes show an error dialog (3→2, 2→1), and
			// the third brings the count to 0 and finishes.
			if (sAuthCode.length() < 4) {
				
				if (--remainingAttempts <= 0) {
					
					 Intent returnIntent = new Intent();
					 // This error result carries the same five extras as onEvent, with empty code,
					 // hash and check, so the caller reads a single shape.
					 returnIntent.putExtra("authorisation_code", "");
					 returnIntent.putExtra("authorisation_result", "ERROR: Too many attempts");
					 returnIntent.putExtra("authorisation_hash", "");
					 returnIntent.putExtra("authorisation_error", "ERROR: Too many attempts");
					 returnIntent.putExtra("authorisation_check", "");
					 // RESULT_OK is used here too; the failure is signalled only through the
					 // result and error extras.
					 setResult(Activity.RESULT_OK,returnIntent);
					 // Clearing the shared task lets a later instance of this screen start with
					 // its button enabled.
					 JavelinGlobal.setAuthTask(null);
					 AuthCodeActivity.this.finish();				
				}
				else
				{

					 AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 	
	
					 alertDialog.setTitle(getResources().getString(R.string.error));	
					 alertDialog.setMessage( getResources().getString(R.string.invalid_code) );		 
					 alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL, 
				        	getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
				            public void onClick(DialogInterface dialog, int which) { 
				               dialog.dismiss();                 
				            }
				        });
					 alertDialog.show();
				}
				return;
			}
			
			code = sAuthCode;
			
			AuthTask atask = new AuthTask();
			atask.setListener(this);
			
			// Stays "Unknown ver" if the package lookup throws.
			String sVersion = "Unknown ver";
			try {
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				sVersion = "JA v." + pinfo.versionName + " ";
			} catch (Exception e) {}
			
			ProgressBar progressIndicator = (ProgressBar) findViewById(R.id.progressBar1);
			if (progressIndicator != null)
				progressIndicator.setVisibility(View.VISIBLE);
			
			// The arguments, in order, are: the group id as text, the device id, the fixed "11",
			// the code, the version plus device info, and the document's nameText.
			atask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					String.valueOf(authDoc.groupId),
					JavelinGlobal.getDeviceId(this),
					"11",
					sAuthCode,
					sVersion + JavelinGlobal.getDeviceInfo(), authDoc.nameText);
			
			// Stored globally so that a recreated activity sees a running task in onCreate and
			// keeps the button disabled.
			JavelinGlobal.setAuthTask(atask);
			
			Button btnAuth = (Button) findViewById(R.id.buttonAuthorise);
			// Disabled to block a second submission while the task runs; nothing in this class
			// enables it again.
			btnAuth.setEnabled(false);			
		}
		else {
			 // When offline, only a dialog is shown and no attempt is used up.
			 final AlertDialog alertDialog = new AlertDialog.Builder(this).create(); 
			 
			 alertDialog.setTitle(getResources().getString(R.string.error));	
			 alertDialog.setMessage( getResources().getString(R.string.internet_required) );		 
			 alertDialog.setButton( DialogInterface.BUTTON_NEUTRAL, 
		        	getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
		            public void onClick(DialogInterface dialog, int which) { 
		               dialog.dismiss();                 
		            }
		        });
			 alertDialog.show();
		}
	}	
	
	@Override
	public boolean shouldRender(float percentage) {
		return false;
	}
	
	@Override
	public void onEvent(String res,String hash,String error) {
		
		 Intent returnIntent = new Intent();
		 returnIntent.putExtra("authorisation_code", code);
		 returnIntent.putExtra("authorisation_result", res);
		 returnIntent.putExtra("authorisation_hash", hash);
		 returnIntent.putExtra("authorisation_error", error);
		 // The check covers result, group id, hash and error in a fixed pattern, so a receiver can
		 // recompute it from the same extras. For example, res "ok", group 7, hash "h" and error
		 // "" give the string "==ok++7++h++==" to hash.
		 returnIntent.putExtra("authorisation_check",JavelinGlobal.hash( String.format("==%s++%d++%s++%s==", res,authDoc.groupId,hash, error) ));
		 setResult(Activity.RESULT_OK,returnIntent);
		 JavelinGlobal.setAuthTask(null);
		 AuthCodeActivity.this.finish();
	}

	/**
	 * Progress reports are ignored, so the progress bar shown in authorise is never updated.
	 */
	@Override
	public void onProgress(long current, long total) {
	
	}

	@Override
	public void onClick(View v)
	{
		authorise();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth_code);
		
		app = (JavelinApp) getApplication();
		authDoc = app.getDrmInfo();

		Button btn = (Button) findViewById(R.id.buttonAuthorise);
		// The button is enabled only when no AuthTask is recorded in JavelinGlobal, so a task
		// already started before recreation is not duplicated.
		btn.setEnabled(false);
		if (JavelinGlobal.getAuthTask()==null)
			btn.setEnabled(true);
		
		setTitle( R.string.authorise);
		

		// authorise reads authDoc.groupId, so it is reachable only inside this branch.
		if (authDoc!= null)
		{
			btn.setOnClickListener(this);
			
			TextView txt = (TextView) findViewById(R.id.textFilename);
			if (txt!=null)
				txt.setText(authDoc.label);
			
			txt = (TextView) findViewById(R.id.textDocID);
			if (txt!=null)
				txt.setText("Document ID: " + String.valueOf(authDoc.groupId));
						
			ProgressBar progressIndicator = (ProgressBar) findViewById(R.id.progressBar1);
			if (progressIndicator != null)
				progressIndicator.setVisibility(View.INVISIBLE);
			
			EditText et = (EditText) findViewById(R.id.editTextAuthCode);
			// 3456 is the custom IME action id used for the "Go" label
			et.setImeActionLabel(getResources().getString(R.string.go), 3456);
			
			// A code passed in DL_AUTH_CODE is submitted immediately and no editor listener is
			// set. A short code passed this way still uses up an attempt.
			String sautoAuth = getIntent().getStringExtra("DL_AUTH_CODE");
			if (sautoAuth == null)
			{
				et.setOnEditorActionListener(this);			
			}
			else
			{
				et.setText(sautoAuth);
				Log.d("DEEPL","Automatic authorisation " + sautoAuth);
				//Finally - authorise
				authorise();
			}
				
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items, so the options menu is empty.
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    
	    // Accepts the search or done action, the custom 3456 action, or a hardware Enter key-down.
	    // Any other action returns false, leaving default handling in place.
	    if (actionId == EditorInfo.IME_ACTION_SEARCH || 
	        actionId == EditorInfo.IME_ACTION_DONE || 
	        actionId == 3456 || 
	        (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) 
	        ) 
	    {
	    	authorise();
	        return true;
	    }
	    return false; 
	}
	
}

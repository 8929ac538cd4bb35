package com.fennotia.javelin3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.catalog.LogWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class AboutJavelinActivity extends Activity implements OnClickListener {

	
	/**
	 * The log body is appended only when the file at LogWriter.getLogFilePath exists. Otherwise
	 * the email carries the device header alone.
	 */
	private void sendLogByEmail()
	{
		String sLog = String.format("Device manufacturer: %s\r\n" + 
									"Device model: %s\r\n" +
									"Android version: %d\r\n" +
									"Release: %s\r\n" +
									"Brand: %s\r\n" +
									"Device: %s\r\n" + 
									"Javelin version: %s\r\n\r\n" + 
									"Log File:\r\n", 
									Build.MANUFACTURER,
									Build.MODEL,
									Build.VERSION.SDK_INT,
									Build.VERSION.RELEASE,
									Build.BRAND,
									Build.DEVICE, 
									JavelinGlobal.getVersion(this) );
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
	    
	    String aEmailList[] = { "support@reader.example" };
	    
	    sendIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList );
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Javelin3 Log File");
	    
	    String sFilePath=LogWriter.getLogFilePath();
	    File f=new File(sFilePath);
	    
	    if (f.exists())
	    {
	    	StringBuilder text = new StringBuilder();
	    	
		    try {
		        	// Each line is re-terminated with a bare newline, so the body uses \n while
		        	// the header above uses \r\n.
		        	BufferedReader br = new BufferedReader(new FileReader(f));
		        	String line;

		        	while ((line = br.readLine()) != null) {
		        		text.append(line);
		        		text.append('\n');
		        	}
		        	br.close();
		        	// This runs only after the whole file has been read. A read failure part way
		        	// through therefore adds none of the partial text, only the error line and the
		        	// exception message.
		        	sLog += text.toString();
	    	}
	    	catch (IOException e)
	    	{
	    		 sLog += "ERROR - unable to read log file\r\n";
	    		 sLog += e.getLocalizedMessage();
	    	}	
	    }
	    
	    sendIntent.putExtra(Intent.EXTRA_TEXT, sLog);
	    
	    // This replaces the text/plain type set earlier, so apps are matched against
	    // message/rfc822.
	    sendIntent.setType("message/rfc822");
	    
	    
	    String action=null;
	    
	    try {
	    	
	    	// The "Email sent." toast appears as soon as the chooser starts, before the user has
	    	// picked an app or sent anything.
	    	startActivity(Intent.createChooser(sendIntent, "Send email using..."));
	    	action = "Email sent.";
	    	Toast.makeText(this, action , Toast.LENGTH_SHORT).show();
	    }
	    catch (ActivityNotFoundException ex) {
	    	action = "No email clients installed.";
	    	Toast.makeText(this, action , Toast.LENGTH_SHORT).show();
	    }
	    catch (Exception e)
	    {
	    	action = "ERROR: " + e.getLocalizedMessage();
	    	Toast.makeText(this, action , Toast.LENGTH_SHORT).show();
	    }
	 
	}
	

	@Override
	public void onClick(View v) {
		// Only the send-log button is handled here; the logo image has its own anonymous listener.
		if (v.getId() == R.id.btn_send_log) {
			sendLogByEmail();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_box);
		
		TextView txtView = (TextView) findViewById(R.id.textView_row1);
		// The row reads "<name> version: <versionName> [<build tag>] <suffix>". If the package
		// lookup throws, the version and tag are left out but the suffix is still appended.
		String sRow1 = String.format("%s version: ", JavelinFiles.namex() ); 
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			sRow1+= pinfo.versionName + " [" + JavelinGlobal.getBuildTag() + "]";
		} catch (PackageManager.NameNotFoundException e) {}
		
		sRow1 += " " + JavelinGlobal.getVersionSuffix();
		
		txtView.setText(sRow1);
		
		txtView = (TextView) findViewById(R.id.textView_description);
		String sDesc = "Javelin for Android provides a PDF reader for books, articles, training courseware and similar documents. " +
				"The app supports PDF and secure PDF (DRMZ) reading functionality and navigation via the Contents button, " +
				"embedded hyperlinks, bookmarks and similar features. A wide range of facilities are provided for document markup " + 
				"and annotation. For detailed information regarding Javelin for Android please see the Javelin for Android user guide.\n\n\n" +
				
				"Publishers wishing to provide digital content with DRM security please contact us via the web site.\n" + 
				"This version of Javelin utilizes licensed PDF rendering software from Radaee Studio.";
		
		txtView.setText(sDesc);
		// ScrollingMovementMethod lets the long description scroll inside its own TextView.
		txtView.setMovementMethod(new ScrollingMovementMethod());
		
		txtView = (TextView) findViewById(R.id.textView_copyright);
		txtView.setText(JavelinFiles.copyright());
		
		txtView = (TextView) findViewById(R.id.textView_device_id);
		txtView.setText(JavelinGlobal.getDeviceId(this));
		
		Button btnSendLog = (Button) findViewById(R.id.btn_send_log);
		// OR-ing in UNDERLINE_TEXT_FLAG keeps the button's existing paint flags and adds
		// underlining.
		btnSendLog.setPaintFlags(btnSendLog.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		btnSendLog.setOnClickListener(this);

		getActionBar().hide();
		
		ImageView imageView = (ImageView) findViewById(R.id.imageView_javelin);
		imageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
        		Intent i = new Intent(Intent.ACTION_VIEW, Uri 
        				.parse(JavelinGlobal.getWebsiteUrl() ));
        		startActivity(i);						
				
			}
		});
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}

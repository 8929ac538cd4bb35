package com.fennotia.javelin3;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.downloader.Progress;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import download.DownloadRequestBuilder;
import internal.RequestQueue;
import listener.CancelListener;
import listener.DownloadError;
import listener.DownloadListener;
import listener.PauseListener;
import listener.ProgressListener;
import listener.StartListener;

//------------------------------------------------------------------------------------------------------
// DownloadActivity
//------------------------------------------------------------------------------------------------------
// This shows a progress bar that downloads a file.
//------------------------------------------------------------------------------------------------------

public class DownloadActivity extends AppCompatActivity implements View.OnClickListener  {
	/**
	 * Returned as the result code for failures, while success returns RESULT_OK.
	 */
	public static int resultFailed = 1;
	private ProgressBar progressBar = null;
	private Button actionButton = null;
	private Button cancelButton = null;
	private int downloadId = 0;
	private TextView progressText = null;
	private String url = "";
	private String directory = "";
	private boolean isCatalog = false;

	//----------------------------------------------------------------------------------------------
	// UrlCheckTask()
	//----------------------------------------------------------------------------------------------
	private final class UrlCheckTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... message) {
			try {
				// Redirects are not followed, so a URL that redirects answers 3xx and is reported
				// as not found. The setting is static and affects every HttpURLConnection in the
				// process.
				HttpURLConnection.setFollowRedirects(false);
				URL url = new URL (message[0]);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod("HEAD");
				// A HEAD request checks that the file is there without downloading the body; only
				// 200 counts as OK.
				int code = con.getResponseCode();
				con.disconnect();
				if (code == HttpURLConnection.HTTP_OK) {
					return "OK";
				} else
					return "FILE NOT FOUND";
			} catch (Exception e)
			{
				return "ERROR: " + e.getLocalizedMessage();
			}
		}

		//----
		// On exit, start the download or finish with the error.
		//----
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can start the download or finish the activity directly.
			if (result.equals("OK"))
				startDownload(url,directory,isCatalog);
			else {
				finishWithResult(result,true);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// checkUrl()
	// This function tests the URL provided for validity
	//----------------------------------------------------------------------------------------------
	private void checkUrl(String url) {
		new UrlCheckTask().execute(url, "", "");
	}

	//----------------------------------------------------------------------------------------------
	// startDownload()
	// This function  initiates the download process. Note that the file name is taken from the
	// URL string.
	//----------------------------------------------------------------------------------------------
	private void startDownload(String url,String dir,boolean isCatalog) {

		// convert the directory name from the passed path
		File f = new File(dir);
		String saveDir = dir;				// Directory the file is saved to
		Uri uri = null;
		String name = "";

		// Set the file name/title to stash the file on local device.
		try {
			uri = Uri.parse(url);
			 // The file name is the last path segment, URL-decoded; a URL with no path makes this
			 // throw, and the download then has no name.
			 name = URLDecoder.decode(uri.getLastPathSegment(), "UTF-8");
			 // Keep only the final component so the file stays in the target directory
			 name = new File(name).getName();
			 // The names "." and ".." would refer to a directory, so they are treated as having no
			 // name.
			 if (name.equals(".") || name.equals(".."))
				 name = null;
		} catch (Exception e) {
			name = null;
		}

		if (name != null) {
			setTitle(name);
		} else {
			// We could not determine a name: the address is reported as not valid.
			finishWithResult(getString(R.string.wrong_url_err), true);
			return;
		}

		// A catalog download is saved to the parent of the given path
		if (isCatalog == true) {
			// A catalog download is written into the parent of the given directory.
			saveDir = f.getParent();
		}

		// Set up the Buttons
		actionButton.setVisibility(View.INVISIBLE);
		cancelButton.setVisibility(View.VISIBLE);

		// Using PRDownloader, need to set the start, pause, cancel, progress and completion callbacks
		downloadId =
				new DownloadRequestBuilder(url, saveDir, name)
						.build()
						.withStartListener(new StartListener() {
							@Override
							public void onStart() {

								// Since we are connected, we can calculate download and show a progress bar
								progressBar.setIndeterminate(false);
								actionButton.setEnabled(true);
								actionButton.setText("Pause");
								cancelButton.setEnabled(true);
							}
						})
						.withPauseListener(new PauseListener() {
							@Override
							public void onPause() {
								actionButton.setText("Resume");
							}
						})
						.withCancelListener(new CancelListener() {
							@Override
							public void onCancel() {
								Log.d("DWN", "CANCEL");
								actionButton.setText("Start");
								cancelButton.setEnabled(false);
								progressBar.setProgress(0);
								progressText.setText("");
								downloadId = 0;
								progressBar.setIndeterminate(false);
								finishWithResult("CANCELLED",true);
							}
						})
						.withListener(new ProgressListener() {
							@Override
							public void onProgress(Progress progress) {
								// Integer percent: 512 of 2048 bytes gives 25. A length of 0 or
								// -1 (unknown) sets no percent.
								if (progress.totalBytes > 0)
									progressBar.setProgress((int) (progress.currentBytes * 100 / progress.totalBytes));

								if (progress.totalBytes == -1)
									progressText.setText(String.format("Downloaded: %d ", progress.currentBytes));
								else
									progressText.setText(String.format("Downloaded: %d  of %d", progress.currentBytes, progress.totalBytes));

								progressBar.setIndeterminate(false);
							}
						})
						.enqueue(new DownloadListener() {
							@Override
							public void onError(DownloadError error) {
								actionButton.setText("Start");
								Toast.makeText(getApplicationContext(), "ERROR: 1", Toast.LENGTH_SHORT).show ();

								progressText.setText("");
								progressBar.setProgress(0);
								downloadId = 0;
								cancelButton.setEnabled(false);
								progressBar.setIndeterminate(false);
								actionButton.setEnabled(true);
								// Reports the error message with the failure code, so the caller
								// sees why the download ended.
								finishWithResult(error.getMessage(),true);
							}

							@Override
							public void onDownloadComplete() {
								actionButton.setEnabled(false);
								cancelButton.setEnabled(false);
								actionButton.setText("Completed");
								// Passing false makes finishWithResult return RESULT_OK.
								finishWithResult("OK",false);
							}
						});

	}

	//----------------------------------------------------------------------------------------------
	// finishWithResult()
	// This function  ends the activity with the correct result
	//----------------------------------------------------------------------------------------------
	private void finishWithResult(String result,boolean failed) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("DOWNLOAD_RESULT", result);
		setResult((failed == true ? resultFailed : RESULT_OK), resultIntent);
		finish();
	}

	//----------------------------------------------------------------------------------------------
	// onClick()
	// This function  handles the click actions when the user presses the button.
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.button1:
				startDownload(url,directory,isCatalog);
				break;
			case R.id.button2:
				Log.d("DWN","Cancelling: " + downloadId);
				// Cancelling goes through the downloader, which then calls the cancel callback
				// that finishes the activity.
				RequestQueue.getInstance().cancel(downloadId);
				break;
		}
	}

	//----------------------------------------------------------------------------------------------
	// onCreate
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		actionButton = (Button)findViewById(R.id.button1);
		cancelButton = (Button)findViewById(R.id.button2);
		actionButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		// The start button stays hidden; the URL check begins the
		// download automatically.
		actionButton.setVisibility(View.INVISIBLE);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		progressText = (TextView)findViewById(R.id.text_progress);

		/*
		Now check the connection and see if we can open a file.
	     */
		Intent intent = getIntent();
		url = intent.getStringExtra("URL");
		directory = intent.getStringExtra("DIRECTORY");
		String t = intent.getStringExtra("CATALOG");
		// The CATALOG extra is required, or this throws; any case of "true" turns on catalog mode.
		t = t.toUpperCase();
		if (t.equals("TRUE") == true)
			isCatalog = true;

		checkUrl(this.url);
	}
}

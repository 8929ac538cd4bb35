/*
 * Activity that lets the user browse local document folders or a downloaded catalog, download
 * files and open plain or protected documents. `app.isExternal()` picks the mode: local folders
 * are listed into `currentFiles` for `FileListAdapter`, and catalog folders get a
 * `FileBrowserAdapter`. Taps go through `openListEntry` or `openCatalogEntry` to `openPath`.
 * `openPath` sends PDFs to the reader, turns XML and ZIP catalogs into folder browsing, and passes
 * other files into the authorisation chain `openDocument`, `startAuth` or `startSelfAuth`,
 * `onActivityResult`, then `openDrmDocument`. Downloads run in `DownloadTask` or the system
 * `DownloadManager` and end in `handleDownloaded`. `currentDir`, `progressDialog`, `pendingUrl`
 * and `authCode` are shared across these steps.
 */
package com.fennotia.javelin3;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import app.catalog.BooleanResultListener;
import app.catalog.FileBrowserDialog;
import app.catalog.CatalogEntry;
import app.catalog.ConnectivityTask;
import app.catalog.DocumentDatabase;
import app.catalog.DocumentHolder;
import app.catalog.DocumentThumbnailView;
import app.catalog.FileBrowserAdapter;
import app.catalog.LogWriter;
import catalog.PdfInfo;
import app.catalog.RemoveAuthTask;
import app.catalog.StringListener;
import app.catalog.TextCallback;
import app.catalog.ZipExtractor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for toolbar clicks, grid taps and selection, and preference
 * changes. It also receives the `ConnectivityTask` outcome (`onResult`), the folder picker's
 * choice (`onFolderChosen`) and download results (`onValue`), so these callbacks all share its
 * fields.
 */
public class FileBrowserActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, StringListener, BooleanResultListener, TextCallback {
	/**
	 * Folder currently shown; only `browseTo` assigns it. `DownloadTask`, `startDownload`,
	 * `handleCatalogDownload` and the catalog entry handlers build paths from it, so it must be
	 * set before any download starts.
	 */
	private File currentDir;
	private GridView gridView;
	/**
	 * Backing list for `FileListAdapter`, rebuilt by `populateFiles`. When the folder has a
	 * parent, entry 0 is that parent, which is why `getView` draws position 0 as "..". `initApp`
	 * allocates it before the first `browseTo`.
	 */
	private ArrayList<File> currentFiles;
	private String[] fileFilter;
	/**
	 * Grid cell highlighted by the last `onItemSelected`, kept so the highlight can be removed
	 * when the selection moves or clears.
	 */
	private DocumentThumbnailView selectedItemView;
	
	/**
	 * Used as a switch case label in `onRequestPermissionsResult`, so it has to stay a
	 * compile-time constant.
	 */
	private final int permissionRequestCode = 123;
	/**
	 * Folder paired with the bundled home catalog, derived by `installCatalog` from `Catalog.xml`
	 * with its extension removed. `confirmDelete` compares against it to refuse deleting that
	 * folder.
	 */
	private String catalogPath = null;
	private final boolean unusedFlag = false;
	
	private Dialog dialog = null;
	/**
	 * Authorisation code taken from a deep link's `par01`. `startAuth` hands it to the auth screen
	 * once and then empties it, and other paths reset it so a later document never reuses it.
	 */
	private String authCode = "";
	/**
	 * Set false by a deep link whose `par02` is "0"; every other authorisation path puts it back
	 * to true.
	 */
	private boolean logsEnabled = true;
	/**
	 * Full path of the protected file the user chose to move, stored by `showFolderDialog` and
	 * read by `onFolderChosen` when the picker returns.
	 */
	private String pendingFilePath = null;
	/**
	 * True when the activity was started with no action or with `ACTION_MAIN`.
	 */
	private boolean launchedFromLauncher;
	
	private void noop() {
	}
	
	/**
	 * Auto-refreshes a catalog folder at most once, using a `Refresh.txt` marker inside the
	 * folder. The marker is written before the refresh is posted, so if it can't be written no
	 * refresh runs. When offline nothing is written, so a later visit can still refresh. For
	 * example, `/h/Cat` checks `/h/Cat/Refresh.txt`; the refresh runs one second later on the main
	 * looper.
	 */
	private void scheduleRefresh(final String path) {
		String refreshFile = path + File.separator + "Refresh.txt";
		File file = new File(refreshFile);
		
		if(file.exists()) return;
		
		if(!JavelinGlobal.isOnline(this)) return;
		if(!createMarkerFile(refreshFile)) return;
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, 1000);
	}
	
	// logging is disabled
	private void writeLog(final String logFileID, final String log) {
	    
	}
	
	/**
	 * Hands the application object to `JavelinGlobal` so its static helpers can reach app state;
	 * `initStartup` calls this first.
	 */
	protected void initGlobals() {
		JavelinApp app = (JavelinApp) getApplication();
		JavelinGlobal.initialize(app);
	}
	
	
	/**
	 * `currentFiles` stays null until `initApp` allocates it, so nothing may list a folder before
	 * `initApp` runs.
	 */
	public FileBrowserActivity() {
		super();
		currentFiles = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	
	/**
	 * Runs the connectivity check on the shared thread pool so it doesn't wait behind other
	 * `AsyncTask`s. Its outcome comes back through `onResult`.
	 */
	private void startCatalogTask() {
		ConnectivityTask c = new ConnectivityTask();
		c.setContext(this);
		c.setListener(this);
		c.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	@Override
	public void onResult(boolean result) {
		if(result == false) {
			moveTaskToBack(true);
	        finish();
	        System.exit(0);
		}
	}

	@Override
	public void onFolderChosen(final String value) {
		String newFile = value + "/" + JavelinFiles.getFileName(pendingFilePath);
		JavelinFiles.renameFile(pendingFilePath, newFile);

		String thumbFile = JavelinFiles.stripExtension(pendingFilePath) + ".png";
		if(JavelinFiles.fileExists(thumbFile)) {
			JavelinFiles.renameFile(thumbFile, value + "/" + JavelinFiles.getFileName(thumbFile));
		}
		
		String nfoFile = pendingFilePath + ".nfo";
		if(JavelinFiles.fileExists(nfoFile)) {
			JavelinFiles.renameFile(nfoFile, value + "/" + JavelinFiles.getFileName(nfoFile));
		}
		
		String noteFile = pendingFilePath + ".notes";
		if(JavelinFiles.fileExists(noteFile)) {
			JavelinFiles.renameFile(noteFile, value + "/" + JavelinFiles.getFileName(noteFile));
		}
		
		reload();
	}
	
	/**
	 * The progress dialog of the current download. `startDownload` creates a new one for each
	 * download, `DownloadTask` updates it from both threads, and `onValue` dismisses it.
	 */
	public ProgressDialog progressDialog = null;
	
	public boolean unusedState = false;
	
	/**
	 * The only place `currentDir` changes. It also stores the path in the app as the document
	 * directory, which `initApp` and `onConfigurationChanged` later reopen. Catalog mode shows the
	 * catalog grid, hides download, info and settings, and may schedule the one-time refresh.
	 * Local mode relists the folder and shows info and settings only in the home folder. A null
	 * folder is ignored.
	 */
	private synchronized void browseTo(final File dir) {
		if(dir == null) {
			return;
		}
		
		writeLog("int.txt", "Browsing: " + dir.getAbsolutePath());
		
		currentDir = dir;
		
		JavelinApp app = (JavelinApp) getApplication();
		String browsePath = dir.getAbsolutePath();
		
		app.setDocumentDirectory(browsePath);
		
		ImageButton settingsButton = (ImageButton) findViewById(R.id.imageButton_settings);
		
		// The button fields may still be null here because `initApp` can call `browseTo` before
		// `setupButtons`, hence the null checks.
		if(app.isExternal()) {
			showCatalog();
			
			if(downloadButton != null) {
				downloadButton.setVisibility(View.INVISIBLE);
				downloadButton.setEnabled(false);
			}
			
			if(refreshButton != null) {
				refreshButton.setEnabled(true);
			}
			
			if(infoButton != null) {
				infoButton.setVisibility(View.INVISIBLE);
				infoButton.setEnabled(false);
			}
			
			
			if(settingsButton != null) {
				settingsButton.setVisibility(View.INVISIBLE);
				settingsButton.setEnabled(false);
			}
			
			scheduleRefresh(browsePath);
		}
		else {
			// `File.compareTo` compares path strings, not canonical files, so home is recognised
			// only when the path spelling matches `getJavelinFilesDir`.
			boolean isHome = (currentDir.compareTo(JavelinFiles.getJavelinFilesDir(this)) == 0);
			
			writeLog("int.txt", "HOME " + isHome);
			
			populateFiles();
			
			if(downloadButton != null) {
				downloadButton.setEnabled(true);
				downloadButton.setVisibility(View.VISIBLE);
			}
			
			if(refreshButton != null) {
				refreshButton.setEnabled(true);
			}
			
			if(isHome) {
				if(infoButton != null) {
					infoButton.setVisibility(View.VISIBLE);
					infoButton.setEnabled(true);
				}
				
				if(settingsButton != null) {
					settingsButton.setVisibility(View.VISIBLE);
					settingsButton.setEnabled(true);
				}
			}
			else {
				if(infoButton != null) {
					infoButton.setVisibility(View.INVISIBLE);
					infoButton.setEnabled(false);
				}
				
				if(settingsButton != null) {
					settingsButton.setVisibility(View.INVISIBLE);
					settingsButton.setEnabled(false);
				}
			}
		}
	}
	
	/**
	 * The task that the progress dialog's Cancel button cancels; each `startDownload` replaces it.
	 */
	public DownloadTask downloadTask = null;
	
	private boolean canRefresh() {
		return true;
	}
	
	/**
	 * `setContentView` is called here, so `setupButtons` and every other view lookup must run
	 * after this method. Columns are the display width in pixels divided by 260, with at least 2.
	 * For example, 1080 gives 4 columns, and 480 gives 1, which is raised to 2. An exception while
	 * building the adapter is swallowed and leaves the grid without one.
	 */
	private void setupGrid() {
		Display display = getWindowManager().getDefaultDisplay();
		
		setContentView(R.layout.fb_layout);
		
		gridView = (GridView) findViewById(R.id.gridView1);
		int numColumns = display.getWidth() / 260;
		if(numColumns < 2) {
			numColumns = 2;
		}
		
		gridView.setNumColumns(numColumns);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		gridView.setOnItemSelectedListener(this);
		
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		
		gridView.setVerticalSpacing(5);
		JavelinApp app = (JavelinApp) getApplication();
		if(app != null) {
			try {
				if(app.isExternal()) {
					gridView.setAdapter(new FileBrowserAdapter(currentDir.getAbsolutePath(), this.getApplicationContext()));
				}
				else {
					gridView.setAdapter(new FileListAdapter());
				}
			}
			catch(Exception e) {
			}
		}
	}
	
	/**
	 * These fields are filled by `setupButtons` and can be null before it runs; `browseTo` checks
	 * them for that reason.
	 */
	private ImageButton downloadButton = null;
	private ImageButton refreshButton = null;
	private ImageButton infoButton = null;
	
	/**
	 * Registers this activity as the click handler for all six toolbar buttons, so every tap ends
	 * in `onClick`, which routes by view id.
	 */
	private void setupButtons() {
		downloadButton = (ImageButton) findViewById(R.id.btnDownload);
		downloadButton.setOnClickListener(this);

		refreshButton = (ImageButton) findViewById(R.id.imageButton_refresh);
		refreshButton.setOnClickListener(this);
		
		infoButton = (ImageButton) findViewById(R.id.imageButton_info);
		infoButton.setOnClickListener(this);
		
		ImageButton homeButton = (ImageButton) findViewById(R.id.imageButton_home);
		homeButton.setOnClickListener(this);
		
		ImageButton settingsButton = (ImageButton) findViewById(R.id.imageButton_settings);
		settingsButton.setOnClickListener(this);
		
		ImageButton multiDocButton = (ImageButton) findViewById(R.id.imageButton_multidoc);
		multiDocButton.setOnClickListener(this);
	}
	
	/**
	 * A missing home folder only produces a toast; startup goes on. `getAppDataDir` is called only
	 * for what it does internally; its return value is discarded.
	 */
	private void ensureHomeDir() {
		File file = JavelinFiles.getJavelinFilesDir(this);
		if(file == null || !file.exists()) {
			Toast.makeText(getApplicationContext(), "Unable to create document home directory!", Toast.LENGTH_SHORT).show();
		}
		
		JavelinFiles.getAppDataDir(this);
	}
	
	/**
	 * Shows a long toast with a custom layout centred vertically. An icon of 0 or less, as the
	 * success messages pass with -1, falls back to the launcher icon. If inflating the layout
	 * fails, the exception text is shown in a plain toast instead.
	 */
	private void showToast(final String text, final int icon) {
		LayoutInflater inflater = this.getLayoutInflater();
		try {
			
			View layout = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup) findViewById(R.id.toast_layout_root));
			TextView tv = (TextView)layout.findViewById(R.id.toastTextView);
			ImageView iv = (ImageView) layout.findViewById(R.id.toastImageView);
			
			tv.setText(text);
			iv.setImageResource((icon <= 0 ? R.drawable.ic_launcher : icon));
			
			Toast toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.setDuration(Toast.LENGTH_LONG);
			toast.setView(layout);
			toast.show();
		}
		catch(Exception e) {
			String err = e.getLocalizedMessage();
			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Request code 1: `onActivityResult` starts a download of the Uri returned in the result data.
	 */
	private void startDownloadActivity() {
		Intent intent = new Intent(this, DownloadFileActivity.class);
		startActivityForResult(intent, 1);
	}
	
	private void openDownloads() {
		Intent i = new Intent();
		i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		startActivity(i);
	}
	
	/**
	 * Copies the bundled guide into the home folder when it is missing or the app version differs
	 * from the one saved as `last_ver`. For example, on a first run `last_ver` is "", so `is_new`
	 * is true and the copy runs. With the same version and an existing file it returns at once.
	 * The new version is saved whenever no `IOException` is thrown, whatever `copyStreamToFile`
	 * returns.
	 */
	private void copyGettingStarted() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String last_ver = prefs.getString("last_ver", "");
		String curr_ver = JavelinGlobal.getVersion(this);
		
		writeLog("TST.txt", "last: " + last_ver);
		writeLog("TST.txt", "curr: " + curr_ver);
		
		boolean is_new = !last_ver.equals(curr_ver);
		writeLog("TST.txt", "new : " + (is_new ? "true" : "false"));
		
		String gettingStartedPath = JavelinFiles.getHomePath(this);
		gettingStartedPath = gettingStartedPath + "/Getting Started.pdf";
		
		File jf = new File(gettingStartedPath);
		if(jf.exists()) {
			if(!is_new) {
				return;
			}
		}
		
		try {
			InputStream in = getAssets().open("Documents/Getting Started.pdf");
			boolean result = JavelinFiles.copyStreamToFile(in, gettingStartedPath, true);
			writeLog("TST.txt", "Copied: " + (result ? "true" : "false"));
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("last_ver", curr_ver);
			editor.commit();
		}
		catch (IOException e) {
			e.printStackTrace();
			writeLog("TST.txt", "GS Error: " + e.toString());
		}
	}
	
	/**
	 * `catalogPath` is set before the existence check so it is known on every launch, not only on
	 * the first. The bundled `Catalog.xml` is copied only when absent, and a folder with the same
	 * base name is created. `openPath` and `populateFiles` rely on that XML-plus-folder pairing to
	 * treat the XML as a catalog.
	 */
	private void installCatalog() {
		String catalogFile = JavelinFiles.getHomePath(this) + "/Catalog.xml";
		if(catalogPath == null) {
			catalogPath = JavelinFiles.stripExtension(catalogFile);
		}
		
		if(new File(catalogFile).exists()) {
			return;
		}
		
		try {
			JavelinFiles.copyStreamToFile(getAssets().open("Documents/Catalog.xml"), catalogFile, false);
			File dir = new File(catalogPath);
			if(!dir.exists()) {
				dir.mkdir();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs before any folder is listed so the home folder, bundled catalog and guide exist when
	 * `initApp` first browses.
	 */
	private void initStartup() {
		initGlobals();
		ensureHomeDir();
		installCatalog();
		copyGettingStarted();
	}
	
	/**
	 * Full startup after storage access is settled. `Global.Init` prepares the PDF library before
	 * any document is opened, and `currentFiles` is created before any `browseTo` can fill it. The
	 * launching intent is then handled, which may browse, import or open a file. Only after that
	 * are the layout, buttons, download receivers, preference listener and connectivity check set
	 * up.
	 */
	private void initApp() {
		Global.Init(this);
		JavelinApp app = (JavelinApp) getApplication();
		
		currentFiles = new ArrayList<File>();
		
		initStartup();
		
		IntentFilter shutdownFilter=new IntentFilter(Intent.ACTION_SHUTDOWN);
	    shutdownReceiver = new ShutdownReceiver();
	    this.registerReceiver(shutdownReceiver, shutdownFilter);
		
		JavelinGlobal.getDeviceId(this);
		
		Intent intent = this.getIntent();
		String action = intent.getAction();
		
		// `isFirstTime` flips the stored flag, so only the first launch after install sees true
		// here.
		firstTime = isFirstTime();
		
		launchedFromLauncher = (  (action == null) || (action.compareTo(Intent.ACTION_MAIN) == 0) );
		fileFilter = intent.getStringArrayExtra("FileFilter");
		
		writeLog("int.txt", "BLA BLA");
		// A launcher start carries `ACTION_MAIN`, which falls into the final else branch and
		// reopens the folder stored in the app as the document directory.
		if(intent.getAction() != null) {
			String act = intent.getAction();
			writeLog("int.txt", act);
			
			// For a share intent the data Uri is only read; nothing is imported or opened.
			if(act.equals(Intent.ACTION_SEND)) {
				Uri uri = intent.getData();
				if(uri != null) {
					String p = uri.getPath();
					String scheme = uri.getScheme();
					
					writeLog("int.txt", p);
					writeLog("int.txt", scheme);
				}
			}
			else if(act.equals(Intent.ACTION_VIEW)) {
				Uri uri = intent.getData();
				if(uri != null) {
					// The scheme is lower-cased so "FILE" or "HTTPS" still match the branches
					// below.
					String scheme = uri.getScheme().toLowerCase();
					String p = uri.getPath();
					writeLog("int.txt", p);
					writeLog("int.txt", uri.getScheme());
					
					if(scheme.equals("file")) {
						openFileUri(uri);
					}
					else if(scheme.equals("content")) {
						writeLog("int.txt", "CONTENT");
						importAttachment(uri);
					}
					else if(scheme.equals("http") || scheme.equals("https")) {
						// Home is browsed first so `currentDir` is set before a deep link can
						// start a download, which builds its target path from `currentDir`. A link
						// without a query then reopens the stored document directory.
						browseTo(JavelinFiles.getJavelinFilesDir(this));
						String query = uri.getQuery();
						
						if(query == null) {
							File file = new File(app.getDocumentDirectory());
							browseTo(file);
						}
						else {
							handleDeepLink(query);
						}
					}
				}
			}
			else {
				if(intent.getData() != null) {
					String name = intent.getDataString();
					File file = new File(name);
					browseTo(file);
				}
				else {
					File file = new File(app.getDocumentDirectory());
					browseTo(file);
				}
			}
		}

		// The grid is built after the intent handling, so it takes its adapter from whatever
		// folder that handling browsed to.
		setupGrid();
		setupButtons();
		
		noop();
		
		// Download broadcasts are handled by the two receiver fields; `onDestroy` unregisters
		// them, swallowing errors if registration never happened.
		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(notificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// `getActionBar` must not return null here, since it is used without a check; the toolbar
		// buttons in the layout take its place.
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		startCatalogTask();
	}
	
	/**
	 * Copies a file Uri's target into the current document directory, unless a file with that name
	 * is already there, in which case the existing copy is kept. It then browses to it, queues a
	 * refresh after one second and opens the copy. For `/x/a.pdf` with document directory `/h`, it
	 * opens `/h/a.pdf`. If the source is missing, unreadable or can't be copied, it only browses
	 * to the source's parent folder.
	 */
	private void openFileUri(Uri uri) {
		JavelinApp app = (JavelinApp) getApplication();
		File file = new File(uri.getPath());
		writeLog("int.txt", "FILE");
		
		if(file.exists()) {
			writeLog("int.txt", "File Exists");
			if(file.canRead()) {
				writeLog("int.txt", "FILE can be read");
				String name = JavelinFiles.getFileName(uri.getPath());
				String targetPath = app.getDocumentDirectory() + "/" + name;
				File targetFile = new File(targetPath);
				
				try {
					if(!targetFile.exists()) {
						JavelinFiles.copyFile(file, targetFile);
						writeLog("int.txt", "File copied to: " + targetPath);
					}
					
					writeLog("int.txt", "BROWTO: " + targetFile.getParentFile().getAbsolutePath());
					browseTo(targetFile.getParentFile());
					refreshDelayed(1000);
					openPath(targetPath, null);
					return;
				}
				catch (Exception e) {
				}
			}
		}
		
		writeLog("int.txt", "open: " + file.getParentFile());
		browseTo(file.getParentFile());
	}
	
	/**
	 * Imports a content Uri (for example an attachment) by its provider display name into the home
	 * folder, overwriting any file with that name, then opens it and browses its folder. The bytes
	 * are read from the activity intent's data, which is the same Uri in the call from `initApp`.
	 * Any exception is only passed to `writeLog`, so the user gets no message for it.
	 */
	private void importAttachment(Uri uri) {
		Cursor returnCursor = null;
		
		try {
			
			returnCursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
			writeLog("int.txt", "a");
			
			if(returnCursor != null) {
				if(returnCursor.moveToFirst()) {
					writeLog("int.txt", "b");
				}
				else {
					writeLog("int.txt", "ERROR CURSOR");
					Toast.makeText(this, "ERROR: Unable to get attachment file name.", Toast.LENGTH_LONG).show();
					return;
				}
			}
			else {
				writeLog("int.txt", "ERROR CURSOR");
				Toast.makeText(this, "ERROR: Unable to get attachment file name.", Toast.LENGTH_LONG).show();
				return;
			} 
			
			int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
			writeLog("int.txt", "ID: " + nameIndex);
			String attached = returnCursor.getString(nameIndex);
			writeLog("int.txt", "Attched file: " + attached);
			
			if(attached == null) {
				Toast.makeText(this, "ERROR: Unable to get attachment file.", Toast.LENGTH_LONG).show();
				return;
			}
			
			InputStream io = getContentResolver().openInputStream(getIntent().getData());
			
			if(io != null) {
				String homePath = JavelinFiles.getHomePath(this);
				String full_path = homePath + "/" + attached;
				
				String homeCanonical = new File(homePath).getCanonicalPath();
				String targetCanonical = new File(full_path).getCanonicalPath();
				// The separator is appended so a name that resolves to the home folder itself, or
				// to a sibling such as `/home2` next to `/home`, fails the prefix test. A display
				// name such as `../x.pdf` resolves outside home and is refused.
				if(!targetCanonical.startsWith(homeCanonical + File.separator)) {
					io.close();
					writeLog("int.txt", "ERROR NAME");
					Toast.makeText(this, "ERROR: Unable to get attachment file name.", Toast.LENGTH_LONG).show();
					return;
				}
				
				writeLog("int.txt", "FULL: " + full_path);
				writeLog("int.txt", "OPENING: " + full_path);
				
				OutputStream out = new FileOutputStream(full_path);
				
				byte buf[] = new byte[1024];
				int len;
				
				try {
					// Copies in 1 KB blocks until `read` returns 0 or -1. Both streams are closed
					// even if a write fails.
					while((len = io.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				finally {
					out.close();
					io.close();
				}
				
				openPath(full_path, null);
				File file = new File(full_path);
				file = file.getParentFile();
				
				browseTo(file);
			}
			else {
				writeLog("int.txt", "Attachment is null");
				Toast.makeText(this, "ERROR: Attachment error.", Toast.LENGTH_LONG).show();
				return;
			}
		}
		catch (Exception e) {
			writeLog("int.txt", "EXCEPTION: " + e.getLocalizedMessage());
		}
		finally {
			if(returnCursor != null) {
				returnCursor.close();
			}
		}
	}

	private boolean firstTime = true;
	BroadcastReceiver shutdownReceiver = null;
	/**
	 * Below Android M, permissions are granted at install, so true. Otherwise it reports whether
	 * `WRITE_EXTERNAL_STORAGE` is granted. `onResume` and `onDestroy` use it to skip work when
	 * `initApp` never ran.
	 */
	private boolean checkPermissions() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion < android.os.Build.VERSION_CODES.M) {
			return true;
		}
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		
	    return true;
	}
	
	/**
	 * Asks for storage access only from Android M up to, but not including, `TIRAMISU`; every
	 * other level goes straight to `initApp`. When no rationale is required the app shows its own
	 * OK/Cancel prompt before the system request. After a denial `initApp` never runs, so no
	 * layout is set.
	 */
	private void checkPermissionsAndInit() {
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= android.os.Build.VERSION_CODES.M && currentapiVersion < android.os.Build.VERSION_CODES.TIRAMISU) {
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if(!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showConfirm("You need to allow access to your local file system", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							ActivityCompat.requestPermissions(FileBrowserActivity.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					});
				}
				else {
					ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
				}
			}
			else {
				initApp();
			}
		}
		else {
			initApp();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// A grant continues the startup that `checkPermissionsAndInit` deferred; a denial only
			// shows a toast.
			case permissionRequestCode:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initApp();
				}
				else {
					Toast.makeText(this, "WRITE_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
				}
			break;
			default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Reads `first_time` (default true) and stores false the first time, so the answer is true
	 * exactly once per install.
	 */
	private boolean isFirstTime() {
		SharedPreferences  preferences  = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
	    boolean firstTime = preferences.getBoolean("first_time",  true);
	    
	    if(firstTime) {
	    	editor.putBoolean("first_time",    false);                                            
	    	editor.commit();                                                 
	    }
	    
	    return firstTime;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkPermissionsAndInit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, 2, 0, R.string.settings);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case 2:
			openPreferences();
			return true;

			default:
			return false;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(checkPermissions()) {
			JavelinApp app = (JavelinApp) getApplication();
			app.recordMeta(null);
			
			DocumentHolder.closeDocument();
			reload();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(checkPermissions()) {
			JavelinGlobal.cleanUp();
		}
		
		try {
			unregisterReceiver(downloadCompleteReceiver);
			unregisterReceiver(notificationReceiver);
			unregisterReceiver(shutdownReceiver);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Generic OK/Cancel prompt; Cancel just closes it, and OK runs the given listener.
	 */
	private void showConfirm(String message, DialogInterface.OnClickListener yesClickListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton("OK", yesClickListener)
			.setNegativeButton("Cancel", null)
			.create()
			.show();
	}
	
	/**
	 * Copies the file into the home folder under the same name, then shows home. A copy failure is
	 * shown as a toast with the exception text.
	 */
	private void importFile(File file) {
		String targetPath = null;
		File targetFile = null;
		
		targetPath = JavelinFiles.getHomePath(this);
		targetPath = targetPath + "/" + JavelinFiles.getFileName(file.getAbsolutePath());
		targetFile = new File(targetPath);

		try {
			JavelinFiles.copyFile(file, targetFile);
			browseTo(JavelinFiles.getJavelinFilesDir(this));
		}
		catch (Exception e) {
			String err = e.getLocalizedMessage();
			Toast.makeText(this, err, Toast.LENGTH_LONG).show();
		} 
	}
	
	/**
	 * Splits on "&" and URL-decodes each key and value as UTF-8; pairs without "=" are skipped and
	 * a repeated key keeps its last value. For example, "docurl=a%2Fb.pdf&par01=X&flag" gives
	 * {docurl: "a/b.pdf", par01: "X"}. "a=b=c" gives key "a" and value "b=c". A null query throws
	 * inside the try, so the result is an empty map.
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			String[] pairs = query.split("&");
			for (String pair : pairs) {
				int idx = pair.indexOf("=");
				if (idx < 0) continue;
				result.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * The home catalog folder can never be deleted. On Yes, an XML file also takes its same-named
	 * catalog folder. A folder with an XML sidecar is removed recursively and then with its
	 * sidecars. A plain file loses its thumbnail, `.nfo` and `.notes` sidecars. A `drmz` file also
	 * drops its stored counters and open-document entry, and an XML also its same-named `.zip`.
	 * The parent is then relisted.
	 */
	private void confirmDelete(final File target) {
		final FileBrowserActivity activity = this;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if(catalogPath != null) {
			if(target.getAbsolutePath().equals(catalogPath)) {
				Toast.makeText(this, "ERROR: You cannot delete initial catalog", Toast.LENGTH_LONG).show();
				return;
			}
		}
		
		builder.setTitle(target.getName());
		builder.setMessage(R.string.wish_to_delete).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				File parentPath = target.getParentFile();
				String extension = JavelinFiles.getExtension(target.getName()).toLowerCase();
				
				String path = "";
				if(extension.equals("xml")) {
					path = JavelinFiles.stripExtension(target.getAbsolutePath());
					JavelinFiles.deleteRecursively(new File(path));
				}
				
				if(target.isDirectory()) {
					if(JavelinFiles.hasXmlSidecar(target.getAbsolutePath())) {
						JavelinFiles.deleteRecursively(target);
						JavelinFiles.deleteFileAndSidecars(target);
					}
					else {
						JavelinFiles.deleteFileAndSidecars(target);
					}
				}
				else {
					path = JavelinFiles.stripExtension(target.getAbsolutePath()) + ".png";
					if(JavelinFiles.fileExists(path)) {
						File file = new File(path);
						file.delete();
					}
					
					path  = target.getAbsolutePath() + ".nfo";
					if(JavelinFiles.fileExists(path)) {
						File file = new File(path);
						file.delete();
					}
					
					path  = target.getAbsolutePath() + ".notes";
					if(JavelinFiles.fileExists(path)) {
						File file = new File(path);
						file.delete();
					}
					
					if(extension.equals("drmz")) {
						FileRecord c = JavelinFiles.loadDocument(target.getAbsolutePath());
						if(c != null) {
							DocumentDatabase.removeCounters(activity, c.groupId);
						}
						
						JavelinGlobal.forgetDocument(target.getAbsolutePath());
					}
					else if(extension.equals("xml")) {
						path = JavelinFiles.stripExtension(target.getAbsolutePath()) + ".zip";
						if(JavelinFiles.fileExists(path)) {
							File file = new File(path);
							file.delete();
						}
					}
										
					target.delete();
				}
				
				browseTo(parentPath);
			}
		})
		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Turns a `DownloadManager` row's status into a message. Success and failure also update the
	 * global download state. A failure appends the source URI and the text for the failure reason.
	 * Any other status keeps the default text.
	 */
	private String describeDownloadStatus(Cursor cursor) {
		String msg = "Download is nowhere in sight";
		
		int status = JavelinGlobal.getLongColumn(cursor, DownloadManager.COLUMN_STATUS).intValue();
		switch(status) {
			case DownloadManager.STATUS_PAUSED: {
				msg = "Download paused!";
			}
			break;
			case DownloadManager.STATUS_PENDING: {
				msg = "Download pending!";
			}
			break;
			case DownloadManager.STATUS_RUNNING: {
				msg = "Download in progress!";
			}
			break;
			
			case DownloadManager.STATUS_SUCCESSFUL: {
				JavelinGlobal.updateDownloadState();
				JavelinGlobal.notifyDownloadDone();
				msg = "Download complete!";
			}
			break;
			
			case DownloadManager.STATUS_FAILED: {
				JavelinGlobal.updateDownloadState();
				JavelinGlobal.notifyDownloadDone();
				msg = "Download failed!";
				msg += "\n" + JavelinGlobal.getStringColumn(cursor, DownloadManager.COLUMN_URI);
				
				int reason = JavelinGlobal.getLongColumn(cursor, DownloadManager.COLUMN_REASON).intValue();
				String code = JavelinGlobal.getErrorText(reason);
				msg += "\n" + code;
			}
			break;
		}
		
		return msg;
	}
	
	/**
	 * Removes only running downloads this app started, as `isOwnDownload` reports, leaving other
	 * apps' downloads alone. The download state is updated whether or not the query returned rows.
	 */
	private void cancelDownloads() {
		DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = dm.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_RUNNING));
		
		if(c == null) {
			JavelinGlobal.updateDownloadState();
		}
		else {
			while(c.moveToNext()) {
				long id = JavelinGlobal.getLongColumn(c, DownloadManager.COLUMN_ID);
				if(JavelinGlobal.isOwnDownload(id)) {
					dm.remove(id);
				}
			}
			c.close();
		}
		
		JavelinGlobal.updateDownloadState();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		try {
			String value = prefs.getString("link_colour", "0");
		}
		catch(Exception e) {
			Log.d("XXX", e.getLocalizedMessage());
		}
	}
	
	/**
	 * On Yes, downloads the entry's file if its URL starts with "http". The thumbnail URL is
	 * queued in `pendingUrl`, which `onValue` starts after the first download succeeds. A non-http
	 * file URL makes Yes do nothing.
	 */
	private void confirmDownload(final CatalogEntry entry) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(entry.getTitle());
		builder.setMessage(R.string.wish_to_download).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(entry.getUrl().startsWith("http")) {
					downloadUrl(entry.getUrl());
					
					if(entry.getThumbUrl().startsWith("http")) {
						pendingUrl = entry.getThumbUrl();
					}
				}
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Writes the current time into a new file and reports success; any exception, including a
	 * missing parent folder, gives false. The refresh logic tests only whether the file exists,
	 * never what it contains.
	 */
	private boolean createMarkerFile(final String filePath) {
		File file = new File(filePath);
		
		FileOutputStream outStream = null;
		
		try {
			file.createNewFile();
			outStream = new FileOutputStream(file);
			
			OutputStreamWriter sw = new OutputStreamWriter(outStream);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
			
			String date = sdf.format(new Date(System.currentTimeMillis()));
			
			sw.write(date);
			sw.close();
			
			return true;
		}
		catch(Exception e) {
			return false;
		}
		finally {
			try {
				if(outStream != null) {
					outStream.close();
				}
			}
			catch(Exception e1) {
				
			}
		}
	}
	
	/**
	 * Replaces any query with "?dl=1", so "…/a.pdf?x=1" becomes "…/a.pdf?dl=1", while a URL
	 * without "?" keeps no query. "%20" is turned back into spaces first so `Uri.encode`, which
	 * leaves ":/=?" alone, encodes each space once as "%20" rather than producing "%2520".
	 */
	private boolean downloadUrl(final String url) {
		String correctedURL = url;
		
		int qmPos = correctedURL.indexOf('?');
		if(qmPos > 0) {
			String pre = correctedURL.substring(0, qmPos);
			correctedURL = pre + "?dl=1";
		}
		
		String encoded = correctedURL;
		if(correctedURL.contains("%20")) {
			encoded = correctedURL.replace("%20", " ");
		}
		encoded = Uri.encode(encoded, ":/=?");
		
		Uri uri = Uri.parse(encoded);
		return startDownload(uri, false);
	}
	
	/**
	 * Reacts to any completed system download by scanning pending, successful and failed rows,
	 * skipping rows this app didn't start. The first failed own download shows its reason, is
	 * forgotten and ends the handler at once, with no relisting. A successful own download is
	 * forgotten and passed to `handleDownloaded`. After the scan the current folder is relisted.
	 */
	BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
			
			Cursor c = dm.query(new DownloadManager.Query().setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED));
			if(null == c) {
				JavelinGlobal.updateDownloadState();
				JavelinGlobal.notifyDownloadDone();
				
				String txt = getResources().getString(R.string.dwnl_err);
				showToast(txt, R.drawable.error);
			}
			else {
				while(c.moveToNext()) {
					long id = JavelinGlobal.getLongColumn(c, DownloadManager.COLUMN_ID);
					if(!JavelinGlobal.isOwnDownload(id)) {
						continue;
					}
					
					int status = JavelinGlobal.getLongColumn(c, DownloadManager.COLUMN_STATUS).intValue();
					if(status == DownloadManager.STATUS_FAILED) {
						int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
						String erMsg = "ERROR: " + JavelinGlobal.getErrorText(reason);
						
						JavelinGlobal.updateDownloadState();
						JavelinGlobal.notifyDownloadDone();
						JavelinGlobal.removeDownload(id);
						showToast(erMsg, R.drawable.error);
						c.close();
						return;
					}
					
					String path = null;
					
					// get the path from uri
					String uri = JavelinGlobal.getStringColumn(c, DownloadManager.COLUMN_LOCAL_URI);
					if(uri != null) {
						try {
							Uri u = Uri.parse(uri);
							path = u.getPath();
						}
						catch(Exception e) {
							
						}
					}
					
					// if path not found just get as is
					if(path == null) {
						try {
							path = JavelinGlobal.getStringColumn(c, DownloadManager.COLUMN_LOCAL_URI);
						}
						catch(Exception e1) {
							
						}
					}
					
					if(path == null) {
						showToast("ERROR: Unable to download file.", R.drawable.error);
					}
					else if(JavelinGlobal.getLongColumn(c, DownloadManager.COLUMN_STATUS).intValue() == DownloadManager.STATUS_SUCCESSFUL) {
						JavelinGlobal.updateDownloadState();
						JavelinGlobal.notifyDownloadDone();
						
						JavelinGlobal.removeDownload(id);
						
						handleDownloaded(path);
					}
					else {
						String txt = "Download status: " + describeDownloadStatus(c);
						showToast(txt, R.drawable.error);
					}
				}
				
				reload();
				c.close();
			}
		}
	};
	
	/**
	 * Takes three strings: the URL, "TRUE" or "FALSE" for catalog-root mode, and the target folder
	 * path. It streams the response to a local file and returns that path, or text starting with
	 * "ERROR:". Either way the result goes to the listener (the activity's `onValue`). Changes to
	 * the progress dialog made from the worker thread go through `runOnUiThread`.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private TextCallback listener = null;
		private String statusText = "";
		
		/**
		 * Posted with `runOnUiThread` because the dialog's text may only be changed on the UI
		 * thread, while `statusText` is written by the worker.
		 */
		private Runnable updateStatusTask = new Runnable() {
			public void run() {
				progressDialog.setMessage(statusText);
			}
		};
		
		private Runnable showIndeterminateTask = new Runnable() {
			public void run() {
				progressDialog.setIndeterminate(true);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
		};
		
		public void setListener(final TextCallback l) {
			listener = l;
		}
		
		public DownloadTask(final Context c) {
			context = c;
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(final String... items) {
			boolean onRoot = false;
			
			String path = items[2];
			String urlStr = items[0];
			
			if(items[1].equals("TRUE")) {
				onRoot = true;
			}
			
			String localPath = null;
			
			URL url = null;
			InputStream input_stream = null;
			OutputStream output_stream = null;
			String fileName = "";
			String res = "";
			HttpURLConnection urlConnection = null;
			
			try {
				url = new URL(urlStr);
				// The file name comes from the original URL's path, so a redirect never changes
				// the saved name.
				Uri pathUri = Uri.fromFile(new File(url.getPath()));
				urlConnection = (HttpURLConnection) url.openConnection();
				
				urlConnection.setRequestProperty("Accept-Encoding", "identity");
				urlConnection.connect();
				
				int responseCode = urlConnection.getResponseCode();
				if(responseCode != HttpURLConnection.HTTP_OK) {
					// handle the case when the file has been redirected/moved
					if(HttpURLConnection.HTTP_MOVED_PERM == responseCode) {
						String newLocation = urlConnection.getHeaderField("location");
						
						if(newLocation != null) {
							if(newLocation.length() > 0) {
								urlConnection.disconnect();
								url = new URL(newLocation);
								urlConnection = (HttpURLConnection) url.openConnection();
								
								urlConnection.setRequestProperty("Accept-Encoding", "identity");
								urlConnection.connect();
								
								responseCode = urlConnection.getResponseCode();
							}
						}
					}
					
					if(responseCode != HttpURLConnection.HTTP_OK) {
						String err = JavelinGlobal.getErrorText(responseCode);
						return "ERROR: " + err;
					}
				}
				
				fileName = URLDecoder.decode(pathUri.getLastPathSegment(), "UTF-8");
				if(fileName == null) {
					return "ERROR: Wrong URI";
				}
				
				// `getName` keeps only the last part of the decoded name, so "a%2F..%2Fb.pdf",
				// decoded to "a/../b.pdf", becomes "b.pdf" and can't leave the target folder.
				fileName = new File(fileName).getName();
				if(fileName.length() == 0) {
					return "ERROR: Wrong URI";
				}
				
				String ext = JavelinFiles.getExtension(fileName).toLowerCase();
				boolean isZip = ext.equals("zip");
				
				if(onRoot) {
					String parent = currentDir.getParent();
					if(isZip) {
						localPath = parent + "/" + fileName + "." + "dwn";
					}
					else {
						localPath = currentDir.getAbsolutePath() + ".xml";
					}
				}
				else {
					localPath = path + "/" + fileName + "." + "dwn";
				}
				
				long sizeVal = 0;
				
				// A missing or unparsable length leaves `sizeVal` at 0, which selects the
				// indeterminate progress display below.
				List<String> sizes = urlConnection.getHeaderFields().get("content-Length");
				if(sizes != null && !sizes.isEmpty()) {
					String sizeStr = sizes.get(0);
					if(sizeStr != null && sizeStr.length() > 0) {
						try {
							sizeVal = Long.parseLong(sizeStr);
						}
						catch(Exception e) {
							sizeVal = 0;
						}
					}
				}
				
				if(progressDialog != null) {
					if(sizeVal <= 0) {
						statusText = "DOWNLOADING...";
					}
					// the dialog's views change on the UI thread
					final long size = sizeVal;
					// With a known length the bar is determinate with the byte count as maximum.
					// Otherwise it is indeterminate with a maximum of 1000, matching the wrapping
					// tick counter in the read loop.
					runOnUiThread(new Runnable() {
						public void run() {
							if(size > 0) {
								progressDialog.setIndeterminate(false);
								progressDialog.setMax((int) size);
								progressDialog.setProgress(0);
							}
							else {
								progressDialog.setIndeterminate(true);
								progressDialog.setMax(1000);
								progressDialog.setProgress(0);
							}
						}
					});
				}
				
				input_stream = urlConnection.getInputStream();
				output_stream = new FileOutputStream(localPath);		
				
				long total = 0;
				int count;
				int progressTick = 0;
				int bufferSize = 4096;
				byte data[] = new byte[bufferSize];
				
				// Cancellation is checked once per 4096-byte block. With a known size the progress
				// is the byte total. Without one, a tick counter cycles from 1 up to 1000 and back
				// to 0, and the status line shows the bytes received so far.
				while((count = input_stream.read(data)) != -1) {
					if(isCancelled()) {
						Log.d("pppp1", "Cancelled");
						
						try {
							output_stream.close();
							input_stream.close();
							urlConnection.disconnect();
							Thread.sleep(100);
						}
						catch (IOException e) {
						}
						
						return "ERROR: Cancelled";
					}
					
					total += count;
					
					if(sizeVal > 0) {
						publishProgress((int) total);
					}
					else {
						progressTick += 1;
						if(progressTick > 1000) {
							progressTick = 0;
						}
						
						publishProgress(progressTick);
						statusText = "Downloaded: " + total;
						runOnUiThread(updateStatusTask);
					}
					
					output_stream.write(data, 0, count);
				}
				
				try {
					output_stream.close();
					input_stream.close();
				}
				catch (IOException e) {
				}
				
				urlConnection.disconnect();
				return localPath;
			}
			catch (Exception e) {
				try {
					res =  "ERROR: " + e.toString();
					if(output_stream != null) {
						output_stream.close();
					}
					
					if(input_stream != null) {
						input_stream.close();
					}
				}
				catch (IOException ee) {
				}
			}
			finally {
				if(urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			
			return res;
		}
		
		@Override
		protected void onPostExecute(final String str) {
			super.onPostExecute(str);
			Log.d("pppp1", "onPostExecute: " + str);
			if(listener != null) {
				listener.onValue(str);
			}
			
		}
		
		@Override
		protected void onCancelled(final String rStr) {
			super.onCancelled();
			
			String str = rStr;
			if(str == null) {
				str = "ERROR: Cancelled!";
			}
			
			Log.d("pppp1", "onCancelled: " + str);
			
			if(listener != null) {
				listener.onValue(str);
			}
		}

		@Override
		protected void onProgressUpdate(final Integer... progress) {
			super.onProgressUpdate(progress);
			
			if(progressDialog != null) {
				progressDialog.setProgress(progress[0]);
			}
		}
	};
	
	/**
	 * Second URL (a catalog entry's thumbnail) to fetch after the current download succeeds; it is
	 * cleared before that download starts, so it runs once.
	 */
	private String pendingUrl = null;
	@Override
	public void onValue(final String value) {
		if(progressDialog != null) {
			progressDialog.hide();
			progressDialog.dismiss();
			Log.d("pppp1", "progress hidden");
		}
		
		if(value.startsWith("ERROR:")) {
			writeLog("LOG.txt", value);
			showToast(value, R.drawable.error);
		}
		else {
			handleDownloaded(value);
			
			if(pendingUrl != null) {
				String url = pendingUrl;
				pendingUrl = null;
				downloadUrl(url);
			}
		}
	}
	
	/**
	 * Returns false only when parsing or starting throws; the download's own outcome arrives later
	 * through `onValue`.
	 */
	private boolean downloadFromString(final String url, final boolean onRoot) {
		try {
			Log.d("FILEX", "Downloading file: " + url);
			Uri uri = Uri.parse(url);
			return startDownload(uri, onRoot);
		}
		catch (Exception e) {
		}

		return false;
	}
	
	
	/**
	 * Builds a new task and a non-cancelable progress dialog for each call, whose Cancel button
	 * interrupts that task. Because the target folder is `currentDir`, a folder must already be
	 * shown. It returns true once the task is queued; failures are reported later through
	 * `onValue`.
	 */
	private boolean startDownload(final Uri uri, final boolean onRoot) {
		downloadTask = new DownloadTask(this);
		
		downloadTask.setListener(this);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Downloading file, please wait.");
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				boolean res = downloadTask.cancel(true);
				Log.d("pppp1", "Cancel button tapped: " + res);
			}
		});
		
		String onRootArg = "FALSE";
		if(onRoot) {
			onRootArg = "TRUE";
		}
		
		downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {uri.toString(), onRootArg, this.currentDir.getAbsolutePath()});
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	private void downloadFile() {
		startDownloadActivity();
	}
	
	/**
	 * Request code 9919 has no branch of its own in `onActivityResult`.
	 */
	private void openPreferences() {
		Intent intent = new Intent(this, JavelinPreferencesActivity.class);
		startActivityForResult(intent, 9919);
	}
	
	private void showAbout() {
		Intent intent = new Intent(this, AboutJavelinActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Request code 9929: the result's `document_file_name` is opened through `openPath`.
	 */
	private void openMultiDoc() {
		Intent intent = new Intent(this, MultiDocActivity.class);
		startActivityForResult(intent, 9929);
	}
	
	/**
	 * Catalog mode lists nothing in `currentFiles`; the grid is backed by a `FileBrowserAdapter`
	 * for the folder. The title is the catalog label, plus ": name" unless the folder name is
	 * empty.
	 */
	private void showCatalog() {
		currentFiles.clear();
		
		String def = getResources().getString(R.string.catalog);
		String title = currentDir.getName();
		if(title.compareTo("") != 0) {
			title = def + ": " + title;
		}
		else {
			title = def;
		}
		
		setTitle(title);
		
		
		if(gridView != null) {
			gridView.setAdapter(new FileBrowserAdapter(currentDir.getAbsolutePath(), this.getApplicationContext()));
		}
	}
	
	/**
	 * Builds the local listing: the parent folder first, then the documents folder when at home,
	 * then non-system folders and visible `.pdf`, `drmz` and `drmx` files. An XML file without its
	 * same-named folder gets that folder created, and the listing restarts from scratch. For
	 * example, `Cat.xml` alone yields a new `Cat` folder. If `listFiles` returns null, the
	 * exception is caught and the grid shows what was added so far.
	 */
	private void populateFiles() {
		writeLog("int.txt", "POPULATING");
		
		if(currentFiles != null) {
			currentFiles.clear();
		}
		
		boolean onTop = (currentDir.compareTo(JavelinFiles.getJavelinFilesDir(this)) == 0);
		
		String t = currentDir.getName();
		// Only the filesystem root has an empty name, so its path "/" becomes the title.
		if(t.compareTo("") == 0) {
			t = currentDir.getPath();
		}
		
		setTitle(t);
		
		
		if(currentDir.getParentFile() != null) {
			currentFiles.add(currentDir.getParentFile());
		}
		
		try {
			File[] fileList = currentDir.listFiles();
			
			if(onTop) {
				writeLog("int.txt", "HOME");
				File file = JavelinFiles.findDocsDir(false);
				if(file != null) {
					currentFiles.add(file);
				}
			}
			
			for(File file: fileList) {
				if(file.isDirectory()) {
					String name = file.getName();
					if(!JavelinFiles.isSystemDirName(name.toLowerCase())) {
						currentFiles.add(file);
					}
				}
				else {
					String fileName = file.getName().toLowerCase();
					String fn = file.getName();
					
					String ext = ".pdf";
					String ext2 = "." + JavelinFiles.drmz();
					String ext3 = "." + JavelinFiles.drmx();
					
					if(fileName.startsWith(".")) {
						continue;
					}
					else if(fileName.endsWith(ext) || fileName.endsWith(ext2) || fileName.endsWith(ext3)) {
						currentFiles.add(file);
						
						writeLog("int.txt", file.getAbsolutePath());
					}
					else if(fileName.endsWith(".xml")) {
						String dirPath = currentDir + "/" + JavelinFiles.stripExtension(fn);
						File dirFile = new File(dirPath);
						
						if(!dirFile.exists()) {
							dirFile.mkdir();
							
							// The return after the recursive call keeps this pass from adding
							// entries a second time on top of the fresh listing.
							populateFiles();
							
							return;
						}
					}
				}
			}
		}
		catch(Exception e) {
			writeLog("int.txt", "EX: " + e.getLocalizedMessage());
		}
		
		if(gridView != null) {
			gridView.setAdapter(new FileListAdapter());
		}
	}
	
	/**
	 * Reads `currentFiles` directly and keeps no copy, so it reflects changes to that list.
	 * `populateFiles` installs a new instance after each listing.
	 */
	public class FileListAdapter extends BaseAdapter {
		/**
		 * Folders get the folder icon; the documents folder gets the card icon except at position
		 * 0, where it would be the parent link. File names are matched case-insensitively: PDF
		 * gets the book icon, the two protected types the protected book, anything else the
		 * unknown icon.
		 */
		private int iconFor(final int position) {
			int result = R.drawable.unknown;
			File file = currentFiles.get(position);
			
			if(file.isDirectory()) {
				if (position != 0) {
					if (JavelinFiles.findDocsDir(false) != null) {
						if (file.compareTo(JavelinFiles.findDocsDir(false)) == 0) {
							return R.drawable.sdcard;
						}
					}
				}
				return R.drawable.folder;
			}
			
			String pdfExt = ".pdf";
			String drmxExt = ".drmx";
			String drmzExt = "." + JavelinFiles.drmz();
			
			if(file.getName().toLowerCase().endsWith(pdfExt)) {
				result = R.drawable.book;
			}
			else if(file.getName().toLowerCase().endsWith(drmxExt)) {
				result = R.drawable.book_protected;
			}
			else if(file.getName().toLowerCase().endsWith(drmzExt)) {
				result = R.drawable.book_protected;
			}
			
			return result;
		}
		
		@Override
		public int getCount() {
			return currentFiles.size();
		}
		
		@Override
		public Object getItem(final int position) {
			return currentFiles.get(position);
		}
		
		@Override
		public long getItemId(final int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			DocumentThumbnailView dtv = null;
			int iconRef = 0;
			String caption = "";
			String uri = null;
			
			File file = currentFiles.get(position);
			
			if(position == 0) {
				iconRef = R.drawable.updir;
				uri = "..";
				caption = "..";
			}
			else {
				iconRef = iconFor(position);
				caption = file.getName();
				uri = file.getAbsolutePath();
			}
			
			String desc = "";
			dtv = new DocumentThumbnailView(FileBrowserActivity.this, iconRef, desc, caption);
			dtv.setFullFileName(uri);
			
			return dtv;
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.btnDownload:
			downloadFile();
			break;
			case R.id.btnDM:
			openDownloads();
			break;
			case R.id.btnStop:
			cancelDownloads();
			break;
			case R.id.imageButton_refresh:
			refresh();
			break;
			case R.id.imageButton_info:
			showAbout();
			break;
			case R.id.imageButton_home:
			browseTo(JavelinFiles.getJavelinFilesDir(this));
			break;
			case R.id.imageButton_settings:
			openPreferences();
			break;
			case R.id.imageButton_multidoc:
			openMultiDoc();
			break;
			default:
			break;
		}
	}

	/**
	 * Relists the folder already shown; with a null `currentDir` it does nothing, because
	 * `browseTo` ignores null.
	 */
	private void reload() {
		browseTo(currentDir);
	}

	/**
	 * Self-authorised documents (header byte 127 equal to 80) and documents without stored
	 * counters are refused with an error. Otherwise the local counters are deleted first. Then
	 * `RemoveAuthTask` gets the group id and a message holding the code, device id and device
	 * info. The local authorisation is gone whatever that task's outcome.
	 */
	private void removeAuthorisation(final File file) {
		if (file == null) {
			return;
		}

		FileRecord droid = JavelinFiles.loadDocument(file.getAbsolutePath());
		if (droid == null) {
			JavelinGlobal.showError(this, R.string.error, R.string.header_err);
			return;
		}

		if(droid.byteBuffer[127] == 80) {
			JavelinGlobal.showError(this, R.string.error, R.string.self_auth_err);
			return;
		}

		DocumentCounters counters = DocumentDatabase.getCounters(this, droid.groupId);
		if (counters == null) {
			JavelinGlobal.showError(this, R.string.error, R.string.not_authorised);
			return;
		}

		String query = "Removed code: " + counters.getCode() + " " + JavelinGlobal.getDeviceId(this) + " " + JavelinGlobal.getDeviceInfo();

		DocumentDatabase.removeCounters(this, droid.groupId);

		AsyncTask<String, String, String> task;
		task = new RemoveAuthTask();
		task.execute(String.valueOf(droid.groupId), query);
	}

	/**
	 * The dialog is prefilled with the full path, but only the file-name part of the input is
	 * used, and the result lands in `folder`. A file with an XML sidecar is renamed with its XML
	 * by `renameFileAndXml`. Otherwise a name typed without extension keeps the old one, so "b"
	 * for "a.pdf" gives "b.pdf", and the `.nfo`, `.notes` and thumbnail sidecars follow the new
	 * name.
	 */
	private void renameFile(final File sourceFile, final File folder) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getResources().getString(R.string.rename));
		alert.setMessage(sourceFile.getAbsolutePath());

		final EditText input = new EditText(this);
		input.setText(sourceFile.getAbsolutePath(), TextView.BufferType.EDITABLE);
		alert.setView(input);

		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				String value = input.getText().toString();
				String fileName = JavelinFiles.getFileName(value);
				String fileExt = JavelinFiles.getExtension(fileName).toLowerCase();

				if (JavelinFiles.hasXmlSidecar(sourceFile.getAbsolutePath())) {
					JavelinFiles.renameFileAndXml(sourceFile, fileName);
				}
				else {
					if (fileExt.length() == 0) {
						String ext = JavelinFiles.getExtension(sourceFile.getName());
						fileName = fileName + "." + ext;
					}

					JavelinFiles.renameFile(sourceFile.getAbsolutePath() + ".nfo", JavelinFiles.getParentPath(sourceFile.getAbsolutePath()) + "/" + fileName + ".nfo");
					JavelinFiles.renameFile(sourceFile.getAbsolutePath() + ".notes", JavelinFiles.getParentPath(sourceFile.getAbsolutePath()) + "/" + fileName + ".notes");

					String thumbName = JavelinFiles.stripExtension(sourceFile.getAbsolutePath()) + ".png";
					JavelinFiles.renameFile(thumbName, JavelinFiles.getParentPath(sourceFile.getAbsolutePath()) + "/" + JavelinFiles.stripExtension(fileName) + ".png");

					sourceFile.renameTo(new File(folder, fileName));
				}

				browseTo(folder);
			}
		});

		alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
			}
		});

		alert.show();
	}

	/**
	 * Asks first because removal deletes the local counters, after which the document needs a new
	 * authorisation to open.
	 */
	private void confirmRemoveAuth(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(file.getName());
		builder.setMessage(R.string.remove_auth_confirmation).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeAuthorisation(file);
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Rescans for the documents folder, then relists the current folder. In catalog mode while
	 * online, it first re-downloads the catalog URL in root mode, so `DownloadTask` writes over
	 * the folder's own XML. `Uri.encode` here keeps only ":" and "/", so characters such as "?"
	 * and "=" get percent-encoded, unlike in `downloadUrl`.
	 */
	private void refresh() {
		JavelinFiles.findDocsDir(true);
		
		JavelinApp app = (JavelinApp) getApplication();
		if(app.isExternal() && JavelinGlobal.isOnline(this)) {
			if(!canRefresh()) {
				return;
			}
			
			FileBrowserAdapter adapter = (FileBrowserAdapter) gridView.getAdapter();
			if(adapter != null) {
				String catalogUrl = adapter.getCatalog().getCatalogUrl();
				
				String encoded = catalogUrl;
				if(catalogUrl.contains("%20")) {
					encoded = catalogUrl.replace("%20", " ");
				}
				
				encoded = Uri.encode(encoded, ":/");
				
				if(encoded.length() > 0) {
					boolean result = startDownload(Uri.parse(encoded), true);
					if(result == false) {
						JavelinGlobal.showError(this, R.string.error, R.string.dwnl1_err);
					}
				}
			}
		}
		
		browseTo(currentDir);
	}
	
	/**
	 * Posts to the main looper, so the refresh runs on the UI thread after `delay` milliseconds
	 * even when called during startup.
	 */
	private void refreshDelayed(final int delay) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, delay);
	}
	
	/**
	 * Picks the folder for a downloaded catalog XML, then opens it through `openPath`, which
	 * browses to its same-named folder. A refreshed root catalog (base name equal to the current
	 * folder) points to the existing XML beside the folder, so nothing is created. A nested
	 * catalog such as `/h/Cat/Sub.xml` gets the folder `/h/Cat/Sub` and a `Refresh.txt` marker, so
	 * `scheduleRefresh` doesn't fetch it again at once.
	 */
	private void handleCatalogDownload(final String path) {
		String baseName = JavelinFiles.getBaseName(path);
		String dirBaseName = JavelinFiles.getBaseName(currentDir.getName());
		String xmlPath = "";
		
		if(baseName.toLowerCase().equals(dirBaseName.toLowerCase())) {
			xmlPath = currentDir.getParent() + "/" + JavelinFiles.getFileName(path);
		}
		else {
			xmlPath = currentDir.getAbsolutePath() + "/" + JavelinFiles.getBaseName(path);
		}
		
		if(!JavelinFiles.fileExists(xmlPath)) {
			File file = new File(xmlPath);
			if(!file.mkdir()) {
				String err = getResources().getString(R.string.cat_proc_err);
				Toast.makeText(this, err, Toast.LENGTH_LONG).show();
			}
			else {
				String refreshFile = xmlPath + File.separator + "Refresh.txt";
				createMarkerFile(refreshFile);
			}
		}
		
		try {
			openPath(path, null);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Handles a deep-link query: `docurl` names the document, `par01` becomes the one-time auth
	 * code and `par02` set to "0" clears `logsEnabled`. The file name is the last path segment, so
	 * a URL path `/docs/a.drmz` maps to `home/a.drmz`. An existing local copy is opened; otherwise
	 * it is downloaded into `currentDir`, which `initApp` set to home just before. A malformed URL
	 * is ignored silently.
	 */
	private void handleDeepLink(final String q) {
		int n = 0;
		Map<String, String> dict = parseQuery(q);
		String pdfName = "";
		authCode = "";
		logsEnabled = true;
		
		if(dict.containsKey("docurl")) {
			String docUrl = dict.get("docurl");
			Log.d("DEEPL", "Have URL: " + docUrl);
			
			if(dict.containsKey("par01")) {
				authCode = dict.get("par01");
				Log.d("DEEPL", "AC: " + authCode);
			}
			
			if(dict.containsKey("par02")) {
				String logs = dict.get("par02");
				if(logs != null) {
					if(logs.equals("0")) {
						logsEnabled = false;
					}
				}
				
				Log.d("DEEPL", "Logs:" + (logsEnabled ? "YES" : "NO"));
			}
			
			try {
				URL u = new URL(docUrl);
				String actual = u.getPath();
				Log.d("DEEPL", "Path: " + actual);
				if(actual != null) {
					n = actual.lastIndexOf('/');
					if(n >= 0) {
						pdfName = actual.substring(n + 1);
					}
				}
				
				if(pdfName.length() == 0) {
					Log.d("DEEPL", "ERROR: Unable to open empty file");
					return;
				}
				
				String homePath = JavelinFiles.getHomePath(this);
				String full_path = homePath + "/" + pdfName;
				Log.d("DEEPL", full_path);
				
				if(JavelinFiles.fileExists(full_path)) {
					Log.d("DEEPL", "FILE EXISTS");
					openPath(full_path, null);
				}
				else {
					Log.d("DEEPL", "File doesn't exist");
					boolean result = downloadFromString(docUrl, false);
					if(result == false) {
						JavelinGlobal.showError(this, R.string.error, R.string.dwnl1_err);
					}
				}
			}
			catch (Exception e) {
			}
		}
	}
	
	/**
	 * A `.dwn` file that `isHtmlFile` flags is renamed to `.html` and handed to an external
	 * viewer, with a toast if none can open it. Any other `.dwn` loses that suffix, replacing an
	 * existing file of the final name, so `a.pdf.dwn` becomes `a.pdf`. The result is then routed
	 * by extension: PDF and `drmz` are opened, XML and ZIP are treated as catalogs, and anything
	 * else just relists the folder.
	 */
	private void handleDownloaded(String path) {
		String extension;
		String fn = "";
		
		extension = JavelinFiles.getExtension(path).toLowerCase();
		writeLog("LOG.txt", "DOWNLOADED TO: " + path);
		
		if(extension.equals("dwn")) {
			if(JavelinFiles.isHtmlFile(path)) {
				writeLog("LOG.txt", "DOWNLOADING ERROR");
				String htmlPath = JavelinFiles.stripExtension(path) + ".html";
				File file = new File(htmlPath);
				if(file.exists()) {
					file.delete();
				}
				
				new File(path).renameTo(new File(htmlPath));
				
				Uri uri2 = Uri.fromFile(new File(htmlPath));
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri2, "text/html");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				catch(Exception e) {
					String err = e.getLocalizedMessage();
					LogWriter.logThrottled(err);
					Toast.makeText(this, "Unable to download specified file", Toast.LENGTH_LONG).show();
				}
				return;
			}
			
			String realFile = JavelinFiles.stripExtension(path);
			
			LogWriter.logThrottled("DOWNLOADED TO REAL FILE: " + realFile);
			
			File file = new File(realFile);
			if(file.exists()) {
				file.delete();
			}
			
			new File(path).renameTo(new File(realFile));
			new File(path).delete();
			
			path = realFile;
			
			extension = JavelinFiles.getExtension(path).toLowerCase();
			fn = JavelinFiles.getFileName(path);
		}
		
		String drmz = JavelinFiles.drmz();
		
		if(extension.equals("pdf")) {
			writeLog("LOG.txt", "PDF DOWNLOADED: " + fn);
			openPath(path, null);
		}
		else if(extension.equals(drmz)) {
			writeLog("LOG.txt", "DRMZ DOWNLOADED: " + fn);
			openPath(path, null);
		}
		else if(extension.equals("xml")) {
			writeLog("LOG.txt", "XML CATALOG DOWNLOADED: " + fn);
			String xmlName = fn;
			String mid = "Catalog ";
			String val = "SUCCESS:\r\n" + mid + xmlName + " downloaded";
			showToast(val, -1);
			handleCatalogDownload(path);
		}
		else if(extension.equals("zip")) {
			writeLog("LOG.txt", "ZIP DOWNLOADED: " + fn);
			String zipName = fn;
			String mid = "Catalog ";
			String value2 = "SUCCESS:\r\n" + mid + zipName + " downloaded";
			showToast(value2, -1);
			handleZip(path);
		}
		else {
			reload();
		}
	}
	
	/**
	 * Unpacks the ZIP next to itself and relists the folder whether or not extraction worked. On
	 * success, a `Refresh.txt` marker is written into the folder of the same base name, so no
	 * immediate auto-refresh follows. Then the XML of that name is opened, which browses the
	 * folder, and the ZIP is deleted. For example, `/h/Cat/Pack.zip` leads to browsing
	 * `/h/Cat/Pack`.
	 */
	private void handleZip(final String zipFile) {
		String parentPath = JavelinFiles.getParentPath(zipFile);
		String outputDir = parentPath + "/";
		ZipExtractor extractor = new ZipExtractor(zipFile, outputDir);
		boolean extracted = extractor.extract();
		
		reload();
		if (!extracted) {
			Toast.makeText(this, getResources().getString(R.string.cat_proc_err), Toast.LENGTH_LONG).show();
			return;
		}
		
		String dirName = JavelinFiles.stripExtension(zipFile);
		String xmlName = dirName + ".xml";
		
		File path = new File(dirName);
		if(path.exists() && path.isDirectory()) {
			String refreshFile = dirName + File.separator + "Refresh.txt";
			createMarkerFile(refreshFile);
		}
		
		openPath(xmlName, null);
		
		// remove zip file
		new File(zipFile).delete();
	}
	
	/**
	 * Creates local counters with code "self_auth", seeding the open, print and page counters from
	 * the record's `position`, `quality` and `revision` fields, and stores them under the group
	 * id. It then opens the document as if it had been authorised. The loading indicator is hidden
	 * only when opening fails; on success the reader takes over.
	 */
	private void startSelfAuth(final FileRecord record) {
		String token_check = String.format("==%s++%d++%s++%s==", "OK", (record != null ? record.groupId : 0) , "1234567890", "OK");
		String token_hash = JavelinGlobal.hash(token_check);
		
		DocumentCounters counters = new DocumentCounters();
		counters.setCode("self_auth");
		counters.setOpenCounter(record.position);
		counters.setPrintCounter(record.quality);
		counters.setPageCounter(record.revision);
		
		DocumentDatabase.putCounters(this, record.groupId, counters);
		
		JavelinGlobal.showProgress(this, getResources().getString(R.string.loading_msg));
		
		boolean result = openDrmDocument(record);
		if(result == false) {
			JavelinGlobal.hideProgress();
		}
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		int actualCode = resultCode;
		if (requestCode == 11 && data != null) {
			actualCode = RESULT_OK;
		}
		
		if(actualCode == RESULT_OK) {
			if (requestCode == 1) {
				if(data == null) {
					return;
				}
				
				boolean result = startDownload(data.getData(), false);
				if(result == false) {
					JavelinGlobal.showError(this, R.string.error, R.string.dwnl1_err);
				}
			}
			else if (requestCode == 11) {
				if(data == null) {
					return;
				}
				
				String code = data.getStringExtra("authorisation_code");
				String result = data.getStringExtra("authorisation_result");
				String error = data.getStringExtra("authorisation_error");
				String db_token_check = data.getStringExtra("authorisation_check");
				String db_token_hash = data.getStringExtra("authorisation_hash");
				
				authCode = "";
				logsEnabled = true;
				
				FileRecord record = ((JavelinApp) getApplication()).getDrmInfo();
				
				// The auth screen's answer is accepted only if hashing
				// "==result++groupId++hash++error==" reproduces its `authorisation_check`. For
				// example, result "OK", group 42, hash "h" and no error give "==OK++42++h++==".
				// The document opens only when the check matches, the result is non-empty and the
				// error is empty. Otherwise an error text, or "Unable to authorize", is shown.
				String token_check = String.format("==%s++%d++%s++%s==", result, (record != null ? record.groupId : 0) , db_token_hash, error);
				String token_hash = JavelinGlobal.hash(token_check);
				
				if(token_hash.compareTo(db_token_check) == 0) {
					if(result.length() != 0) {
						if(error.length() == 0) {
							DocumentCounters counters = new DocumentCounters();
							counters.setCode(code);
							counters.setOpenCounter(record.position);
							counters.setPrintCounter(record.quality);
							counters.setPageCounter(record.revision);
							
							DocumentDatabase.putCounters(this, record.groupId, counters);
							
							JavelinGlobal.showProgress(this, getResources().getString(R.string.loading_msg));
							
							boolean result1 = openDrmDocument(record);
			                if(result1 == false) {
			                	JavelinGlobal.hideProgress();
			                }
							
							return;
						}
						else {
							String msg = error;
							JavelinGlobal.showErrorText(this, "ERROR", msg);
							return;
						}
					}
					else {
						String msg = error;
						if(msg.length() > 0) {
							JavelinGlobal.showErrorText(this, "ERROR", msg);
							return;
						}
						
						msg = "Unable to authorize";
						JavelinGlobal.showErrorText(this, "ERROR", msg);
						return;
					}
				}
				else {
					if(error.length() > 0) {
						JavelinGlobal.showErrorText(this, "ERROR", error);
						return;
					}
					else {
						JavelinGlobal.showErrorText(this, "ERROR", "Unable to authorize");
						return;
					}
				}
			}
			else if(requestCode == 9929) {
				if(data == null) {
					return;
				}
				
				String path = data.getStringExtra("document_file_name");
				openPath(path, null);
			}
			else if(requestCode == 111) {
				// Runs whenever the reader returns, so files the reader left in the working
				// directory don't stay behind.
				JavelinFiles.clearFilesDir();
				
				if(data == null) {
					return;
				}
				
				String error = data.getStringExtra("READER_ERROR");
				if(error != null) {
					if(error.length() > 0) {
						JavelinGlobal.showErrorText(this, "ERROR", error);
					}
				}
			}
			else if(requestCode == 222) {
				if(data == null) {
					return;
				}
				
				String msg = data.getStringExtra("DOWNLOAD_RESULT");
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
		else {
			if (requestCode == 111) {
				JavelinFiles.clearFilesDir();
				
				if(data != null) {
					String error = data.getStringExtra("READER_ERROR");
					if(error != null && error.length() > 0) {
						LogWriter.logThrottled(error);
						JavelinGlobal.showErrorText(this, "ERROR", error);
					}
				}
			}
			else if(data != null) {
				String msg = data.getStringExtra("DOWNLOAD_RESULT");
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Strips any query and turns "%20" into spaces, so "a%20b.drmz?v=2" becomes "a b.drmz", then
	 * opens that file from the current catalog folder with the entry attached for its cover.
	 */
	private boolean openRemoteEntry(CatalogEntry entry) {
		String filePath = entry.getFileName();
		String name = "";
		String remoteFileName = filePath;
		
		int qmPos = remoteFileName.indexOf('?');
		if(qmPos > 0) {
			name = remoteFileName.substring(0, qmPos);
		}
		else {
			name = remoteFileName;
		}
		name = name.replace("%20", " ");
		
		return openDocument(currentDir.getAbsolutePath() + "/" + name, entry);
	}
	
	/**
	 * Loads the document header; failure shows the header error. Stored counters with a non-zero
	 * open count (-1 included) open the document after 100 ms, so the loading indicator can show
	 * first. A count of 0 deletes the counters: a self-authorised document then reports expiry,
	 * others go to `startAuth`. Without counters, self-authorised documents go to `startSelfAuth`
	 * and the rest to `startAuth`.
	 */
	private boolean openDocument(String path, CatalogEntry entry) {
		System.gc();
        System.runFinalization();
        
		final FileRecord droid = JavelinFiles.loadDocument(path);
		if (droid == null) {
			JavelinGlobal.showError(this, R.string.error, R.string.header_err);
			return false;
		}
		
		droid.pathText = path;
		JavelinGlobal.showProgress(this, getResources().getString(R.string.loading_msg));
		
		boolean isSelfAuth = false;
		if(droid.byteBuffer[127] == 80) {
			isSelfAuth = true;
		}
		
		DocumentCounters counters = DocumentDatabase.getCounters(this, droid.groupId);
		
		if (counters != null) {
			if (counters.getOpenCounter() != 0) {
				// open this asynchronously
				droid.handler = entry;
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						FileRecord $droid = droid;
						boolean result = openDrmDocument($droid);
						if(result == false) {
							Log.d("XXX", "Closed PRG");
						}
						
						JavelinGlobal.hideProgress();
					}
				}, 100);
				
				return true;
			}
			else {
				JavelinGlobal.hideProgress();
				DocumentDatabase.removeCounters(this, droid.groupId);
				
				if(isSelfAuth) {
					authCode = "";
					logsEnabled = true;
					JavelinGlobal.showError(this, R.string.error, R.string.self_auth_expired);
					return false;
				}
			}
		}
		else {
			JavelinGlobal.hideProgress();
			
			if (isSelfAuth) {
				authCode = "";
				logsEnabled = true;
				
				startSelfAuth(droid);
				return true;
			}
		}
		
		startAuth(droid);
		
		return true;
	}
	
	/**
	 * Refuses to open when counters are missing, no opens remain, or today is before the record's
	 * start day. It also refuses when expired: `validDays` above 0 counts from the counters' start
	 * date, otherwise the fixed last day in `record.offset` applies. With 30 days from 1 March, 31
	 * March opens and 1 April is refused. The decrypted stream goes into the app, the open counter
	 * is decreased and saved, and the reader starts with request code 111.
	 */
	private boolean openDrmDocument(final FileRecord record) {
		JavelinApp app = (JavelinApp) getApplication();
		MemoryPdfStream stream = null;
		
		app.setRenderer(null);
		app.setDrmInfo(null);
		
		System.gc();
		System.runFinalization();
		
		if(record == null) {
			return false;
		}
		
		DocumentCounters counters = DocumentDatabase.getCounters(this, record.groupId);
		if(counters == null) {
			JavelinGlobal.showError(this, R.string.error, R.string.doc_ctrs_err);
			return false;
		}
		
		if(counters.getOpenCounter() == 0) {
			JavelinGlobal.showError(this, R.string.error, R.string.anymore_err);
			return false;
		}
		
		int today = JavelinGlobal.toDayNumber(Calendar.getInstance().getTime());
		if(today < record.numberValue) {
			JavelinGlobal.showErrorText(this, getResources().getString(R.string.error), getResources().getString(R.string.doc_2_early) + JavelinGlobal.formatDay(record.numberValue));
			return false;
		}
		
		boolean isExpired = false;
		String expiredExplain = "";
		if(record.validDays > 0) {
			Date startDate = counters.getStartDate();
			Calendar expiry = Calendar.getInstance();
			expiry.setTime(startDate);
			expiry.add(Calendar.DATE, record.validDays);
			if(today > JavelinGlobal.toDayNumber(expiry.getTime())) {
				expiredExplain = "Document expired!";
				isExpired = true;
			}
		}
		else if(today > record.offset) {
			expiredExplain = getResources().getString(R.string.doc_expired) + JavelinGlobal.formatDay(record.offset);
			isExpired = true;
		}
		
		if(isExpired) {
			JavelinGlobal.showErrorText(this, getResources().getString(R.string.error), getResources().getString(R.string.anymore_err) + "\n" + expiredExplain);
			return false;
		}
		
		try {
			if(record.dataBytes == null) {
				StringBuilder sb = new StringBuilder();
				byte[] data = JavelinFiles.readWholeFile(record.pathText, sb);
				if(data == null) {
					JavelinGlobal.showErrorText(this, record.pathText, getResources().getString(R.string.error) + sb.toString());
					return false;
				}
				
				record.dataBytes = data;
			}
			
			boolean isSelfAuth = record.byteBuffer[127] == 80;
			
			System.gc();
			System.runFinalization();
			
			try {
				stream = ChunkCodec.decryptDocument(this, record.dataBytes, record.charBuffer, isSelfAuth);
				if(stream == null) {
					JavelinGlobal.showError(this, R.string.error, R.string.decrypt_err);
					return false;
				}
				
				// The raw bytes are dropped once decrypted, so the file content isn't held in
				// memory twice while the reader runs.
				record.dataBytes = null;
				app.setDrmInfo(record);
				app.setRenderer(stream);
			}
			catch(OutOfMemoryError e) {
				JavelinGlobal.showErrorText(this, "ERROR", "Out of Memory");
				LogWriter.logThrottled(e.getLocalizedMessage());
				app.setDrmInfo(null);
				app.setRenderer(null);
				System.gc();
				System.runFinalization();
				return false;
			}
			catch(Exception e) {
				app.setDrmInfo(null);
				app.setRenderer(null);
				System.gc();
				System.runFinalization();
				JavelinGlobal.showErrorText(this, "ERROR", e.getLocalizedMessage());
				return false;
			}
			finally {
				if(stream != null) {
					System.gc();
					System.runFinalization();
				}
			}
			
			// -1 means unlimited reads
			if(counters.getOpenCounter() != -1) {
				counters.setOpenCounter(counters.getOpenCounter() - 1);
			}
			
			DocumentDatabase.putCounters(this, record.groupId, counters);
			
			Intent intent = new Intent();
			intent.setClass(this, JavelinPDFActivity.class);
			intent.putExtra("PDFMem", "yes");
			intent.putExtra("FILE_NAME", JavelinFiles.getDataFilePath());
			intent.putExtra("DRMZ_NAME", record.pathText);
			
			CatalogEntry entry = record.handler;
			intent.putExtra("THUMB_NAME", entry != null ? entry.getCoverPath() : JavelinFiles.stripExtension(record.pathText) + ".png");
			intent.putExtra("DOC_CODE", counters.getCode());
			intent.putExtra("DOC_ID", String.valueOf(record.groupId));
			
			// Records path and group id in the global open-document table; deleting a `drmz` file
			// calls `forgetDocument` for that path.
			Hashtable<String, Integer> openDocuments = JavelinGlobal.getOpenDocuments();
			if(openDocuments != null) {
				openDocuments.put(record.pathText, record.groupId);
			}
			
			JavelinGlobal.cleanUp();
			startActivityForResult(intent, 111);
			return true;
		}
		catch(Exception e) {
			JavelinGlobal.showErrorText(this, "ERROR", e.getLocalizedMessage());
			JavelinGlobal.hideProgress();
			return false;
		}
	}
	
	/**
	 * Request code 11 brings the authorisation result back to `onActivityResult`, which takes the
	 * record from the app's DRM info set here. A pending deep-link code is sent as `DL_AUTH_CODE`
	 * once and then cleared.
	 */
	private void startAuth(final FileRecord droid) {
		Intent intent = new Intent(this, AuthCodeActivity.class);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		if(authCode != null) {
			if(authCode.length() > 0) {
				intent.putExtra("DL_AUTH_CODE", authCode);
				authCode = "";
			}
		}
		
		String libName = null;
		
		JavelinApp app = (JavelinApp) getApplication();
		app.setDrmInfo(droid);
		app.setLibraryName(libName);
		
		startActivityForResult(intent, 11);
	}
	
	/**
	 * Shares are always sent as "text/plain", whatever the file type.
	 */
	private String getMimeType(final File file) {
		return "text/plain";
	}
	
	/**
	 * Collects details for the info screen. A PDF is opened directly with an empty password, and
	 * an open failure ends with an error. A protected file is decrypted in memory and opened as a
	 * stream, after which the working files are cleared. If that fails, `pdfInfo` stays null but
	 * the screen still opens with record and counters. A null path, meaning a catalog entry not
	 * yet downloaded, passes only the entry.
	 */
	private void showFileInfo(final File path, final CatalogEntry entry) {
		JavelinFiles.test();
		
		String filePath = null;
		long fileSize = 0;
		String extension = null;
		final String ext1 = JavelinFiles.drmz();
		Document doc;
		
		byte[] b = null;
		FileRecord record = null;
		DocumentCounters counters = null;
		
		PdfInfo pdfInfo = null;
		
		if (path != null) {
			filePath = path.getAbsolutePath();
			fileSize = path.length();
			extension = JavelinFiles.getExtension(path.getAbsolutePath());
			extension = extension.toLowerCase();
			
			if (extension.equals("pdf")) {
				doc = new Document();
				if(doc.Open(path.getAbsolutePath(), "") != 0) {
					JavelinGlobal.showError(this, R.string.error, R.string.open_err);
					return;
				}
				
				pdfInfo = new PdfInfo();
				pdfInfo.load(doc);
				doc.Close();
			}
			else if (extension.equals(ext1) || extension.equals(JavelinFiles.drmx())) {
				record = JavelinFiles.loadDocument(path.getAbsolutePath());
				if(record != null) {
					counters = DocumentDatabase.getCounters(this, record.groupId);
					StringBuilder sb = new StringBuilder();
					b = JavelinFiles.readWholeFile(path.getAbsolutePath(), sb);
					if(b != null) {
						MemoryPdfStream stream = ChunkCodec.decrypt(this, b, record.charBuffer);
						if (stream != null) {
							doc = new Document();
							if(doc.OpenStream(stream, "") == 0) {
								pdfInfo = new PdfInfo();
								pdfInfo.load(doc);
								doc.Close();
								JavelinFiles.clearFilesDir();
								
								System.runFinalization();
								Runtime.getRuntime().gc();
								System.gc();
							}
						}
					}
				}
			}
			
			if(pdfInfo != null) {
				pdfInfo.name = filePath;
				pdfInfo.size = fileSize;
			}
		}
		
		openDocumentInfo(pdfInfo, record, counters, entry);
	}
	
	/**
	 * The data goes to the next screen through the application object rather than intent extras,
	 * so it must be stored before the activity starts.
	 */
	private void openDocumentInfo(PdfInfo pdfInfo, FileRecord record, DocumentCounters counters, CatalogEntry entry) {
		Intent intent = new Intent(this, DocumentInfoActivity.class);
		
		JavelinApp app = (JavelinApp) getApplication();
		app.setDocumentState(pdfInfo, record, counters, entry);
		
		startActivity(intent);
	}

	/**
	 * Missing files give an error. PDFs go to the reader with request code 111. An XML or ZIP is
	 * shown by browsing its same-named folder, or an error if that folder is absent. Every other
	 * extension goes to the protected-document path. The thumbnail argument isn't read here.
	 */
	private void openPath(final String path, final String thumbPath) {
		File file = new File(path);
		if (!file.exists()) {
			JavelinGlobal.showError(this, R.string.error, R.string.no_file_err);
			return;
		}
		
		Log.d("FILEJAV", path);
		String extension = JavelinFiles.getExtension(path).toLowerCase();
		
		if(extension.equals("pdf")) {
			Intent intent = new Intent();
			intent.setClass(this, JavelinPDFActivity.class);
			intent.putExtra("PDFPath", path);
			startActivityForResult(intent, 111);
		}
		else if (extension.equals("xml")) {
			String dirName = JavelinFiles.stripExtension(path);
			File dirPath = new File(dirName);
			
			if (dirPath.exists() && dirPath.isDirectory()) {
				browseTo(dirPath);
				return;
			}
			
			JavelinGlobal.showError(this, R.string.error, R.string.cat_doesnt_exist);
		}
		else if(extension.equals("zip")) {
			String dirName = JavelinFiles.stripExtension(path);
			File dirPath = new File(dirName);
			
			if (dirPath.exists() && dirPath.isDirectory()) {
				browseTo(dirPath);
				return;
			}
			
			JavelinGlobal.showError(this, R.string.error, R.string.cat_doesnt_exist);
		}
		else {
			openDocument(path, null);
		}
	}
	
	/**
	 * Clears any loaded catalog, since a local listing has none. Tapping entry 0 while in the
	 * app's internal document folder goes to the external storage root, and tapping entry 0 at
	 * that root goes back home. Any folder tapped while showing the documents folder also leads
	 * home. Files go to `openPath`.
	 */
	private void openListEntry(final int id) {
		File entry = currentFiles.get(id);
		
		JavelinApp app = (JavelinApp) getApplication();
		app.setLoadedCatalog(null);
		
		if (entry.isDirectory()) {
			String path = entry.getAbsolutePath();
			String javelinDirPath = getFilesDir().getAbsolutePath();
			javelinDirPath = javelinDirPath + JavelinFiles.JavelinDir();

			if (id == 0 && path.compareTo(javelinDirPath) == 0) {
				entry = JavelinFiles.ensureDirectory(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			else if (id == 0 && currentDir.getAbsolutePath().compareTo(Environment.getExternalStorageDirectory().getAbsolutePath()) == 0) {
				entry = JavelinFiles.getJavelinFilesDir(this);
			}
			else if (JavelinFiles.findDocsDir(false) != null && currentDir.compareTo(JavelinFiles.findDocsDir(false)) == 0) {
				entry = JavelinFiles.getJavelinFilesDir(this);
			}

			browseTo(entry);
		}
		else {
			String newPath = JavelinFiles.stripExtension(entry.getAbsolutePath()) + ".png";
			openPath(entry.getAbsolutePath(), newPath);
		}
	}
	
	/**
	 * Status 0 marks a folder entry, browsed through its catalog id. For file entries the name
	 * loses its query and "%20" escapes. A missing file asks to download, unless it is a ZIP whose
	 * unpacked catalog XML exists, in which case that folder is browsed. A present PDF opens, a
	 * present XML has its folder created if needed and is browsed, and anything else goes to
	 * `openRemoteEntry`.
	 */
	private void openCatalogEntry(final CatalogEntry entry) {
		JavelinApp app = (JavelinApp) getApplication();
		
		app.setLoadedCatalog(entry);
		// status 0 is a folder
		if (entry.getStatus() != 0) {
			File dir;
			String fn = entry.getFileName();
			String ext = JavelinFiles.getExtension(fn).toLowerCase();
			boolean isZipFile = ext.equals("zip");
			String name = fn;
			
			int qmPos = name.indexOf('?');
			if(qmPos > 0) {
				name = name.substring(0, qmPos);
			}
			
			if(name.contains("%20")) {
				name = name.replace("%20", " ");
			}
			
			if (!JavelinFiles.fileExists(currentDir.getAbsolutePath() + "/" + name)) {
				if(isZipFile) {
					String xmlPath = currentDir.getAbsolutePath() + "/" + JavelinFiles.getBaseName(entry.getUrl()) + ".xml";
					if(new File(xmlPath).exists()) {
						File dirPath = new File(JavelinFiles.stripExtension(xmlPath));
						browseTo(dirPath);
						return;
					}
				}
				
				confirmDownload(entry);
			}
			else {
				String localPath;
				
				if(JavelinFiles.getExtension(name).toLowerCase().equals("pdf")) {
					localPath = currentDir.getAbsolutePath() + "/" + name;
					openPath(localPath, entry.getCoverPath());
					return;
				}
				
				if (JavelinFiles.getExtension(name).toLowerCase().equals("xml")) {
					if (!JavelinFiles.fileExists(currentDir.getAbsolutePath() + "/" + name)) {
						confirmDownload(entry);
					}
					else {
						localPath = currentDir.getAbsolutePath() + "/" + JavelinFiles.getBaseName(name);
						dir = new File(localPath);
						if (!dir.exists()) {
							dir.mkdir();
						}
						
						browseTo(dir);
						return;
					}
				}
				else {
					openRemoteEntry(entry);
				}
			}
		}
		else {
			String entryPath = entry.getCatalogId();
			if (entryPath == null) {
				return;
			}
			
			File dirPath = new File(entryPath);
			browseTo(dirPath);
		}
	}
	
	/**
	 * In catalog mode the grid item id is used as an index into the catalog's entry list.
	 */
	private void openCatalogItem(final int id) {
		FileBrowserAdapter adapter = (FileBrowserAdapter) gridView.getAdapter();
		CatalogEntry entry = adapter.getCatalog().getEntries().get(id);
		openCatalogEntry(entry);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		JavelinApp app = (JavelinApp) getApplication();
		if (app.isExternal()) {
			openCatalogItem((int) id);
		}
		else {
			openListEntry((int) id);
		}
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		CatalogEntry entry = null;
		final int pos = (int) id;
		JavelinApp app = (JavelinApp) getApplication();
		
		if(app.isExternal()) {
			FileBrowserAdapter adapter = (FileBrowserAdapter) gridView.getAdapter();
			entry = adapter.getCatalog().getEntries().get(pos);
			
			String path = currentDir.getAbsolutePath() + "/" + entry.getFileName();
			if(JavelinFiles.getExtension(path).toLowerCase().equals("zip")) {
				path = JavelinFiles.stripExtension(path) + ".xml";
			}
			
			if(JavelinFiles.fileExists(path)) {
				File file = new File(path);
				showFileOptions(file, file.getParentFile(), entry);
			}
			else {
				showFileOptions(null, null, entry);
			}
		}
		else {
			if(currentFiles.size() > pos && pos >= 0) {
				File file = currentFiles.get(pos);
				showFileOptions(file, file.getParentFile(), null);
			}
		}
		
		return true;
	}
	
	/**
	 * Picks the menu array from where the file is: a catalog entry with a protected or plain local
	 * file, an entry with no local file, or a local file. Local files are split by folder with an
	 * XML sidecar, protected or not, and home or elsewhere. The documents-folder entry gets no
	 * menu. The switch below must match the item order of each array: with an entry, 0 is info or
	 * delete.
	 */
	private void showFileOptions(final File file, final File parent, final CatalogEntry entry) {
		final FileBrowserActivity activity = this;

		int id = 0;
		boolean isDrmz = false;
		
		if(file != null) {
			isDrmz = JavelinFiles.isProtected(file);
		}
		
		boolean isHomeDir = (currentDir.compareTo(JavelinFiles.getJavelinFilesDir(this)) == 0);

		if (entry != null) {
			if(file != null) {
				if(isDrmz) {
					id = R.array.file_in_cat_drmz_options;
				}
				else {
					id = R.array.file_options;
				}
			}
			else {
				id = R.array.file_options_info;
			}
		}
		else {
			// the SD card entry has no options
			if(JavelinFiles.findDocsDir(false) != null) {
				if(file.compareTo(JavelinFiles.findDocsDir(false)) == 0) {
					return;
				}
			}
			
			if(JavelinFiles.fileExists(file.getAbsolutePath() + ".xml")) {
				id = R.array.file_options_2;
			}
			else {
				if (isDrmz) {
					if(isHomeDir) {
						id = R.array.file_options_drmz_in_home;
					}
					else {
						id = R.array.file_options_drmz;
					}
				}
				else {
					if(isHomeDir) {
						id = R.array.file_options_2_in_home;
					}
					else {
						id = R.array.file_options_2;
					}
				}
			}
		}
		
		final boolean isDrmzFile = isDrmz;
		new AlertDialog.Builder(this).setIcon(android.R.drawable.gallery_thumb).setItems(id, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int item) {
				// Same index, different action per menu. With an entry: 1 info, 2 fetch thumbnail,
				// 3 download, 4 remove auth or import, 5 import. Without: 0 rename, 1 delete, 2
				// share, 3 info, 4 move or import, 5 remove auth, 6 import.
				switch (item) {
					case 0: {
						if (entry != null) {
							if(file == null) {
								FileBrowserActivity.this.showFileInfo(null, entry);
							}
							else {
								confirmDelete(file);
							}
						}
						else {
							renameFile(file, parent);
						}
						break;
					}
					case 1:
					if (entry != null) {
						showFileInfo(file, entry);
					}
					else {
						confirmDelete(file);
					}
					break;

					case 2:
					if (entry != null) {
						downloadInfoUrl(entry);
					}
					else {
						Intent share = new Intent(Intent.ACTION_SEND);

						share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						share.setType(getMimeType(file));

						try {
							// `FileProvider` turns the file into a content Uri that the receiving
							// app can read; the authority must match the provider declared for
							// this app.
							Uri uri = FileProvider.getUriForFile(activity, "com.fennotia.javelin3.fileprovider", file);
							share.putExtra(Intent.EXTRA_STREAM, uri);
							FileBrowserActivity.this.startActivity(Intent.createChooser(share, null));
						}
						catch(Exception e) {
							Log.d("JAVELINERROR", e.getLocalizedMessage());
						}
					}
					break;

					case 3:
					if (entry != null) {
						downloadEntryUrl(entry);
					}
					else {
						showFileInfo(file, entry);
					}
					break;
					
					case 4: {
						if(entry == null) {
							if(isDrmzFile) {
								showFolderDialog(file);
							}
							else {
								importFile(file);
							}
						}
						else {
							if(isDrmzFile) {
								confirmRemoveAuth(file);
							}
							else {
								importFile(file);
							}
						}
						
						break;
					}
					
					case 5: {
						if (entry != null) {
							if(isDrmzFile) {
								importFile(file);
							}
						}
						else {
							if(isDrmzFile) {
								confirmRemoveAuth(file);
							}
							else {
								downloadEntryUrl(entry);
							}
						}
						
						break;
					}
					
					case 6:
					if (entry == null) {
						if(isDrmzFile) {
							importFile(file);
						}
					}
					break;

					default:
					break;
				}
				dialog.dismiss();
			}
		}).create().show();
	}
	
	/**
	 * Remembers the file for `onFolderChosen`. The picker is rooted at the home folder, starts at
	 * the file's own folder, allows creating folders and hides archives.
	 */
	private void showFolderDialog(final File file) {
		pendingFilePath = file.getAbsolutePath();
		
		String javDir = JavelinFiles.getHomePath(this);
		FileBrowserDialog dialog = new FileBrowserDialog(this, javDir, this);
		dialog.setNewFolderEnabled(true);
		dialog.enableArchiveHiding();
		String modValue = JavelinFiles.getParentPath(file.getAbsolutePath());
		dialog.open(modValue);
	}

	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (selectedItemView != null) {
			selectedItemView.deselect();
		}

		if (view != null) {
			selectedItemView = (DocumentThumbnailView) view;
			selectedItemView.select();
		}
	}

	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		if (selectedItemView != null) {
			selectedItemView.deselect();
			selectedItemView = null;
		}
	}

	/**
	 * Tapping the system download notification opens the system downloads list.
	 */
	BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			openDownloads();
		}
	};

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setupGrid();
		setupButtons();
		noop();
		
		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		registerReceiver(notificationReceiver, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
		
		JavelinApp app = (JavelinApp) getApplication();
		File path = new File(app.getDocumentDirectory());
		browseTo(path);
	}

	/**
	 * Downloads the entry's thumbnail URL when online and it starts with "http"; otherwise shows
	 * the offline or wrong-URL error.
	 */
	private void downloadInfoUrl(final CatalogEntry entry) {
		int id = 0;

		if (JavelinGlobal.isOnline(this)) {
			if (entry.getThumbUrl().length() > 0 && entry.getThumbUrl().toLowerCase().startsWith("http")) {
				downloadUrl(entry.getThumbUrl());
				return;
			}
			else {
				id = R.string.wrong_url_err;
			}
		}
		else {
			id = R.string.offline_err;
		}

		JavelinGlobal.showError(this, R.string.error, id);
	}

	/**
	 * Same checks as the thumbnail download but for the entry's main URL. A null entry is ignored.
	 */
	private void downloadEntryUrl(final CatalogEntry entry) {
		int id = 0;

		if (entry == null) {
			return;
		}

		if (JavelinGlobal.isOnline(this)) {
			if (entry.getUrl().length() > 0 && entry.getUrl().toLowerCase().startsWith("http")) {
				downloadUrl(entry.getUrl());
				return;
			}
			else {
				id = R.string.wrong_url_err;
			}
		}
		else {
			id = R.string.offline_err;
		}

		JavelinGlobal.showError(this, R.string.error, id);
	}

}

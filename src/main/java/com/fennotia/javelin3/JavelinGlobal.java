/*
 * Keeps the app's shared state in static fields and offers helpers around it. The recent-file
 * list, the device id manager and the open-documents table are each created on first use and then
 * reused; initialize drops them whenever a different app object is passed, so they are rebuilt
 * from the new one. The licence settings, the build tag and the open-documents file path are all
 * read through the stored app, so initialize has to run before any of them. Day numbers turn a
 * date into a count of local days, and formatDay turns that count back into text. Only one
 * progress dialog is tracked at a time.
 */
package com.fennotia.javelin3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import app.catalog.AuthTask;
import app.catalog.DeviceIdManager;
import app.catalog.DocumentDatabase;
import app.catalog.DocumentHolder;
import app.catalog.HashtableFileStore;

//----------------------------------------------------------------------------------------------------------------------
// JavelinGlobal
// App-wide helpers and state, all static: the app instance, device id and hashes, versions, the licence
// server settings (res/values/settings.xml), recent files, open documents, dates and dialogs.
//----------------------------------------------------------------------------------------------------------------------
public class JavelinGlobal {

	/**
	 * Milliseconds in a day, 86,400,000. It is a long so that products with day numbers stay
	 * exact: day 20000 gives 1,728,000,000,000, which is far past the int range.
	 */
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * The app passed to initialize. getSoapNamespace, getHost, getRequestPath, useSoapClient and
	 * getOpenDocumentsPath dereference it directly. getBuildTag hands it to getPackageInfo, whose
	 * catch turns a null into an empty tag.
	 */
	private static JavelinApp instance = null;
	/**
	 * Each of these caches stays null until its getter first needs it.
	 */
	private static RecentFileList recentFileList = null;
	private static Hashtable<String, Integer> openDocuments = null;
	private static AuthTask authTask = null;
	private static DeviceIdManager deviceIdManager = null;
	/**
	 * The one dialog showProgress opened, kept so that hideProgress or the next showProgress can
	 * dismiss it.
	 */
	private static ProgressDialog progressDialog = null;

	//------------------------------------------------------------------------------------------
	// Application
	//------------------------------------------------------------------------------------------
	public static void initialize(JavelinApp app) {
		// Passing the same app again keeps the caches. authTask and progressDialog are left as
		// they are even when the app changes.
		if (app != instance) {
			instance = app;
			recentFileList = null;
			deviceIdManager = null;
			openDocuments = null;
		}
	}

	public static JavelinApp getInstance() {
		return instance;
	}

	public static AuthTask getAuthTask() {
		return authTask;
	}

	public static void setAuthTask(AuthTask task) {
		authTask = task;
	}

	//------------------------------------------------------------------------------------------
	// Device id and hashing
	//------------------------------------------------------------------------------------------
	public static String getDeviceId(Context context) {
		// one manager holds the id for the app's life, as its getId expects
		if (deviceIdManager == null)
			deviceIdManager = new DeviceIdManager(context);
		// The context is passed on every call, not only when the manager is created.
		return deviceIdManager.getId(context);
	}

	// SHA-256 of the UTF-8 text, as lower-case hex
	public static String hash(String text) {
		// Each digest byte becomes two hex digits, so 32 bytes give 64 characters. Masking with
		// 0xff makes byte -1 print as "ff" and not as a sign-extended value.
		StringBuilder sb = new StringBuilder();
		for (byte b : digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// key of the counters database: the digest of the device id
	public static byte[] getDatabaseKey(Context context) {
		// Always 32 raw bytes. The same device id always yields the same key.
		return digest(getDeviceId(context).getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] digest(byte[] data) {
		try {
			// SHA-256 is an algorithm every Java platform must provide, so the catch only turns
			// the checked exception into an unchecked one.
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	//------------------------------------------------------------------------------------------
	// Versions and device details
	//------------------------------------------------------------------------------------------
	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flag 0 asks for no extra package details. Any failure, including a null context,
			// yields null, which getVersion and getBuildTag turn into "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getVersion(Context context) {
		PackageInfo pinfo = getPackageInfo(context);
		return (pinfo != null && pinfo.versionName != null) ? pinfo.versionName : "";
	}

	public static String getBuildTag() {
		PackageInfo pinfo = getPackageInfo(instance);
		// It reads through the stored app and not through a context argument. The code is printed
		// as a decimal number, for example 1.
		return pinfo != null ? String.valueOf(pinfo.versionCode) : "";
	}

	public static String getFullVersion(Context context) {
		// For example version "1.0" with code 1 gives "1.0 [1]". Before initialize the brackets
		// are empty.
		return getVersion(context) + " [" + getBuildTag() + "]";
	}

	public static String getVersionSuffix() {
		return "";
	}

	public static String getWebsiteUrl() {
		return "https://reader.example/";
	}

	public static String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}

	public static String getIpAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = (wm != null && wm.getConnectionInfo() != null) ? wm.getConnectionInfo().getIpAddress() : 0;
		return String.format("%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
	}

	//------------------------------------------------------------------------------------------
	// Licence server settings
	//------------------------------------------------------------------------------------------
	public static String getSoapNamespace() {
		// Reads the string resource through the stored app, so it fails with a
		// NullPointerException before initialize.
		return instance.getString(R.string.licence_soap_namespace);
	}

	public static String getHost() {
		return instance.getString(R.string.licence_server_host);
	}

	public static String getRequestPath() {
		return instance.getString(R.string.licence_service_path);
	}

	public static String getServiceUrl() {
		return "http://" + getHost() + getRequestPath();
	}

	public static boolean useSoapClient() {
		// Goes through getResources, which lets a subclass of the app override this value.
		return instance.getResources().getBoolean(R.bool.use_soap_client);
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// False when there is no connectivity service or no active network. True only means the
		// network is connected, not that the server can be reached.
		return info != null && info.isConnected();
	}

	//------------------------------------------------------------------------------------------
	// Recent files and page marks ("path///page")
	//------------------------------------------------------------------------------------------
	public static RecentFileList getRecentFileList() {
		// Loaded once from "recent.lst" and then shared; where the file lives is up to
		// RecentFileList.
		if (recentFileList == null)
			recentFileList = new RecentFileList("recent.lst");
		return recentFileList;
	}

	public static List<String> getRecentFiles() {
		return getRecentFileList().getItems();
	}

	public static void removeRecentFile(String path) {
		// Every change is saved at once, so the file never lags behind the list.
		getRecentFileList().remove(path);
		getRecentFileList().save();
	}

	public static void savePageMark(String mark) {
		// The mark is the whole "path///page" string and is added as a recent-file item.
		getRecentFileList().add(mark);
		getRecentFileList().save();
	}

	public static String getPageMark(String path) {
		// Returns whatever RecentFileList's findByPrefix matches for this path, which is expected
		// to be the saved "path///page" mark.
		return getRecentFileList().findByPrefix(path);
	}

	//------------------------------------------------------------------------------------------
	// Open protected documents (path -> document id), kept in the app's files folder
	//------------------------------------------------------------------------------------------
	private static String getOpenDocumentsPath() {
		// Needs the stored app, so the table can only be used after initialize.
		return instance.getFilesDir().getAbsolutePath() + "/opendocs.tbl";
	}

	public static Hashtable<String, Integer> getOpenDocuments() {
		// Read from the file only once. After that the in-memory table is the copy that gets
		// changed, and it is written back by forgetDocument and cleanUp.
		if (openDocuments == null)
			openDocuments = HashtableFileStore.load(getOpenDocumentsPath());
		return openDocuments;
	}

	public static void forgetDocument(String path) {
		getOpenDocuments().remove(path);
		// The field is used directly because getOpenDocuments has just made sure it is loaded.
		HashtableFileStore.saveTable(getOpenDocumentsPath(), openDocuments);
	}

	public static boolean isDocumentAuthorized(String path) {
		// An entry in the open-documents table counts as authorised without reading the file at
		// all.
		if (getOpenDocuments().containsKey(path))
			return true;
		// Otherwise the file's header is read. A null record means the file could not be read, and
		// the result is false.
		FileRecord record = JavelinFiles.loadDocument(path);
		// Counters are looked up by the header's document ID, so an authorisation belongs to the
		// document and not to the path.
		return record != null && DocumentDatabase.getCounters(instance, record.groupId) != null;
	}

	// closes the held document and saves the open-documents table
	public static void cleanUp() {
		// The document is closed before the table is saved.
		DocumentHolder.closeDocument();
		// If the table was never loaded there is nothing to write, and the file stays as it is.
		if (openDocuments != null)
			HashtableFileStore.saveTable(getOpenDocumentsPath(), openDocuments);
	}

	//------------------------------------------------------------------------------------------
	// Dates: a day number counts the days since 1970-01-01 in local time
	//------------------------------------------------------------------------------------------
	public static int toDayNumber(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Adding the zone and daylight offsets makes each day start at local midnight. In UTC+2,
		// 01:00 local on 1970-01-02 is 82,800,000 ms, and adding 7,200,000 gives 90,000,000, which
		// is day 1.
		long local = date.getTime() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		// floorDiv rounds down even for times before 1970, so one hour before the epoch falls in
		// day -1 and not day 0.
		return (int) Math.floorDiv(local, DAY_MS);
	}

	public static String formatDay(int dayNumber) {
		// A new formatter is made on every call, so no SimpleDateFormat state is shared between
		// callers.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// The day number was already shifted to local time, so formatting in UTC keeps it on its
		// own date: day 1 is 86,400,000 ms, which prints "1970-01-02".
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The int day number times the long DAY_MS is computed as a long, so no overflow occurs.
		return sdf.format(new Date(dayNumber * DAY_MS));
	}

	// a PDF date "D:YYYYMMDDHHmmSS..." as "YYYY-MM-DD HH:mm:SS"; anything else as it is
	public static String formatPdfDate(String pdfDate) {
		if (pdfDate == null)
			return "";
		// Strips "D:" only when it is present, so bare digit strings are accepted as well.
		String d = pdfDate.startsWith("D:") ? pdfDate.substring(2) : pdfDate;
		// Fewer than eight leading digits returns the input unchanged, "D:" included.
		if (!d.matches("\\d{8}.*"))
			return pdfDate;
		// For example "D:11112233445566Z" becomes "1111-22-33". The digits are not checked as a
		// real date.
		String s = d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
		// The time is appended only when at least 14 digits lead, giving "1111-22-33 44:55:66".
		// With 8 to 13 digits only the date is returned.
		if (d.matches("\\d{14}.*"))
			s += " " + d.substring(8, 10) + ":" + d.substring(10, 12) + ":" + d.substring(12, 14);
		return s;
	}

	//------------------------------------------------------------------------------------------
	// Dialogs
	//------------------------------------------------------------------------------------------
	public static void showError(Activity activity, int titleRes, int msgRes) {
		showErrorText(activity, activity.getString(titleRes), activity.getString(msgRes));
	}

	public static void showErrorText(Activity activity, String title, String msg) {
		// The OK button has no listener, so tapping it only closes the dialog.
		new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	public static void showProgress(Activity activity, String msg) {
		// Hiding first dismisses any dialog still showing, so only one is ever tracked.
		hideProgress();
		// The dialog is indeterminate and has no title.
		progressDialog = ProgressDialog.show(activity, null, msg, true);
	}

	public static void hideProgress() {
		// dismiss can throw if the dialog's activity is gone, so the call is guarded.
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception e) {
			// its activity is gone
		}
		// The field is cleared even when dismiss threw, so a dead dialog is not dismissed again.
		progressDialog = null;
	}

	//------------------------------------------------------------------------------------------
	// DownloadManager bookkeeping
	//------------------------------------------------------------------------------------------
	public static Long getLongColumn(Cursor c, String column) {
		// The column must be present in the cursor. The value is returned boxed as a Long.
		return c.getLong(c.getColumnIndex(column));
	}

	public static String getStringColumn(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	// the app enqueues no DownloadManager download (DownloadTask fetches the files itself), so none is its own
	public static boolean isOwnDownload(long id) {
		return false;
	}

	/**
	 * This method and the two after it do nothing, because no DownloadManager downloads of the
	 * app's own are ever tracked.
	 */
	public static void removeDownload(long id) {
	}

	public static void updateDownloadState() {
	}

	public static void notifyDownloadDone() {
	}

	// a DownloadManager reason or an HTTP status as text (the browser's download receiver's switch)
	public static String getErrorText(int reason) {
		// Exactly one branch appends to the empty string, so the result is always a single phrase.
		String erMsg = "";
		// DownloadManager's ERROR_ constants lie in the 1000s, apart from the HTTP statuses, so
		// one switch can take both kinds of code.
		switch (reason) {
			case DownloadManager.ERROR_CANNOT_RESUME:
			erMsg += "Cannot resume";
			break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			erMsg += "Device not found";
			break;
			case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			erMsg += "File already exists";
			break;
			case DownloadManager.ERROR_FILE_ERROR:
			erMsg += "File error";
			break;
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
			erMsg += "HTTP data error";
			break;
			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			erMsg += "Insufficient space";
			break;
			case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			erMsg += "Too many redirects";
			break;
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			erMsg += "Unhabdled HTTP code";
			break;
			case DownloadManager.ERROR_UNKNOWN:
			erMsg += "Unknown error";
			break;
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			erMsg += "Unauthorized (err: 401)";
			break;
			case HttpURLConnection.HTTP_BAD_REQUEST:
			erMsg += "Bad request (err: 400)";
			break;
			case HttpURLConnection.HTTP_NOT_FOUND:
			erMsg += "Not found (err: 404)";
			break;
			default:
			// Any other code is shown as its number, for example 500 gives "Code 500".
			erMsg += String.format("Code %d", reason);
		}
		return erMsg;
	}
}

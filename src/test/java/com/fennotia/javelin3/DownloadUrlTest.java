/*
 * Tests the browser's ways of getting documents from outside: the download form, file and content
 * URIs handed over by other apps, and links carrying a document URL and a code. download() clicks
 * the download button, injects the form's result with the URL, and waits for the progress dialog
 * to close; each case then checks what was opened, shown or saved. Payloads come from
 * TestHttpServer, including ZIPs built by zip() and a cut ZIP. Content URIs are answered by
 * AttachmentProvider, registered with Robolectric, which supplies the attachment's name.
 */
package com.fennotia.javelin3;

import static com.fennotia.javelin3.BrowserTest.catalogXml;
import static com.fennotia.javelin3.BrowserTest.click;
import static com.fennotia.javelin3.BrowserTest.home;
import static com.fennotia.javelin3.BrowserTest.start;
import static com.fennotia.javelin3.BrowserTest.waitFor;
import static com.fennotia.javelin3.BrowserTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The download button's form gives a URL that the browser downloads into the current folder; documents opened from other apps. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUrlTest {

	/** Clicks the download button, answers its form with the URL and waits for the progress dialog to close. */
	private static void download(FileBrowserActivity activity, String url) throws Exception {
		click(activity, R.id.btnDownload);
		// The form is only recorded, not run, so its result is fed back to the browser by hand.
		Intent form = shadowOf(activity).getNextStartedActivity();
		assertEquals(DownloadFileActivity.class.getName(), form.getComponent().getClassName());
		// The URL travels in the result intent's data.
		shadowOf(activity).receiveResult(form, Activity.RESULT_OK, new Intent().setData(Uri.parse(url)));
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must be showing right after the result arrives; its closing marks
		// the end of the download.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		waitFor(() -> !progress.isShowing());
	}

	/** The catalog's xml and a document some folders down, with no entries for the folders. */
	private static byte[] zip(String xmlName, String xml, String document) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// No folder entries are written, so extraction has to create "Books/Part/One" from the
		// file entry's path alone.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(xmlName));
			zip.write(xml.getBytes());
			zip.putNextEntry(new ZipEntry(document));
			byte[] pdf = new byte[5000];
			// Seed 1 makes the 5000 bytes the same on every run, and random bytes barely compress,
			// so the archive stays larger than the 1000 bytes cut off below.
			new Random(1).nextBytes(pdf);
			zip.write(pdf);
		}
		return bytes.toByteArray();
	}

	@Test
	public void downloadsPdfHtmlErrorXmlAndZipCatalogs() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			// "/gone.pdf" is never registered, which gives the 404 case below.
			server.put("/doc.pdf", 200, "application/pdf", "%PDF-1.4".getBytes())
					.put("/page.pdf", 200, "text/html", "<html><body>Sorry</body></html>".getBytes())
					.put("/News.xml", 200, "text/xml", catalogXml("").getBytes())
					.put("/Books.zip", 200, "application/zip", zip("Books.xml", catalogXml(""), "Books/Part/One/a.pdf"));
			byte[] books = zip("Broken.xml", catalogXml(""), "Broken/a.pdf");
			// Dropping the last 1000 bytes removes the ZIP's central directory, which the format
			// keeps at the end of the file.
			server.put("/Broken.zip", 200, "application/zip", Arrays.copyOf(books, books.length - 1000));
			FileBrowserActivity activity = start();
			File home = home(activity);
			JavelinApp app = (JavelinApp) activity.getApplication();

			download(activity, server.url("/doc.pdf"));          // a PDF opens
			// The PDF is saved into home, the current folder, and handed to the reader.
			assertEquals(new File(home, "doc.pdf").getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("PDFPath"));

			download(activity, server.url("/page.pdf"));         // an HTML error page is kept and shown
			Intent page = shadowOf(activity).getNextStartedActivity();
			// HTML served under a .pdf name opens as HTML from its own saved path, and no page.pdf
			// is left in home.
			assertEquals("text/html", page.getType());
			assertTrue(new File(page.getData().getPath()).exists());
			assertFalse(new File(home, "page.pdf").exists());

			download(activity, server.url("/gone.pdf"));         // an HTTP error is shown
			// The toast uses a custom layout, so its text is read from that layout's text view.
			TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastTextView);
			assertEquals("ERROR: Not found (err: 404)", toast.getText().toString());

			download(activity, server.url("/News.xml"));         // an XML catalog gets its folder
			assertTrue(app.isExternal());
			// Opening the downloaded catalog makes its folder the app's document directory.
			assertEquals(new File(home, "News").getPath(), app.getDocumentDirectory());

			// Going home first makes the next download land in home, not inside the News catalog.
			click(activity, R.id.imageButton_home);
			download(activity, server.url("/Books.zip"));        // a ZIP catalog is extracted and opened
			assertEquals(new File(home, "Books").getPath(), app.getDocumentDirectory());
			assertTrue(app.isExternal());
			// The archive is extracted and then not kept in home.
			assertFalse(new File(home, "Books.zip").exists());
			assertEquals(5000, new File(home, "Books/Part/One/a.pdf").length());

			click(activity, R.id.imageButton_home);
			download(activity, server.url("/Broken.zip"));       // a cut ZIP is an error, not a catalog
			assertEquals(activity.getString(R.string.cat_proc_err), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void theFormSubmitsOnTheKeyboardsGoAndListsTheAddressNextTime() {
		DownloadFileActivity form = Robolectric.buildActivity(DownloadFileActivity.class).setup().get();
		EditText url = form.findViewById(R.id.txUrl);
		url.setText("example.com/docs/a.pdf");
		url.onEditorAction(5451);                            // the keyboard's Go, which gives no key event
		assertTrue(form.isFinishing());
		assertEquals("http://example.com/docs/a.pdf", shadowOf(form).getResultIntent().getDataString());

		// A new form lists the address saved by the previous submit; only one was saved, so it
		// sits at position 0, and clicking it fills the field.
		form = Robolectric.buildActivity(DownloadFileActivity.class).setup().get();
		ListView saved = form.findViewById(R.id.listViewAddresses);
		saved.performItemClick(null, 0, 0);
		assertEquals("http://example.com/docs/a.pdf", ((EditText) form.findViewById(R.id.txUrl)).getText().toString());
	}

	/** A mail app's attachment provider: it names the attachment. */
	public static class AttachmentProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		/**
		 * Every query ignores its arguments and returns one row whose DISPLAY_NAME, "Letter.pdf",
		 * becomes the saved file's name.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { "Letter.pdf" });
			return cursor;
		}
		/**
		 * Every uri reports the PDF type.
		 */
		@Override public String getType(Uri uri) { return "application/pdf"; }
		/**
		 * Inserts, deletes and updates do nothing and return null or 0.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private static String openedPath(FileBrowserActivity activity) {
		return shadowOf(activity).getNextStartedActivity().getStringExtra("PDFPath");
	}

	@Test
	public void fileAndContentUrisAreSavedAndOpened() throws Exception {
		// The document sits in the cache dir, outside home; opening its file URI copies it into
		// home under the same name and opens the copy.
		File outside = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Mail.pdf");
		write(outside, "%PDF-1.4");
		FileBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(outside)));
		File copy = new File(home(activity), "Mail.pdf");
		assertTrue(copy.exists());
		assertEquals(copy.getPath(), openedPath(activity));

		// The authority matches the content URI below, so the resolver routes the name query to
		// AttachmentProvider.
		Robolectric.setupContentProvider(AttachmentProvider.class, "mail.attachments");
		Uri attachment = Uri.parse("content://mail.attachments/7");
		// The attachment's bytes are registered on the shadow resolver, since the provider
		// supplies only the name and type.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(attachment, new ByteArrayInputStream("%PDF-1.4".getBytes()));
		activity = start(new Intent(Intent.ACTION_VIEW, attachment));
		File saved = new File(home(activity), "Letter.pdf");
		assertTrue(saved.exists());
		assertEquals(saved.getPath(), openedPath(activity));
	}

	@Test
	public void linksDownloadOrOpenWithTheCodePrefilled() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			server.put("/docs/Paper.pdf", 200, "application/pdf", "%PDF-1.4".getBytes());
			// The document URL and the code travel as the link's "docurl" and "par01" query
			// parameters.
			FileBrowserActivity activity = start(new Intent(Intent.ACTION_VIEW, link(server.url("/docs/Paper.pdf"))));
			// The linked download runs in the background; the reader start marks its end.
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			assertEquals(new File(home(activity), "Paper.pdf").getPath(), openedPath(activity));

			// a protected document that is there asks for authorisation with the link's code
			Files.write(new File(home(activity), "Locked.drmz").toPath(), FileOptionsTest.protectedHeader(77));
			// Nothing is served at "/docs/Locked.drmz", so this start relies only on the file
			// already in home.
			FileBrowserActivity second = start(new Intent(Intent.ACTION_VIEW, link(server.url("/docs/Locked.drmz"))));
			Intent auth = shadowOf(second).getNextStartedActivity();
			assertEquals(AuthCodeActivity.class.getName(), auth.getComponent().getClassName());
			// The link's par01 value reaches the authorisation screen as DL_AUTH_CODE.
			assertEquals("CODE42", auth.getStringExtra("DL_AUTH_CODE"));
		}
	}

	private static Uri link(String docUrl) {
		// appendQueryParameter encodes the document URL, so its own ':' and '/' survive as one
		// parameter value.
		return Uri.parse("https://reader.example/open").buildUpon()
				.appendQueryParameter("docurl", docUrl).appendQueryParameter("par01", "CODE42").build();
	}
}

/*
 * Drives the file browser, the code screen and the reader under Robolectric against
 * LicenceServerStandIn. That server records each request it reads in its received list and refuses
 * every code. Background tasks report on the main looper, so waitFor idles that looper while it
 * polls. The tests cover a typed code sent by each client, a code sent just before the screen
 * rotates, short codes, removing an authorisation from a catalog, and the reader's code check at
 * start.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import app.catalog.DocumentDatabase;
import licence.LicenceServerStandIn;

/** Codes, removals and the reader's code check reach the licence server (the stand-in, which refuses). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AuthorisationTest.SettingsApp.class)
public class AuthorisationTest {
	/** The app with its use_soap_client setting (res/values/settings.xml) as the test sets it. */
	public static class SettingsApp extends JavelinApp {
		/**
		 * Static, because the app object is created by Robolectric. Each test sets it before
		 * building any activity.
		 */
		static boolean useSoapClient = true;

		@Override
		public Resources getResources() {
			Resources res = super.getResources();
			// The wrapper shares the real assets and configuration, so only use_soap_client is
			// changed. Every other lookup falls through to super.
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
				@Override
				public boolean getBoolean(int id) {
					return id == R.bool.use_soap_client ? useSoapClient : super.getBoolean(id);
				}
			};
		}
	}

	@BeforeClass
	public static void startLicenceServer() throws Exception {
		// Started once for the whole class, so received gathers requests from every test. That is
		// why each test uses its own document id.
		LicenceServerStandIn.start();
	}

	/** Runs the main looper (where the tasks report) until done, for 20 s at most. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Running the main looper lets task results posted there be delivered while the
			// condition is polled.
			ShadowLooper.idleMainLooper();
			// The short sleep gives the server and client threads time to move on between checks.
			Thread.sleep(10);
		}
	}

	/** The request for this method that names this document, once the stand-in has read it. */
	private static String request(String method, String document) throws InterruptedException {
		// A one-element array lets the lambda store the match it found.
		String[] found = new String[1];
		waitFor(() -> (found[0] = received(method, document)) != null);
		return found[0];
	}

	private static String received(String method, String document) {
		// Locked on the list itself, because the server thread adds to it while this loop reads
		// it.
		synchronized (LicenceServerStandIn.received) {
			// A request is matched only if it begins with the namespace and method name followed
			// by a newline and also contains the document text.
			for (String request : LicenceServerStandIn.received)
				if (request.startsWith(JavelinGlobal.getSoapNamespace() + method + "\n") && request.contains(document))
					return request;
		}
		return null;
	}

	/** A protected document in ChunkCodec's header layout: "DRMZ", its id, valid days, a title; not self-authorising. */
	private static File protectedDocument(File dir, int id) throws Exception {
		// After "DRMZ" come the id, first valid day 0, last valid day Integer.MAX_VALUE, 0 valid
		// days and -1 opens (unlimited). Prints, pages and the key stay zero. Byte 127 stays zero
		// and is not 'P', so a code is required.
		ByteBuffer header = ByteBuffer.allocate(256).put("DRMZ".getBytes(StandardCharsets.US_ASCII)).putInt(id)
				.putInt(0).putInt(Integer.MAX_VALUE).putInt(0).putInt(-1);
		// Skips to offset 42, where the header's title field starts.
		header.position(42);
		header.put("Protected".getBytes(StandardCharsets.UTF_8));
		// 256 bytes are written, so 128 zero bytes follow the header as the body.
		File file = new File(dir, "Protected.drmx");
		Files.write(file.toPath(), header.array());
		return file;
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The browser opens the file picked in its document list (MultiDocActivity's result). */
	private static void pick(FileBrowserActivity browser, File file) {
		browser.findViewById(R.id.imageButton_multidoc).performClick();
		// The document list the click started is answered by hand with the chosen path under
		// "document_file_name", as MultiDocActivity would answer.
		ShadowActivity.IntentForResult list = shadowOf(browser).getNextStartedActivityForResult();
		shadowOf(browser).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("document_file_name", file.getPath()));
		ShadowLooper.idleMainLooper();
	}

	/** A protected document without counters opens the code screen. */
	private static ShadowActivity.IntentForResult openWithoutCounters(FileBrowserActivity browser, int id) throws Exception {
		pick(browser, protectedDocument(browser.getFilesDir(), id));
		// With no counters stored for the id, the browser's next started activity must be the code
		// screen.
		ShadowActivity.IntentForResult auth = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(AuthCodeActivity.class.getName(), auth.intent.getComponent().getClassName());
		return auth;
	}

	private static AuthCodeActivity typeCode(ShadowActivity.IntentForResult auth, AuthCodeActivity screen, String code) {
		// Without an existing screen, one is built from the browser's intent.
		if (screen == null)
			screen = Robolectric.buildActivity(AuthCodeActivity.class, auth.intent).setup().get();
		((EditText) screen.findViewById(R.id.editTextAuthCode)).setText(code);
		screen.findViewById(R.id.buttonAuthorise).performClick();
		return screen;
	}

	private static void returnToBrowser(FileBrowserActivity browser, ShadowActivity.IntentForResult auth, AuthCodeActivity screen) throws Exception {
		// The screen finishes once it has its answer. Its result is then handed to the browser as
		// the system would deliver it.
		waitFor(screen::isFinishing);
		shadowOf(browser).receiveResult(auth.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void aTypedCodeGoesToTheLicenceServerByEachClientAndItsRefusalIsShown() throws Exception {
		// Each pass uses its own id, so each pass's request can be found among all those received.
		for (int id : new int[] {4711, 4712}) {
			// 4711 goes through the SOAP client and 4712 through the socket client.
			SettingsApp.useSoapClient = id == 4711;
			FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
			ShadowActivity.IntentForResult auth = openWithoutCounters(browser, id);
			// The code mixes markup characters and non-ASCII letters, so escaping, lower-casing
			// and byte length are all checked.
			AuthCodeActivity screen = typeCode(auth, null, "AB<12>&cdäöü");
			returnToBrowser(browser, auth, screen);

			// the SOAP client's envelope or the socket client's, the code escaped and whole to its last byte
			String request = request("Auth_O", "<dw2>" + id + "</dw2>");
			// "AB<12>&cdäöü" must arrive lower-cased and XML-escaped as "ab&lt;12&gt;&amp;cdäöü".
			// The SOAP client writes a "v:" envelope and the socket client a "soap:" one.
			assertTrue(request, request.contains("<sCode>ab&lt;12&gt;&amp;cdäöü</sCode>") && request.contains(id == 4711 ? "<v:Envelope" : "<soap:Envelope"));
			// Ending in "Envelope>" shows the request was not cut short, even though its
			// multi-byte letters make it longer in bytes than in characters.
			assertTrue(request, request.trim().endsWith("Envelope>"));
			assertEquals("The authorisation code is not valid.", message(latestDialog()));
			// A refused code must leave no counters stored.
			assertNull(DocumentDatabase.getCounters(browser, id));
		}
	}

	@Test
	public void aCodeSentBeforeTheScreenTurnsStillGetsItsAnswer() throws Exception {
		SettingsApp.useSoapClient = true;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
		ShadowActivity.IntentForResult auth = openWithoutCounters(browser, 4716);
		ActivityController<AuthCodeActivity> screen = Robolectric.buildActivity(AuthCodeActivity.class, auth.intent).setup();
		typeCode(auth, screen.get(), "AB12cd");
		Configuration turned = new Configuration(screen.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The configuration change recreates the activity while the request is still pending.
		screen.configurationChange(turned);
		// After the change, get returns the recreated screen, and its result must still carry the
		// server's answer.
		returnToBrowser(browser, auth, screen.get());
		assertEquals("The authorisation code is not valid.", message(latestDialog()));
	}

	@Test
	public void shortCodesAreRefusedOnTheScreenAndTheThirdEndsIt() throws Exception {
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
		ShadowActivity.IntentForResult auth = openWithoutCounters(browser, 4713);
		// Three letters count as too short and are refused on the screen itself with invalid_code.
		AuthCodeActivity screen = typeCode(auth, null, "abc");
		assertEquals(browser.getString(R.string.invalid_code), message(latestDialog()));
		latestDialog().dismiss();
		typeCode(auth, screen, "ab");
		// The second short code keeps the screen open.
		assertFalse(screen.isFinishing());
		// The third attempt, here empty, ends the screen.
		typeCode(auth, screen, "");
		returnToBrowser(browser, auth, screen);

		assertEquals("ERROR: Too many attempts", message(latestDialog()));
		// None of the three short codes reached the server.
		assertNull(received("Auth_O", "<dw2>4713</dw2>"));
	}

	@Test
	public void removingTheAuthorisationRemovesTheCountersAndTellsTheLicenceServer() throws Exception {
		// The socket client is used here, so removal is also checked on the non-SOAP path.
		SettingsApp.useSoapClient = false;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
		File home = browser.getFilesDir();
		// A catalog whose one document is named Protected. Its file is placed in a folder named
		// after the catalog, "Cat".
		Files.write(new File(home, "Cat.xml").toPath(), ("<Catalog><Document><Name>Protected</Name>"
				+ "<URL>https://example.com/Protected.drmx</URL></Document></Catalog>").getBytes(StandardCharsets.UTF_8));
		File folder = new File(home, "Cat");
		folder.mkdir();
		protectedDocument(folder, 4714);
		// Counters holding code "abcd" are stored first, so there is an authorisation to remove.
		DocumentCounters counters = new DocumentCounters();
		counters.setCode("abcd");
		DocumentDatabase.putCounters(browser, 4714, counters);
		assertNotNull(DocumentDatabase.getCounters(browser, 4714));

		// the catalog opens; its entry 1 (after "..") is the document, whose option 4 removes the authorisation
		pick(browser, new File(home, "Cat.xml"));
		AdapterView<?> grid = browser.findViewById(R.id.gridView1);
		// Position 1 is used because position 0 in the grid is the ".." entry.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
		// Option 4 asks for the removal and the positive button confirms it.
		shadowOf(latestDialog()).clickOnItem(4);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		assertNull(DocumentDatabase.getCounters(browser, 4714));
		// The AuthRemoved request must name the code that was removed.
		assertTrue(request("AuthRemoved", "<nDocID>4714</nDocID>").contains("Removed code: abcd"));
	}

	@Test
	public void aCodeTheServerRefusesInTheReaderShowsItsDialogAndRemovesTheCounters() throws Exception {
		SettingsApp.useSoapClient = true;
		// A plain activity is used only for its files folder, its assets and as a context for the
		// counters.
		Activity app = Robolectric.buildActivity(Activity.class).get();
		File pdf = new File(app.getFilesDir(), "Readable.pdf");
		// A real PDF from the app's assets is copied in so the reader has something to open.
		try (InputStream in = app.getAssets().open("Documents/Getting Started.pdf")) {
			Files.copy(in, pdf.toPath());
		}
		DocumentCounters counters = new DocumentCounters();
		counters.setCode("abcd");
		DocumentDatabase.putCounters(app, 4715, counters);

		// as the browser starts it for an authorised document: its id and code
		Intent intent = new Intent(app, JavelinPDFActivity.class).putExtra("PDFPath", pdf.getPath())
				.putExtra("DOC_ID", "4715").putExtra("DOC_CODE", "abcd");
		// The id and code are passed as string extras, the form in which the browser passes them.
		JavelinPDFActivity reader = Robolectric.buildActivity(JavelinPDFActivity.class, intent).setup().get();
		// The reader checks the code with CheckCode as soon as it starts.
		assertTrue(request("CheckCode", "<nDocID>4715</nDocID>").contains("<sCode>abcd</sCode>"));
		// The refusal dialog is shown only after the answer arrives, so the test waits for it.
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals("The authorisation code is no longer valid.", message(latestDialog()));

		// Confirming the dialog removes the counters and reports the removal.
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(DocumentDatabase.getCounters(reader, 4715));
		// Waits until AuthRemoved for 4715 has reached the server.
		request("AuthRemoved", "<nDocID>4715</nDocID>");
	}
}

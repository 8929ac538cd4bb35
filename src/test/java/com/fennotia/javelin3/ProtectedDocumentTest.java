/*
 * Builds protected documents byte by byte and takes them through the browser, the authorisation
 * screen, the counters database and the info screen. openShelf writes a catalog holding one
 * document into the home folder and opens that catalog in the browser, so the next tap on the
 * grid's second cell opens the document. Counters are kept by DocumentDatabase in Doc_DB.bin, and
 * one test rewrites that file to check that the stored values survive a changed or undecodable
 * database. Two smaller tests cover the watermark template and the in-memory stream that holds a
 * decrypted document.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import app.catalog.DocumentDatabase;
import app.catalog.FilenameTemplate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.TreeMap;

/**
 * Protected documents up to their licence check (AuthorisationTest and FileOptionsTest remove an
 * authorisation). The natives' stand-in gives empty
 * DRMZ/DRMX extensions, so the browser lists no protected file in a plain folder and reads any
 * file named "x." as DRMX (its header needs the app's key). A catalog entry is opened by its name:
 * "Secret File.drmx" is read as DRMZ, its extension not being the natives' empty DRMX one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtectedDocumentTest {
	/**
	 * The document ID written into every header drmz builds; the tests look up counters and the
	 * authorisation screen's text by it.
	 */
	private static final int DOC_ID = 4711;
	/**
	 * Robolectric's application, from which the home path, the counters database and the string
	 * resources are all taken.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A DRMZ file in ChunkCodec's header layout: valid from yesterday for 30 days, 5 opens, 2 prints, 3 pages. */
	private static byte[] drmz(boolean selfAuth) {
		// Today as a day number, so a validity window from today - 1 to today + 30 always contains
		// the day the test runs.
		int today = JavelinGlobal.toDayNumber(new Date());
		// 128 bytes of header followed by 256 more zero bytes; the relative puts below fill the
		// header from offset 0 in order, so their order is the field layout.
		ByteBuffer b = ByteBuffer.allocate(128 + 256);
		b.put("DRMZ".getBytes(StandardCharsets.US_ASCII));
		// Seven ints after the 4-byte tag: the ID, the first and last valid day, a zero, then 5
		// opens, 2 prints and 3 pages, ending at offset 32.
		b.putInt(DOC_ID).putInt(today - 1).putInt(today + 30).putInt(0).putInt(5).putInt(2).putInt(3);
		b.put("K123456789".getBytes(StandardCharsets.US_ASCII));
		b.put("Secret Report".getBytes(StandardCharsets.UTF_8));
		// An absolute put at the header's last byte leaves the buffer's position alone; 'P' there
		// makes the document self-authorising, while 0 leaves it needing a code.
		b.put(127, (byte) (selfAuth ? 'P' : 0));
		return b.array();
	}

	/** The home folder's catalog "Shelf" holding "Secret File.drmx" (its URL says Secret%20File.drmx); returns the browser showing that catalog. */
	private FileBrowserActivity openShelf(boolean selfAuth) throws Exception {
		File home = new File(JavelinFiles.getHomePath(app));
		File shelf = new File(home, "Shelf");
		shelf.mkdirs();
		Files.write(new File(shelf, "Refresh.txt").toPath(), new byte[0]);
		// The catalog's URL-encoded name decodes to the Secret File.drmx written below, which is
		// how the catalog entry finds its file.
		Files.write(new File(home, "Shelf.xml").toPath(), ("<Catalog><CatalogURL>http://127.0.0.1/Shelf.xml</CatalogURL>"
				+ "<Document><Name>Secret Report</Name><URL>http://127.0.0.1/Secret%20File.drmx</URL></Document></Catalog>").getBytes());
		Files.write(new File(shelf, "Secret File.drmx").toPath(), drmz(selfAuth));

		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		GridView grid = browser.findViewById(R.id.gridView1);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Grid items are File objects, so the folder is found by equality with the shelf
			// directory rather than by its position.
			if (shelf.equals(grid.getAdapter().getItem(i))) {
				grid.performItemClick(null, i, i);
			}
		}
		return browser;
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void documentWithoutCountersAsksForAnAuthorisationCode() throws Exception {
		FileBrowserActivity browser = openShelf(false);
		((GridView) browser.findViewById(R.id.gridView1)).performItemClick(null, 1, 1);

		// With no counters stored and no self-authorisation, opening the document starts
		// AuthCodeActivity instead of the reader.
		Intent next = shadowOf(browser).getNextStartedActivity();
		assertEquals(AuthCodeActivity.class.getName(), next.getComponent().getClassName());
		AuthCodeActivity auth = Robolectric.buildActivity(AuthCodeActivity.class, next).setup().get();
		assertEquals("Document ID: " + DOC_ID, ((TextView) auth.findViewById(R.id.textDocID)).getText().toString());
		assertEquals("Secret Report", ((TextView) auth.findViewById(R.id.textFilename)).getText().toString());
		// Showing the code screen stores nothing, so the database still holds no counters for the
		// ID.
		assertNull(DocumentDatabase.getCounters(app, DOC_ID));
	}

	@Test
	public void selfAuthorisingDocumentGetsCountersThenFailsToDecrypt() throws Exception {
		FileBrowserActivity browser = openShelf(true);
		((GridView) browser.findViewById(R.id.gridView1)).performItemClick(null, 1, 1);

		// The counters are stored before decryption is tried; decryption then fails, so the
		// browser shows decrypt_err and starts no reader.
		assertEquals(app.getString(R.string.decrypt_err), latestMessage());
		assertNull(shadowOf(browser).getNextStartedActivity());
		DocumentCounters counters = DocumentDatabase.getCounters(app, DOC_ID);
		// The header's self-auth byte gives the code self_auth, and the counters copy the header's
		// 5 opens, 2 prints and 3 pages.
		assertEquals("self_auth", counters.getCode());
		assertEquals(5, counters.getOpenCounter());
		assertEquals(2, counters.getPrintCounter());
		assertEquals(3, counters.getPageCounter());
	}

	@Test
	public void countersAreKeptOnDiskAndATamperedDatabaseFallsBackToItsBackup() throws Exception {
		DocumentCounters counters = new DocumentCounters();
		counters.setCode("AB12");
		counters.setOpenCounter(3);
		DocumentDatabase.putCounters(app, DOC_ID, counters);
		File db = new File(JavelinFiles.getHomePath(app), "Doc_DB.bin");

		// re-encrypted with the database key but more opens: the stored hash no longer matches
		counters.setOpenCounter(99);
		// A map from ID to counters is the shape serialised here; ChunkCodec.crypt with the
		// database key makes it decodable, so only the stored hash tells it apart.
		TreeMap<Long, DocumentCounters> forged = new TreeMap<>();
		forged.put((long) DOC_ID, counters);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(forged);
		Files.write(db.toPath(), ChunkCodec.crypt(bytes.toByteArray(), JavelinGlobal.getDatabaseKey(app)));
		// The read sees the mismatch and falls back to the backup, which still holds 3 opens, not
		// 99.
		assertEquals(3, DocumentDatabase.getCounters(app, DOC_ID).getOpenCounter());

		// undecodable
		Files.write(db.toPath(), "not a database".getBytes());
		// Bytes that do not decode take the same fallback, and the code AB12 comes back along with
		// the count.
		assertEquals(3, DocumentDatabase.getCounters(app, DOC_ID).getOpenCounter());
		assertEquals("AB12", DocumentDatabase.getCounters(app, DOC_ID).getCode());
	}

	@Test
	public void theWatermarkExpandsItsPlaceholdersAndKeepsATrailingPercent() {
		// %f takes the file name and %c the count 3; the final % has no letter after it and is
		// kept as it is.
		FilenameTemplate watermark = new FilenameTemplate("%f: %c copies, 5%", 3, "Book.drmz");
		watermark.expandPlaceholders(app);
		assertEquals("Book.drmz: 3 copies, 5%", watermark.getResult());
	}

	@Test
	public void theDecryptedDocumentsStreamHoldsWhatIsWrittenAndNoSpareRoom() {
		// Starts from a 10-byte buffer; seeking to its end and writing 5 bytes takes the size from
		// 10 to 15.
		MemoryPdfStream stream = new MemoryPdfStream(new byte[10]);
		stream.seek(10);
		stream.write(new byte[5]);                     // grows the buffer by 100 KiB
		stream.seek(2);
		stream.write(new byte[3]);                     // writes over
		// Writing over offsets 2 to 4 leaves the size at 15, and the size counts written bytes
		// rather than the grown capacity, so a 100-byte read returns 15.
		assertEquals(15, stream.get_size());
		stream.seek(0);
		assertEquals(15, stream.read(new byte[100]));
	}

	@Test
	public void infoShowsTheCountersPanel() throws Exception {
		File file = new File(app.getFilesDir(), "Secret.drmz");
		Files.write(file.toPath(), drmz(true));
		// The counters are set by hand and given to JavelinApp with the loaded document, so
		// DocumentInfoActivity reads that state from the app and needs no intent.
		DocumentCounters counters = new DocumentCounters();
		counters.setOpenCounter(4);
		counters.setPrintCounter(2);
		counters.setPageCounter(1);
		// the browser's info reads a protected file only under the natives' extensions (see above)
		((JavelinApp) app).setDocumentState(null, JavelinFiles.loadDocument(file.getPath()), counters, null);

		DocumentInfoActivity info = Robolectric.buildActivity(DocumentInfoActivity.class).setup().get();
		int today = JavelinGlobal.toDayNumber(new Date());
		assertEquals(String.valueOf(DOC_ID), ((TextView) info.findViewById(R.id.textView_docID)).getText().toString());
		// Each counter shows as used / allowed: 4 of the header's 5 opens, 2 of 2 prints and 1 of
		// 3 pages.
		assertEquals("4 / 5", ((TextView) info.findViewById(R.id.textView_opened)).getText().toString());
		assertEquals("2 / 2", ((TextView) info.findViewById(R.id.textView_printed)).getText().toString());
		assertEquals("1 / 3", ((TextView) info.findViewById(R.id.textView_pageCnt)).getText().toString());
		// The valid-from and valid-to days come from the header's day numbers and are formatted
		// with JavelinGlobal.formatDay.
		assertEquals(JavelinGlobal.formatDay(today - 1), ((TextView) info.findViewById(R.id.textView_validFrom)).getText().toString());
		assertEquals(JavelinGlobal.formatDay(today + 30), ((TextView) info.findViewById(R.id.textView_validTo)).getText().toString());
		// tx_self_auth shows the yes string because the header's byte 127 is 'P'.
		assertEquals(app.getString(R.string.yes), ((TextView) info.findViewById(R.id.tx_self_auth)).getText().toString());
	}
}

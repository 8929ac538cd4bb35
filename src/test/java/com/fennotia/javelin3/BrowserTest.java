/*
 * Robolectric tests drive the launcher's file browser through its thumbnail grid and buttons, and
 * check the folder shown, the title and the files on disk. Static helpers start the activity, read
 * captions by building each grid item's view from the adapter, click items by caption or buttons
 * by id, and pump the main looper until a condition holds; the other test classes reuse them. Each
 * test writes files into the home folder and taps refresh before browsing, so the grid lists them.
 * Catalog XML comes from catalogXml, and documents and catalogs are served by a local
 * TestHttpServer.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.catalog.CatalogEntry;
import app.catalog.FileBrowserAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The launcher shows the home folder as a grid; browsing it; catalogs. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/** Starts the launcher activity as the launcher does. */
	static FileBrowserActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so the grid and title are
		// ready when this returns.
		return Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
	}

	static FileBrowserActivity start() {
		// ACTION_MAIN with no data is a plain launcher start; other tests pass ACTION_VIEW intents
		// instead.
		return start(new Intent(Intent.ACTION_MAIN));
	}

	static File home(FileBrowserActivity activity) {
		return JavelinFiles.getJavelinFilesDir(activity);
	}

	static GridView grid(FileBrowserActivity activity) {
		return activity.findViewById(R.id.gridView1);
	}

	/** The captions under the grid's thumbnails, ".." first. */
	static List<String> captions(FileBrowserActivity activity) {
		// Each item view is built fresh with no convertView. Child 1 of the thumbnail layout is
		// read as the caption TextView, so reordering that layout's children breaks every caption
		// check.
		GridView grid = grid(activity);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			ViewGroup thumbnail = (ViewGroup) grid.getAdapter().getView(i, null, grid);
			names.add(((TextView) thumbnail.getChildAt(1)).getText().toString());
		}
		return names;
	}

	static void click(FileBrowserActivity activity, String caption) {
		int position = captions(activity).indexOf(caption);
		// The position must be above 0 because index 0 is always "..", so a missing caption fails
		// here with a clear message.
		assertTrue(caption + " shown", position > 0);
		// The item is clicked with a null view and an id equal to its position.
		grid(activity).performItemClick(null, position, position);
	}

	static void click(FileBrowserActivity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Runs the main looper until done (background tasks report there), for 10 s at most. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// A wall-clock deadline of 10000 ms makes the loop fail with "timed out" instead of
		// hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Idling runs what background threads posted to the main looper; the short sleep then
			// gives those threads time to post more.
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	static void write(File file, String text) throws Exception {
		// Creating the parent folders lets callers write a nested path such as "Papers/a.pdf" in
		// one call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String catalogXml(String url, String... documentUrls) {
		// Each Document's Name is what JavelinFiles.getFileName returns with everything from the
		// first '?' removed, while its URL keeps the query. For example, ".../want.pdf?v=2" is
		// named "want.pdf".
		StringBuilder sb = new StringBuilder("<Catalog><CatalogURL>" + url + "</CatalogURL>");
		for (String doc : documentUrls) {
			sb.append("<Document><Name>").append(JavelinFiles.getFileName(doc).replaceAll("\\?.*", "")).append("</Name><URL>")
					.append(doc).append("</URL></Document>");
		}
		return sb.append("</Catalog>").toString();
	}

	@Test
	public void firstStartShowsTheHomeFolderWithTheAssets() {
		FileBrowserActivity activity = start();
		File home = home(activity);

		// On first start the bundled assets are copied into home, giving a non-empty PDF, a
		// catalog xml and that catalog's folder.
		assertTrue(new File(home, "Getting Started.pdf").length() > 0);
		assertTrue(new File(home, "Catalog.xml").isFile());
		assertTrue(new File(home, "Catalog").isDirectory());
		assertEquals(home.getName(), activity.getTitle().toString());
		List<String> captions = captions(activity);
		assertEquals("..", captions.get(0));
		assertTrue(captions.containsAll(List.of("Catalog", "Getting Started.pdf")));
	}

	@Test
	public void filesAreCopiedWholeAndAnExistingFileIsOnlyAskedIfWritable() throws Exception {
		// The copy must loop until end of stream. SequenceInputStream hands out at most what
		// remains of its current stream, so a copier that stopped after one read would write 100
		// bytes instead of 100 + 10240 = 10340.
		File file = new File(home(start()), "Copy.pdf");
		byte[] tail = new byte[10240];
		tail[10239] = 9;
		// the first read gives only the first stream's 100 bytes
		InputStream in = new SequenceInputStream(new ByteArrayInputStream(new byte[100]), new ByteArrayInputStream(tail));
		assertTrue(JavelinFiles.copyStreamToFile(in, file.getPath(), true));
		assertEquals(10340, file.length());
		// The nonzero byte at index 10339 proves the tail landed last and whole.
		assertEquals(9, Files.readAllBytes(file.toPath())[10339]);

		// Its length staying 10340 shows the check neither truncated nor rewrote the existing
		// file.
		assertTrue(JavelinFiles.canWriteFile(file.getPath()));
		assertEquals(10340, file.length());
	}

	@Test
	public void browsesFoldersUpHomeAndRefreshes() throws Exception {
		FileBrowserActivity activity = start();
		File home = home(activity);
		write(new File(home, "Papers/a.pdf"), "%PDF-1.4");
		write(new File(home, "Papers/Shop.xml"), catalogXml("", "http://127.0.0.1/x/b.pdf"));
		new File(home, "Papers/Sub").mkdir();
		// Refresh is needed because these files were written after the activity had listed home.
		click(activity, R.id.imageButton_refresh);
		click(activity, "Papers");

		assertEquals("Papers", activity.getTitle().toString());
		// Shop.xml gets its catalog folder; the xml itself is not shown
		assertEquals(List.of("..", "Shop", "Sub", "a.pdf"), sorted(captions(activity)));

		click(activity, "Sub");
		assertEquals(List.of(".."), captions(activity));
		grid(activity).performItemClick(null, 0, 0);          // ".." of the folder
		assertEquals("Papers", activity.getTitle().toString());

		click(activity, "Shop");
		// Opening a catalog folder switches the app into its external mode.
		assertTrue(((JavelinApp) activity.getApplication()).isExternal());
		assertEquals("Catalog: Shop", activity.getTitle().toString());
		assertEquals(List.of("..", "b.pdf"), captions(activity));
		// ".." from inside a catalog returns to the folder holding the catalog's xml.
		grid(activity).performItemClick(null, 0, 0);          // ".." of the catalog
		assertEquals("Papers", activity.getTitle().toString());
		click(activity, R.id.imageButton_home);
		assertEquals(home.getName(), activity.getTitle().toString());
	}

	static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<>(list);
		// sort(null) uses natural String order, so the check does not depend on grid order: '.'
		// and capitals sort before lowercase, giving "..", "Shop", "Sub", "a.pdf".
		copy.sort(null);
		return copy;
	}

	@Test
	public void entriesOpenDownloadAndRefresh() throws Exception {
		try (TestHttpServer server = new TestHttpServer()) {
			FileBrowserActivity activity = start();
			File home = home(activity);
			String catalogUrl = server.url("/Shop.xml");
			String want = server.url("/want.pdf") + "?v=2";        // downloaded as want.pdf?dl=1, saved as want.pdf
			write(new File(home, "Shop.xml"), catalogXml(catalogUrl, server.url("/have.pdf"), want));
			write(new File(home, "Shop/have.pdf"), "%PDF-1.4");
			write(new File(home, "Shop/Refresh.txt"), "");       // refreshed already: none on opening
			// The served catalog adds new.pdf, which appears only after a refresh fetches it.
			server.put("/want.pdf", 200, "application/pdf", "%PDF-1.4".getBytes()).put("/Shop.xml", 200, "text/xml",
					catalogXml(catalogUrl, server.url("/have.pdf"), want, server.url("/new.pdf")).getBytes());
			click(activity, R.id.imageButton_refresh);
			click(activity, "Shop");

			// The grid lists the local catalog's two entries, not yet the served one.
			assertEquals(List.of("..", "have.pdf", "want.pdf"), captions(activity));
			List<CatalogEntry> entries = ((FileBrowserAdapter) grid(activity).getAdapter()).getCatalog().getEntries();
			assertEquals(4, entries.get(1).getStatus());         // present and readable
			assertEquals(1, entries.get(2).getStatus());         // not downloaded

			click(activity, "have.pdf");
			// A present entry opens straight away, and the reader gets its local path in
			// "PDFPath".
			assertEquals(new File(home, "Shop/have.pdf").getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("PDFPath"));

			click(activity, "want.pdf");
			// A missing entry asks before downloading; confirming starts a background download,
			// and the reader is started once it is saved.
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(activity.getString(R.string.wish_to_download), shadowOf(ask).getMessage().toString());
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			assertEquals(new File(home, "Shop/want.pdf").getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("PDFPath"));

			click(activity, R.id.imageButton_refresh);
			// Refresh fetches the served catalog in the background, so the test waits until the
			// grid shows the new entry.
			waitFor(() -> captions(activity).contains("new.pdf"));
			assertEquals(List.of("..", "have.pdf", "want.pdf", "new.pdf"), captions(activity));
			assertFalse(new File(home, "Shop/Shop").exists());   // the catalog's own folder, whatever its case
		}
	}
}

package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.catalog.DocumentEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The recent list and all documents on external storage (MultiDocActivity), started from the browser. */
@RunWith(RobolectricTestRunner.class)
public class MultiDocTest {

	/**
	 * Creates missing folders and gives every file, whatever its extension, the same PDF header
	 * bytes.
	 */
	private static File file(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Files.write(f.toPath(), "%PDF-1.4".getBytes());
		return f;
	}

	private static ListView list(Activity activity) {
		return activity.findViewById(R.id.listView_docs);
	}

	/** What each row shows: a path for the recent list, "#folder" or a path for all documents. */
	private static List<String> rows(Activity activity) {
		ListAdapter adapter = list(activity).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// DocumentEntry rows are either folder headers, shown here as "#" plus the path, or
			// documents. The recent list's rows are plain strings.
			rows.add(item instanceof DocumentEntry ? (((DocumentEntry) item).isHeader() ? "#" : "") + ((DocumentEntry) item).getPath() : (String) item);
		}
		return rows;
	}

	/** Taps the row's "..." button (lv_item's android:onClick) and then the button of the dialog it opens. */
	private static void rowAction(Activity activity, String path) {
		ListView list = list(activity);
		int position = rows(activity).indexOf(path);
		// The row view is built from the adapter, so the row's button can be clicked whether or
		// not the list has laid out its children.
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(R.id.imageButton_dots).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_btn).performClick();
		// Lets the work posted by the action, such as the list refresh, run before the caller
		// reads the rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recentAndAllDocumentsPickOneForTheBrowser() throws Exception {
		// AsyncTasks run at once on the calling thread, so the scan for all documents is done by
		// the time the looper goes idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File storage = Environment.getExternalStorageDirectory();
		File a = file(new File(storage, "Books"), "a.pdf");
		File b = file(new File(storage, "Books"), "b.DRMZ");
		File c = file(new File(storage, "Other/Deep"), "c.pdf");
		file(new File(storage, "Other"), "notes.txt");
		file(new File(storage, ".hidden"), "x.pdf");
		// There are three marks for two documents. Marking a again replaces its ///3 entry and
		// moves it to the front, giving a///7 then c///1.
		JavelinGlobal.savePageMark(a.getPath() + "///3");
		JavelinGlobal.savePageMark(c.getPath() + "///1");
		JavelinGlobal.savePageMark(a.getPath() + "///7");

		FileBrowserActivity browser = BrowserTest.start();
		browser.findViewById(R.id.imageButton_multidoc).performClick();
		Intent started = shadowOf(browser).getNextStartedActivity();
		MultiDocActivity multi = Robolectric.buildActivity(MultiDocActivity.class, started).setup().get();

		// recent list, newest first, one row per document; remove one, then clear the rest
		assertEquals(Arrays.asList(a.getPath() + "///7", c.getPath() + "///1"), rows(multi));
		rowAction(multi, a.getPath() + "///7");
		assertEquals(Arrays.asList(c.getPath() + "///1"), rows(multi));
		// Removing an entry from the recent list leaves the file on disk.
		assertTrue(a.exists());
		multi.findViewById(R.id.btnMultiDoc).performClick();
		confirm();
		assertEquals(0, rows(multi).size());
		assertEquals(0, JavelinGlobal.getRecentFiles().size());

		// all documents: PDF and DRMZ files grouped under their folder, hidden folders skipped
		multi.findViewById(R.id.btnAll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> all = rows(multi);
		// Five rows: the Books header with a.pdf and b.DRMZ, and the Other/Deep header with c.pdf.
		// Neither notes.txt nor anything under .hidden is listed.
		assertEquals(5, all.size());
		int books = all.indexOf("#" + a.getParent());
		// The order of files within a folder is not fixed, so only their place under the header is
		// checked.
		assertTrue(all.subList(books + 1, books + 3).containsAll(Arrays.asList(a.getPath(), b.getPath())));
		assertEquals(all.indexOf("#" + c.getParent()) + 1, all.indexOf(c.getPath()));

		// delete one file: the list is scanned again
		rowAction(multi, c.getPath());
		confirm();
		assertFalse(c.exists());
		assertEquals(Arrays.asList("#" + a.getParent()), rows(multi).subList(0, 1));
		// The emptied Other/Deep folder loses its header too, leaving the Books header, a and b.
		assertEquals(3, rows(multi).size());

		// pick one: the browser opens it in the reader
		int position = rows(multi).indexOf(a.getPath());
		// Picking a row finishes with a result holding the path. Handing that result back to the
		// browser makes it start the reader.
		list(multi).performItemClick(null, position, position);
		assertTrue(multi.isFinishing());
		Intent result = shadowOf(multi).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(multi).getResultCode());
		shadowOf(browser).receiveResult(started, Activity.RESULT_OK, result);
		Intent reader = shadowOf(browser).getNextStartedActivity();
		assertEquals(JavelinPDFActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(a.getPath(), reader.getStringExtra("PDFPath"));
	}

	/** The recent list is saved at once: a new start reads it back, one entry per document, newest first. */
	@Test
	public void recentListIsSavedForTheNextStart() {
		JavelinGlobal.savePageMark("/docs/a.pdf///3");
		JavelinGlobal.savePageMark("/docs/b.pdf///1");
		JavelinGlobal.savePageMark("/docs/a.pdf///9");
		JavelinGlobal.savePageMark("/docs/c.pdf///2");
		JavelinGlobal.removeRecentFile("/docs/b.pdf");
		RecentFileList restarted = new RecentFileList("recent.lst");
		assertEquals(Arrays.asList("/docs/c.pdf///2", "/docs/a.pdf///9"), restarted.getItems());
		assertEquals("/docs/a.pdf///9", restarted.findByPrefix("/docs/a.pdf"));
	}
}

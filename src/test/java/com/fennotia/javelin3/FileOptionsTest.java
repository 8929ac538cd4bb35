/*
 * Tests the options of the browser's long-press menu: rename, delete, share, import or move, and
 * removing a protected document's authorisation. option() fires the grid's long-click listener on
 * a caption and clicks a list item by index; positive() confirms the latest dialog; both idle the
 * main looper so the handlers run. Index 4 acts differently by item, as these tests show: for a
 * plain PDF it imports into home, for a protected document it asks for a folder, and for a
 * protected catalog document it removes authorisation. Sidecar files check that companions follow
 * their document.
 */
package com.fennotia.javelin3;

import static com.fennotia.javelin3.BrowserTest.captions;
import static com.fennotia.javelin3.BrowserTest.catalogXml;
import static com.fennotia.javelin3.BrowserTest.click;
import static com.fennotia.javelin3.BrowserTest.grid;
import static com.fennotia.javelin3.BrowserTest.home;
import static com.fennotia.javelin3.BrowserTest.start;
import static com.fennotia.javelin3.BrowserTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;

import app.catalog.DocumentDatabase;
import app.catalog.FileBrowserDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/** The file options of the browser's long press. */
@RunWith(RobolectricTestRunner.class)
public class FileOptionsTest {

	/** Long-presses the grid item with that caption and picks an option of the list it shows. */
	private static void option(FileBrowserActivity activity, String caption, int item) {
		int position = captions(activity).indexOf(caption);
		// Position 0 is "..", so only a real item may be long-pressed.
		assertTrue(caption + " shown", position > 0);
		grid(activity).getOnItemLongClickListener().onItemLongClick(grid(activity), null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling lets the chosen option's work run before the caller checks the result.
		ShadowLooper.idleMainLooper();
	}

	private static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A protected document's 128-byte header (ChunkCodec's layout) with its id. */
	static byte[] protectedHeader(int id) {
		// The buffer begins with the four ASCII bytes "DRMZ", then the id as a big-endian int at
		// offset 4; the rest stays zero.
		return ByteBuffer.allocate(256).put("DRMZ".getBytes()).putInt(id).array();
	}

	@Test
	public void renameAndDeleteTakeTheSidecarsAlong() throws Exception {
		FileBrowserActivity activity = start();
		File home = home(activity);
		File work = new File(home, "Work");
		for (String name : new String[] { "Book.pdf", "Book.png", "Book.pdf.nfo", "Book.pdf.notes", "Cat/x.pdf", "Cat/sub/y.pdf" }) {
			write(new File(work, name), "x");
		}
		write(new File(work, "Cat.xml"), catalogXml(""));
		click(activity, R.id.imageButton_refresh);
		click(activity, "Work");

		option(activity, "Book.pdf", 0);                 // rename
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The rename field takes a full path without extension; "Novel" keeps ".pdf", and each
		// sidecar keeps its suffix, so "Book.pdf.nfo" becomes "Novel.pdf.nfo".
		input.setText(work + "/Novel");
		positive();
		for (String name : new String[] { "Novel.pdf", "Novel.png", "Novel.pdf.nfo", "Novel.pdf.notes" }) {
			assertTrue(name, new File(work, name).exists());
		}
		assertFalse(new File(work, "Book.pdf").exists());

		option(activity, "Novel.pdf", 1);                // delete
		positive();
		for (String name : new String[] { "Novel.pdf", "Novel.png", "Novel.pdf.nfo", "Novel.pdf.notes" }) {
			assertFalse(name, new File(work, name).exists());
		}

		// The catalog folder shows as "Cat", the name of its xml.
		option(activity, "Cat", 1);                      // a catalog folder goes with its tree
		positive();
		assertFalse(new File(work, "Cat/x.pdf").exists());
		assertFalse(new File(work, "Cat/sub").exists());
		assertFalse(new File(work, "Cat.xml").exists());     // and its X.xml, or the folder comes back

		click(activity, R.id.imageButton_home);          // but not the catalog installed at the first start
		option(activity, "Catalog", 1);
		// Deleting the catalog installed at first start is refused with a toast, and its folder
		// stays.
		assertEquals("ERROR: You cannot delete initial catalog", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(home, "Catalog").isDirectory());
	}

	@Test
	public void sharesImportsMovesAndRemovesAuthorisation() throws Exception {
		FileBrowserActivity activity = start();
		File home = home(activity);
		File work = new File(home, "Work");
		write(new File(work, "Book.pdf"), "%PDF-1.4");
		// the native stand-in's protected extension is empty: "Secret." is a protected document
		write(new File(work, "Secret."), "x");
		new File(work, "Inbox").mkdirs();
		click(activity, R.id.imageButton_refresh);
		click(activity, "Work");

		option(activity, "Book.pdf", 2);                 // share
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, which carries the file as its EXTRA_STREAM.
		Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		// The shared stream is a content URI under the app's file provider authority, not a file
		// path.
		assertEquals("content://com.fennotia.javelin3.fileprovider", stream.getScheme() + "://" + stream.getAuthority());

		option(activity, "Book.pdf", 4);                 // import into home
		// Import leaves a Book.pdf in home, and the browser then shows home.
		assertTrue(new File(home, "Book.pdf").exists());
		assertEquals(home.getName(), activity.getTitle().toString());

		click(activity, "Work");
		option(activity, "Secret.", 4);                  // move into a folder chosen in the folder dialog
		// Inbox is Work's only subfolder, so it is item 0 of the folder dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		positive();
		assertTrue(new File(work, "Inbox/Secret.").exists());
		assertFalse(new File(work, "Secret.").exists());

		// opened outside home, the folder dialog's back climbs to the top of the file system and stops there
		new FileBrowserDialog(activity, home.getPath(), activity).open(activity.getCacheDir().getPath());
		AlertDialog folders = ShadowAlertDialog.getLatestAlertDialog();
		// Forty back presses are more than the depth of the cache path; the dialog still showing
		// proves that back at the root keeps it open.
		for (int i = 0; i < 40; i++)
			folders.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(folders.isShowing());
		folders.dismiss();

		// remove authorisation of a protected catalog document with counters
		write(new File(home, "Store.xml"), catalogXml("", "http://127.0.0.1/x/Locked.drmx"));
		// As in BrowserTest, Refresh.txt marks the catalog as refreshed, so opening it fetches
		// nothing.
		write(new File(home, "Store/Refresh.txt"), "");
		Files.write(new File(home, "Store/Locked.drmx").toPath(), protectedHeader(4242));
		// The counters are stored under the same id, 4242, that the document's header carries.
		DocumentDatabase.putCounters(activity, 4242, new DocumentCounters());
		assertNotNull(DocumentDatabase.getCounters(activity, 4242));
		click(activity, R.id.imageButton_home);
		click(activity, "Store");
		option(activity, "Locked.drmx", 4);
		positive();
		// Removing authorisation deletes the counters stored for that id.
		assertNull(DocumentDatabase.getCounters(activity, 4242));
	}
}

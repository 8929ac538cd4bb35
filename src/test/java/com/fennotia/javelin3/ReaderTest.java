/*
 * Builds PDFs with PDFBox, puts them in the browser's home folder and opens them with a tap in the
 * browser, so the reader starts from the same intent the browser sends. makePdf, tap, read, view
 * and bar are also used by the outline tests, and read polls until the document is open or the
 * reader is finishing. The tests cover the thumbnail and the saved page mark, the error results
 * for a damaged or locked file, which the browser turns into a dialog, and the reader's zoom, page
 * history, links, selected-text actions and save prompt.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

/** Reading a PDF opened from the browser, and the reader's actions. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * A four-page PDF with metadata and the outline Intro (page 0), Part (no page) > Chapter (page 2);
	 * the lower left quarter of page 0 is black. A user password encrypts it.
	 */
	static File makePdf(File file, String userPassword) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			// Four A5 pages; the tests rely on that count, on page 2 as the outline's target and
			// on page 1 for the saved highlight.
			for (int i = 0; i < 4; i++) doc.addPage(new PDPage(PDRectangle.A5));
			try (PDPageContentStream content = new PDPageContentStream(doc, doc.getPage(0))) {
				// PDF coordinates start at the lower left, so a rectangle from 0,0 to half the
				// width and half the height blackens the lower left quarter that the thumbnail
				// test samples.
				content.addRect(0, 0, PDRectangle.A5.getWidth() / 2, PDRectangle.A5.getHeight() / 2);
				content.fill();
			}
			PDDocumentInformation info = doc.getDocumentInformation();
			info.setTitle("Test Title");
			info.setAuthor("Ann Author");
			info.setSubject("Testing");
			info.setCreator("Test Creator");
			info.setProducer("Test Producer");
			Calendar created = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			created.set(2024, Calendar.JANUARY, 2, 3, 4, 5);
			info.setCreationDate(created);

			PDDocumentOutline outline = new PDDocumentOutline();
			outline.addLast(outlineItem("Intro", doc.getPage(0)));
			// Part gets no destination, so tapping it in OutlinesActivity opens its children
			// instead of going to a page.
			PDOutlineItem part = outlineItem("Part", null);
			part.addLast(outlineItem("Chapter", doc.getPage(2)));
			outline.addLast(part);
			doc.getDocumentCatalog().setDocumentOutline(outline);

			// With a user password the file cannot be opened without it, which gives the
			// failed_invalid_password case.
			if (userPassword != null) doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
			doc.save(file);
		}
		return file;
	}

	private static PDOutlineItem outlineItem(String title, PDPage page) {
		PDOutlineItem item = new PDOutlineItem();
		item.setTitle(title);
		if (page != null) item.setDestination(page);
		return item;
	}

	/** Taps the file in the browser's grid and returns the intent the browser started for a result. */
	static Intent tap(FileBrowserActivity browser, String caption) {
		BrowserTest.click(browser, caption);
		// The browser starts the reader for a result, so the intent is taken from that queue and
		// can later be passed to receiveResult.
		return shadowOf(browser).getNextStartedActivityForResult().intent;
	}

	/** Starts the reader as the browser asked and waits until the document is open or it ends. */
	static JavelinPDFActivity read(Intent intent) throws Exception {
		JavelinPDFActivity reader = Robolectric.buildActivity(JavelinPDFActivity.class, intent).setup().get();
		// Opening can outlast setup, so read polls until the reader has given up or the document
		// is loaded and the controller's Back button exists.
		BrowserTest.waitFor(() -> reader.isFinishing() || opened(reader));
		return reader;
	}

	private static boolean opened(JavelinPDFActivity reader) {
		// Open means both a loaded document and a built controller bar, since the tests press its
		// buttons right away.
		return view(reader).PDFGetDoc() != null && !bar(reader, "Back").isEmpty();
	}

	static JavelinPDFLayoutView view(Activity reader) {
		return reader.findViewById(R.id.my_pdf_view);
	}

	/** the controller's buttons with this text */
	static ArrayList<View> bar(Activity reader, String text) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches the shown text ignoring case, so the controller's buttons are
		// found by their label instead of by ID.
		reader.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	static JavelinPDFActivity openTestPdf(FileBrowserActivity browser) throws Exception {
		makePdf(new File(BrowserTest.home(browser), "Test.pdf"), null);
		// The browser lists the folder as it was when shown, so the refresh button is pressed
		// before Test.pdf can be tapped.
		BrowserTest.click(browser, R.id.imageButton_refresh);
		return read(tap(browser, "Test.pdf"));
	}

	@Test
	public void readsAPdfFromTheBrowserSavesItsThumbnailAndReopensAtThePageLeft() throws Exception {
		FileBrowserActivity browser = BrowserTest.start();
		JavelinPDFActivity reader = openTestPdf(browser);
		String path = new File(BrowserTest.home(browser), "Test.pdf").getAbsolutePath();

		assertEquals(4, view(reader).PDFGetDoc().GetPageCount());
		// The thumbnail is a PNG next to the PDF with the same base name, 250 px wide.
		Bitmap thumbnail = BitmapFactory.decodeFile(JavelinFiles.stripExtension(path) + ".png");
		assertEquals(250, thumbnail.getWidth());
		// Pixel 10,340 lies in the black lower left quarter of the first page and 240,10 in its
		// white top right, so the page is drawn upright.
		assertEquals(0xff000000, thumbnail.getPixel(10, 340));     // page 1 as drawn
		assertEquals(0xffffffff, thumbnail.getPixel(240, 10));

		view(reader).PDFGotoPage(2);
		reader.onBackPressed();
		assertTrue(reader.isFinishing());
		// Going back saves a mark made of the path, three slashes and the page number, and the
		// next open from the browser starts at that page.
		assertEquals(path + "///2", JavelinGlobal.getPageMark(path));

		assertEquals(2, view(read(tap(browser, "Test.pdf"))).PDFGetCurrPage());
	}

	@Test
	public void aDamagedOrPasswordProtectedPdfEndsTheReaderWithAnErrorTheBrowserShows() throws Exception {
		FileBrowserActivity browser = BrowserTest.start();
		File home = BrowserTest.home(browser);
		byte[] noise = new byte[5000];
		// A fixed seed writes the same noise on every run, so the damaged case behaves the same
		// each time.
		new Random(1).nextBytes(noise);
		Files.write(new File(home, "Damaged.pdf").toPath(), noise);
		makePdf(new File(home, "Locked.pdf"), "secret");
		BrowserTest.click(browser, R.id.imageButton_refresh);

		String[][] cases = {{"Damaged.pdf", browser.getString(R.string.failed_invalid_format)},
				{"Locked.pdf", browser.getString(R.string.failed_invalid_password)}};
		for (String[] c : cases) {
			Intent intent = tap(browser, c[0]);
			JavelinPDFActivity reader = read(intent);
			assertTrue(reader.isFinishing());
			// The reader's failure travels as its result; handing it to the browser makes the
			// browser show the matching message in an alert.
			shadowOf(browser).receiveResult(intent, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
			assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void readerActionsZoomHistoryLinksSelectedTextAndSavingChanges() throws Exception {
		FileBrowserActivity browser = BrowserTest.start();
		JavelinPDFActivity reader = openTestPdf(browser);
		JavelinPDFLayoutView view = view(reader);

		float scale = view.PDFGetScale();
		assertTrue(scale > 0);
		doubleTap(view, 100, 100);
		// A double tap doubles the scale the document opened at.
		assertEquals(2 * scale, view.PDFGetScale(), 0.001);

		view.PDFGotoPage(1);
		view.PDFGotoPage(3);
		// After visiting 1 and then 3, Back returns to 1; a second Back goes to the page before,
		// and Forward brings back 1.
		bar(reader, "Back").get(0).performClick();
		assertEquals(1, view.PDFGetCurrPage());
		bar(reader, "Back").get(0).performClick();
		bar(reader, "Forward").get(0).performClick();
		assertEquals(1, view.PDFGetCurrPage());
		view.PDFGotoPage(2);                             // a new page drops the pages ahead: back goes to 1, not 3
		bar(reader, "Back").get(0).performClick();
		assertEquals(1, view.PDFGetCurrPage());

		reader.OnPDFOpenURI("https://example.com/more");
		Intent link = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.com/more", link.getDataString());
		// checkActivities(true) makes startActivity fail when no activity resolves the intent, so
		// the unknown scheme below reaches the reader's toast.
		shadowOf(reader.getApplication()).checkActivities(true);
		reader.OnPDFOpenURI("javelin-x:none");           // no app for it
		assertEquals("No app can open the link: javelin-x:none", ShadowToast.getTextOfLatestToast());

		chooseForSelectedText(reader, "Hello reader", R.id.rad_read_text);
		assertEquals("Hello reader", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// Reading aloud changes nothing, so the file state stays 0, while the highlight below sets
		// it to 1.
		assertEquals(0, JavelinPDFActivity.readFileState());

		chooseForSelectedText(reader, "Hello reader", R.id.rad_highlight);
		assertEquals(1, JavelinPDFActivity.readFileState());
		// With a change pending, Back asks whether to save instead of finishing at once.
		reader.onBackPressed();
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(reader.getString(R.string.save_changes), shadowOf(save).getMessage().toString());
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(reader.isFinishing());
		// Saving writes into Test.pdf itself, and the highlight lands on page 1, the page shown
		// when the text was selected.
		try (PDDocument saved = Loader.loadPDF(new File(BrowserTest.home(browser), "Test.pdf"))) {
			assertEquals("Highlight", saved.getPage(1).getAnnotations().get(0).getSubtype());
		}
	}

	private static void doubleTap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Two down/up pairs at one point, 60 ms apart and sharing one down time, fall within the
		// double-tap timeout, so the view reads them as a double tap.
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], x, y, 0));
	}

	/** The selection ends with this text; the dialog's choice is made and confirmed. */
	private static void chooseForSelectedText(JavelinPDFActivity reader, String text, int choice) {
		// Ending a selection opens a dialog whose radio group picks what to do with the text; the
		// choice is checked and then confirmed with the positive button.
		reader.OnPDFSelectEnd(text);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.rad_group)).check(choice);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}
}

/*
 * Opens the test PDF from the browser and starts OutlinesActivity from the intent the reader sent
 * for a result. The test then walks the outline one level at a time by tapping rows, a row's arrow
 * and the previous button. The final pick finishes OutlinesActivity, and its result is handed to
 * the reader with receiveResult so the reader's page can be checked. A second case opens a
 * document with no outline and expects the bookmarks list to be visible instead.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.catalog.OutlineNode;

/** The open document's outline, and the reader going to the page chosen there. */
@RunWith(RobolectricTestRunner.class)
public class OutlinesTest {

	/**
	 * Each adapter row is cast to OutlineNode, and the list holds only the entries of the level
	 * being shown, so after opening Part it holds Chapter alone.
	 */
	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(((OutlineNode) list.getAdapter().getItem(i)).getTitle());
		return titles;
	}

	private static void click(ListView list, int row, int id) {
		list.getAdapter().getView(row, null, list).findViewById(id).performClick();
		// Advances the main looper by 400 ms, so anything the click posts with a delay up to that
		// long has run before the rows are read.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
	}

	@Test
	public void outlinesNavigateAndTheReaderGoesToThePageChosen() throws Exception {
		JavelinPDFActivity reader = ReaderTest.openTestPdf(BrowserTest.start());
		ReaderTest.bar(reader, "Outlines").get(0).performClick();
		// The reader starts OutlinesActivity for a result, so building the activity from that same
		// intent gives it whatever the reader put there.
		Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
		OutlinesActivity outlines = Robolectric.buildActivity(OutlinesActivity.class, request).setup().get();
		ListView list = outlines.findViewById(R.id.listView_outlines);

		// makePdf's outline has two top-level entries, Intro and Part, and the new document has no
		// bookmarks or notes, so both of those lists start empty.
		assertEquals(List.of("Intro", "Part"), titles(list));
		assertEquals(0, ((ListView) outlines.findViewById(R.id.listView_bookmarks)).getAdapter().getCount());
		assertEquals(0, ((ListView) outlines.findViewById(R.id.listView_notes)).getAdapter().getCount());

		click(list, 1, R.id.textView_outline);          // Part has no page: its children open
		assertEquals(List.of("Chapter"), titles(list));
		assertEquals(View.VISIBLE, list.getVisibility());
		outlines.findViewById(R.id.imageButton_previous).performClick();
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(List.of("Intro", "Part"), titles(list));
		outlines.findViewById(R.id.imageButton_previous).performClick();   // at the root: stays there
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		assertEquals(List.of("Intro", "Part"), titles(list));
		click(list, 1, R.id.imageButton_next);          // Part's arrow
		assertEquals(List.of("Chapter"), titles(list));

		// Chapter points at page 2 in makePdf, so choosing it finishes OutlinesActivity, and once
		// its result reaches the reader the current page is 2.
		click(list, 0, R.id.textView_outline);
		assertTrue(outlines.isFinishing());
		shadowOf(reader).receiveResult(request, shadowOf(outlines).getResultCode(), shadowOf(outlines).getResultIntent());
		assertEquals(2, ReaderTest.view(reader).PDFGetCurrPage());
	}

	@Test
	public void aDocumentWithoutAnOutlineShowsTheBookmarks() throws Exception {
		JavelinPDFActivity reader = ReaderTest.read(ReaderTest.tap(BrowserTest.start(), "Getting Started.pdf"));
		ReaderTest.bar(reader, "Outlines").get(0).performClick();
		Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
		OutlinesActivity outlines = Robolectric.buildActivity(OutlinesActivity.class, request).setup().get();
		assertEquals(View.VISIBLE, outlines.findViewById(R.id.listView_bookmarks).getVisibility());
	}
}

/*
 * Tests the document info screen that the browser's long-press menu opens, for a plain PDF and for
 * a catalog entry. The info helper fires the grid's long-click listener, picks an option in the
 * dialog it shows, then builds DocumentInfoActivity from the intent the browser recorded, because
 * Robolectric records started activities instead of running them. The PDF comes from
 * ReaderTest.makePdf with known metadata. The catalog entry is written by hand so that it carries
 * subtitle and author fields.
 */
package com.fennotia.javelin3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.DecimalFormat;

/** Long-press, Info: the document info screen's panels. */
@RunWith(RobolectricTestRunner.class)
public class DocumentInfoTest {

	/** Long-presses the grid item with this caption, picks this entry of its options, starts the info screen. */
	static DocumentInfoActivity info(FileBrowserActivity browser, String caption, int option) {
		GridView grid = BrowserTest.grid(browser);
		int position = BrowserTest.captions(browser).indexOf(caption);
		// The listener is called directly with a null view and the position used as the id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		// The option index depends on the item: these tests use 3 for a plain file and 0 for a
		// catalog entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
		// getNextStartedActivity takes the recorded intent, so each call to info consumes one
		// start.
		return Robolectric.buildActivity(DocumentInfoActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();
	}

	static String text(DocumentInfoActivity info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	@Test
	public void infoOnAPdfShowsItsMetadata() throws Exception {
		FileBrowserActivity browser = BrowserTest.start();
		File pdf = ReaderTest.makePdf(new File(BrowserTest.home(browser), "Test.pdf"), null);
		// Refresh makes the grid list the PDF written after start.
		BrowserTest.click(browser, R.id.imageButton_refresh);
		DocumentInfoActivity info = info(browser, "Test.pdf", 3);

		assertEquals("Document Info", text(info, R.id.textView_title_main));
		assertEquals(View.VISIBLE, info.findViewById(R.id.pdf_layout).getVisibility());
		assertEquals("Test Title", text(info, R.id.textView_title));
		assertEquals("Ann Author", text(info, R.id.textView_author));
		assertEquals("Testing", text(info, R.id.textView_subject));
		assertEquals("Test Creator", text(info, R.id.textView_creator));
		assertEquals("Test Producer", text(info, R.id.textView_producer));
		assertEquals("2024-01-02 03:04:05", text(info, R.id.textView_created));
		// The size is shown with grouping separators in the default locale; with commas, a length
		// of 12345 reads "12,345".
		assertEquals(new DecimalFormat("###,###,###").format(pdf.length()), text(info, R.id.textView_size));
	}

	@Test
	public void infoOnACatalogEntryShowsTheCatalogPanel() throws Exception {
		FileBrowserActivity browser = BrowserTest.start();
		// catalogXml writes no Subtitle or Authors, so this catalog is spelled out in full.
		BrowserTest.write(new File(BrowserTest.home(browser), "Shop.xml"), "<Catalog><CatalogURL></CatalogURL><Document>"
				+ "<Name>Guide.pdf</Name><URL>http://127.0.0.1/Guide.pdf</URL><Subtitle>A guide</Subtitle>"
				+ "<Authors>Bo Writer</Authors></Document></Catalog>");
		BrowserTest.click(browser, R.id.imageButton_refresh);
		BrowserTest.click(browser, "Shop");
		DocumentInfoActivity info = info(browser, "Guide.pdf", 0);

		assertEquals("Catalog Info", text(info, R.id.textView_title_main));
		assertEquals(View.VISIBLE, info.findViewById(R.id.catalog_layout).getVisibility());
		assertEquals("Guide.pdf", text(info, R.id.textView_cat_title));
		assertEquals("A guide", text(info, R.id.textView_cat_subtitle));
		assertEquals("Bo Writer", text(info, R.id.textView_cat_authors));
	}
}

package com.fennotia.javelin3;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.catalog.CatalogEntry;
import catalog.PdfInfo;

import java.text.DecimalFormat;

//--------------------------------------------------------------------------------------------------
// DocumentInfoActivity
//--------------------------------------------------------------------------------------------------
// Displays various information about the current document, which is accessed via the Application
// object.
//--------------------------------------------------------------------------------------------------
public class DocumentInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * The three content panels are stacked and switched by visibility; onClick and onCreate keep
	 * at most one of them VISIBLE.
	 */
	LinearLayout pdfLayout = null;
	LinearLayout drmzLayout = null;
	LinearLayout catalogLayout = null;
	TextView titleView = null;

	private PdfInfo pdfInfo = null;
	private FileRecord drmInfo = null;
	private DocumentCounters counters = null;
	private CatalogEntry catalogInfo = null;

	//----------------------------------------------------------------------------------------------
	// fillCatalogInfo
	//----------------------------------------------------------------------------------------------
	private void fillCatalogInfo(LinearLayout layout,CatalogEntry info) {
		// A missing entry hides the panel but leaves its space in the layout, since INVISIBLE
		// rather than GONE is used.
		if (info == null){
			layout.setVisibility(View.INVISIBLE);
			return;
		}

		// The description can be longer than its view, so it is made scrollable before its text is
		// set.
		TextView tv = (TextView)findViewById(R.id.textView_cat_description);
		tv.setMovementMethod(new ScrollingMovementMethod());

		setViewText(R.id.textView_cat_title,info.getTitle());
		setViewText(R.id.textView_cat_subtitle,info.getSubtitle());
		setViewText(R.id.textView_cat_authors,info.getAuthors());
		setViewText(R.id.textView_cat_edition,info.getEdition());
		setViewText(R.id.textView_cat_pages,info.getPrintLength());
		setViewText(R.id.textView_cat_publisher,info.getPublisherName());
		setViewText(R.id.textView_cat_publisher_url,info.getPublisherUrl());
		setViewText(R.id.textView_cat_year,info.getPublicationDate());
		setViewText(R.id.textView_cat_isbn,info.getIsbn());
		setViewText(R.id.textView_cat_description,info.getDescription());
	}

	//----------------------------------------------------------------------------------------------
	// fillDrmInfo
	//----------------------------------------------------------------------------------------------
	private void fillDrmInfo(LinearLayout layout,FileRecord info,DocumentCounters counters) {
		// Both the record and the counters are needed, because every row pairs a counter with a
		// limit from the record.
		if (info == null || counters == null) {
			layout.setVisibility(View.INVISIBLE);
			return;
		}

		setViewText(R.id.textView_docID,String.valueOf(info.groupId));
		// Each row shows used / allowed, for example "3 / 10" for three opens out of ten.
		setViewText(R.id.textView_opened,String.format("%d / %d",counters.getOpenCounter(),info.position));
		setViewText(R.id.textView_printed,String.format("%d / %d",counters.getPrintCounter(),info.quality));
		setViewText(R.id.textView_pageCnt,String.format("%d / %d",counters.getPageCounter(),info.revision));
		setViewText(R.id.textView_validFrom,JavelinGlobal.formatDay(info.numberValue));
		setViewText(R.id.textView_validTo,JavelinGlobal.formatDay(info.offset));
		// The byte at index 127 marks self-authorisation: 'P' shows yes and any other value shows
		// no. The buffer must hold at least 128 bytes or this throws.
		int sa = info.byteBuffer[127];
		if (sa == 'P')
			setViewText(R.id.tx_self_auth,getResources().getString(R.string.yes));
		else
			setViewText(R.id.tx_self_auth,getResources().getString(R.string.no));
	}

	//----------------------------------------------------------------------------------------------
	// fillPdfInfo
	//----------------------------------------------------------------------------------------------
	private void fillPdfInfo(LinearLayout layout,PdfInfo pdfInfo) {
		if (pdfInfo == null) {
			layout.setVisibility(View.INVISIBLE);
			return;
		}

		((TextView)findViewById(R.id.textView_title)).setText(pdfInfo.title);
		setViewText(R.id.textView_subject,pdfInfo.subject);
		setViewText(R.id.textView_author,pdfInfo.author);
		setViewText(R.id.textView_creator,pdfInfo.creator);
		setViewText(R.id.textView_producer,pdfInfo.producer);
		setViewText(R.id.textView_name,pdfInfo.name);
		setViewText(R.id.textView_created, JavelinGlobal.formatPdfDate(pdfInfo.created));
		setViewText(R.id.textView_modified, JavelinGlobal.formatPdfDate(pdfInfo.modified));
		// The page count is always shown as "0" here; PdfInfo supplies no page number to this
		// screen.
		setViewText(R.id.textView_pages, "0");

		// Groups digits with the locale separator, so 1234567 is shown as "1,234,567" in an
		// English locale.
		DecimalFormat df = new DecimalFormat("###,###,###");
		setViewText(R.id.textView_size,df.format(pdfInfo.size));
	}

	//--------------------------------------------------------------------------------------------------
	// setScaledBitmap
	//--------------------------------------------------------------------------------------------------
	private void setScaledBitmap(ImageView iv,Bitmap bmp) {
		// Portrait images are scaled to 250x352 and all others, squares included, to 352x250, with
		// no filtering. A null bitmap, such as from a failed decode, shows none.
		if (bmp == null)
			return;
		if (bmp.getHeight() > bmp.getWidth())
			iv.setImageBitmap(Bitmap.createScaledBitmap(bmp, 250, 352, false));
		else
			iv.setImageBitmap(Bitmap.createScaledBitmap(bmp, 352, 250, false));

	}
	//  Helper function to set the text of a TextView
	private void setViewText(int id,String text) {
		// Missing views are skipped, so a layout without some field still fills the rest.
		View tv = findViewById(id);
		if (tv != null)
			((TextView)tv).setText(text);
	}

	//----------------------------------------------------------------------------------------------
	// onClick
	//----------------------------------------------------------------------------------------------
	@Override
	public void onClick(View v) {

		// Each button shows one panel, hides the other two and retitles the screen to match.
		switch (v.getId()) {
			case R.id.imageButton_cat:
				catalogLayout.setVisibility(View.VISIBLE);
				pdfLayout.setVisibility(View.INVISIBLE);
				drmzLayout.setVisibility(View.INVISIBLE);
				titleView.setText("Catalog Info");
				break;

			case R.id.imageButton_drmz:
				catalogLayout.setVisibility(View.INVISIBLE);
				pdfLayout.setVisibility(View.INVISIBLE);
				drmzLayout.setVisibility(View.VISIBLE);
				titleView.setText("Counters");
				break;

			case R.id.imageButton_pdf:
				catalogLayout.setVisibility(View.INVISIBLE);
				pdfLayout.setVisibility(View.VISIBLE);
				drmzLayout.setVisibility(View.INVISIBLE);
				titleView.setText("Document Info");
				break;
		}
	}

	//----------------------------------------------------------------------------------------------
	// onCreate
	//----------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_info);

		// Get data from Application
		JavelinApp app = (JavelinApp)getApplication();
		// The document state is read once, at creation, from what JavelinApp.setDocumentState last
		// stored; later changes are not picked up.
		pdfInfo = app.pdfInfo;
		drmInfo = app.drmInfoSnapshot;
		counters = app.documentCounters;
		catalogInfo = app.catalogInfo;

		// Setup the buttons
		ImageButton ib = (ImageButton)findViewById(R.id.imageButton_pdf);
		ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.imageButton_drmz);
		ib.setOnClickListener(this);
		ib = (ImageButton)findViewById(R.id.imageButton_cat);
		ib.setOnClickListener(this);

		// Load the layouts
		pdfLayout = (LinearLayout) findViewById(R.id.pdf_layout);
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a root attaches the panel to that container and returns the container
		// itself, so ll is the host layout.
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.pdf_layout,pdfLayout);
		fillPdfInfo(ll,pdfInfo);

		drmzLayout = (LinearLayout) findViewById(R.id.drmz_layout);
		ll = (LinearLayout)inflater.inflate(R.layout.drmz_layout,drmzLayout);
		fillDrmInfo(ll,drmInfo, counters);

		catalogLayout = (LinearLayout) findViewById(R.id.catalog_layout);
		ll = (LinearLayout)inflater.inflate(R.layout.cat_layout,catalogLayout);
		fillCatalogInfo(ll,catalogInfo);

		titleView = (TextView)findViewById(R.id.textView_title_main);
		// The first panel shown is chosen in priority order: catalog, then counters, then PDF
		// info. If none exist, all three stay hidden, as the fill methods left them.
		if (catalogInfo != null) {
			// We have catalog info
			pdfLayout.setVisibility(View.INVISIBLE);
			drmzLayout.setVisibility(View.INVISIBLE);
			catalogLayout.setVisibility(View.VISIBLE);
			titleView.setText("Catalog Info");
			// ll is the catalog container here, already made VISIBLE above.
			ll.setVisibility(View.VISIBLE);
		} else {
			// If no catalog info - check for DRM info
			if (drmInfo != null && counters != null) {
				pdfLayout.setVisibility(View.INVISIBLE);
				drmzLayout.setVisibility(View.VISIBLE);
				catalogLayout.setVisibility(View.INVISIBLE);
				titleView.setText("Counters");
			} else {

				// If no DRM info see if we have PDF Info
				if (pdfInfo != null) {
					pdfLayout.setVisibility(View.VISIBLE);
					drmzLayout.setVisibility(View.INVISIBLE);
					catalogLayout.setVisibility(View.INVISIBLE);
					titleView.setText("Document Info");
				}
			}
		}

		// We also need to set the image, taken from the catalog entry or from beside the document
		ImageView iv = (ImageView)findViewById(R.id.imageView_docIcon);
		String pngPath = "";
		// The catalog image path comes from getThumbnailPath(); when it is set it takes precedence over
		// the PNG beside the document.
		if (catalogInfo != null && catalogInfo.getThumbnailPath() != null){
			pngPath = catalogInfo.getThumbnailPath();
			setScaledBitmap(iv,BitmapFactory.decodeFile(pngPath));
		} else if (pdfInfo != null && pdfInfo.name != null && pdfInfo.name.length() > 0) {
			// The PNG file has the document's name with a .png extension

			String base = JavelinFiles.stripExtension(pdfInfo.name);
			pngPath = base + ".png";
			boolean exists = JavelinFiles.fileExists(pngPath);
			if (exists)
				setScaledBitmap(iv, BitmapFactory.decodeFile(pngPath));
		}

		// The action bar is hidden because the screen shows its own title view.
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.hide();
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}

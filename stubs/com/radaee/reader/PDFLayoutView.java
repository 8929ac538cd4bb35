// Stand-in for the PDF SDK's reader view (com.radaee.reader.PDFLayoutView): keeps the open
// document (PDFBox-backed), the current page and the zoom, and calls the app's listener on page
// changes, changes to the document and taps; it draws no pages of its own.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PDFLayoutView extends View {
	public interface PDFLayoutListener {
		void OnPDFPageModified(int pageno);
		void OnPDFPageChanged(int pageno);
		void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);
		void OnPDFBlankTapped();
		void OnPDFCloseAnnotations();
		void OnPDFSelectEnd(String text);
		void OnPDFOpenURI(String uri);
		void OnPDFOpenJS(String js);
		void OnPDFOpenMovie(String path);
		void OnPDFOpenSound(int[] paras, String path);
		void OnPDFOpenAttachment(String path);
		void OnPDFOpen3D(String path);
		void OnPDFZoomStart();
		void OnPDFZoomEnd();
		boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);
		void OnPDFLongPressed(PDFLayout layout, float x, float y);
		void onPDFSearchFinished(boolean found);
		void onPDFPageDisplayed(Canvas canvas, VPage vpage);
		void onPDFCacheRendered(int pageno);
		void onPDFPageRendered(int pageno);
	}

	private Document m_doc = null;
	private PDFLayoutListener m_listener = null;
	private PDFLayout m_layout = null;
	private Bitmap.Config m_bmp_format = Bitmap.Config.ARGB_8888;
	private final GestureDetector m_gesture;

	public PDFLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return m_listener != null && m_listener.OnPDFDoubleTapped(m_layout, e.getX(), e.getY());
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (m_listener != null) m_listener.OnPDFBlankTapped();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (m_listener != null) m_listener.OnPDFLongPressed(m_layout, e.getX(), e.getY());
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return m_gesture.onTouchEvent(event) || super.onTouchEvent(event);
	}

	public void PDFSetBmpFormat(Bitmap.Config format) {
		m_bmp_format = format;
	}

	/** Shows the document from its first page. */
	public void PDFOpen(Document doc, PDFLayoutListener listener) {
		m_doc = doc;
		m_listener = listener;
		m_layout = new PDFLayout();
		m_listener.OnPDFPageChanged(0);
	}

	public Document PDFGetDoc() {
		return m_doc;
	}

	public void PDFClose() {
		m_doc = null;
		m_listener = null;
		m_layout = null;
	}

	public int PDFGetCurrPage() {
		return m_layout == null ? 0 : m_layout.page;
	}

	public void PDFGotoPage(int pageno) {
		if (m_doc == null || pageno < 0 || pageno >= m_doc.GetPageCount() || pageno == m_layout.page) return;
		m_layout.page = pageno;
		m_listener.OnPDFPageChanged(pageno);
	}

	/** the scale at which the widest page fills the view's width */
	public float PDFGetMinScale() {
		return m_doc == null ? 0 : getWidth() / m_doc.GetPagesMaxSize()[0];
	}

	public float PDFGetScale() {
		if (m_layout == null) return 0;
		m_layout.scale = PDFGetMinScale();
		return m_layout.scale * m_layout.vGetZoom();
	}

	public boolean PDFCanSave() {
		return m_doc != null && m_doc.CanSave();
	}

	/** Marks up the selection on the current page: 0 highlight, 1 underline, 2 strikeout. */
	public boolean PDFSetSelMarkup(int type) {
		if (!PDFCanSave() || !m_doc.GetPage(m_layout.page).AddAnnotMarkup(type)) return false;
		m_listener.OnPDFPageModified(m_layout.page);
		return true;
	}

	public void BundleSavePos(Bundle bundle) {
		if (m_layout == null) return;
		bundle.putInt("pdf_page", m_layout.page);
		bundle.putFloat("pdf_zoom", m_layout.vGetZoom());
	}

	public void BundleRestorePos(Bundle bundle) {
		if (m_layout == null || !bundle.containsKey("pdf_page")) return;
		PDFGotoPage(bundle.getInt("pdf_page"));
		m_layout.vZoomSet(0, 0, null, bundle.getFloat("pdf_zoom", 1));
	}
}

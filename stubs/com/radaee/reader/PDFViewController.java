// Stand-in for the PDF SDK's reader controller (com.radaee.reader.PDFViewController) with the
// app's additions (MyControllerListener, protected file name): keeps the file state, saves
// through the PDFBox-backed Document, and has one bar of plain buttons for the page history
// (asking the app's listener) and the app's OutlinesActivity.
package com.radaee.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;

public class PDFViewController implements View.OnClickListener {
	public interface MyControllerListener {
		void closeDocument();
		void readText(String text);
		boolean canGoBack();
		boolean canGoForward();
		int getNextPage();
		int getLastPage();
		boolean saveProtectedDocument();
	}

	/** 0 not modified, 1 modified and not saved, 2 saved */
	private static int m_file_state = 0;
	private final PDFLayoutView m_view;
	private final Button m_back, m_forward, m_outlines;
	private MyControllerListener m_listener = null;
	private String m_protected_name = null;

	public PDFViewController(RelativeLayout parent, PDFLayoutView view) {
		m_view = view;
		m_file_state = 0;
		LinearLayout bar = new LinearLayout(parent.getContext());
		m_back = addButton(bar, "Back");
		m_forward = addButton(bar, "Forward");
		m_outlines = addButton(bar, "Outlines");
		parent.addView(bar);
	}

	private Button addButton(LinearLayout bar, String text) {
		Button button = new Button(bar.getContext());
		button.setText(text);
		button.setOnClickListener(this);
		bar.addView(button);
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == m_back && m_listener != null && m_listener.canGoBack()) {
			m_view.PDFGotoPage(m_listener.getLastPage());
		} else if (v == m_forward && m_listener != null && m_listener.canGoForward()) {
			m_view.PDFGotoPage(m_listener.getNextPage());
		} else if (v == m_outlines) {
			// the app's OutlinesActivity answers with the chosen "page_number"
			Activity activity = (Activity) v.getContext();
			activity.startActivityForResult(new Intent().setClassName(activity, activity.getPackageName() + ".OutlinesActivity"), 1);
		}
	}

	public static int getFileState() {
		return m_file_state;
	}

	public void setProtectedFileName(String name) {
		m_protected_name = name;
	}

	public void setMyControllerListener(MyControllerListener listener) {
		m_listener = listener;
	}

	public void OnAnnotTapped(Page.Annotation annot) {
	}

	public void OnBlankTapped() {
	}

	public void onCloseAnnotations() {
	}

	public void OnPageChanged(int pageno) {
	}

	public void onPageModified(int pageno) {
		m_file_state = 1;
	}

	public void OnSelectEnd() {
	}

	/** True when the reader may close: the controller has nothing open of its own. */
	public boolean OnBackPressed() {
		return true;
	}

	/** Writes the document back; a protected one is then stored encrypted by the app. */
	public void savePDF() {
		Document doc = m_view.PDFGetDoc();
		if (doc == null || !doc.Save()) return;
		if (m_protected_name != null && m_listener != null) m_listener.saveProtectedDocument();
		m_file_state = 2;
	}

	public void onDestroy() {
	}

	/** the stand-in has no search bar, so there is never a query */
	public String getFindQuery() {
		return "";
	}

	public void onConfigChanged() {
	}
}

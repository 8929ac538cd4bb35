// Stand-in for the PDF SDK's plugin callback (com.radaee.util.RadaeePluginCallback): it tells a
// host plugin about reader events; the app registers no plugin, so the events go nowhere.
package com.radaee.util;

import com.radaee.pdf.Page;

public class RadaeePluginCallback {
	private static final RadaeePluginCallback instance = new RadaeePluginCallback();

	public static RadaeePluginCallback getInstance() {
		return instance;
	}

	public void willShowReader() {
	}

	public void didShowReader() {
	}

	public void willCloseReader() {
	}

	public void didCloseReader() {
	}

	public void didChangePage(int pageno) {
	}

	public void didSearchTerm(String query, boolean found) {
	}

	public void onBlankTapped(int pageno) {
	}

	public void onAnnotTapped(Page.Annotation annot) {
	}

	public void onDoubleTapped(int pageno, float x, float y) {
	}

	public void onLongPressed(int pageno, float x, float y) {
	}
}

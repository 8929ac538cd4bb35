// Stand-in for the PDF SDK's global settings (com.radaee.pdf.Global); the documents are handled
// by Apache PDFBox, which needs no native library, licence or temporary files.
package com.radaee.pdf;

import android.content.Context;

public class Global {
	/** view mode kept for the reader's display_mode preference */
	public static int def_view = 0;
	/** double-tap zoom: the step and the zoom above which it turns back */
	public static float zoomStep = 1;
	public static float zoomLevel = 3;
	/** no page cache is rendered in the background */
	public static boolean cacheEnabled = false;

	public static void Init(Context context) {
	}

	public static void RemoveTmp() {
	}
}

// Stand-in for the PDF SDK's page layout (com.radaee.view.PDFLayout): keeps the zoom and the
// position of the reader's PDFLayoutView; it lays out and draws nothing (PDFBox does the PDF work).
package com.radaee.view;

public class PDFLayout {
	/** A point on a page, in PDF points from the page's top left corner. */
	public static class PDFPos {
		public int pageno;
		public float x;
		public float y;
	}

	/** set by the view: its current page and its scale at zoom 1 */
	public int page = 0;
	public float scale = 1;
	private float zoom = 1;

	public float vGetZoom() {
		return zoom;
	}

	public PDFPos vGetPos(int vx, int vy) {
		PDFPos p = new PDFPos();
		p.pageno = page;
		p.x = vx / (scale * zoom);
		p.y = vy / (scale * zoom);
		return p;
	}

	/** zooms about the given point; the stand-in keeps only the zoom */
	public void vZoomSet(int vx, int vy, PDFPos pos, float zoom) {
		this.zoom = zoom;
	}
}

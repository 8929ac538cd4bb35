// Stand-in for the PDF SDK's matrix (com.radaee.pdf.Matrix): x' = sx*x + x0, y' = sy*y + y0,
// read by the PDFBox-based Page.RenderToBmp.
package com.radaee.pdf;

public class Matrix {
	final float sx, sy, x0, y0;

	public Matrix(float sx, float sy, float x0, float y0) {
		this.sx = sx;
		this.sy = sy;
		this.x0 = x0;
		this.y0 = y0;
	}

	/**
	 * This stub frees nothing, unlike the SDK, whose Destroy releases the native matrix.
	 */
	public void Destroy() {
	}
}

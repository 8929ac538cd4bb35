// Stand-in for the PDF SDK's page (com.radaee.pdf.Page), handing on to Apache PDFBox: renders
// the page into an android Bitmap (through java.awt) and adds text markup annotations.
package com.radaee.pdf;

import android.graphics.Bitmap;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationStrikeout;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationTextMarkup;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationUnderline;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

public class Page {
	public static class Annotation {
	}

	static {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
	}

	private final Document document;
	private final int pageno;

	Page(Document document, int pageno) {
		this.document = document;
		this.pageno = pageno;
	}

	/** Draws the page over the bitmap's pixels; the matrix maps PDF points (y up) to bitmap pixels. */
	public void RenderToBmp(Bitmap bmp, Matrix mat) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, w, h, pixels, 0, w);
		Graphics2D g = image.createGraphics();
		try {
			g.setBackground(Color.WHITE);     // PDFBox clears the page area with it
			g.translate(mat.x0, mat.y0 + mat.sy * document.GetPageHeight(pageno));
			new PDFRenderer(document.doc).renderPageToGraphics(pageno, g, mat.sx);
		} catch (IOException e) {
			return;
		} finally {
			g.dispose();
		}
		image.getRGB(0, 0, w, h, pixels, 0, w);
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	/** Adds a highlight (0), underline (1) or strikeout (2) annotation to the page. */
	public boolean AddAnnotMarkup(int type) {
		PDAnnotationTextMarkup markup;
		if (type == 0) markup = new PDAnnotationHighlight();
		else if (type == 1) markup = new PDAnnotationUnderline();
		else if (type == 2) markup = new PDAnnotationStrikeout();
		else return false;
		try {
			document.doc.getPage(pageno).getAnnotations().add(markup);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * This stub releases nothing, unlike the SDK, whose Close frees the native page.
	 */
	public void Close() {
	}
}

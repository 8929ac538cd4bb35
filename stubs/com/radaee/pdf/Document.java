// Stand-in for the PDF SDK's document (com.radaee.pdf.Document), handing on to Apache PDFBox:
// opening a path or a PDFStream with a password, metadata, pages, outlines and saving back.
package com.radaee.pdf;

import android.os.Bundle;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Document {
	/** A PDF held elsewhere than in a file (memory, asset, HTTP). */
	public interface PDFStream {
		boolean writeable();
		int get_size();
		int read(byte[] data);
		int write(byte[] data);
		void seek(int pos);
		int tell();
	}

	public interface PDFFontDelegate {
		String GetExtFont(String collection, String fname, int flag, int[] ret_flags);
	}

	/** One outline item: title, destination page (-1 for none), first child, next sibling. */
	public class Outline {
		private final PDOutlineItem item;

		Outline(PDOutlineItem item) { this.item = item; }

		public String GetTitle() { return item.getTitle(); }

		public int GetDest() {
			try {
				PDPage page = item.findDestinationPage(doc);
				return page == null ? -1 : doc.getPages().indexOf(page);
			} catch (IOException e) {
				return -1;
			}
		}

		public Outline GetChild() { return item.getFirstChild() == null ? null : new Outline(item.getFirstChild()); }

		public Outline GetNext() { return item.getNextSibling() == null ? null : new Outline(item.getNextSibling()); }
	}

	PDDocument doc;
	private String path;
	private String password;
	private PDFStream stream;
	private static Document bundled;

	/** 0 open, -1 wrong password, -2 encrypted in a way it can't open, -3 not a PDF, -10 no such path. */
	public int Open(String path, String password) {
		File file = new File(path);
		if (!file.isFile()) return -10;
		try {
			return open(Files.readAllBytes(file.toPath()), password, path, null);
		} catch (IOException e) {
			return -10;
		}
	}

	public int OpenStream(PDFStream stream, String password) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[0x10000];
		int n;
		stream.seek(0);
		while ((n = stream.read(buf)) > 0) out.write(buf, 0, n);
		return open(out.toByteArray(), password, null, stream);
	}

	private int open(byte[] data, String password, String path, PDFStream stream) {
		try {
			doc = Loader.loadPDF(data, password == null ? "" : password);
		} catch (InvalidPasswordException e) {
			return -1;
		} catch (Exception e) {
			return new String(data, StandardCharsets.ISO_8859_1).contains("/Encrypt") ? -2 : -3;
		}
		this.path = path;
		this.password = password;
		this.stream = stream;
		return 0;
	}

	public boolean IsOpened() { return doc != null; }

	public void Close() {
		try {
			if (doc != null) doc.close();
		} catch (IOException e) {
			// nothing left to release
		}
		doc = null;
	}

	/** A document information entry ("Title", "Author", "CreationDate", ...), "" when absent. */
	public String GetMeta(String tag) {
		String value = doc.getDocumentInformation().getCOSObject().getString(COSName.getPDFName(tag));
		return value == null ? "" : value;
	}

	public int GetPageCount() { return doc.getNumberOfPages(); }

	public Page GetPage(int pageno) { return new Page(this, pageno); }

	private PDRectangle box(int pageno) { return doc.getPage(pageno).getCropBox(); }

	private boolean turned(int pageno) { return doc.getPage(pageno).getRotation() % 180 != 0; }

	public float GetPageWidth(int pageno) { return turned(pageno) ? box(pageno).getHeight() : box(pageno).getWidth(); }

	public float GetPageHeight(int pageno) { return turned(pageno) ? box(pageno).getWidth() : box(pageno).getHeight(); }

	/** {widest page width, tallest page height} */
	public float[] GetPagesMaxSize() {
		float[] size = new float[2];
		for (int i = 0; i < GetPageCount(); i++) {
			size[0] = Math.max(size[0], GetPageWidth(i));
			size[1] = Math.max(size[1], GetPageHeight(i));
		}
		return size;
	}

	/** The first top-level outline item, or null. */
	public Outline GetOutlines() {
		PDDocumentOutline outline = doc.getDocumentCatalog().getDocumentOutline();
		return outline == null || outline.getFirstChild() == null ? null : new Outline(outline.getFirstChild());
	}

	/** True when Save can write the document back where it came from. */
	public boolean CanSave() {
		return doc != null && (path != null ? new File(path).canWrite() : stream != null && stream.writeable());
	}

	/** Writes the document back to its file or stream. */
	public boolean Save() {
		if (!CanSave()) return false;
		try {
			if (path != null) {
				doc.save(new File(path));
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				doc.save(out);
				stream.seek(0);
				stream.write(out.toByteArray());
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Keeps the open document across an activity restart (it stays open in this process). */
	public static void BundleSave(Bundle bundle, Document doc) {
		bundled = doc;
		bundle.putBoolean("pdf_document", true);
	}

	public static Document BundleRestore(Bundle bundle) {
		Document doc = bundle.getBoolean("pdf_document") ? bundled : null;
		bundled = null;
		return doc;
	}
}

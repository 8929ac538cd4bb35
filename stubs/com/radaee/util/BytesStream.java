// Part of the stand-in for the PDF SDK's streams (com.radaee.util): a read-only PDFStream over
// bytes held in memory, which the PDFBox-backed Document reads whole.
package com.radaee.util;

import com.radaee.pdf.Document;

abstract class BytesStream implements Document.PDFStream {
	byte[] data = new byte[0];
	private int pos = 0;

	public boolean writeable() {
		return false;
	}

	public int get_size() {
		return data.length;
	}

	public int read(byte[] buf) {
		int n = Math.max(0, Math.min(buf.length, data.length - pos));
		System.arraycopy(data, pos, buf, 0, n);
		pos += n;
		return n;
	}

	public int write(byte[] buf) {
		return 0;
	}

	public void seek(int pos) {
		this.pos = pos;
	}

	public int tell() {
		return pos;
	}

	public void close() {
		data = new byte[0];
		pos = 0;
	}
}

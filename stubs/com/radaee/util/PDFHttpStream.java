// Stand-in for the PDF SDK's HTTP stream (com.radaee.util.PDFHttpStream): the whole document is
// fetched over HTTP into memory for the PDFBox-backed Document.
package com.radaee.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PDFHttpStream extends BytesStream {
	public boolean open(String url) {
		try (InputStream in = new URL(url).openStream()) {
			data = in.readAllBytes();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

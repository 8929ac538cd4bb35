// Stand-in for the PDF SDK's asset stream (com.radaee.util.PDFAssetStream): the whole asset is
// read into memory for the PDFBox-backed Document.
package com.radaee.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

public class PDFAssetStream extends BytesStream {
	public boolean open(AssetManager assets, String name) {
		try (InputStream in = assets.open(name)) {
			data = in.readAllBytes();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

// Stand-in for the PDF SDK's ViewLib resources (com.radaee.viewlib.R): the one string the app
// uses is the app's own "delete".
package com.radaee.viewlib;

public final class R {
	public static final class string {
		public static final int delete = com.fennotia.javelin3.R.string.delete;
	}
}

/*
 * A TextView that holds an optional Bookmark, null until setBookmark is called. Its only
 * constructor takes an AttributeSet, as layout inflation supplies.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class BookmarkTextView  extends TextView {
	
	private Bookmark bookmark=null;

	public BookmarkTextView(Context context, AttributeSet attrs) 
	{
	    super(context, attrs);
	}

	public Bookmark getBookmark() 
	{
	    return bookmark;
	}

	public void setBookmark(Bookmark b) 
	{
	    this.bookmark = b;
	}

}

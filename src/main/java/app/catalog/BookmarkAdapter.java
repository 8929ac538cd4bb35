/*
 * Shows Bookmark objects as list rows and inflates a fresh bookmark_item row on every getView
 * call. The name text view and the dots button share one click listener. Each also carries the
 * row's Bookmark, so the listener can tell which bookmark and which control was tapped.
 */
package app.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fennotia.javelin3.Bookmark;
import com.fennotia.javelin3.BookmarkImageButton;
import com.fennotia.javelin3.BookmarkTextView;
import com.fennotia.javelin3.R;

public class BookmarkAdapter extends ArrayAdapter<Bookmark> 
{
	private final Context context;
	/**
	 * The same array handed to ArrayAdapter, kept so getView can index it directly.
	 */
	private final Bookmark[] bookmarks;
	private boolean selected = false;
	private View.OnClickListener clickListener = null;
	
	
	public BookmarkAdapter(Context context, int resourceId, Bookmark[] objects)
	{
		super(context, resourceId, objects);
		this.context = context;
		this.bookmarks = objects;
	}
	
	
	/**
	 * Rows are rebuilt on each getView call, so rows already on screen keep the previous listener
	 * until they are redrawn.
	 */
	public void setClickListener(View.OnClickListener listener)
	{
		this.clickListener = listener;
	}
	
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// rowView is ignored, so no row is ever recycled.
		View layout = inflater.inflate(R.layout.bookmark_item, parent, false);
		BookmarkTextView textView = (BookmarkTextView) layout.findViewById(R.id.textView_bookmark);
		BookmarkImageButton dotsButton = (BookmarkImageButton) layout.findViewById(R.id.imageButton_next);
		
		// display values
		if (bookmarks != null && position < bookmarks.length) textView.setText(bookmarks[position].getName());
		
		// update dots icon
		selected = false;
		dotsButton.setOnClickListener(clickListener);
		if (bookmarks != null && position < bookmarks.length) dotsButton.setBookmark(bookmarks[position]);
		
		// update text handler
		textView.setOnClickListener(clickListener);
		if (bookmarks != null && position < bookmarks.length) textView.setBookmark(bookmarks[position]);	
		
		return layout;
	}
}

/*
 * Shows Note objects as list rows and inflates a fresh note_item row on every getView call. Each
 * row's label is built from the page, name and description. The text view and the dots button
 * share one click listener, and each carries the row's Note, so the listener can tell which note
 * and which control was used.
 */
package app.catalog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fennotia.javelin3.Note;
import com.fennotia.javelin3.NoteImageButton;
import com.fennotia.javelin3.NoteTextView;
import com.fennotia.javelin3.R;

public class NoteAdapter extends ArrayAdapter<Note> 
{
	private final Context context;
	private final Note[] notes;
	private boolean selected = false;
	private View.OnClickListener clickListener = null;
	
	
	public NoteAdapter(Context context, int resourceId, Note[] objects)
	{
		super(context, resourceId, objects);
		this.context = context;
		this.notes = objects;
	}
	
	
	public void setClickListener(View.OnClickListener listener)
	{
		this.clickListener = listener;
	}
	
	
	@Override
	public View getView(int position, View rowView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// rowView is ignored, so every call inflates a new row.
		View layout = inflater.inflate(R.layout.note_item, parent, false);
		NoteTextView textView = (NoteTextView) layout.findViewById(R.id.textView_note);
		NoteImageButton dotsButton = (NoteImageButton) layout.findViewById(R.id.imageButton_note);
		
		// display values
		if (notes != null && position < notes.length)
		{
			String title = notes[position].getName();
			String description = notes[position].getDescription();
			// Pages are stored from 0 and shown from 1, so a stored page 4 appears as 5.
			String pageText = " [" + context.getResources().getString(R.string.page) + ": " + (notes[position].getPage() + 1) + "]";
			
			// prepare display name
			if (title.length() > 0)
			{
				// The name and description are joined with " / " when both are present; otherwise
				// whichever one is non-empty is used.
				if (description.length() > 0)
				{
					title += " / ";
					title += description;
				}
			}
			else
			{
				if (description.length() > 0) title += description;
			}
			
			// page number
			title = pageText + " " + ((title.length() == 0) ? context.getResources().getString(R.string.note) : title);
			
			// For example, stored page 2 with name Intro and no description gives " [<page>: 3]
			// Intro", which has a leading space; when both texts are empty, the R.string.note text
			// is used as the label.
			textView.setText(title);
		}
		
		// update dots icon
		selected = false;
		dotsButton.setOnClickListener(clickListener);
		if (notes != null && position < notes.length) dotsButton.setNote(notes[position]);
		
		// update text handler
		textView.setOnClickListener(clickListener);
		if (notes != null && position < notes.length) textView.setNote(notes[position]);	
		
		return layout;
	}
}

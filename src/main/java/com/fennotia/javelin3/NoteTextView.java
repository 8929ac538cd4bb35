/*
 * Text view that carries a Note for click handlers, which read it back via getNote; null until
 * set.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoteTextView extends TextView {

    public NoteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private Note note = null;

    public Note getNote()            { return note; }
    public void setNote(Note _note)  { note = _note; }
}

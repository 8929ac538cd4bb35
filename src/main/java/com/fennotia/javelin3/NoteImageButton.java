/*
 * Image button that carries a Note, so a click listener receiving the view can read its note; null
 * until setNote.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class NoteImageButton extends ImageButton {
    public NoteImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private Note note = null;

    public Note getNote()            { return note; }
    public void setNote(Note _note)  { note = _note; }
}

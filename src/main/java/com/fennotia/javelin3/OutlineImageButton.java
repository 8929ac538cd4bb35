/*
 * Image button holding an OutlineNode so a shared click handler, such as OutlinesActivity.onClick,
 * can navigate to that node; starts as null.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import app.catalog.OutlineNode;

public class OutlineImageButton extends AppCompatImageButton {

    private OutlineNode outline = null;

    public OutlineImageButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public OutlineNode getOutline()            { return outline; }
    public void setOutline(OutlineNode _tree)  { outline = _tree; }

}

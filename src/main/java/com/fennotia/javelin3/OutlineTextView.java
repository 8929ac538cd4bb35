/*
 * Text view holding an OutlineNode; OutlinesActivity.onClick reads it to jump to the node's page
 * or open its children.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.catalog.OutlineNode;

public class OutlineTextView extends TextView {

    public OutlineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private OutlineNode outline = null;

    public OutlineNode getOutline()            { return outline; }
    public void setOutline(OutlineNode _tree)  { outline = _tree; }
}

/*
 * Extends the SDK's PDFLayoutView with two things: a read-only flag that turns off saving, and a
 * watermark drawn over the pages after every draw. setWatermark stores the template and calls
 * invalidate, so the next draw shows it. Each draw then sizes the text again to fit a box inside
 * the template's margins.
 */
package com.fennotia.javelin3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.radaee.reader.PDFLayoutView;

import app.catalog.FilenameTemplate;

/**
 * The reader's view: the SDK's PDFLayoutView, which can be made read-only and draws the protected
 * document's watermark (the expanded FilenameTemplate) over the pages.
 */
public class JavelinPDFLayoutView extends PDFLayoutView {
    private boolean readOnly = false;
    private FilenameTemplate watermark = null;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public JavelinPDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean PDFCanSave() {
        // Read-only wins. Otherwise the SDK decides whether the document can be saved.
        return !readOnly && super.PDFCanSave();
    }

    public void setWatermark(FilenameTemplate template) {
        watermark = template;
        // invalidate requests a redraw, so a new watermark appears without waiting for the pages
        // to change.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The pages are drawn first, so the text lands on top of them.
        super.onDraw(canvas);
        // A missing template or empty text leaves the pages unmarked.
        if (watermark == null || watermark.getResult().length() == 0) return;

        // The text fills the width of the box left inside the template's margins, its lines
        // centred on the box.
        int inset = watermark.margin + watermark.padding;
        float boxLeft = watermark.left + inset;
        float boxTop = watermark.top + inset;
        // right and bottom are distances from the view's right and bottom edges. With width 1000,
        // left 20, right 30 and inset 10, boxLeft is 30 and boxWidth is 1000−30−10−30 = 930.
        float boxWidth = getWidth() - watermark.right - inset - boxLeft;
        float boxHeight = getHeight() - watermark.bottom - inset - boxTop;
        if (boxWidth <= 0 || boxHeight <= 0) return;

        String[] lines = watermark.getResult().split("\n");
        paint.setColor(watermark.overlayColor);
        paint.setTextAlign(Paint.Align.CENTER);
        // The lines are measured at size 100 and then scaled linearly. widest starts at 1, so a
        // watermark made only of empty lines never divides by zero.
        paint.setTextSize(100);
        float widest = 1;
        for (String line : lines) widest = Math.max(widest, paint.measureText(line));
        // If the widest line is 500 at size 100 in a box 930 wide, the width allows size 186. That
        // size is taken unless the box height divided by the line count is smaller.
        paint.setTextSize(Math.min(100 * boxWidth / widest, boxHeight / lines.length));

        float lineHeight = paint.getFontSpacing();
        // ascent is negative, so subtracting it moves from the centred block's top edge down to
        // the first baseline.
        float y = boxTop + (boxHeight - lineHeight * lines.length) / 2 - paint.ascent();
        for (String line : lines) {
            canvas.drawText(line, boxLeft + boxWidth / 2, y, paint);
            y += lineHeight;
        }
    }
}

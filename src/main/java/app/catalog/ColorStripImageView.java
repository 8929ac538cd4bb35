/*
 * Draws the normal image first and then, depending on the integer type given to setType, paints a
 * filled 30x30 square flush with the view's top-right corner. One Paint is reused for every marker
 * and only its color changes.
 */
package app.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that draws a colored marker in its top-right corner depending on the item type.
 */
public class ColorStripImageView extends AppCompatImageView
{
    private boolean
        hasImage = false;

    /**
     * 4096 is the default type and the only value that draws no marker, so a view whose type was
     * never set stays unmarked.
     */
    private int
        itemType = 4096,
        imageWidth = 0,
        imageHeight = 0;

    private boolean
            drawFrame = false;

    private final int
            markerWidth = 30,
            markerOffset = 0,
            markerHeight = 30;

    Paint strokePaint = new Paint(Paint.LINEAR_TEXT_FLAG);

    public ColorStripImageView(Context context) {
        super(context);


    }


    public int getType()
    {
        return this.itemType;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Bit 4 is checked before bit 2, so type 6 draws green. Type 4097 has neither bit and is
        // not 4096, so it draws red.
        int
            w = this.getWidth(),
            h = this.getHeight();

        // Flag 4 draws a green marker, flag 2 a yellow one; any other type except 4096 draws a red one.
        if ((this.itemType & 4) == 4)
        {
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(0xFF009000);
            // With a view width of 250 the rectangle spans x 220 to 250 and y 0 to 30, because
            // markerOffset is 0.
            canvas.drawRect(w - markerWidth, markerOffset, w + markerOffset, markerHeight, strokePaint);
        }
        else if ((this.itemType & 2) == 2)
        {
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(0xFFFFCC00);//full Yellow
            canvas.drawRect(w - markerWidth, markerOffset, w + markerOffset, markerHeight, strokePaint);
        }
        else if(this.itemType != 4096)
        {
            strokePaint.setStyle(Paint.Style.FILL);
            strokePaint.setColor(0xFFC00000);
            canvas.drawRect(w - markerWidth, markerOffset, w + markerOffset, markerHeight, strokePaint);
        }

    }

    public void setDrawFrame(boolean b)
    {
        this.drawFrame = b;
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        // bm must be non-null, because its size is read right after the superclass call.
        imageHeight = bm.getHeight();
        imageWidth = bm.getWidth();
        hasImage = true;
    }


    public void setType(int itemType)
    {
        this.itemType = itemType;
    }

}

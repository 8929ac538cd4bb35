/*
 * Decodes drawable resources, scales each to a fixed 250x352 (portrait) or 352x250 (landscape or
 * square) size, and keeps the result in a static map keyed by resource ID so later calls skip
 * decoding.
 */
package app.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

public class BitmapLoader
{
    private static Map<Integer,Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
    public static Bitmap loadScaledBitmap(Context context, int resourceId)
    {
        Bitmap bmp = bitmapCache.get(resourceId);
        if (null == bmp)
        {
            bmp = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (null != bmp)
            {
                // portrait image
                if (bmp.getHeight() > bmp.getWidth())
                {
                    bmp = Bitmap.createScaledBitmap(bmp, 250, 352, false);
                }
                // landscape or square image
                else
                {
                    bmp = Bitmap.createScaledBitmap(bmp, 352, 250, false);

                }
            }
            // A failed decode stores null, which the null check above treats as a miss, so that
            // resource is decoded again on the next call.
            bitmapCache.put(resourceId, bmp);
        }
        return bmp;
    }
}

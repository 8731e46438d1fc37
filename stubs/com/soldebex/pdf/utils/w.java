// Stands in for the maker's tools library: the bitmap loader singleton.
package com.soldebex.pdf.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class w {

    private static final w INSTANCE = new w();

    public static w a() {
        return INSTANCE;
    }

    /**
     * Decodes an image resource, scaled to width x height when both are positive; null when it
     * can't be decoded.
     */
    public Bitmap a(Resources res, int resId, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        if (bitmap == null || width <= 0 || height <= 0
                || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        a(bitmap);
        return scaled;
    }

    /**
     * Frees a bitmap that is no longer used.
     */
    public void a(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}

// Stand-in for the PDF engine's annotation-layer image (com.soldebex.pdf.PageBitmap): a bitmap, or vector
// data that the stand-in engine, which renders nothing, does not draw.
package com.soldebex.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class PageBitmap {

    private final Bitmap bitmap;
    private final int[] data;
    private android.graphics.Rect bounds;
    private boolean multiply;

    public PageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.data = null;
    }

    public PageBitmap(int[] data) {
        this.bitmap = null;
        this.data = data;
    }

    public void setBounds(android.graphics.Rect bounds) {
        this.bounds = bounds;
    }

    public void setFlag(boolean multiply) {
        this.multiply = multiply;
    }

    public static PageBitmap from(Object image) {
        if (image instanceof PageBitmap) {
            return (PageBitmap) image;
        }
        return image instanceof Bitmap ? new PageBitmap((Bitmap) image) : null;
    }

    /**
     * The stand-in holds no engine memory, so the object is handed on as it is.
     */
    public static PageBitmap unwrap(PageBitmap pageBitmap) {
        return pageBitmap;
    }

    /**
     * Draws the bitmap at (left, top), scaled by (sx, sy); vector data is not drawn.
     */
    public void draw(Canvas canvas, int left, int top, double sx, double sy, double zoomX, double zoomY) {
        if (bitmap == null) {
            return;
        }
        float w = bounds != null ? bounds.width() : bitmap.getWidth();
        float h = bounds != null ? bounds.height() : bitmap.getHeight();
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + (float) (w * sx / zoomX), top + (float) (h * sy / zoomY)), new Paint(Paint.FILTER_BITMAP_FLAG));
    }
}

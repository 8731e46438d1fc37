// Stands in for the maker's tools library: the bitmap loader singleton, with the cache of the file
// lists' thumbnails.
package com.soldebex.pdf.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

public class w {

    private static final w INSTANCE = new w();

    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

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
     * Decodes an image resource scaled by the factor (0.5 halves it); null when it can't be decoded.
     */
    public Bitmap a(Resources res, int resId, float scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.round(1 / scale));
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Empties the thumbnail cache, to free memory.
     */
    public void b() {
        mCache.evictAll();
    }

    /**
     * Frees a bitmap that is no longer used.
     */
    public void a(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The thumbnail cached under the key, or null.
     */
    public Bitmap c(String key) {
        return key == null ? null : mCache.get(key);
    }

    /**
     * Decodes the image file, scaled down to about size pixels, and caches it under the key; null
     * when the file is not an image that can be decoded.
     */
    public Bitmap a(String key, String imagePath, int size) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap != null) {
            mCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Shows the thumbnail image of a document's page in the view, from the cache or else from the
     * image file, cached under the key.
     */
    public void b(int page, String key, String imagePath, ImageView view) {
        String cacheKey = key + "#" + page;
        Bitmap bitmap = c(cacheKey);
        if (bitmap == null) {
            bitmap = a(cacheKey, imagePath, Math.max(256, Math.max(view.getWidth(), view.getHeight())));
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}

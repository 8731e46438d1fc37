/*
 * Keeps up to 32 spare mutable bitmaps behind one shared instance. recycleBitmap stores one,
 * getBitmap takes out the first with an exact width and height, purge frees them all, and clear
 * only forgets them. Disabling stops both storing and handing out but keeps what is already
 * stored.
 */
package com.soldebex.pdf;

import android.graphics.Bitmap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A pool of bitmaps for reuse by size, shared by every view.
 */
class ResourceManager {

    private static final int MAX_POOLED = 32;
    private static final ResourceManager instance = new ResourceManager();

    private final List<Bitmap> pool = new ArrayList<>();
    private boolean enabled = true;

    static ResourceManager getInstance() {
        return instance;
    }

    synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * A pooled mutable bitmap of exactly this size, or null.
     */
    synchronized Bitmap getBitmap(int width, int height) {
        if (!enabled) {
            return null;
        }
        for (Iterator<Bitmap> it = pool.iterator(); it.hasNext(); ) {
            Bitmap b = it.next();
            // The size must match exactly, so a 100x50 request won't take a 100x60 bitmap. A
            // recycled bitmap is passed over and stays in the pool.
            if (b.getWidth() == width && b.getHeight() == height && b.isMutable() && !b.isRecycled()) {
                it.remove();
                return b;
            }
        }
        return null;
    }

    synchronized void recycleBitmap(Bitmap bitmap) {
        // When 32 bitmaps are held, the new one is not kept and stays with its caller.
        if (enabled && bitmap != null && bitmap.isMutable() && !bitmap.isRecycled() && pool.size() < MAX_POOLED) {
            pool.add(bitmap);
        }
    }

    /**
     * Frees the pooled bitmaps.
     */
    synchronized void purge() {
        for (Bitmap b : pool) {
            // Recycled here, unlike in clear, which only drops the references and leaves the
            // bitmaps usable by anyone still holding them.
            b.recycle();
        }
        pool.clear();
    }

    synchronized void clear() {
        pool.clear();
    }
}

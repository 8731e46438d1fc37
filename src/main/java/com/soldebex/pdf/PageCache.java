package com.soldebex.pdf;

import android.graphics.Bitmap;
import android.util.SparseArray;

/**
 * Page thumbnails the engine has rendered, with the page boxes they were rendered from.
 */
class PageCache {

    static class Entry {
        Bitmap bitmap;
        // media box of the page and the box the thumbnail shows
        Rect pageRect;
        Rect thumbRect;
    }

    private final SparseArray<Entry> entries = new SparseArray<>();

    void addThumbnail(int page, int width, int height, Bitmap bitmap, Rect media, Rect crop) {
        Entry e = new Entry();
        e.bitmap = bitmap;
        e.pageRect = media;
        e.thumbRect = crop;
        entries.put(page, e);
    }

    Entry get(int page) {
        return entries.get(page);
    }

    int[] keys() {
        int[] keys = new int[entries.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = entries.keyAt(i);
        }
        return keys;
    }

    void removeThumb(int page) {
        entries.remove(page);
    }

    int getThumbCount() {
        return entries.size();
    }

    void clear() {
        entries.clear();
    }
}

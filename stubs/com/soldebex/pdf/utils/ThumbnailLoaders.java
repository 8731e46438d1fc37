// Stands in for the maker's tools library: the thumbnail loaders of the file lists.
package com.soldebex.pdf.utils;

import android.content.Context;
import android.net.Uri;

import com.soldebex.common.RecentlyUsedCache;
import com.soldebex.pdf.model.e_2;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ThumbnailLoaders {

    private static final int SIZE = 256;
    private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp");

    /**
     * An image file is its own thumbnail; a document has the one the engine kept for it in its
     * recently used cache, if any.
     */
    private static final ThumbnailLoader DEFAULT = new ThumbnailLoader() {
        @Override
        public boolean loadThumbnail(Context context, e_2 file) {
            String key = file.getAbsolutePath();
            if (w.a().c(key) != null) {
                return true;
            }
            String path = key.startsWith("file:") ? Uri.parse(key).getPath() : key;
            String image = IMAGES.contains(ao.m(path).toLowerCase(Locale.ROOT))
                    ? path : RecentlyUsedCache.b(key);
            return image != null && w.a().a(key, image, SIZE) != null;
        }
    };

    public static ThumbnailLoader getDefault() {
        return DEFAULT;
    }
}

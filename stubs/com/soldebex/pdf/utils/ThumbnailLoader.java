// Stands in for the maker's tools library: what loads the thumbnail of a file of the lists.
package com.soldebex.pdf.utils;

import android.content.Context;

import com.soldebex.pdf.model.e_2;

public interface ThumbnailLoader {

    /**
     * Puts the file's thumbnail in the thumbnail cache (w, under the file's path) when it can;
     * true when the cache then holds one.
     */
    boolean loadThumbnail(Context context, e_2 file);
}

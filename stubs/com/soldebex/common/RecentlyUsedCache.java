// Stands in for the PDF engine's cache of recently used documents: the thumbnail image kept for
// each document path. The engine puts one there when it renders a document's first page.
package com.soldebex.common;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class RecentlyUsedCache {

    private static final ConcurrentHashMap<String, String> sThumbnails = new ConcurrentHashMap<>();

    /**
     * Keeps the thumbnail image file of the document.
     */
    public static void a(String documentPath, String thumbnailPath) {
        sThumbnails.put(documentPath, thumbnailPath);
    }

    /**
     * The path of the document's thumbnail image; null when none is kept (or its file is gone).
     */
    public static String b(String documentPath) {
        String thumbnail = documentPath == null ? null : sThumbnails.get(documentPath);
        if (thumbnail != null && !new File(thumbnail).isFile()) {
            sThumbnails.remove(documentPath);
            return null;
        }
        return thumbnail;
    }
}

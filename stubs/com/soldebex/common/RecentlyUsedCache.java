// Stands in for the PDF engine's cache of recently used documents: the thumbnail image the engine
// keeps for each document when it renders its first page. The stand-in engine renders no pages, so
// it keeps none.
package com.soldebex.common;

public class RecentlyUsedCache {

    /**
     * The path of the document's thumbnail image; null when none is kept.
     */
    public static String b(String documentPath) {
        return null;
    }
}

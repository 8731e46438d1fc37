// Stands in for the maker's tools library: the settings of a document's size reduction.
package com.soldebex.pdf.model;

public class OptimizeParams {

    /**
     * The most pixels an image keeps per inch of the page it is drawn on.
     */
    public int maxImageDpi = 150;
    /**
     * The JPEG quality images are stored at, 0 to 1.
     */
    public float imageQuality = 0.6f;
}

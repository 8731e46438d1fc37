// Stands in for the maker's tools library: its constants.
package com.soldebex.pdf.utils;

public class l {

    /**
     * The MIME type of PDF documents.
     */
    public static final String i = "application/pdf";
}

// Stands in for the maker's tools library: whether the viewer keeps the open tabs' documents when the
// app restarts.
package com.soldebex.pdf.utils;

public class ag {

    private static boolean sRestoreTabs;

    public static void a(boolean restoreTabs) {
        sRestoreTabs = restoreTabs;
    }
}

// Stands in for the maker's tools library: the quick menu's settings (the items it leaves out).
package com.soldebex.pdf.config;

import java.util.HashSet;
import java.util.Set;

public class b_2 {

    private static final b_2 sInstance = new b_2();

    private final Set<Integer> mHiddenItems = new HashSet<>();

    public static b_2 a() {
        return sInstance;
    }

    /**
     * Leaves the item out of the quick menu.
     */
    public void d(int itemId) {
        mHiddenItems.add(itemId);
    }
}

// Stands in for the maker's tools library: an item of the quick menu shown over a text selection.
package com.soldebex.pdf.tools;

public class q {

    private final int mItemId;

    public q(int itemId) {
        mItemId = itemId;
    }

    public int getItemId() {
        return mItemId;
    }
}

// Stands in for the maker's tools library: the RecyclerView of its lists, a list or a grid of a
// given number of columns.
package com.soldebex.pdf.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class SimpleRecyclerView extends RecyclerView {

    public SimpleRecyclerView(Context context) {
        super(context);
    }

    public SimpleRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the list up: one column for a span count of 0, else a grid of that many columns.
     */
    public void a(int spanCount) {
        setHasFixedSize(true);
        setLayoutManager(spanCount > 0
                ? new GridLayoutManager(getContext(), spanCount)
                : new LinearLayoutManager(getContext()));
    }

    /**
     * Changes the number of columns of a list already set up.
     */
    public void c(int spanCount) {
        if (spanCount > 0 && getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
        } else {
            a(spanCount);
        }
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }
}

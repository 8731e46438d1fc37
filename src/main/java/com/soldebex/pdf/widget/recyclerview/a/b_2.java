/*
 * Item decoration that spaces grid cells evenly: each cell's left and right insets are split by
 * column, so that neighbouring cells together leave exactly the spacing between them.
 */
package com.soldebex.pdf.widget.recyclerview.a;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class b_2 extends RecyclerView.ItemDecoration {

    private int a;
    private int b;
    private boolean c;

    public b_2(int spanCount, int spacing, boolean includeEdge) {
        this.a = spanCount;
        this.b = spacing;
        this.c = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = this.a;
        if (spanCount > 0) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            int position = parent.getChildAdapterPosition(view);
            int column = 0;
            int span = 0;
            if (layoutManager instanceof GridLayoutManager) {
                GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                // The span index is computed against a rather than the layout's own span count, so
                // the two must agree.
                column = gridLayoutManager.getSpanSizeLookup().getSpanIndex(position, this.a);
                span = gridLayoutManager.getSpanSizeLookup().getSpanSize(position);
            } else {
                column = position % spanCount;
            }

            // span stays 0 outside a GridLayoutManager, so only a grid item spanning all columns,
            // with c set, loses its side insets.
            if (c && span == spanCount) {
                outRect.left = 0;
                outRect.right = 0;
            } else {
                // Integer division; e.g. with span count 3 and spacing 30, column 0 gets 30/10,
                // column 1 gets 20/20 and column 2 gets 10/30. Each inner gap then sums to 30, and
                // both outer edges get 30.
                outRect.left = b - column * b / spanCount;
                outRect.right = (column + 1) * b / spanCount;
            }

            // With c false, only the first row (positions below the span count) gets a top inset;
            // every row gets the bottom one.
            if (!c && position < spanCount) {
                outRect.top = b;
            } else {
                outRect.top = 0;
            }
            outRect.bottom = b;
        } else {
            outRect.setEmpty();
        }
    }
}

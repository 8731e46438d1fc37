/*
 * Item decoration that reserves space under list rows for the theme's list divider. getItemOffsets
 * asks the optional a_3 filter, by position, whether a row gets the gap. Without a filter, every
 * row with a known position gets it.
 */
package com.soldebex.pdf.widget.recyclerview.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class a_2 extends RecyclerView.ItemDecoration {

    /**
     * Attribute set passed to obtainStyledAttributes; the constructor reads index 0 to get the
     * theme's listDivider.
     */
    private static final int[] a = new int[]{
            android.R.attr.listDivider
    };

    public interface a_3 {
        boolean a(int position);
    }

    private Drawable b;
    private a_3 c;
    public a_2(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(a);
        // Null when the theme defines no listDivider, in which case getItemOffsets reserves a
        // zero-height gap.
        b = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean shouldDivide = false;
        final int position = a(parent, view);
        // A row with no position in either sense gets no gap.
        if (position != RecyclerView.NO_POSITION && view != null) {
            if (c != null) {
                shouldDivide = c.a(position);
            } else {
                shouldDivide = true;
            }
        }

        if (shouldDivide) {
            int divHeight = 0;
            if (b != null) {
                divHeight = b.getIntrinsicHeight();
            }
            // Only the bottom edge is offset, so the gap equals the divider's intrinsic height;
            // e.g. a 2-pixel divider pushes the next row down 2 pixels.
            outRect.set(0, 0, 0, divHeight);
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        parent.getLayoutManager();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            if (child != null) {
                if (c != null) {
                    int position = a(parent, child);
                    if (position != RecyclerView.NO_POSITION) {
                        c.a(position);
                    }
                }
            }
        }
    }

    private int a(RecyclerView parent, View view) {
        // The adapter position is NO_POSITION while the adapter has pending changes or the item is
        // being removed. The layout position is used then, so the row still gets a position.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            position = parent.getChildLayoutPosition(view);
        }
        return position;
    }
}

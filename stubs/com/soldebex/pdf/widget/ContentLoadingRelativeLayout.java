// Stands in for the maker's tools library: the layout that covers a list while its content loads.
package com.soldebex.pdf.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ContentLoadingRelativeLayout extends RelativeLayout {

    public ContentLoadingRelativeLayout(Context context) {
        super(context);
    }

    public ContentLoadingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the layout.
     */
    public void a() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Hides the layout; gone frees its space, else it stays invisible.
     */
    public void a(boolean gone) {
        setVisibility(gone ? View.GONE : View.INVISIBLE);
    }
}

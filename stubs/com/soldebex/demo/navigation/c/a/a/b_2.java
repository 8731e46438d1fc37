// Stands in for the maker's demo library: the progress shown over a screen while a webpage is
// converted. Only its smallest compiling form is here; the webpage-to-PDF job fills it.
package com.soldebex.demo.navigation.c.a.a;

import android.view.View;

public class b_2 {

    protected final View mParentView;

    public b_2(View parentView) {
        mParentView = parentView;
    }

    /**
     * Hides the progress.
     */
    public void a() {
    }

    /**
     * Shows the progress.
     */
    public void b() {
    }
}

// Stands in for the maker's demo library: its own webpage-to-PDF converter. Only its smallest
// compiling form is here, for the file lists that build it; converting is the webpage-to-PDF job's.
package com.soldebex.demo.navigation.c.a;

import android.content.Context;
import android.net.Uri;
import android.view.View;

public class a_2 extends b_2 {

    public a_2(View parentView, b_2.a_2 listener) {
        super(new com.soldebex.demo.navigation.c.a.a.b_2(parentView), listener);
    }

    @Override
    public void a(Context context, String webpage, Uri out, String title) {
        // not written yet: the webpage-to-PDF job
    }
}

// Stands in for the maker's demo library: the progress shown over a screen while a webpage is
// converted.
package com.soldebex.demo.navigation.c.a.a;

import android.app.ProgressDialog;
import android.view.View;

import com.soldebex.demo.R;

public class b_2 {

    protected final View mParentView;
    private ProgressDialog mDialog;

    public b_2(View parentView) {
        mParentView = parentView;
    }

    /**
     * Hides the progress.
     */
    public void a() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Shows the progress.
     */
    public void b() {
        a();
        mDialog = ProgressDialog.show(mParentView.getContext(), null,
                mParentView.getContext().getString(R.string.webpage_converting), true);
    }
}

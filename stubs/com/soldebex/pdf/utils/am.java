// Stands in for the maker's tools library: a developer test of the document conversion, run from the
// viewer's hidden debug item: it opens the tab's file again through the view's conversion.
package com.soldebex.pdf.utils;

import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.controls.q;

public class am {

    private final PDFViewCtrl mView;
    private final q mTab;

    public am(FragmentActivity activity, PDFViewCtrl view, q tab) {
        mView = view;
        mTab = tab;
    }

    public void a() {
        if (mTab.aR() == null) {
            return;
        }
        try {
            mView.openDocument(Uri.fromFile(mTab.aR()), null);
        } catch (Exception e) {
            c_2.a().a(e);
        }
    }
}

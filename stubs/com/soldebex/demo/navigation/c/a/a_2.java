// Stands in for the maker's demo library: its own webpage-to-PDF converter, which converts as the
// app's WebpageConverter does (the page's text, fetched over HTTP, into a PDF).
package com.soldebex.demo.navigation.c.a;

import android.view.View;

import viewer.webpage.WebpageConverter;

public class a_2 extends WebpageConverter {

    public a_2(View parentView, b_2.a_2 listener) {
        super(parentView, listener);
    }
}

// Stand-in for the PDF engine's JavaScript event handler (com.soldebex.pdf.ReflowHandler) given to the view's engine.
package com.soldebex.pdf;

import android.content.Context;

public class ReflowHandler {

    private final Context context;

    public ReflowHandler(Context context) {
        this.context = context;
    }
}

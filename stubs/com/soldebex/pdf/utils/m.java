// Stands in for the maker's tools library: the AsyncTask base that holds its context weakly.
package com.soldebex.pdf.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class m<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final WeakReference<Context> mContext;

    public m(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * The context given at construction, or null once it is gone (or when none was given).
     */
    public Context d() {
        return mContext.get();
    }
}

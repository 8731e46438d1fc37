// Stands in for the maker's demo library: its logger.
package com.soldebex.demo.utils;

import android.util.Log;

public enum i_2 {
    INSTANCE;

    /**
     * Debug message.
     */
    public void b(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    /**
     * Info message.
     */
    public void c(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    /**
     * Verbose message.
     */
    public void a(String tag, String message) {
        Log.v(tag, String.valueOf(message));
    }

    /**
     * Warning message.
     */
    public void d(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * Error message.
     */
    public void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}

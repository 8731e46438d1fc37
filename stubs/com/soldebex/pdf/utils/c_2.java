// Stands in for the maker's tools library: the analytics handler (AnalyticsHandlerAdapter).
// The app registers its own handler, util.AppAnalytics; until then this default one logs.
package com.soldebex.pdf.utils;

import android.util.Log;

import java.util.Map;

public class c_2 {

    private static final String TAG = "Analytics";

    private static c_2 sInstance = new c_2();

    public static c_2 a() {
        return sInstance;
    }

    public static void a(c_2 handler) {
        sInstance = handler != null ? handler : new c_2();
    }

    /**
     * Reports an exception.
     */
    public void a(Exception e) {
        a(e, null);
    }

    /**
     * Reports an exception with details.
     */
    public void a(Exception e, String details) {
        Log.e(TAG, details != null ? details : String.valueOf(e), e);
    }

    /**
     * Reports an event of a category at a location in the app.
     */
    public void a(int category, String event, int location) {
        Log.i(TAG, "event " + category + " " + event + " at " + location);
    }

    /**
     * A screen (by its id) is shown: its time starts.
     */
    public void b(int screen) {
        Log.i(TAG, "screen " + screen + " shown");
    }

    /**
     * The screen is left: its time stops.
     */
    public void c(int screen) {
        Log.i(TAG, "screen " + screen + " left");
    }

    /**
     * Reports an event with its parameters.
     */
    public void a(int eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }
}

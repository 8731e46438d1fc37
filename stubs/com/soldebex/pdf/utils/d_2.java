// Stands in for the maker's tools library: the analytics parameter builders (util.AnalyticsParams
// extends it).
package com.soldebex.pdf.utils;

import com.soldebex.pdf.model.e_2;

import java.util.HashMap;

public class d_2 {

    /**
     * The parameters of an event about a file of a list: its type and the screen it was on.
     */
    public static HashMap<String, String> a(e_2 file, int screen) {
        HashMap<String, String> params = new HashMap<>();
        params.put("file_type", String.valueOf(file.getType()));
        params.put("screen", String.valueOf(screen));
        return params;
    }

    /**
     * The parameters of an event on a screen.
     */
    public static HashMap<String, String> a(String screen) {
        HashMap<String, String> params = new HashMap<>();
        params.put("screen", screen);
        return params;
    }

    /**
     * The parameters of an event: what was done, and where it came from.
     */
    public static HashMap<String, String> a(int action, int origin) {
        HashMap<String, String> params = new HashMap<>();
        params.put("action", String.valueOf(action));
        params.put("origin", String.valueOf(origin));
        return params;
    }
}

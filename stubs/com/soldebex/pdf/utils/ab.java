// Stands in for the maker's tools library: the settings base (util.AppPrefs extends it).
package com.soldebex.pdf.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ab {

    /**
     * The app's default shared preferences.
     */
    public static SharedPreferences a(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Whether an annotation tool stays on after each annotation.
     */
    public static boolean e(Context context) {
        return a(context).getBoolean("pref_continuous_annotation_edit", false);
    }

    /**
     * Whether the viewer may take the tablet layout.
     */
    public static boolean l(Context context) {
        return a(context).getBoolean("pref_tablet_layout", ao.a(context));
    }
}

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
}

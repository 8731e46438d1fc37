// Stands in for the maker's tools library: its settings of the tools (the translator's languages
// and usage among them).
package com.soldebex.pdf.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class s {

    /**
     * The tools' own preferences file.
     */
    public static SharedPreferences getToolPreferences(Context context) {
        return context.getSharedPreferences("com.soldebex.pdf.tools_preferences", Context.MODE_PRIVATE);
    }
}

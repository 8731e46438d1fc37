// Stands in for the maker's tools library: the toast helper.
package com.soldebex.pdf.utils;

import android.content.Context;
import android.widget.Toast;

public class k {

    /**
     * Shows text as a toast for the given Toast duration; a null context shows nothing.
     */
    public static void a(Context context, String text, int duration) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, duration).show();
    }

    /**
     * Shows text as a short toast.
     */
    public static void a(Context context, String text) {
        a(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Shows a string resource as a short toast; a null context shows nothing.
     */
    public static void a(Context context, int message) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void a(Context context, CharSequence text) {
        if (context != null) {
            a(context, text.toString(), Toast.LENGTH_SHORT);
        }
    }

    public static void a(Context context, int textId, int duration) {
        if (context != null) {
            a(context, context.getString(textId), duration);
        }
    }
}

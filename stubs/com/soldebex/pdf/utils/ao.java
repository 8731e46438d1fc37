// Stands in for the maker's tools library: its static helpers (the same class the callers also
// name ViewUtils and Utils).
package com.soldebex.pdf.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ao {

    /**
     * Whether the text direction and alignment APIs of Jelly Bean MR1 are there.
     */
    public static boolean a() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Whether permissions are asked at run time (Marshmallow and later).
     */
    public static boolean f() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The device, as manufacturer and model.
     */
    public static String k() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static boolean e(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Whether the activity is there and neither finishing nor destroyed.
     */
    public static boolean a(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Converts density-independent pixels to pixels.
     */
    public static float a(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * A byte count for people, e.g. 1536 gives "1.5 KiB" (binary units) or, with si, "1.5 kB".
     */
    public static String a(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * A content Uri through the app's file provider, which other apps can be given.
     */
    public static Uri b(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }
}

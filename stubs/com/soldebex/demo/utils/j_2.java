// Stands in for the maker's demo library: its static helpers.
package com.soldebex.demo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.soldebex.pdf.utils.w;

public class j_2 {

    /**
     * The intent that opens this app's page of the system settings (to grant permissions).
     */
    public static Intent c(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        return intent;
    }

    /**
     * Frees memory after an allocation failed: drops the cached thumbnails.
     */
    public static void a(Context context) {
        w.a().b();
    }
}

// Stands in for the maker's demo library: its static helpers.
package com.soldebex.demo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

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
     * Shows a menu item as a check box (the file-type filter's items).
     */
    public static void a(Context context, MenuItem item) {
        if (item != null) {
            item.setCheckable(true);
        }
    }

    /**
     * Redraws a list's rows for a new configuration.
     */
    public static void a(RecyclerView list, RecyclerView.Adapter<?> adapter) {
        if (list != null && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Frees the thumbnails cached for the lists when memory runs low.
     */
    public static void a(Context context, RecyclerView.Adapter<?> adapter) {
        w.a().b();
    }

    /**
     * Frees memory after an allocation failed: drops the cached thumbnails.
     */
    public static void a(Context context) {
        w.a().b();
    }
}

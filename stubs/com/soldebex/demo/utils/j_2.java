// Stands in for the maker's demo library: its static helpers.
package com.soldebex.demo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.soldebex.pdf.FileSpec;
import com.soldebex.pdf.model.d_2;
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

    /**
     * Frees memory when the system runs low.
     */
    public static void b(Context context) {
        a(context);
    }

    /**
     * Whether every permission asked for was granted.
     */
    public static boolean a(int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * The folder of a document known by its content Uri; null when the Uri does not tell it.
     */
    public static Uri a(Uri document) {
        try {
            String id = DocumentsContract.getDocumentId(document);
            int slash = id.lastIndexOf('/');
            return slash < 0 ? null : DocumentsContract.buildDocumentUri(document.getAuthority(), id.substring(0, slash));
        } catch (IllegalArgumentException notADocument) {
            return null;
        }
    }

    // document action: filled by the engine work
    public static d_2 a(FragmentActivity activity, d_2 folder, FileSpec file, String name) {
        return null;
    }
}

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
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import com.soldebex.pdf.FileSpec;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.w;

import java.io.File;
import java.io.OutputStream;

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

    /**
     * Writes the file a document carries into the folder under the name (one not yet taken in a
     * local folder; in a document tree's, a new document); null when it can't.
     */
    public static d_2 a(FragmentActivity activity, d_2 folder, FileSpec file, String name) {
        try {
            Uri uri;
            if (folder.getFile() != null) {
                uri = Uri.fromFile(new File(ao.j(new File(folder.getFile(), name).getAbsolutePath())));
            } else {
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ao.m(name));
                uri = DocumentsContract.createDocument(activity.getContentResolver(), Uri.parse(folder.getAbsolutePath()),
                        type != null ? type : "application/octet-stream", name);
            }
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                file.writeTo(out);
            }
            return new d_2(activity, folder, uri);
        } catch (Exception e) {
            return null;
        }
    }
}

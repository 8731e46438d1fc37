// Stands in for the maker's demo library: its helpers around the documents that other apps hand
// over (intents, Uris, paths).
package com.soldebex.demo.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.soldebex.pdf.utils.ao;

import java.io.File;

public class IntentFactory {

    /**
     * A path for people: a document Uri's document id, or a file's path relative to the storage
     * it is on (the app's own files or the external storage).
     */
    public static String getDisplayPath(String path, Context context) {
        Uri uri = Uri.parse(path);
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return ao.getUriDisplayPath(uri);
        }
        String filePath = uri.getScheme() != null ? uri.getPath() : path;
        for (File root : new File[]{context.getFilesDir(), Environment.getExternalStorageDirectory()}) {
            String prefix = root.getAbsolutePath() + File.separator;
            if (filePath.startsWith(prefix)) {
                return filePath.substring(prefix.length());
            }
        }
        return filePath;
    }
}

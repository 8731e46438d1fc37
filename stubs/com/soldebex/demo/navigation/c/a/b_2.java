// Stands in for the maker's demo library: the base of its webpage-to-PDF converters.
package com.soldebex.demo.navigation.c.a;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public abstract class b_2 {

    /**
     * What hears the converter's result.
     */
    public interface a_2 {
        void a(String filePath, boolean isLocalFile);

        void a(String error);
    }

    /**
     * The title of the document to make.
     */
    protected String a;
    protected a_2 b;
    protected com.soldebex.demo.navigation.c.a.a.b_2 c;

    public b_2(com.soldebex.demo.navigation.c.a.a.b_2 progress, a_2 listener) {
        c = progress;
        b = listener;
    }

    /**
     * Converts the webpage into a PDF written to the Uri (a folder or a document).
     */
    public abstract void a(Context context, String webpage, Uri out, String title);

    /**
     * Converts the webpage into a PDF in the folder, under the title set with a(String).
     */
    public void a(Context context, String webpage, File folder) {
        a(context, webpage, Uri.fromFile(folder), a);
    }

    public void a(String title) {
        a = title;
    }
}

// Stand-in for the PDF engine's content-URI filter (com.soldebex.filters.BitmapFilter): reads the URI's bytes.
package com.soldebex.filters;

import android.content.Context;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapFilter extends Filter {

    public BitmapFilter(Context context, Uri uri) throws FileNotFoundException {
        super(read(context, uri));
    }

    private static byte[] read(Context context, Uri uri) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}

// Stand-in for the PDF engine's renderer (com.soldebex.pdf.PDFDraw): it renders no page content, and
// exports a blank white image of the size set.
package com.soldebex.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.soldebex.common.PDFNetException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFDraw {

    private int width = 1;
    private int height = 1;

    public PDFDraw() {
    }

    /**
     * The image size in pixels.
     */
    public void a(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    /**
     * A rendering option the stand-in has no counterpart for.
     */
    public void a(boolean option) {
    }

    /**
     * Writes the page's image to the path, as PNG or JPEG.
     */
    public void a(Page page, String path, String format) throws PDFNetException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress("PNG".equalsIgnoreCase(format) ? Bitmap.CompressFormat.PNG
                    : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            throw new PDFNetException("export", e);
        }
    }
}

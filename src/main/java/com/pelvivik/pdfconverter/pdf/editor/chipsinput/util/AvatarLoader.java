/*
 * Draws and caches square placeholder avatars. Each is a solid colour picked from the name's hash,
 * with the name's first letter upper-cased in white at its centre.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.HashMap;

/**
 * Makes the avatar of a chip without a picture: the name's first letter on a colour of its own.
 */
public class AvatarLoader {

    private static final int[] COLORS = {0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF00897B};

    private final int size;
    private final HashMap<String, Bitmap> avatars = new HashMap<>();

    public AvatarLoader(Context context) {
        // Forty density-independent pixels, for example 80 px at density 2.
        size = (int) (40 * context.getResources().getDisplayMetrics().density);
    }

    public Bitmap getAvatarBitmap(String name) {
        // A null name shares the empty key and gets a plain colour square with no letter.
        String key = name == null ? "" : name;
        Bitmap avatar = avatars.get(key);
        if (avatar == null) {
            avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(avatar);
            // The remainder lies between -5 and 5, so its absolute value is a valid index even for
            // a negative hash.
            canvas.drawColor(COLORS[Math.abs(key.hashCode() % COLORS.length)]);
            if (!key.isEmpty()) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                paint.setTextSize(size / 2f);
                paint.setTextAlign(Paint.Align.CENTER);
                // Ascent is negative, so subtracting half of descent plus ascent from the centre
                // moves the baseline until the glyph sits vertically centred.
                canvas.drawText(key.substring(0, 1).toUpperCase(), size / 2f,
                        size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
            }
            // Bitmaps stay cached per name for the loader's life, so repeated calls return the
            // same bitmap.
            avatars.put(key, avatar);
        }
        return avatar;
    }
}

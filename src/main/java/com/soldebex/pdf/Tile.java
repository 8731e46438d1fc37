package com.soldebex.pdf;

import android.graphics.Bitmap;

/**
 * A rendered piece of a page held by {@link TileCache}: a page tile (type 0) or an annotation-layer tile
 * (type 1), placed at x, y on its page.
 */
class Tile {
    long id;
    int type;
    int x;
    int y;
    int width;
    int height;
    int offsetX;
    int offsetY;
    int sequence;
    boolean useMultiply;
    Bitmap bitmap;
    PageBitmap content;
    Object image;
}

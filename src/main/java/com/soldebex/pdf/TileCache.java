/*
 * Holds rendered tiles in two maps keyed by page, one for page tiles and one for annotation tiles,
 * plus canvas slots keyed by id. Page tiles arrive through addTileToPage, which replaces an
 * earlier tile with the same id and raises sequence to the newest render seen. Annotation tiles
 * arrive through addTile and keep a drawing order set by an index. A pending removal leaves the
 * old page tiles in place until the first tile of the new render arrives. getTiles hands out
 * copies, so callers can loop over them while the cache changes.
 */
package com.soldebex.pdf;

import android.graphics.Bitmap;
import android.util.SparseArray;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tiles the engine has rendered, per page and pass (0 page tiles, 1 annotation tiles), and the canvases
 * they were rendered for. Callers hold PDFViewCtrl's page lock.
 */
class TileCache {

    static class CanvasSlot {
        final int canvasId;

        CanvasSlot(int canvasId) {
            this.canvasId = canvasId;
        }
    }

    private final SparseArray<CanvasSlot> canvases = new SparseArray<>();
    /**
     * Page tiles per page, in arrival order. An id appears at most once per page.
     */
    private final SparseArray<List<Tile>> pageTiles = new SparseArray<>();
    /**
     * Annotation tiles per page, in drawing order. addTile replaces a tile that has the same id.
     */
    private final SparseArray<List<Tile>> annotTiles = new SparseArray<>();

    // sequence of the render whose tiles are held; the first tile seeds it
    boolean initialized;
    int sequence;
    // a removal of all page tiles, for the render numbered removeSequence, is waiting for its tiles
    boolean removePending;
    int removeSequence;
    // sequence at which the annotation tiles were last cleared
    int clearedSequence;

    CanvasSlot getCanvasSlot(int canvasId) {
        return canvases.get(canvasId);
    }

    Object getCanvas(int canvasId) {
        return canvases.get(canvasId);
    }

    void createCanvas(int canvasId) {
        canvases.put(canvasId, new CanvasSlot(canvasId));
    }

    /**
     * The layout changed: only the given canvas is kept, with a fresh slot.
     */
    void resetCanvas(int canvasId) {
        canvases.clear();
        createCanvas(canvasId);
    }

    Object getPage(int canvasId) {
        return getCanvas(canvasId);
    }

    void createPage(int canvasId) {
        createCanvas(canvasId);
    }

    boolean isRenderingSuspended() {
        return removePending;
    }

    /**
     * A render older than the newest page tile seen is refused: with sequence 7, render 6 is
     * refused, while 7 and 8 pass.
     */
    boolean acceptsSequence(int seq) {
        return seq >= sequence;
    }

    boolean isSequenceValid(int seq) {
        return seq >= clearedSequence;
    }

    /**
     * A removal of page tiles for a render older than the tiles held is skipped.
     */
    boolean shouldSkip(int type) {
        // Only page-tile removals are skipped, and only once initialized is set. For example,
        // removeSequence 3 with sequence 5 is skipped.
        return type == 0 && initialized && removeSequence < sequence;
    }

    /**
     * Creates and stores an empty list on first use so that writers can add to it. Readers use get
     * instead, so they create no entries.
     */
    private static List<Tile> list(SparseArray<List<Tile>> map, int page) {
        List<Tile> tiles = map.get(page);
        if (tiles == null) {
            tiles = new ArrayList<>();
            map.put(page, tiles);
        }
        return tiles;
    }

    Iterable<Tile> getTiles(int page, int pass) {
        List<Tile> tiles = (pass == 0 ? pageTiles : annotTiles).get(page);
        return tiles != null ? new ArrayList<>(tiles) : new ArrayList<Tile>();
    }

    Iterable<Tile> getOtherTiles(int page) {
        return getTiles(page, 1);
    }

    Tile getTile(int page, long timeout, int pass) {
        Iterator<Tile> it = getTiles(page, pass).iterator();
        return it.hasNext() ? it.next() : null;
    }

    private Tile find(int page, long id) {
        for (Tile t : getTiles(page, 1)) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    void addTile(long id, int page, int x, int y, int offsetX, int offsetY, int width, int height, Bitmap bitmap,
                 PageBitmap content, int seq, int pass, boolean premul, int index) {
        // The old tile is dropped first so the id appears once. The new tile goes at the given
        // index, not at the old tile's position.
        Tile old = find(page, id);
        if (old != null) {
            list(annotTiles, page).remove(old);
        }
        Tile t = new Tile();
        t.id = id;
        t.type = pass;
        t.x = x;
        t.y = y;
        t.offsetX = offsetX;
        t.offsetY = offsetY;
        t.width = width;
        t.height = height;
        t.bitmap = bitmap;
        t.content = content;
        t.image = content;
        t.sequence = seq;
        t.useMultiply = premul;
        List<Tile> tiles = list(annotTiles, page);
        // The index is clamped to the list: -2 becomes 0, and 9 on a 3-tile list appends at 3.
        tiles.add(Math.max(0, Math.min(index, tiles.size())), t);
    }

    void updateTileBounds(long id, int page, int x, int y, int offsetX, int offsetY, int width, int height) {
        Tile t = find(page, id);
        if (t != null) {
            t.x = x;
            t.y = y;
            t.offsetX = offsetX;
            t.offsetY = offsetY;
            t.width = width;
            t.height = height;
        }
    }

    /**
     * Moves the annotation tile to the given drawing index on its page.
     */
    void updateTileSize(long id, int page, int index) {
        Tile t = find(page, id);
        if (t != null) {
            List<Tile> tiles = list(annotTiles, page);
            tiles.remove(t);
            // Re-inserted after removal, so the index counts the list without this tile.
            tiles.add(Math.max(0, Math.min(index, tiles.size())), t);
        }
    }

    void addTileToPage(int index, int page, long id, long offset, int x, int y, int width, int height, Bitmap bitmap, int seq) {
        // The clear waits for a tile at or past removeSequence. Until then, the old render stays
        // and tiles of older renders join it.
        if (removePending && seq >= removeSequence) {
            // the first tile of the new render replaces the old ones
            removeAll(0);
            removePending = false;
        }
        Tile t = new Tile();
        t.id = id;
        t.type = 0;
        t.x = x;
        t.y = y;
        t.width = width;
        t.height = height;
        t.bitmap = bitmap;
        t.image = bitmap;
        t.sequence = seq;
        List<Tile> tiles = list(pageTiles, page);
        // Every tile with this id is dropped before the add.
        for (Iterator<Tile> it = tiles.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
            }
        }
        tiles.add(t);
        // max keeps a late tile from an older render from lowering the sequence.
        sequence = Math.max(sequence, seq);
    }

    void removeAll(int type) {
        (type == 0 ? pageTiles : annotTiles).clear();
    }

    void removePage(int page, int type) {
        (type == 0 ? pageTiles : annotTiles).remove(page);
    }

    void removeTile(int page, long id, int seq, int type) {
        List<Tile> tiles = (type == 0 ? pageTiles : annotTiles).get(page);
        if (tiles != null) {
            for (Iterator<Tile> it = tiles.iterator(); it.hasNext(); ) {
                if (it.next().id == id) {
                    it.remove();
                }
            }
        }
    }

    int getTileCount() {
        int n = 0;
        for (int i = 0; i < pageTiles.size(); i++) {
            n += pageTiles.valueAt(i).size();
        }
        for (int i = 0; i < annotTiles.size(); i++) {
            n += annotTiles.valueAt(i).size();
        }
        return n;
    }

    /**
     * Forgets everything, including the canvas slots. sequence goes back to 0, so the next render
     * with any number of 0 or more is accepted.
     */
    void clear() {
        canvases.clear();
        pageTiles.clear();
        annotTiles.clear();
        initialized = false;
        sequence = 0;
        removePending = false;
        clearedSequence = 0;
    }
}

package com.soldebex.pdf;

import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.animation.DecelerateInterpolator;

/**
 * The animated change of layout after a zoom or a view-mode change: page rectangles move from where they
 * were shown before the change to where they lie after it, over a fixed duration.
 */
class PageSource {

    static final int IDLE = 0;
    static final int ANIMATING = 1;
    static final int FINISHED = 2;

    private final int duration;
    private final DecelerateInterpolator interpolator = new DecelerateInterpolator();
    private boolean active;
    private long startTime;
    private final RectF refBounds = new RectF();
    private final RectF clipBounds = new RectF();
    private final SparseArray<RectF> from = new SparseArray<>();
    private final SparseArray<RectF> to = new SparseArray<>();
    private final SparseArray<RectF> current = new SparseArray<>();

    PageSource(int durationMs) {
        this.duration = durationMs;
    }

    /**
     * A transition is about to be set up; it starts with setRects.
     */
    void setActive(boolean active) {
        this.active = active;
        startTime = 0;
    }

    /**
     * Starts the transition. clipBounds is the part of the new layout that was on screen before the
     * change, refBounds what is on screen after it; page rectangles move from their old place (from,
     * in view coordinates) to their new one (to, in layout coordinates).
     */
    void setRects(RectF refBounds, RectF clipBounds, SparseArray<RectF> from, SparseArray<RectF> to) {
        this.refBounds.set(refBounds);
        this.clipBounds.set(clipBounds);
        this.from.clear();
        this.to.clear();
        for (int i = 0; i < to.size(); i++) {
            int page = to.keyAt(i);
            RectF start = from.get(page);
            this.to.put(page, new RectF(to.valueAt(i)));
            this.from.put(page, start != null ? offset(start) : new RectF(to.valueAt(i)));
        }
        active = true;
        startTime = SystemClock.uptimeMillis();
    }

    // where a rectangle shown before the change lies in the new layout's coordinates
    private RectF offset(RectF viewRect) {
        float sx = refBounds.width() > 0 ? clipBounds.width() / refBounds.width() : 1;
        float sy = refBounds.height() > 0 ? clipBounds.height() / refBounds.height() : 1;
        return new RectF(clipBounds.left + (viewRect.left - refBounds.left) * sx,
                clipBounds.top + (viewRect.top - refBounds.top) * sy,
                clipBounds.left + (viewRect.right - refBounds.left) * sx,
                clipBounds.top + (viewRect.bottom - refBounds.top) * sy);
    }

    private float progress() {
        if (startTime == 0 || duration <= 0) {
            return 1;
        }
        return Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
    }

    /**
     * ANIMATING while the transition runs; FINISHED once, when it has ended; else IDLE.
     */
    int getState() {
        if (!active || startTime == 0) {
            return IDLE;
        }
        if (progress() < 1) {
            return ANIMATING;
        }
        active = false;
        return FINISHED;
    }

    boolean isLoaded() {
        return !active || progress() >= 1;
    }

    /**
     * The page rectangles at this moment of the transition.
     */
    SparseArray<RectF> getPageRects() {
        float t = interpolator.getInterpolation(progress());
        current.clear();
        for (int i = 0; i < to.size(); i++) {
            RectF a = from.valueAt(i);
            RectF b = to.valueAt(i);
            current.put(to.keyAt(i), new RectF(a.left + (b.left - a.left) * t, a.top + (b.top - a.top) * t,
                    a.right + (b.right - a.right) * t, a.bottom + (b.bottom - a.bottom) * t));
        }
        return current;
    }
}

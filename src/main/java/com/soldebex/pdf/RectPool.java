/*
 * Keeps one shared stack of spare Rect objects. obtain hands out a spare or a new Rect, release
 * empties a Rect and stacks it again, and reserve fills the stack ahead of use. Every method locks
 * the instance.
 */
package com.soldebex.pdf;

import java.util.ArrayDeque;

/**
 * A pool of android.graphics.Rect objects for reuse, shared by every view.
 */
class RectPool {

    private static final RectPool instance = new RectPool();

    private final ArrayDeque<android.graphics.Rect> pool = new ArrayDeque<>();

    static RectPool getInstance() {
        return instance;
    }

    synchronized void reserve(int count) {
        while (pool.size() < count) {
            pool.push(new android.graphics.Rect());
        }
    }

    synchronized android.graphics.Rect obtain() {
        return pool.isEmpty() ? new android.graphics.Rect() : pool.pop();
    }

    synchronized void release(android.graphics.Rect rect) {
        // Emptied so that every Rect handed out by obtain starts at all zeros, whoever used it
        // before.
        rect.setEmpty();
        pool.push(rect);
    }

    synchronized void clear() {
        pool.clear();
    }
}

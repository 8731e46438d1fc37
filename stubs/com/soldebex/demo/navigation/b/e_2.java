// Stands in for the maker's demo library: a screen that the hosting activity hands the back key
// and the other keys to first, and tells of its lifecycle.
package com.soldebex.demo.navigation.b;

import android.view.KeyEvent;

public interface e_2 {

    /**
     * Back was pressed; true when the screen used it (to leave a folder, to end a choice...).
     */
    boolean l();

    /**
     * A key went up; true when the screen used it.
     */
    default boolean a(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * The host's lifecycle hooks; screens that care override them.
     */
    default void g() {
    }

    default void h() {
    }

    default void i() {
    }

    default void j() {
    }

    default void k() {
    }
}

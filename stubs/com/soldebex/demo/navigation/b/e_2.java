// Stands in for the maker's demo library: a screen that the hosting activity hands the back key
// to first.
package com.soldebex.demo.navigation.b;

public interface e_2 {

    /**
     * Back was pressed; true when the screen used it (to leave a folder, to end a choice...).
     */
    boolean l();

    /**
     * The screen is about to be left for another app (its search stays open).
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

    /**
     * A key went down; true when the screen used it.
     */
    default boolean a(int keyCode, android.view.KeyEvent event) {
        return false;
    }
}

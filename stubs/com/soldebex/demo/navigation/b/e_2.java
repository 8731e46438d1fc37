// Stands in for the maker's demo library: a screen that the hosting activity hands the back key
// to first.
package com.soldebex.demo.navigation.b;

public interface e_2 {

    /**
     * Back was pressed; true when the screen used it (to leave a folder, to end a choice...).
     */
    boolean l();
}

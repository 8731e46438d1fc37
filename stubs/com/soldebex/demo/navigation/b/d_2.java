// Stands in for the maker's demo library: what hears that a list's share dialog is done.
package com.soldebex.demo.navigation.b;

public interface d_2 {

    /**
     * The share dialog closed; shared tells whether the files were handed to another app.
     */
    void a(boolean shared);
}

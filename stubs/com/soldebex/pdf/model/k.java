// Stands in for the maker's tools library: the state of a document tab (its source and the page it
// shows), read from and written to the tab's entry of the recent files.
package com.soldebex.pdf.model;

public class k {

    public int tabSource;
    public int lastPage;

    public k(int tabSource, int lastPage) {
        this.tabSource = tabSource;
        this.lastPage = lastPage;
    }

    /**
     * The state kept in a file entry.
     */
    public k(e_2 fileInfo) {
        this(fileInfo.getType(), fileInfo.mLastPage);
    }

    /**
     * Keeps this state in the file entry.
     */
    public void a(e_2 fileInfo) {
        fileInfo.mLastPage = lastPage;
    }
}

// Stands in for the maker's tools library: the common type of the file entries that the file
// lists show (e_2 for files and folders, d_2 for external documents).
package com.soldebex.pdf.model;

public abstract class BaseFileInfo {

    public abstract String getFileName();

    public abstract String getAbsolutePath();

    public abstract int getFileType();

    public abstract String getModifiedDate();

    public abstract boolean isDirectory();
}

// Stands in for the maker's tools library: an external document (a content Uri), the class the
// callers also name ExternalFileInfo.
package com.soldebex.pdf.model;

public class d_2 extends BaseFileInfo {
}

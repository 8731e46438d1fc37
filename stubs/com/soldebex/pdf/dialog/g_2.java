// Stands in for the maker's tools library: the folder an annotation export is written to.
package com.soldebex.pdf.dialog;

public class g_2 {
}

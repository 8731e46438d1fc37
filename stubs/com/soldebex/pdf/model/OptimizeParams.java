// Stands in for the maker's tools library: the settings of a document's size reduction.
package com.soldebex.pdf.model;

public class OptimizeParams {
}

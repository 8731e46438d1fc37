// Stands in for the maker's tools library: the base of the analytics parameter builders
// (util.AnalyticsParams extends it).
package com.soldebex.pdf.utils;

public class d_2 {
}

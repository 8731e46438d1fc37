// Stand-in for the PDF engine's batch of view changes (com.soldebex.pdf.ViewChangeCollection): a handle.
package com.soldebex.pdf;

public class ViewChangeCollection {

    long impl;
}

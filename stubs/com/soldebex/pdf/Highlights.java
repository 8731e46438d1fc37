// Stand-in for the PDF engine's text highlights (com.soldebex.pdf.Highlights): a handle the viewer passes on.
package com.soldebex.pdf;

public class Highlights {

    long handle;
}

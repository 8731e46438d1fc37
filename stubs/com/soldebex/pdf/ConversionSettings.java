// Stand-in for the PDF engine's conversion settings (com.soldebex.pdf.ConversionSettings).
package com.soldebex.pdf;

public class ConversionSettings {
}

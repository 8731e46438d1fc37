// Stand-in for the PDF engine's document base (com.soldebex.sdf): what hands its native handle to a conversion.
package com.soldebex.sdf;

public interface a_2 {

    long z();
}

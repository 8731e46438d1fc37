// Stand-in for the PDF engine's 2D affine matrix (com.soldebex.common.Matrix2D).
package com.soldebex.common;

public class Matrix2D {

    public double a = 1, b, c, d = 1, h, v;

    /**
     * The stand-in engine keeps no native matrices: every handle stands for the identity.
     */
    public static Matrix2D fromHandle(long handle) {
        return new Matrix2D();
    }
}

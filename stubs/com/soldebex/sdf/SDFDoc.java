// Stand-in for the PDF engine's low-level document (com.soldebex.sdf.SDFDoc): its save modes.
package com.soldebex.sdf;

public class SDFDoc {

    /**
     * Save modes.
     */
    public enum a_2 {
        /**
         * The changes are appended to the file's bytes.
         */
        INCREMENTAL,
        /**
         * The whole document is written anew, with only the objects it still uses.
         */
        REMOVE_UNUSED
    }
}

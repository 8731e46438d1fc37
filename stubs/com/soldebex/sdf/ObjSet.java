// Stand-in for the PDF engine's free-standing object set (com.soldebex.sdf.ObjSet).
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;

public class ObjSet {

    public ObjSet() throws PDFNetException {
    }

    public Obj createDict() throws PDFNetException {
        return new Obj(null, true);
    }

    public Obj c() throws PDFNetException {
        return createDict();
    }
}

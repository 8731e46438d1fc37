// Stand-in for the PDF engine's action (com.soldebex.pdf.Action): an action dictionary.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import com.soldebex.sdf.Obj;

public class Action {

    /**
     * Action types, numbered in the order the PDF specification lists them (0 GoTo ... 9 Named ...).
     */
    private static final String[] TYPES = {"GoTo", "GoToR", "GoToE", "Launch", "Thread", "URI", "Sound",
            "Movie", "Hide", "Named", "SubmitForm", "ResetForm", "ImportData", "JavaScript", "SetOCGState",
            "Rendition", "Trans", "GoTo3DView", "RichMediaExecute"};

    private final Obj obj;

    public Action(Obj obj) {
        this.obj = obj;
    }

    public Action(long handle, Object owner) {
        this(Obj.create(handle, owner));
    }

    public int getType() throws PDFNetException {
        Obj s = obj == null ? null : obj.findObj("S");
        if (s != null) {
            String name = s.getName();
            for (int i = 0; i < TYPES.length; i++) {
                if (TYPES[i].equals(name)) {
                    return i;
                }
            }
        }
        return TYPES.length;
    }

    public Obj getNext() throws PDFNetException {
        return obj == null ? null : obj.findObj("Next");
    }

    public Obj getSDFObj() {
        return obj;
    }
}

// Stand-in for the PDF engine's external annotation manager (com.soldebex.pdf.ExternalAnnotManager): snapshots for undo/redo.
package com.soldebex.pdf;

import com.soldebex.common.PDFNetException;
import java.util.ArrayDeque;
import java.util.Deque;

public class ExternalAnnotManager {

    private final Deque<String> undo = new ArrayDeque<>();
    private final Deque<String> redo = new ArrayDeque<>();

    public String takeSnapshot(String info) throws PDFNetException {
        undo.push(info);
        redo.clear();
        return info;
    }

    public String undo() throws PDFNetException {
        if (undo.isEmpty()) {
            return "";
        }
        String info = undo.pop();
        redo.push(info);
        return info;
    }

    public String redo() throws PDFNetException {
        if (redo.isEmpty()) {
            return "";
        }
        String info = redo.pop();
        undo.push(info);
        return info;
    }

    public String getNextUndoInfo() throws PDFNetException {
        return undo.isEmpty() ? "" : undo.peek();
    }

    public String getNextRedoInfo() throws PDFNetException {
        return redo.isEmpty() ? "" : redo.peek();
    }
}

// Stand-in for the PDF engine's dictionary iterator (com.soldebex.sdf.DictIterator).
package com.soldebex.sdf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DictIterator {

    private final List<Map.Entry<String, Obj>> entries = new ArrayList<>();
    private int index;

    DictIterator(Map<String, Obj> dict) {
        if (dict != null) {
            entries.addAll(dict.entrySet());
        }
    }

    public boolean hasNext() {
        return index < entries.size();
    }

    public Obj key() {
        return new Obj(entries.get(index).getKey(), false);
    }

    public Obj value() {
        return entries.get(index).getValue();
    }

    public void next() {
        index++;
    }
}

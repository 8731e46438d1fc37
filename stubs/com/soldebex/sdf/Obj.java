// Stand-in for the PDF engine's SDF object (com.soldebex.sdf.Obj): a name, bool, number, string or dictionary.
package com.soldebex.sdf;

import com.soldebex.common.PDFNetException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Obj {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Obj> objects = new ConcurrentHashMap<>();

    private final long handle = nextHandle.getAndIncrement();
    private Object value;
    private final LinkedHashMap<String, Obj> dict;

    Obj(Object value, boolean isDict) {
        this.value = value;
        this.dict = isDict ? new LinkedHashMap<String, Obj>() : null;
        objects.put(handle, this);
    }

    public static Obj create(long handle, Object owner) {
        return objects.get(handle);
    }

    public long __GetHandle() {
        return handle;
    }

    /**
     * Objects are numbered by their handle.
     */
    public long getObjNum() {
        return handle;
    }

    public Obj findObj(String key) throws PDFNetException {
        return dict == null ? null : dict.get(key);
    }

    public String getAsString() throws PDFNetException {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.ISO_8859_1);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * PDF names and strings are distinct object types, but this stub does not check the type and
     * gives any object's value, as getAsString does.
     */
    public String getName() throws PDFNetException {
        return getAsString();
    }

    public DictIterator getDictIterator() throws PDFNetException {
        return new DictIterator(dict);
    }

    public Obj putBool(String key, boolean b) throws PDFNetException {
        return put(key, new Obj(b, false));
    }

    public Obj putByteString(String key, byte[] bytes) throws PDFNetException {
        return put(key, new Obj(bytes, false));
    }

    public Obj putDict(String key) throws PDFNetException {
        return put(key, new Obj(null, true));
    }

    public Obj putNumber(String key, double n) throws PDFNetException {
        return put(key, new Obj(n, false));
    }

    public Obj putString(String key, String s) throws PDFNetException {
        return put(key, new Obj(s, false));
    }

    private Obj put(String key, Obj obj) throws PDFNetException {
        if (dict == null) {
            throw new PDFNetException("", 0, "Obj.java", "put", "Obj is not a dictionary");
        }
        dict.put(key, obj);
        return obj;
    }

    public Obj a(String key) throws PDFNetException {
        return findObj(key);
    }

    public Obj a(String key, boolean b) throws PDFNetException {
        return putBool(key, b);
    }

    public Obj a(String key, String s) throws PDFNetException {
        return putString(key, s);
    }

    public long r() {
        return handle;
    }
}

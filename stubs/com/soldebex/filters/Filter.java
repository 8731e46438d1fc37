// Stand-in for the PDF engine's data filter (com.soldebex.filters.Filter): an in-memory byte source.
package com.soldebex.filters;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Filter {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Filter> filters = new ConcurrentHashMap<>();

    protected byte[] data;
    private final long handle = nextHandle.getAndIncrement();

    protected Filter(byte[] data) {
        this.data = data;
        filters.put(handle, this);
    }

    public long getHandle() {
        return handle;
    }

    public byte[] getData() {
        return data;
    }

    public void close() {
        filters.remove(handle);
        data = null;
    }

    public void destroy() {
        close();
    }

    /**
     * The filter with the handle.
     */
    public static Filter a(long handle, Object owner) {
        return filters.get(handle);
    }
}

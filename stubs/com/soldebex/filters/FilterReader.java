// Stand-in for the PDF engine's filter reader (com.soldebex.filters.FilterReader): reads a filter's bytes in order.
package com.soldebex.filters;

public class FilterReader {

    private final byte[] data;
    private int position;

    public FilterReader(Filter filter) {
        data = filter.getData();
    }

    /**
     * Reads into the buffer; the count read, 0 at the end.
     */
    public long a(byte[] buffer) {
        int n = Math.min(buffer.length, data.length - position);
        System.arraycopy(data, position, buffer, 0, n);
        position += n;
        return n;
    }
}

// Stand-in for the PDF engine behind app.share.ConversionMonitor's native methods: a Robolectric shadow
// (named in robolectric.properties). The conversion runs in four steps and its result is the document itself.
package com.soldebex.shadow;

import app.share.ConversionMonitor;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.Filter;
import com.soldebex.pdf.PDFDoc;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ConversionMonitor.class, isInAndroidSdk = false)
public class ShadowConversionMonitor {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Conversion> conversions = new ConcurrentHashMap<>();

    private static final class Conversion {
        final byte[] result;
        int progress;

        Conversion(byte[] result) {
            this.result = result;
        }
    }

    @Implementation
    protected static long ToXodWithMonitor(long doc, long options) throws PDFNetException {
        long handle = nextHandle.getAndIncrement();
        conversions.put(handle, new Conversion(PDFDoc.__Create(doc).a(0L, null)));
        return handle;
    }

    /**
     * Takes one step; false once the conversion is done.
     */
    @Implementation
    protected static boolean Next(long mon) {
        Conversion c = conversions.get(mon);
        if (c.progress >= 100) {
            return false;
        }
        // Progress moves in fixed steps of 25 whatever the document: 0, 25, 50, 75, 100 over four
        // calls, then false.
        c.progress = Math.min(100, c.progress + 25);
        return true;
    }

    @Implementation
    protected static boolean Ready(long mon) {
        return conversions.get(mon).progress >= 100;
    }

    @Implementation
    protected static int Progress(long mon) {
        return conversions.get(mon).progress;
    }

    @Implementation
    protected static long Filter(long mon) {
        return new Filter(conversions.get(mon).result) {
        }.getHandle();
    }

    @Implementation
    protected static void Destroy(long mon) {
        conversions.remove(mon);
    }
}

package app.share;

import com.soldebex.common.PDFNetException;
import com.soldebex.filters.Filter;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;

/**
 * The ConversionMonitor class allows an application to monitor a conversion
 * to XOD that runs in native code.
 */
public class ConversionMonitor {
    /**
     * Starts a conversion of the given document to XOD and creates a
     * ConversionMonitor for it.
     *
     * @param doc the document to convert
     */
    public static ConversionMonitor create(com.soldebex.sdf.a_2 doc) throws PDFNetException {

        // Configure the conversion parameters
        Obj opts = new ObjSet().c();
        // These options are written before the conversion starts, because the native call reads
        // them only once when the conversion begins.
        opts.a("NOTHUMBS", true);
        opts.a("ANNOTATION_OUTPUT", "EXTERNAL");
        opts.a("COMPATIBLE_XOD", true);

        // The native call returns a handle that this monitor owns. Every other method passes it
        // back, and release frees it.
        long handle = ToXodWithMonitor(doc.z(), opts.r());

        ConversionMonitor monitor = new ConversionMonitor(handle);

        return monitor;
    }

    /**
     * Advances the conversion.
     *
     * @return the result reported by the native conversion
     */
    public boolean hasNext() throws PDFNetException {
        // Each call moves the conversion forward. The returned flag comes straight from native
        // code.
        return Next(handle);
    }

    /**
     * Returns true when the native conversion reports that it is ready.
     *
     * @return true if the conversion is ready, false otherwise
     */
    public boolean isReady() throws PDFNetException {
        return Ready(handle);
    }

    /**
     * Returns the progress reported by the native conversion.
     *
     * @return the conversion progress
     */
    public int getProgress() throws PDFNetException {
        return Progress(handle);
    }

    /**
     * Wraps the native filter handle in a Java Filter object, passing null as the second argument
     * to Filter.a.
     */
    public Filter getFilter() throws PDFNetException {
        long f = Filter(handle);
        return Filter.a(f, null);
    }

    /**
     * If release was not called explicitly, the handle is freed here when the object is collected.
     */
    @Override
    protected void finalize() {
        release();
    }

    /**
     * Setting the handle to zero makes release idempotent, so a later finalize does not destroy
     * the handle a second time.
     */
    public void release() {
        if (handle != 0) {
            Destroy(handle);
            handle = 0;
        }
    }

    private ConversionMonitor(long handle) {
        this.handle = handle;
    }

    long handle; // native handle


    private static native long ToXodWithMonitor(long doc, long options);

    private static native boolean Next(long mon);

    private static native boolean Ready(long mon);

    private static native int Progress(long mon);

    private static native long Filter(long mon);

    private static native void Destroy(long mon);
}

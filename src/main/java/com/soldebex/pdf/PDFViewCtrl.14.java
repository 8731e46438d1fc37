package com.soldebex.pdf;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.OverScroller;
import com.soldebex.common.PDFNetException;
import com.soldebex.filters.BitmapFilter;
import com.soldebex.sdf.DictIterator;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.ObjSet;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PDFViewCtrl extends ViewGroup {

    static boolean debugLogging;
    static boolean debugLogging2;
    static boolean canvasCacheEnabled;
    public static int defaultBackgroundColor;

    protected PDFDoc doc;
    protected BitmapFilter pdfFilter;
    private ScrollListener mStateListener;

    private double mMaxZoomCached;

    private int docVersion = 0;

    private final Lock pageLock = new ReentrantLock();

    private int mPageSpacingRight = 0;

    private int renderDelay;

    float lastY0 = 1.7014117E38F;
    float maxZoom = -1.7014117E38F;

    private final AutoScrollHandler renderHandler = new AutoScrollHandler(this);
    private final PageStateHandler layoutHandler = new PageStateHandler(this);
    private final FindTextHandler2 findTextHandler = new FindTextHandler2(this);
    private final ConversionEventHandler partDownloadedHandler = new ConversionEventHandler(this);
    private final StringHandler errorHandler = new StringHandler(this);
    private final ListenerHandler focusHandler = new ListenerHandler(this);
    private final ActionHandler actionHandler = new ActionHandler(this);

    private TileManager tileCache;
    private ThumbnailManager pageCache;


    private static class AutoScrollHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        AutoScrollHandler(PDFViewCtrl ctrl) {
            this.ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            PDFViewCtrl v = this.ctrlRef.get();
            if (v != null) {
                v.renderProgressively();
                // Reschedules itself, so rendering repeats every mPeriodicDelay until RenderEnd
                // removes the message. The weak reference lets the view be collected while
                // messages are still queued.
                sendEmptyMessageDelayed(0, v.mPeriodicDelay);
            }
        }
    }

    private static class DelayedUpdateHandler extends Handler {
        private final WeakReference<PDFViewCtrl> ctrlRef;

        DelayedUpdateHandler(PDFViewCtrl ctrl) {
            this.ctrlRef = new WeakReference<PDFViewCtrl>(ctrl);
        }

        @Override
        public void handleMessage(Message inputMessage) {
            PDFViewCtrl v = this.ctrlRef.get();
            if (v != null) {
                v.forwardTouchDown(v.lastMotionEvent);
                // isZooming is set only on API 18 and later. The replayed touch-down happens on
                // every level.
                if (Build.VERSION.SDK_INT >= 18) {
                    v.isZooming = true;
                }
            }
        }
    }
    
    class RenderCallback {

        // Called from native code when tiles or thumbnails have to be dropped from the caches.
        private void removeTileProc(int pageNum, final long tileId, int pageId, int docId, final int type) {
            try {
                pageLock.lock();

                if (type == 0) {
                    tileCache.removePending = true;
                    tileCache.removeSequence = docId;
                } else if (type == 1) {
                    if (!tileCache.isSequenceValid(docId))
                        return;
                }

                try {
                    if (pageId <= 0 || tileId > 0) {
                        if (tileCache.shouldSkip(type)) {
                            return;
                        }

                        if (pageNum < 0 && tileId < 0) {
                            if (debugLogging) {
                                Log.i("TILES", String.format("Removing all tiles - sequence %d, doc %s", new Object[]{Integer.valueOf(docId), PDFViewCtrl.this.doc.getDocumentId()}));
                            }
                            tileCache.removeAll(type);

                            if (type == 1) {
                                tileCache.clearedSequence = docId;
                            }
                        } else {
                            // A single tile on an unknown page (negative pageNum) is removed only
                            // for type 1. Type 0 calls that reach this branch do nothing.
                            if (pageNum < 0 && tileId >= 0 && pageId > 0) {
                                if (type == 1) {
                                    tileCache.removeTile(pageId, tileId, docId, type);
                                }
                            } else {
                                if (pageNum > 0 && tileId < 0) {
                                    double[] pageScreenRects = getCanvasPageRects(pageNum);

                                    // The rects come in records of five doubles, and only the
                                    // first value of each record is read, as a page number.
                                    for (int i = 0; i < pageScreenRects.length; i += 5) {
                                        if (debugLogging) {
                                            Log.i("TILES", String.format("Removing page %d - sequence %d, doc %s", new Object[]{Integer.valueOf((int) pageScreenRects[i]), Integer.valueOf(docId), PDFViewCtrl.this.doc.getDocumentId()}));
                                        }
                                        tileCache.removePage((int) pageScreenRects[i], type);
                                    }
                                } else if (pageNum >= 0 && tileId >= 0) {
                                    tileCache.removeTile(pageId, tileId, docId, type);
                                    if (debugLogging) {
                                        Log.i("TILES", String.format("Removing page %d - id %d, sequence %d, tile count %d, doc %s", new Object[]{Integer.valueOf(pageId), Long.valueOf(tileId), Integer.valueOf(docId), Integer.valueOf(tileCache.getTileCount()), PDFViewCtrl.this.doc.getDocumentId()}));
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when pageId is positive and tileId is not, so the call refers to
                        // a thumbnail rather than a tile.
                        pageCache.removeThumb(pageId);

                        if (debugLogging) {
                            Log.i("TILES", String.format("Removing thumb - id %d, thumb count %d, doc %s", new Object[]{Integer.valueOf(pageId), Integer.valueOf(pageCache.getThumbCount()), PDFViewCtrl.this.doc.getDocumentId()}));
                        }
                    }
                } catch (Exception e) {
                    Log.e("TILES", "Error in remove tile proc!!!! " + e.toString());
                }
            } finally {
                pageLock.unlock();
            }
        }

        /**
         * Tile memory is limited by the heap space reported as available right now.
         */
        private long GetAvailableTileBytes() {
            return getAvailableHeapSize();
        }

        private void RenderBegin(PDFViewCtrl ctrl, boolean justRender) {
            // Dropping queued messages first keeps at most one progressive-render loop pending.
            // RenderEnd removes them again to stop the loop.
            renderHandler.removeMessages(0);
            renderHandler.sendEmptyMessageDelayed(0, renderDelay);

            if (justRender) {
                if (mStateListener != null) {
                    // Message 0 reports render start and message 1 reports render end. Both are
                    // sent only for a plain render and only when a listener is set.
                    layoutHandler.sendEmptyMessage(0);
                }
            }
        }

        private void RenderEnd(boolean justRender) {
            renderHandler.removeMessages(0);
            if (justRender) {
                if (mStateListener != null) {
                    layoutHandler.sendEmptyMessage(1);
                }
            }
        }

        private void ErrorReportProcCallback(String error) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(errorHandler);
            Vector v = new Vector();
            v.add(error);
            m.obj = v;
            m.sendToTarget();
        }

        private void PartDownloadedProcCallback(int cur_pages, long cur_page_id, int tilesLeft, int pagesLeft, String path, PDFViewCtrl docId) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(partDownloadedHandler);
            // The handler reads this Vector by position: pages, page id, tiles left, pages left,
            // path, then docVersion. docVersion is captured when the callback runs, not when the
            // message is handled.
            Vector v = new Vector();
            v.add(cur_pages);
            v.add(cur_page_id);
            v.add(tilesLeft);
            v.add(pagesLeft);
            v.add(path);
            v.add(docVersion);
            m.obj = v;
            m.sendToTarget();
        }

        private void FindTextProcCallback(boolean found, long selectionPtr) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(findTextHandler);
            Selection result = new Selection(selectionPtr, PDFViewCtrl.this);
            Vector v = new Vector();
            v.add(found);
            v.add(result);
            m.obj = v;
            m.sendToTarget();
        }

        private void OnRequestRenderInWorkerThreadCallback() {
        }

        private void ThumbAsyncHandlerProc(int pageNum, boolean success, int[] refMemBuf, int refMemBufLen, int docId) {
            Thread.yield();
            Message m = new Message();
            m.setTarget(focusHandler);
            // Failed thumbnail renders post nothing, so the handler never receives them.
            if (success) {
                Vector v = new Vector();
                v.add(Integer.valueOf(pageNum));
                v.add(refMemBuf);
                v.add(Integer.valueOf(refMemBufLen));
                v.add(Integer.valueOf(docId));
                m.obj = v;
                m.sendToTarget();
            }
        }

        private void DoActionCompletedCallback(PDFViewCtrl daf, long action_ptr) {
            Thread.yield();
            // The Action wraps the native pointer with a null owner before it is posted to
            // actionHandler.
            Action returnAction = new Action(action_ptr, null);
            Message m = new Message();
            m.setTarget(actionHandler);
            Vector v = new Vector();
            v.add(returnAction);
            m.obj = v;
            m.sendToTarget();
        }

        private void CreateTileProc(PDFViewCtrl daf, int[] buf, int width, int height, int stride, int maxScale, int maxPageW, long tileId, boolean doesNotIntersectWithTiles, boolean decreaseMemReq, int docId, boolean isInDocLocation, int pageId, int type, int tileNum, int maxNum, int sequence, int taskId) {
        }
    }


    protected static class PrivateDownloader {
        protected static void partDownloadRequested(long requestPtr, long responsePtr) {
            // A zero pointer on either side returns without writing anything to the response.
            if (requestPtr == 0 || responsePtr == 0)
                return;

            Obj request = Obj.create(requestPtr, null);
            Obj response = Obj.create(responsePtr, null);

            HttpURLConnection connection = null;
            String resp = "";
            boolean successfulGet = false;

            try {
                Obj obj_url = request.findObj("url");
                if (obj_url == null) {
                    return;
                }
                String urlStr = obj_url.getAsString();

                String reqMethod = request.findObj("method").getAsString();

                URL url = new URL(urlStr);
                connection = (HttpURLConnection) url.openConnection();
                if (reqMethod.equalsIgnoreCase("head")) {
                    connection.setRequestMethod("HEAD");
                } else if (reqMethod.equalsIgnoreCase("get")) {
                    connection.setRequestMethod("GET");
                    successfulGet = true;
                } else {
                    response.putString("message", "Unsupported HTTP Method called");
                    return;
                }

                Obj headers = request.findObj("headers");
                if (headers != null) {
                    DictIterator headerItr = headers.getDictIterator();
                    while (headerItr.hasNext()) {
                        String nameStr = headerItr.key().getName();
                        String valueStr = headerItr.value().getAsString();
                        connection.setRequestProperty(nameStr, valueStr);
                        headerItr.next();
                    }
                }

                int responseCode = connection.getResponseCode();

                // Set status
                response.putNumber("status", responseCode);

                // Set response headers
                Obj resp_headers = response.putDict("headers");
                for (Map.Entry<String, List<String>> entry : connection
                        .getHeaderFields().entrySet()) {
                    String key = entry.getKey();
                    // getHeaderField returns a single value per name, so a header with several
                    // values is reduced to one entry.
                    String value = connection.getHeaderField(key);
                    resp_headers.putString(key, value);
                }

                // The body is read only for a GET that returned 200 or 206. HEAD requests and
                // other status codes keep just the status and headers.
                if (successfulGet && (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                    // successful get with no problems.
                } else {
                    // Nothing to read for HEAD requests or unsuccessful responses.
                    return;
                }

                byte[] byte_data;

                // Get content length
                int length = connection.getContentLength();
                if (length > 0) {
                    // Content length specified, will be faster
                    byte_data = new byte[length];
                    DataInputStream dataStream = new DataInputStream(
                            connection.getInputStream());

                    // Read the whole byte, and force exception if we didn't
                    // read all that is specified.
                    dataStream.readFully(byte_data);
                } else {
                    // Without a positive Content-Length, the body is read until the stream ends.
                    byte_data = readBytes(connection.getInputStream());
                }
                if (byte_data != null) {
                    response.putByteString("response_body", byte_data);
                    response.putNumber("response_length", byte_data.length);
                }
            } catch (IOException e) {
                // The server's error body, when one is readable, is the text reported back as the
                // failure message.
                if (connection != null) {
                    resp = readString(connection.getErrorStream());
                    Log.e("PDFNet", resp);
                }
            } catch (Exception e) {
                resp = e.getMessage();
                if (resp != null)
                    Log.e("PDFNet", resp);
            } finally {
                // Disconnect from the Internet
                if (connection != null)
                    connection.disconnect();

                try {
                    // resp starts empty, so a request without errors keeps its real status. Any
                    // caught error text replaces the status with 400.
                    if (resp != null && resp.length() > 0) {
                        response.putNumber("status", 400);
                        response.putString("message", resp);
                    }
                } catch (Exception e) {
                    String detail = e.getMessage();
                    if (detail != null)
                        Log.e("PDFNet", e.getMessage() + "\n"
                                + detail);
                }
            }
        }
    }

    public static class HttpRequestOptions {
        Obj options;
        ObjSet objSet;

        public HttpRequestOptions() {
            try {
                objSet = new ObjSet();
                options = objSet.createDict();
            } catch (PDFNetException e) {
                System.err
                        .println("Error Occurred when creating HTTPRequestOptions.");
            }
        }

        public void setMinimalDownload(boolean minimalDownload)
                throws PDFNetException {
            // Sets the MINIMAL_DOWNLOAD flag in the options dictionary created by the constructor.
            options.putBool("MINIMAL_DOWNLOAD", minimalDownload);
        }
    }

    public class Selection {

        private long mHandle;
        private Object mOwner;

        /**
         * Gets the geometry of the current text selection
         *
         * @return The array of quad floating point numbers represents the
         * geometry
         */
        public double[] getQuads() {
            return SelectionGetQuads(this.mHandle);
        }

        /**
         * @return The unicode form of the current text selection
         */
        public String getText() {
            return SelectionGetAsUnicode(this.mHandle);
        }

        private Selection(long nativePtr, Object owner) {
            this.mHandle = nativePtr;
            this.mOwner = owner;
        }
    }

    public enum GestureType {
        /**
         * OTHER is declared last but carries the value 0, so a value never matches its ordinal.
         */
        SCROLLING(1), PINCH(2), FLING(3), DOUBLE_TAP(4), PAGE_SLIDING(5), OTHER(
                0);

        private final int value;

        private GestureType(int value) {
            this.value = value;
        }
    }

    private OverScroller scroller2;

}

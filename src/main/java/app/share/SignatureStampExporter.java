/*
 * Converts the backup PDF behind a queued share task into three temporary files in the client
 * storage directory: an XFDF at task.shareId, a PNG of page 1 at task.shareKey and an XOD stream
 * at task.shareLink. process runs the steps in a fixed order: check that the file exists, notify
 * start, open the document, strip matching annotations, then write the XFDF, the thumbnail and the
 * XOD. Each exception type is turned into a ShareError category on the task. The listener is
 * stored by setListener and copied into a local before every notification.
 */
package app.share;

import com.soldebex.common.PDFNetException;
import com.soldebex.fdf.FDFDoc;
import com.soldebex.filters.FilterReader;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFDraw;
import com.soldebex.pdf.Page;

import util.AppAnalytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;

class SignatureStampExporter implements RequestQueue.QueueProcessor {

    /**
     * Annotations for which annot.b().a(stampKey) is non-null are the ones removeStampAnnots
     * considers.
     */
    public static String stampKey = "soldebexSignatureStamp";

    private static class ThumbnailSize {
        public int width;
        public int height;
    }

    private RequestQueue.QueueItemListener listener;

    /**
     * Returns false whenever any exception is caught. onFinished fires only when the task holds an
     * error, and cancellation fires onCanceled instead. A run that succeeds sends no notification
     * from this method.
     */
    @Override
    public boolean process(TaskState task) {
        boolean result = true;

        PDFDoc doc = null;

        try {
            File file;
            // Any failure while resolving the backup path is reported as FileNotFound, the same as
            // a missing file.
            try {
                file = new File(task.document.getBackupDocumentPath());
            } catch (Exception e) {
                throw new ApiException(ShareError.ErrorType.FileNotFound, e);
            }
            if (!file.exists()) {
                throw new ApiException(ShareError.ErrorType.FileNotFound, new Exception(file.getName() + " does not exist"));
            }

            notifyStarted(task);

            // Open the PDF document
            doc = new PDFDoc(task.document.getBackupDocumentPath());
            doc.b();
            doc.a(true);

            // Remove old signature stamp annotations
            removeStampAnnots(doc);

            // Save XFDF
            writeXfdf(task, doc);

            // Save thumbnail
            writeThumbnail(task, doc);

            // Save XOD
            writeXod(task, doc);

        } catch (CancellationException e) {
            // Cancellation sets no error, so the notifyResult check below is skipped and the
            // listener only hears onCanceled.
            result = false;
            notifyDone(task);
        } catch (PDFNetException e) {
            result = false;
            task.setError(new ShareError(ShareError.ErrorType.Conversion));
        } catch (IOException e) {
            result = false;
            task.setError(new ShareError(ShareError.ErrorType.Storage));
        } catch (ApiException e) {
            result = false;
            task.setError(e.error);
        } catch (Exception e) {
            result = false;
            task.setError(new ShareError(ShareError.ErrorType.Internal));

        } finally {
            // doc.a() runs on every path and its errors are swallowed, so a failure there cannot
            // replace the error already recorded on the task.
            try {
                if (doc != null)
                    doc.a();
            } catch (Exception ex) {
            }
        }

        if (task.getError() != null) {
            notifyResult(task);
        }

        return result;
    }

    /**
     * Polls the monitor until hasNext is false, pushing progress and checking cancellation on each
     * pass. It then copies the monitor's filter to a new .xod temp file in 2048-byte chunks until
     * reader.a returns zero or less.
     */
    private void writeXod(TaskState task, PDFDoc doc) throws PDFNetException, ApiException, IOException {
        OutputStream out = null;
        try {
            task.throwIfCancelled();
            ConversionMonitor monitor = ConversionMonitor.create(doc);
            task.throwIfCancelled();
            while (monitor.hasNext()) {
                task.throwIfCancelled();
                task.document.setProgress(monitor.getProgress());
            }
            // The loop can end without the monitor being ready, and that case becomes a Conversion
            // error rather than an empty file.
            if (!monitor.isReady())
                throw new ApiException(ShareError.ErrorType.Conversion, new Exception("Conversion monitor not ready when expected"));

            FilterReader reader = new FilterReader(monitor.getFilter());
            task.shareLink = createTempPath(".xod");
            out = new FileOutputStream(task.shareLink);
            byte[] buffer = new byte[2048];
            long length = reader.a(buffer);
            while (length > 0) {
                task.throwIfCancelled();
                out.write(buffer, 0, (int) length);
                task.document.setProgress(monitor.getProgress());
                length = reader.a(buffer);
            }
            task.throwIfCancelled();
            // Progress is forced to 100 after the copy, whatever the monitor last reported.
            task.document.setProgress(100);
        } catch (FileNotFoundException e) {
            // Raised when FileOutputStream cannot open the temp path.
            throw new ApiException(ShareError.ErrorType.FileNotFound, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Saves the FDFDoc from doc.c(5) to a new .xfdf temp path. fdfDoc.a() runs in finally with its
     * errors ignored, so it runs even when saving throws.
     */
    private void writeXfdf(TaskState task, PDFDoc doc) throws PDFNetException, IOException {
        FDFDoc fdfDoc = null;

        try {
            fdfDoc = doc.c(5);
            task.shareId = createTempPath(".xfdf");
            fdfDoc.a(task.shareId);
        } finally {
            if (fdfDoc != null) {
                try {
                    fdfDoc.a();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Draws page 1 as a PNG at the size from computeThumbnailSize. task.shareKey is set before
     * drawing, so it holds the path even if drawing fails.
     */
    private void writeThumbnail(TaskState task, PDFDoc doc) throws PDFNetException, IOException {
        Page page = doc.b(1);
        task.shareKey = createTempPath(".png");
        ThumbnailSize thumbnailSize = computeThumbnailSize(page);
        PDFDraw pdfDraw = new PDFDraw();
        pdfDraw.a(thumbnailSize.width, thumbnailSize.height);
        pdfDraw.a(false);
        pdfDraw.a(page, task.shareKey, "PNG");
    }

    /**
     * The larger of g() and h() is mapped to 256 and the other side keeps the ratio, truncated.
     * For example, g()=800 and h()=400 give aspect 2, so the size is 256 by 128. Equal sides take
     * the else branch and give 256 by 256.
     */
    private static ThumbnailSize computeThumbnailSize(Page page) throws PDFNetException {
        ThumbnailSize thumbnailSize = new ThumbnailSize();
        double aspect = page.g() / page.h();
        if (aspect > 1) {
            thumbnailSize.width = 256;
            thumbnailSize.height = (int) (256 / aspect);
        } else {
            thumbnailSize.height = 256;
            thumbnailSize.width = (int) (256 * aspect);
        }

        return thumbnailSize;
    }

    /**
     * Walks every page and tests each annotation by index. Errors are sent to analytics instead of
     * being thrown, so process goes on even if this step fails.
     */
    public void removeStampAnnots(PDFDoc doc) {
        try {
            com.soldebex.pdf.k itr = doc.i();
            while (itr.hasNext()) {
                Page page = itr.a();
                int count = page.j();
                for (int i = 0; i < count; i++) {
                    Annot annot = page.c(i);
                    if (annot.a() &&
                            annot.c() == 12 &&
                            annot.b().a(SignatureStampExporter.stampKey) != null) {
                        // After the call, i and count both drop by one. The same index is then
                        // read again and the bound shrinks, on the basis that the page's list is
                        // now one shorter.
                        annot.a(page);
                        --count;
                        --i;
                    }
                }
            }
        } catch (PDFNetException e) {
            AppAnalytics.getInstance().sendException(e);
        } catch (Exception ex) {
            AppAnalytics.getInstance().sendException(ex);
        }
    }

    @Override
    public void setListener(RequestQueue.QueueItemListener listener) {
        this.listener = listener;
    }

    private void notifyStarted(TaskState task) {
        RequestQueue.QueueItemListener listener = this.listener;
        if (listener != null)
            listener.onStarted(task);
    }

    private void notifyResult(TaskState task) {
        RequestQueue.QueueItemListener listener = this.listener;
        if (listener != null)
            listener.onFinished(task);
    }

    private void notifyDone(TaskState task) {
        RequestQueue.QueueItemListener listener = this.listener;
        if (listener != null)
            listener.onCanceled(task);
    }

    /**
     * File.createTempFile creates an empty, uniquely named "tmp…" file in the client storage
     * directory and fails with IOException if it cannot.
     */
    private static String createTempPath(String extension) throws IOException {
        String result = File.createTempFile("tmp", extension, XwsClient.instance.getStorageDir()).getAbsolutePath();
        return result;
    }

}

/*
 * Builds a PDF from a webpage by picking the output target from the destination URI and starting a
 * background conversion task on the thread pool. A content URI is wrapped in d_2 and handed to the
 * task. Any other non-HTTP URI becomes a target folder. HTTP and HTTPS destinations are refused at
 * once. Both kinds of task share one listener field. It calls c.b() when a task starts and c.a()
 * on each terminal callback, then forwards the outcome to b when b is set.
 */
package viewer.webpage;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.URLUtil;

import com.soldebex.demo.navigation.c.a.b_2;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.io.File;

public class WebpageConverter extends b_2 {

    /**
     * One instance serves every task started by a(). Each end callback calls c.a() before
     * forwarding, so start and end stay paired whichever way a task finishes.
     */
    private final WebpageConversion.ConversionTask.Listener listener = new WebpageConversion.ConversionTask.Listener() {
        @Override
        public void onConversionStarted() {
            c.b();
        }

        @Override
        public void onConversionFailed(String error) {
            c.a();
            if (b != null) {
                b.a("Could not convert webpage.");
            }
        }

        @Override
        public void onFileConverted(File pdfFile) {
            c.a();
            if (b != null) {
                // The true flag marks a file-path result. onUriConverted passes false with its
                // string.
                b.a(pdfFile.getAbsolutePath(), true);
            }
        }

        @Override
        public void onUriConverted(String error) {
            c.a();
            if (b != null) {
                b.a(error, false);
            }
        }

        @Override
        public void onConversionCancelled() {
            c.a();
            if (b != null) {
                b.a("Could not convert webpage.");
            }
        }
    };

    public WebpageConverter(@NonNull View parentView,
                            @Nullable b_2.a_2 listener) {
        // The parent view is wrapped in the nested b_2 class of the a.a package before it reaches
        // the superclass.
        super(new com.soldebex.demo.navigation.c.a.a.b_2(parentView), listener);
    }

    @Override
    public void a(@NonNull Context context,
                  @NonNull String webpage,
                  @NonNull Uri uri,
                  @Nullable
                  String title) {
        // The literal "untitled.pdf" counts as no title and becomes null before ao.n runs.
        title = ao.n("untitled.pdf".equals(title) ? null : title);

        // Content URIs have no usable file path, so output goes through the d_2 wrapper built from
        // the URI.
        if ("content".equals(uri.getScheme())) {
            d_2 file = new d_2(
                    context,
                    null,
                    uri);

            WebpageConversion.ConversionTask task = new WebpageConversion.ConversionTask(context, webpage, file, title);

            task.setListener(listener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!URLUtil.isHttpUrl(uri.toString()) && !URLUtil.isHttpsUrl(uri.toString())) {

            File folder;

            // default to the Downloads folder when the uri has no path
            if (uri.getPath() == null) {
                // The result is a Webpages subfolder under the app-name folder inside public
                // Downloads, for example Downloads/<app name>/Webpages.
                folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.app_name) + File.separator + "Webpages");
            } else {
                folder = new File(uri.getPath());
            }

            WebpageConversion.ConversionTask task = new WebpageConversion.ConversionTask(context, webpage, folder, title);

            task.setListener(listener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // No task is started here, so the listener never fires and c.a() is not called.
            if (b != null) {
                b.a("Could not convert webpage.");
            }
        }
    }

    @Override
    public void a(@NonNull String title) {
        // This writes the inherited field a.
        super.a = title;
    }
}

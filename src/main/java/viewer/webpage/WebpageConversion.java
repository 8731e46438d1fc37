package viewer.webpage;

import android.content.Context;
import android.os.AsyncTask;

import com.soldebex.pdf.model.d_2;

import java.io.File;

/**
 * The webpage-to-PDF conversion task. Only its smallest compiling form is here, for
 * WebpageConverter to join the build with the file lists; the conversion is the webpage-to-PDF
 * job's.
 */
public class WebpageConversion {

    public static class ConversionTask extends AsyncTask<Void, Void, File> {

        public interface Listener {
            void onConversionStarted();

            void onConversionFailed(String error);

            void onFileConverted(File pdfFile);

            void onUriConverted(String uri);

            void onConversionCancelled();
        }

        private Listener listener;

        public ConversionTask(Context context, String webpage, d_2 outFile, String title) {
        }

        public ConversionTask(Context context, String webpage, File outFolder, String title) {
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected File doInBackground(Void... voids) {
            // not written yet: the webpage-to-PDF job
            return null;
        }
    }
}

/*
 * Fetches a web page over HTTP, removes its head, script and style blocks, turns the remaining
 * HTML into plain text and lays that text out on A4 PDF pages. ConversionTask does the fetch and
 * conversion on a background thread and reports through its Listener from the main-thread
 * callbacks. The output goes either to a document Uri held by outFile or to a new file in
 * outFolder, and exactly one of the two is set by the constructor chosen. writePdf is public and
 * can be used without the task.
 */
package viewer.webpage;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;

import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.utils.ao;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Webpage to PDF: fetches the page over HTTP and writes a PDF of its text.
 */
public class WebpageConversion {

    /**
     * Converts in the background into a new PDF in a folder (named after the title, else the
     * page's own title, else its host) or into a document Uri, and reports to its listener.
     */
    public static class ConversionTask extends AsyncTask<Void, Void, File> {

        /**
         * All callbacks come from onPreExecute, onPostExecute or onCancelled, so they run on the
         * main thread.
         */
        public interface Listener {
            void onConversionStarted();

            void onConversionFailed(String error);

            void onFileConverted(File pdfFile);

            void onUriConverted(String uri);

            void onConversionCancelled();
        }

        private final Context context;
        private final String webpage;
        private final d_2 outFile;
        private final File outFolder;
        private final String title;
        /**
         * Set only by doInBackground and read by onPostExecute, where a non-null value wins over
         * any result.
         */
        private String error;
        private Listener listener;

        public ConversionTask(Context context, String webpage, d_2 outFile, String title) {
            this(context, webpage, outFile, null, title);
        }

        public ConversionTask(Context context, String webpage, File outFolder, String title) {
            this(context, webpage, null, outFolder, title);
        }

        private ConversionTask(Context context, String webpage, d_2 outFile, File outFolder, String title) {
            // The application context keeps the task from holding an activity alive for the length
            // of the download.
            this.context = context.getApplicationContext();
            this.webpage = webpage;
            this.outFile = outFile;
            this.outFolder = outFolder;
            this.title = title;
        }

        /**
         * Call this before execute, or onConversionStarted is not delivered.
         */
        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onConversionStarted();
            }
        }

        @Override
        protected File doInBackground(Void... voids) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(webpage).openConnection();
                String html;
                try (InputStream in = conn.getInputStream()) {
                    // A header such as "text/html; charset=ISO-8859-1" picks ISO-8859-1. A missing
                    // header becomes the string "null", which does not match, so UTF-8 is used. An
                    // unknown charset name throws a RuntimeException, which is caught below.
                    Matcher charset = Pattern.compile("charset=([\\w-]+)").matcher(String.valueOf(conn.getContentType()));
                    html = new String(readAll(in), charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.UTF_8);
                } finally {
                    // Runs in finally, so the connection is released even when reading fails.
                    conn.disconnect();
                }
                // The title must be read before the head is removed below. The lazy, dot-all match
                // takes the first title.
                Matcher pageTitle = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
                // The name comes from the given title, else the page's title with entities
                // decoded, else the URL's host, which may be null.
                String name = ao.n(title != null ? title
                        : pageTitle.find() ? Html.fromHtml(pageTitle.group(1)).toString().trim() : Uri.parse(webpage).getHost());
                // The backreference requires the same closing tag, so "<script>...</script>" goes
                // while a stray "</style>" inside it does not end the match.
                String body = html.replaceAll("(?is)<(head|script|style)[^>]*>.*?</\\1>", "");
                // Html.fromHtml leaves U+FFFC where images were; these become spaces.
                String text = Html.fromHtml(body).toString().replace('\uFFFC', ' ');

                // Uri mode returns null, which onPostExecute reads as success with the Uri. The
                // computed name is not used here.
                if (outFile != null) {
                    try (OutputStream out = context.getContentResolver().openOutputStream(Uri.parse(outFile.getAbsolutePath()))) {
                        writePdf(text, out);
                    }
                    return null;
                }
                // The result of mkdirs is ignored; if the folder is missing, FileOutputStream
                // throws and the failure is reported.
                outFolder.mkdirs();
                File pdf = new File(ao.j(new File(outFolder, (name == null ? "webpage" : name) + ".pdf").getAbsolutePath()));
                try (OutputStream out = new FileOutputStream(pdf)) {
                    writePdf(text, out);
                }
                return pdf;
            } catch (IOException | RuntimeException e) {
                error = e.toString();
                return null;
            }
        }

        @Override
        protected void onPostExecute(File pdf) {
            if (listener == null) {
                return;
            }
            // A null file without an error happens only in Uri mode, so outFile is set in the last
            // branch.
            if (error != null) {
                listener.onConversionFailed(error);
            } else if (pdf != null) {
                listener.onFileConverted(pdf);
            } else {
                listener.onUriConverted(outFile.getAbsolutePath());
            }
        }

        /**
         * Replaces onPostExecute when the task is cancelled, so a cancelled run gets only this
         * callback.
         */
        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onConversionCancelled();
            }
        }
    }

    /**
     * Keeps the whole response body in memory, read in 8 KB chunks until end of stream.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes the text on A4 pages in Helvetica, its lines wrapped at the margins; characters the
     * font lacks show as "?".
     */
    public static void writePdf(String text, OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            // The first baseline sits 50 pt below the top of the A4 page (841.89 − 50 = 791.89),
            // and the text width is 595.28 − 100 = 495.28 pt.
            float size = 11, margin = 50, leading = 14, top = PDRectangle.A4.getHeight() - margin;
            List<String> lines = new ArrayList<>();
            // Each LF or CRLF starts a new line. Empty paragraphs give blank lines.
            for (String paragraph : text.replace('\t', ' ').split("\r?\n")) {
                StringBuilder shown = new StringBuilder();
                for (char c : paragraph.toCharArray()) {
                    // Characters are replaced up front because showText would throw on a glyph the
                    // font cannot encode.
                    shown.append(isEncodable(font, c) ? c : '?');
                }
                String line = "";
                for (String word : shown.toString().split(" ")) {
                    String longer = line.isEmpty() ? word : line + " " + word;
                    // Widths are in 1/1000 em, so 45000 units at 11 pt is 495 pt, which still
                    // fits. A first word is never moved, so a single word wider than the margins
                    // runs past them.
                    if (!line.isEmpty() && font.getStringWidth(longer) / 1000 * size > PDRectangle.A4.getWidth() - 2 * margin) {
                        lines.add(line);
                        longer = word;
                    }
                    line = longer;
                }
                lines.add(line);
            }
            PDPageContentStream content = null;
            float y = 0;
            for (String line : lines) {
                // y drops 14 per line from 791.89 and goes below 50 after 53 lines, so each page
                // holds 53 lines.
                if (content == null || y < margin) {
                    if (content != null) {
                        content.endText();
                        content.close();
                    }
                    PDPage page = new PDPage(PDRectangle.A4);
                    document.addPage(page);
                    content = new PDPageContentStream(document, page);
                    content.beginText();
                    content.setFont(font, size);
                    content.newLineAtOffset(margin, top);
                    y = top;
                } else {
                    // The offset is relative to the start of the previous line, so this moves down
                    // exactly one line.
                    content.newLineAtOffset(0, -leading);
                }
                content.showText(line);
                y -= leading;
            }
            // split always yields at least one paragraph, and each paragraph adds a line, so
            // content is non-null here even for empty text.
            content.endText();
            content.close();
            document.save(out);
        }
    }

    /**
     * A character that fails to encode with either exception counts as missing.
     */
    private static boolean isEncodable(PDType1Font font, char c) {
        try {
            font.encode(String.valueOf(c));
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }
}

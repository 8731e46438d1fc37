/*
 * Tests webpage-to-PDF conversion end to end under Robolectric. Each success test starts a small
 * HTTP server on loopback and gives its address to the app, either through the Folders screen's
 * dialog or as a VIEW intent at launch. It then waits for the asynchronous conversion and checks
 * the PDF's path under Downloads and the tab title. PDFBox then checks that only the page's body
 * text reached the PDF. The failure test uses a port with no listener and expects the error toast.
 * Servers are stopped in finally blocks, so a failed assertion still frees the port.
 */
package viewer.webpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.show;
import static viewer.RecordingMainActivity.waitFor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import viewer.RecordingMainActivity;
import viewer.TabbedHostFragment;

@RunWith(RobolectricTestRunner.class)
public class WebpageConversionTest {

    /**
     * From the Folders screen's floating button, then its webpage_PDF item: the address typed, then OK.
     */
    private static RecordingMainActivity convert(String address) {
        // The permission and the onboarding flag are set before the activity is built, because
        // setup() runs it through create, start and resume at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        util.AppPrefs.setOnboardingShown(RuntimeEnvironment.getApplication(), true);
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_folders);
        assertTrue(activity.findViewById(R.id.fab_menu).isShown());
        // This button's id comes from the demo library's R class, unlike the other ids here.
        activity.findViewById(com.soldebex.demo.R.id.fab_menu_button).performClick();
        assertTrue(activity.findViewById(R.id.webpage_PDF).isShown());
        activity.findViewById(R.id.webpage_PDF).performClick();
        // This takes whichever dialog was shown last, so it relies on the webpage_PDF click having
        // just opened the address dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The address field is found by walking the dialog's view tree rather than by an id.
        EditText field = find((ViewGroup) dialog.getWindow().getDecorView());
        field.setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    /**
     * Depth-first search in child order that returns the first EditText, descending into nested
     * groups; it returns null when the tree holds none.
     */
    private static EditText find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            EditText found = child instanceof EditText ? (EditText) child
                    : child instanceof ViewGroup ? find((ViewGroup) child) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A page served on loopback, at /tides.html.
     */
    private static HttpServer site() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort(); a backlog of 0 means the system default.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/tides.html", exchange -> {
            // The title and the CSS rule are there so that assertPageText can prove head content
            // is left out of the PDF.
            byte[] page = ("<html><head><title>Tide tables</title><style>p {}</style></head>"
                    + "<body><h1>High water</h1><p>at 6:40 in the harbour</p></body></html>").getBytes(StandardCharsets.UTF_8);
            // The exact byte count is sent as the length, so closing the body stream completes the
            // response.
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        site.start();
        return site;
    }

    private static File pdf() {
        // This is the expected output: the page's title "Tide tables" plus ".pdf", in
        // Downloads/PDF Editor/Webpages.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "PDF Editor/Webpages/Tide tables.pdf");
    }

    private static void assertPageText() throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf())) {
            String text = new PDFTextStripper().getText(document);
            // The extracted text is the assertion message, so a failure shows what the PDF
            // actually contained.
            assertTrue(text, text.contains("High water") && text.contains("at 6:40 in the harbour"));
            // Neither the title nor the stylesheet text may appear, only the body's heading and
            // paragraph.
            assertTrue(text, !text.contains("Tide tables") && !text.contains("p {}"));
        }
    }

    @Test
    public void aPageServedOnLoopbackBecomesAPdfOfItsTextInTheFolderAndOpens() throws Exception {
        HttpServer site = site();
        try {
            RecordingMainActivity activity = convert("http://127.0.0.1:" + site.getAddress().getPort() + "/tides.html");
            // Conversion runs off the test thread, so the test waits until the activity has
            // recorded an opened file.
            waitFor(() -> !activity.opened.isEmpty());

            // Opened entries take the form "file " plus the absolute path.
            assertEquals("file " + pdf().getAbsolutePath(), activity.opened.get(0));
            RecordingMainActivity.idle();
            assertEquals("Tide tables.pdf", RecordingMainActivity.tabTitle(activity, 0));
            assertPageText();
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void aLinkOpenedWithTheAppBecomesAPdfShownInItsTab() throws Exception {
        HttpServer site = site();
        try {
            // This path grants WRITE_EXTERNAL_STORAGE, whereas convert grants READ.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            util.AppPrefs.setOnboardingShown(RuntimeEnvironment.getApplication(), true);
            // A VIEW intent with an http URI imitates opening a link with the app, so conversion
            // starts from the launch intent without the dialog.
            RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://127.0.0.1:" + site.getAddress().getPort() + "/tides.html"))).setup().get();
            TabbedHostFragment viewer = (TabbedHostFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
            waitFor(() -> viewer.E().x());

            assertEquals(pdf(), viewer.E().aR());
            assertEquals("Tide tables.pdf", RecordingMainActivity.tabTitle(activity, 0));
            assertEquals(1, viewer.E().A().getPageCount());
            assertPageText();
        } finally {
            site.stop(0);
        }
    }

    @Test
    public void anAddressThatAnswersNothingShowsTheError() throws Exception {
        int port;
        // Opening and then closing a socket on port 0 yields a port that was free and now has no
        // listener, so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        RecordingMainActivity activity = convert("http://127.0.0.1:" + port + "/");
        // The test waits for any toast, then checks below that it is the conversion error.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Could not convert webpage.", ShadowToast.getTextOfLatestToast());
        // A failed conversion must not open anything.
        assertTrue(activity.opened.isEmpty());
    }
}

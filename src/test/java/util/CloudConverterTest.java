/*
 * Drives the online conversion path end to end against a local ConversionServer: setUp starts the
 * server and points all three cloud conversion URLs at it, and tearDown stops it after each test.
 * The convert helper opens a file with a VIEW intent, accepts the cloud offer dialog, waits for
 * the notification that follows and builds a new activity from that notification's content intent.
 * Each test then checks what the rebuilt activity did. A text file and a PNG end up as PDFs under
 * the Downloads folder and are opened, while a conversion the server fails leads to the failure
 * dialog and nothing opened.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.waitFor;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import servers.ConversionServer;
import viewer.RecordingMainActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudConverterTest {

    private ConversionServer server;
    /**
     * Public Downloads directory of the test environment's storage; the tests expect converted
     * PDFs in its Docsy/Converted Documents subfolder.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    @Before
    public void setUp() throws Exception {
        // A new server is started before each test and stopped in tearDown, so each test works
        // with its own server instance.
        server = ConversionServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // These preferences are written before convert builds any activity, so the activity has
        // them from its first start.
        AppPrefs.setOnboardingShown(context, true);
        // The general, upload and download conversion URLs all point at the same local server, so
        // every step of the conversion reaches it.
        AppPrefs.setCloudConversionUrl(context, server.getUrl());
        AppPrefs.setCloudConversionUploadUrl(context, server.getUrl());
        AppPrefs.setCloudConversionDownloadUrl(context, server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the file in the viewer from the app's start; the engine cannot convert it, so the tab
     * offers the online conversion, which is chosen. Then opens the app from the notification that
     * follows.
     */
    private RecordingMainActivity convert(File file, String notificationTitle) throws Exception {
        // setup() takes the activity through create, start and resume, so the VIEW intent has been
        // handled before the offer dialog is looked up.
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        RecordingMainActivity.idle();
        // The latest dialog must be the cloud offer; if another dialog came last, the message
        // check below fails.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.open_universal_failed_cloud_offer),
                ((TextView) offer.findViewById(android.R.id.message)).getText().toString());
        // Accepting the offer is what starts the conversion; its result is only seen through a
        // notification, so the notification list is polled until it is no longer empty.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

        // Only the first notification is checked, and its title tells success from failure,
        // because each test passes the title it expects.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(notificationTitle, notification.extras.getString(Notification.EXTRA_TITLE));
        // from Android 8 a notification without a channel is not shown
        assertNotNull(notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // The notification's PendingIntent holds the intent that reopens the app; building a
        // second activity from it models the user tapping the notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        return Robolectric.buildActivity(RecordingMainActivity.class, reopen).setup().get();
    }

    @Test
    public void aTextFileIsConvertedAndTheNotificationOpensThePdf() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        // The two lines are searched for later in the text extracted from the converted PDF.
        Files.write(notes.toPath(), "Shopping list\nmilk and bread".getBytes());

        RecordingMainActivity activity = convert(notes, "Conversion done");
        waitFor(() -> !activity.opened.isEmpty());

        // The output is named after the source with its extension replaced, so notes.txt becomes
        // notes.pdf in the converted documents folder.
        File pdf = new File(downloads, "Docsy/Converted Documents/notes.pdf");
        // opened records strings of the form "file " plus an absolute path, so its first entry
        // shows which file the reopened activity opened.
        assertEquals("file " + pdf.getAbsolutePath(), activity.opened.get(0));
        // Idled again before the tab title is read, because opened can already be filled when
        // waitFor returns while the tab is not yet titled.
        RecordingMainActivity.idle();
        assertEquals("notes.pdf", RecordingMainActivity.tabTitle(activity, 0));
        try (PDDocument document = Loader.loadPDF(pdf)) {
            String text = new PDFTextStripper().getText(document);
            // The extracted text is the failure message, so a mismatch prints what the PDF
            // actually contains.
            assertTrue(text, text.contains("Shopping list") && text.contains("milk and bread"));
        }
    }

    @Test
    public void anImageIsConvertedToAPageOfItsSize() throws Exception {
        // A 40 by 30 pixel image filled with pure red, so that both the page size and one pixel
        // colour can be checked in the PDF.
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = red.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 40, 30);
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
        ImageIO.write(red, "png", photo);

        RecordingMainActivity activity = convert(photo, "Conversion done");
        waitFor(() -> !activity.opened.isEmpty());

        File pdf = new File(downloads, "Docsy/Converted Documents/photo.pdf");
        assertEquals("file " + pdf.getAbsolutePath(), activity.opened.get(0));
        try (PDDocument document = Loader.loadPDF(pdf)) {
            // A page of the image's size means a media box 40 wide for 40 pixels; the delta of 0
            // demands an exact match.
            assertEquals(40, document.getPage(0).getMediaBox().getWidth(), 0);
            // Takes whichever XObject the page names first, which the cast requires to be the
            // embedded image.
            PDImageXObject image = (PDImageXObject) document.getPage(0).getResources()
                    .getXObject(document.getPage(0).getResources().getXObjectNames().iterator().next());
            // Samples the centre pixel (20, 15); masking with 0xFFFFFF drops the alpha byte, so
            // only the colour is compared with pure red, 0xFF0000.
            assertEquals(0xFF0000, image.getImage().getRGB(20, 15) & 0xFFFFFF);
        }
    }

    @Test
    public void aConversionTheServerFailsShowsTheFailedDialog() throws Exception {
        File letter = new File(Environment.getExternalStorageDirectory(), "letter.docx");
        // Plain text saved under a .docx name, so the file is not a real Word document and the
        // server's conversion fails.
        Files.write(letter.toPath(), "not a word document".getBytes());

        RecordingMainActivity activity = convert(letter, "Conversion failed");
        // The failure dialog appears after the reopened activity starts, so the test polls until
        // the latest dialog exists and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.open_universal_cloud_convert_unknown_error), message.getText().toString());
        // A failed conversion must leave opened empty.
        assertTrue(activity.opened.isEmpty());
    }
}

/*
 * Drives the viewer's document menu end to end against a three-page PDF that setUp writes into a
 * Docs folder on the emulated external storage, with a note on its first page and one embedded
 * file. Each test starts the activity and opens the file through the Folders list, then picks menu
 * items. Export actions open a folder picker, which chooseFolder accepts before returning to the
 * first tab for the next action. Results are checked by loading the written files with PDFBox, and
 * in-place edits are checked after waitForAutoSave advances the looper clock. Other tests make the
 * file read-only, damaged or unsaveable, or put it on a full device, and check which dialog
 * appears.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.idle;
import static viewer.RecordingMainActivity.names;
import static viewer.RecordingMainActivity.show;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;

import util.AppPrefs;

/**
 * The document actions from the viewer's menu, from the app's start; each result read back with PDFBox.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentActionsTest {

    /**
     * Holds the fixture file, and the exports chosen through chooseFolder land here too, each
     * looked up by the name the app gives it, such as report-Copy.pdf.
     */
    private File docs;
    private File doc;
    /**
     * Set by open, or directly in the out-of-space test; menu and chooseFolder act on whichever
     * activity it holds.
     */
    private RecordingMainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Marking onboarding as seen makes the activity start on the home screen instead of the
        // onboarding pages, and the granted read permission lets the Folders screen list the Docs
        // folder.
        AppPrefs.setOnboardingShown(RuntimeEnvironment.getApplication(), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Created before each test so the Folders list shows Docs; mkdirs returns quietly if it
        // already exists.
        docs = new File(android.os.Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        doc = new File(docs, "report.pdf");
        // Three US Letter pages; only page 1 gets the image and only page 1 gets the note, so
        // later checks can tell the pages apart.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                // plain (uncompressed) content: a box, and on page 1 a detailed image drawn small
                try (PDPageContentStream cs = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.OVERWRITE, false)) {
                    // A 200 by 100 rectangle from (100,100) to (300,200); on page 2 it is the only
                    // drawn content, which is why the crop test expects exactly that box there.
                    cs.addRect(100, 100, 200, 100);
                    cs.fill();
                    if (i == 0) {
                        BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
                        Random noise = new Random(1);
                        for (int x = 0; x < 600; x++) {
                            for (int y = 0; y < 600; y++) {
                                // Red rises across the width and blue is seeded noise: shifts bind
                                // looser than multiplication, so x = 300 gives 300*255/600 = 127
                                // in bits 16 to 23, ORed with a blue value from 0 to 63. The fixed
                                // seed makes the pixels the same on every run.
                                image.setRGB(x, y, x * 255 / 600 << 16 | noise.nextInt(64));
                            }
                        }
                        // 600 by 600 pixels stored losslessly but drawn in a 100 by 60 point box,
                        // so the image dominates the file's size; the reduce-size test relies on
                        // that for its fourfold shrink.
                        cs.drawImage(LosslessFactory.createFromImage(document, image), 150, 120, 100, 60);
                    }
                }
            }
            PDAnnotationText note = new PDAnnotationText();
            note.setContents("note one");
            // Occupies x 50 to 70 and y 700 to 720; the crop test expects page 1's box to reach y
            // 720, the note's top edge.
            note.setRectangle(new PDRectangle(50, 700, 20, 20));
            document.getPage(0).getAnnotations().add(note);
            // One embedded file, notes.txt, registered in the catalog's names tree so the
            // export-attachment action has something to extract.
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("notes.txt");
            spec.setEmbeddedFile(new PDEmbeddedFile(document, new ByteArrayInputStream("attached text".getBytes())));
            PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
            files.setNames(Collections.singletonMap("notes.txt", spec));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
            names.setEmbeddedFiles(files);
            document.getDocumentCatalog().setNames(names);
            // Written afresh before every test, so edits made in one test never reach another.
            document.save(doc);
        }
    }

    /**
     * The app started, the file clicked in Folders.
     */
    private void open() {
        // setup runs the activity through create, start and resume; the Folders tab is then shown
        // and two rows clicked, first the folder, then the file, which the viewer opens in its
        // first tab.
        activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_folders);
        click(activity, names(activity).indexOf("Docs"));
        click(activity, names(activity).indexOf("report.pdf"));
    }

    /**
     * Clicks the item as if chosen from the options menu, then runs the main looper so the dialog
     * or picker it posts is showing before the test looks for it.
     */
    private void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    /**
     * Chooses the folder the picker shows (the file's), then goes back to the file's tab (the
     * result opens in a tab of its own).
     */
    private void chooseFolder() {
        // The picker lives in the viewer fragment's child fragment manager under this tag; after
        // the choice the export opens its own tab, so tab 0 is reselected to keep later menu picks
        // aimed at report.pdf.
        DialogFragment picker = (DialogFragment) ViewerTest.viewer(activity).getChildFragmentManager().findFragmentByTag("folder_picker_dialog");
        picker.getView().findViewById(R.id.picker_choose_folder).performClick();
        idle();
        ((TabLayout) activity.findViewById(R.id.doc_tabs)).getTabAt(0).select();
        idle();
    }

    /**
     * Robolectric's most recently shown alert dialog, whichever screen created it; the password
     * dialog is a support-library dialog and is reached through its fragment instead.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click lets the button's handler and anything it posts finish before the
     * next step.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * The menu's edits pass the save-a-copy warning the first edit of a tab shows.
     */
    private void passSaveCopyWarning() {
        // A rotation serves as the first edit: it raises the warning, and the positive button
        // accepts it so later edits in the tab go through without it.
        menu(R.id.action_rotate_page);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
    }

    private void waitForAutoSave() {
        // Advances the main looper's clock by 31 seconds, running every task posted with a delay
        // up to that long; this is how the tests let the viewer write the edited file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void exportsCopiesFromTheMenu() throws Exception {
        open();
        // Each export names its file after the source plus a suffix: Copy, Flattened, Protected,
        // Reduced, Cropped and Summary.
        menu(R.id.action_save_copy);
        chooseFolder();
        try (PDDocument copy = Loader.loadPDF(new File(docs, "report-Copy.pdf"))) {
            assertEquals(3, copy.getNumberOfPages());
            assertEquals("note one", copy.getPage(0).getAnnotations().get(0).getContents());
        }

        menu(R.id.action_flatten);
        chooseFolder();
        try (PDDocument flat = Loader.loadPDF(new File(docs, "report-Flattened.pdf"))) {
            assertTrue(flat.getPage(0).getAnnotations().isEmpty());
            // the image, and the note's appearance drawn into the page
            int drawn = 0;
            // getXObjectNames returns an Iterable rather than a collection, so the names are
            // counted by walking them.
            for (COSName ignored : flat.getPage(0).getResources().getXObjectNames()) {
                drawn++;
            }
            assertEquals(2, drawn);
        }

        // Both fields get the same text so the dialog accepts it; the positive button then leads
        // to the folder picker like the other exports.
        menu(R.id.action_password);
        android.app.Dialog passwordDialog = ((DialogFragment) ViewerTest.viewer(activity).getChildFragmentManager()
                .findFragmentByTag("password_dialog")).getDialog();
        ((EditText) passwordDialog.findViewById(R.id.password)).setText("secret");
        ((EditText) passwordDialog.findViewById(R.id.password_confirm)).setText("secret");
        ((android.support.v7.app.AlertDialog) passwordDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        chooseFolder();
        File isProtected = new File(docs, "report-Protected.pdf");
        try {
            // Closing matters only if loading succeeds without the password; the expected path is
            // the exception below.
            Loader.loadPDF(isProtected).close();
            fail("opened without the password");
        } catch (InvalidPasswordException expected) {
            // only the password opens it
        }
        try (PDDocument unlocked = Loader.loadPDF(isProtected, "secret")) {
            assertEquals(3, unlocked.getNumberOfPages());
        }

        menu(R.id.action_reduce_size);
        chooseFolder();
        File reduced = new File(docs, "report-Reduced.pdf");
        // The reduced file must be under a quarter of the original: for a 400 KB source it must
        // stay below 100 KB, which the large image on page 1 makes possible.
        assertTrue(reduced.length() * 4 < doc.length());
        try (PDDocument smaller = Loader.loadPDF(reduced)) {
            assertEquals(3, smaller.getNumberOfPages());
        }

        // The expected boxes are the bounds of what each page shows, and the 0.5 tolerance absorbs
        // rounding of the boxes' float coordinates.
        menu(R.id.action_crop);
        chooseFolder();
        try (PDDocument cropped = Loader.loadPDF(new File(docs, "report-Cropped.pdf"))) {
            PDRectangle box = cropped.getPage(1).getCropBox();
            assertEquals(100, box.getLowerLeftX(), 0.5);
            assertEquals(100, box.getLowerLeftY(), 0.5);
            assertEquals(300, box.getUpperRightX(), 0.5);
            assertEquals(200, box.getUpperRightY(), 0.5);
            // page 1's note is inside its box
            assertEquals(720, cropped.getPage(0).getCropBox().getUpperRightY(), 0.5);
        }

        // The summary is a new PDF of text, which must list the note under its page number.
        menu(R.id.action_annotation_summary);
        chooseFolder();
        try (PDDocument summary = Loader.loadPDF(new File(docs, "report-Summary.pdf"))) {
            String text = new PDFTextStripper().getText(summary);
            assertTrue(text, text.contains("Page 1") && text.contains("Text: note one"));
        }

        // The attachment is written into the chosen folder under its embedded name, and then a
        // share chooser is started.
        menu(R.id.action_export_attachment);
        chooseFolder();
        assertEquals("attached text", new String(Files.readAllBytes(new File(docs, "notes.txt").toPath())));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void addsDeletesAndRotatesPagesFromTheMenu() throws Exception {
        open();
        // Clears the first-edit warning so the next menu picks apply straight away.
        passSaveCopyWarning();
        menu(R.id.action_add_page);
        // The new blank page is inserted after the current page 1 and becomes current, so the
        // indicator reads page 2 of 4.
        assertEquals("Page 2 of 4", ViewerTest.pageIndicator(activity));
        menu(R.id.action_rotate_page);
        waitForAutoSave();
        try (PDDocument saved = Loader.loadPDF(doc)) {
            assertEquals(4, saved.getNumberOfPages());
            assertEquals(90, saved.getPage(1).getRotation());
            // Index 1 is the added page: turned by the second rotate and blank, with no content
            // stream.
            assertFalse(saved.getPage(1).hasContents());
        }

        menu(R.id.action_next_page);
        menu(R.id.action_delete_page);
        // From page 2, next goes to page 3, an original page, and deleting it leaves the last page
        // current: 3 of 3.
        assertEquals("Page 3 of 3", ViewerTest.pageIndicator(activity));
        waitForAutoSave();
        try (PDDocument saved = Loader.loadPDF(doc)) {
            assertEquals(3, saved.getNumberOfPages());
            // The added page's rotation and page 1's note both survive the deletion and the second
            // save.
            assertEquals(90, saved.getPage(1).getRotation());
            assertEquals("note one", saved.getPage(0).getAnnotations().get(0).getContents());
        }
    }

    @Test
    public void anEditOfAReadOnlyFileShowsTheReadOnlyDialog() throws Exception {
        // setWritable returns false if the flag could not be changed, which would leave the dialog
        // check meaningless.
        assertTrue(doc.setWritable(false));
        open();
        menu(R.id.action_rotate_page);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.document_read_only_warning_title), shadowOf(dialog).getTitle().toString());
        // the file stays as it was, and the dialog offers to save a copy
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting the dialog opens the same folder picker as Save copy, which names the result
        // report-Copy.pdf.
        chooseFolder();
        try (PDDocument copy = Loader.loadPDF(new File(docs, "report-Copy.pdf"))) {
            // Rotation 0 in the copy shows the rotate that raised the dialog was not applied to
            // it.
            assertEquals(0, copy.getPage(0).getRotation());
        }
    }

    @Test
    public void anEditOfADamagedFileShowsTheDamagedDialogAndSavesASoundCopy() throws Exception {
        // the cross-reference offset points nowhere: the file opens only rebuilt
        String text = new String(Files.readAllBytes(doc.toPath()), StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char and back, so everything before the last startxref
        // is rewritten byte for byte and only the trailer changes.
        Files.write(doc.toPath(), (text.substring(0, text.lastIndexOf("startxref")) + "startxref\n7\n%%EOF\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        open();
        menu(R.id.action_rotate_page);
        AlertDialog dialog = latestDialog();
        // The title tells this dialog apart from the read-only and cannot-save ones that the same
        // rotate can raise.
        assertEquals(activity.getString(R.string.document_corrupted_warning_title), shadowOf(dialog).getTitle().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        chooseFolder();
        // parse(false) turns lenient parsing off, so the copy must have a valid cross-reference
        // table; a copy repeating the broken trailer would fail here.
        try (PDDocument copy = new PDFParser(new RandomAccessReadBufferedFile(new File(docs, "report-Copy.pdf"))).parse(false)) {
            assertEquals(3, copy.getNumberOfPages());
        }
    }

    @Test
    public void anEditOnAFullDeviceShowsTheOutOfSpaceDialogEachTime() throws Exception {
        // the device's storage: a volume with no room left (procfs has none)
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc"));
        // Opens the file straight from a view intent instead of the Folders list, since the
        // external storage root now points elsewhere.
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        shortcut.setDataAndType(Uri.parse(doc.getPath()), "application/pdf");
        activity = Robolectric.buildActivity(RecordingMainActivity.class, shortcut).setup().get();
        idle();
        AlertDialog previous = null;
        // Two rounds show the dialog is built anew for every failed edit: on the first pass
        // previous is null, on the second it is the dismissed first dialog.
        for (int i = 0; i < 2; i++) {
            menu(R.id.action_rotate_page);
            AlertDialog dialog = latestDialog();
            assertNotSame(previous, dialog);
            assertEquals(activity.getString(R.string.document_cannot_save_out_of_space), shadowOf(dialog).getMessage().toString());
            press(dialog, DialogInterface.BUTTON_POSITIVE);
            previous = dialog;
        }
    }

    @Test
    public void aFailedSaveShowsTheCannotSaveDialogWhichContactsSupport() throws Exception {
        open();
        passSaveCopyWarning();
        menu(R.id.action_rotate_page);
        // the file's folder is gone: the save fails
        assertTrue(doc.delete() && docs.delete());
        // The save pending after the second rotate runs now and fails; the next edit reports it.
        waitForAutoSave();
        menu(R.id.action_rotate_page);
        AlertDialog dialog = latestDialog();
        assertEquals(activity.getString(R.string.document_cannot_save_error_title), shadowOf(dialog).getTitle().toString());
        // The negative button is the support-contact choice; it starts a chooser wrapping an email
        // intent.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        // Only the body's leading text is checked, and the email must carry no attached stream.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("2 | "));
        assertFalse(email.hasExtra(Intent.EXTRA_STREAM));
    }
}

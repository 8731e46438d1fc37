/*
 * Exercises the document viewer through RecordingMainActivity built by Robolectric. PDFBox writes
 * the PDFs into a Docs folder on external storage. The files are opened from Folders, from Recent,
 * from a pinned shortcut or from a VIEW intent. The test then reads the tab strip, the page
 * indicator and the dialogs the viewer shows. setUp has to run before any activity is built,
 * because it marks onboarding as shown, grants storage reading and creates the folder that the pdf
 * helpers write into. pdf, viewer and pageIndicator are static and package-visible, so any test in
 * the package can call them.
 */
package viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static viewer.RecordingMainActivity.click;
import static viewer.RecordingMainActivity.idle;
import static viewer.RecordingMainActivity.names;
import static viewer.RecordingMainActivity.show;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.utils.ao;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.AppPrefs;

/**
 * The viewer's jobs, from the app's start: a file clicked in Folders opens in a tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /**
     * Docs on external storage, created in setUp. Each test's PDFs are written here, and folders()
     * navigates into it by name.
     */
    private File docs;

    @Before
    public void setUp() {
        // The preference and the permission are both set on the application before any activity is
        // built, so the first setup() already sees them.
        AppPrefs.setOnboardingShown(RuntimeEnvironment.getApplication(), true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        docs = new File(android.os.Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
    }

    /**
     * Unencrypted form: a null password skips protect().
     */
    static File pdf(File folder, String name, int pages) throws Exception {
        return pdf(folder, name, pages, null);
    }

    /**
     * A PDF of blank pages, encrypted when a password is given.
     */
    static File pdf(File folder, String name, int pages, String password) throws Exception {
        File file = new File(folder, name);
        // try-with-resources closes the PDDocument after save. The pages are A4 and carry no
        // content, so files made here differ only in page count and encryption.
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage(PDRectangle.A4));
            }
            if (password != null) {
                // The given password is the user password, which is needed to open the file.
                // "owner" is the owner password, and a default AccessPermission is passed.
                document.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            }
            document.save(file);
        }
        return file;
    }

    /**
     * The app started, Folders shown, in the folder of the test's files.
     */
    private RecordingMainActivity folders() {
        // setup() brings the activity up to resumed. The Docs row is clicked at the index of its
        // displayed name rather than at a fixed position.
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class).setup().get();
        show(activity, R.id.nav_folders);
        click(activity, names(activity).indexOf("Docs"));
        return activity;
    }

    static TabbedHostFragment viewer(RecordingMainActivity activity) {
        // Looked up by the fragment tag "viewer" in the activity's support fragment manager.
        return (TabbedHostFragment) activity.getSupportFragmentManager().findFragmentByTag("viewer");
    }

    /**
     * The current tab's "page n of m".
     */
    static String pageIndicator(RecordingMainActivity activity) {
        return ((TextView) viewer(activity).E().getView().findViewById(R.id.page_number_indicator)).getText().toString();
    }

    private static TabLayout tabs(Activity activity) {
        return activity.findViewById(R.id.doc_tabs);
    }

    private static String tabTitle(Activity activity, int index) {
        // Tabs use a custom view, so the title is read from its tab_title TextView rather than
        // from the Tab's own text.
        return ((TextView) tabs(activity).getTabAt(index).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    private static void menu(Activity activity, int itemId) {
        // The menu click goes through the shadow. idle() follows so that the page change or dialog
        // it triggers is in place before the caller asserts.
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    @Test
    public void opensAThreePageFileInTabsAndMovesThroughItsPages() throws Exception {
        // Three pages are needed so that next, previous and go-to each land on a different page.
        pdf(docs, "three.pdf", 3);
        pdf(docs, "two.pdf", 2);
        RecordingMainActivity activity = folders();

        click(activity, names(activity).indexOf("three.pdf"));
        assertEquals("three.pdf", tabTitle(activity, 0));
        assertEquals("Page 1 of 3", pageIndicator(activity));

        menu(activity, R.id.action_next_page);
        assertEquals("Page 2 of 3", pageIndicator(activity));
        menu(activity, R.id.action_previous_page);
        assertEquals("Page 1 of 3", pageIndicator(activity));
        // The go-to dialog's android.R.id.edit field takes a one-based number, so "3" is the last
        // page.
        menu(activity, R.id.action_go_to_page);
        AlertDialog goTo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) goTo.findViewById(android.R.id.edit)).setText("3");
        goTo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Page 3 of 3", pageIndicator(activity));

        // Zoom only has to grow, not reach a set level, so the check compares against the value
        // read just before.
        PDFViewCtrl view = viewer(activity).E().A();
        double zoom = view.getZoom();
        menu(activity, R.id.action_zoom_in);
        assertTrue(view.getZoom() > zoom);

        // Back leaves the viewer for Folders while the first tab stays open. Opening two.pdf
        // therefore adds a second tab at index 1 and shows it.
        activity.onBackPressed();
        click(activity, names(activity).indexOf("two.pdf"));
        assertEquals(2, tabs(activity).getTabCount());
        assertEquals("two.pdf", tabTitle(activity, 1));
        assertEquals("Page 1 of 2", pageIndicator(activity));

        // Closing the second tab through its tab_close button must fall back to the first tab,
        // which kept page 3 from the go-to above.
        tabs(activity).getTabAt(1).getCustomView().findViewById(R.id.tab_close).performClick();
        idle();
        assertEquals(1, tabs(activity).getTabCount());
        assertEquals("Page 3 of 3", pageIndicator(activity));

        activity.onBackPressed();
        // Recent lists the most recently opened file first: two.pdf was opened after three.pdf.
        show(activity, R.id.nav_recent);
        assertEquals(Arrays.asList("two.pdf", "three.pdf"), names(activity));
        // opened again from Recent, its tab still open, the file goes on top
        click(activity, 1);
        activity.onBackPressed();
        show(activity, R.id.nav_recent);
        assertEquals(Arrays.asList("three.pdf", "two.pdf"), names(activity));
    }

    @Test
    public void thumbnailsGoToAPageAndTheOutlineListsBookmarksAndAnnotations() throws Exception {
        // The file is built here instead of with pdf() so that it can carry an outline and an
        // annotation.
        File file = new File(docs, "outline.pdf");
        try (PDDocument document = new PDDocument()) {
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 0; i < 3; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                // Bookmarks are added for pages 1 and 3 only, since index 1 is page 2. The outline
                // list therefore has two entries, and page 2 is left for the note.
                if (i != 1) {
                    PDPageFitDestination destination = new PDPageFitDestination();
                    destination.setPage(page);
                    PDOutlineItem item = new PDOutlineItem();
                    item.setTitle("Chapter at page " + (i + 1));
                    item.setDestination(destination);
                    outline.addLast(item);
                }
            }
            document.getDocumentCatalog().setDocumentOutline(outline);
            // A text note on page 2 (index 1) at x 50, y 700, sized 20 by 20 points. The
            // annotations tab is expected to list it with its page number and contents.
            PDAnnotationText note = new PDAnnotationText();
            note.setContents("Check this");
            note.setRectangle(new PDRectangle(50, 700, 20, 20));
            document.getPage(1).getAnnotations().add(note);
            document.save(file);
        }
        RecordingMainActivity activity = folders();
        click(activity, names(activity).indexOf("outline.pdf"));

        menu(activity, R.id.action_thumbnails);
        DialogFragment thumbnails = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("thumbnails_fragment");
        RecyclerView tiles = thumbnails.getView().findViewById(R.id.thumbnails_grid);
        // The grid is measured and laid out by hand at 480 by 1600 so that view holders exist.
        // findViewHolderForAdapterPosition gives null for a position with no bound view.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        tiles.layout(0, 0, 480, 1600);
        assertEquals(3, tiles.getAdapter().getItemCount());
        // Tile labels are one-based: adapter position 2 reads "3", and clicking it moves the
        // viewer to page 3.
        assertEquals("3", ((TextView) tiles.findViewHolderForAdapterPosition(2).itemView).getText().toString());
        tiles.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("Page 3 of 3", pageIndicator(activity));

        menu(activity, R.id.action_outline);
        DialogFragment outline = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("bookmarks_dialog");
        TabLayout pages = outline.getView().findViewById(R.id.outline_tabs);
        assertEquals(Arrays.asList("Chapter at page 1", "Chapter at page 3"), items(outline));
        // Tab 1 of outline_tabs switches the content to annotations. idle() lets the list be
        // replaced before items() reads it.
        pages.getTabAt(1).select();
        idle();
        assertEquals(Arrays.asList("Page 2 · Text: Check this"), items(outline));
    }

    private static List<String> items(DialogFragment outline) {
        // The list is a ListFragment in outline_content under the dialog's child fragment manager.
        // Each row is compared through its item's toString(), so that string's format is part of
        // the check.
        ListAdapter adapter = ((ListFragment) outline.getChildFragmentManager().findFragmentById(R.id.outline_content)).getListAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    @Test
    public void sharesTheFileAndPinsAShortcutThatOpensIt() throws Exception {
        File file = pdf(docs, "pinned.pdf", 2);
        RecordingMainActivity activity = folders();
        click(activity, names(activity).indexOf("pinned.pdf"));

        menu(activity, R.id.action_share);
        // The started activity is a chooser, and the SEND intent to check is its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(ao.b((Context) activity, file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(activity, R.id.action_add_to_home_screen);
        // Shortcuts pinned through the platform ShortcutManager. The first one's label must be the
        // file name. A new activity built from its intent must reopen the file in tab 0 at page 1.
        List<ShortcutInfo> pinned = activity.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("pinned.pdf", pinned.get(0).getShortLabel().toString());
        RecordingMainActivity started = Robolectric.buildActivity(RecordingMainActivity.class, pinned.get(0).getIntent()).setup().get();
        idle();
        assertEquals("pinned.pdf", tabTitle(started, 0));
        assertEquals("Page 1 of 2", pageIndicator(started));
    }

    @Test
    public void anEncryptedFileOpensWithItsPasswordOnly() throws Exception {
        pdf(docs, "secret.pdf", 2, "right");
        RecordingMainActivity activity = folders();
        click(activity, names(activity).indexOf("secret.pdf"));

        // A wrong password must leave the document unloaded, so getDoc() is null. The second
        // typePassword finds the dialog by its tag again, so the wrong try must not remove it.
        typePassword(activity, "wrong");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(viewer(activity).E().A().getDoc());
        typePassword(activity, "right");
        assertEquals("Page 1 of 2", pageIndicator(activity));
    }

    private static void typePassword(RecordingMainActivity activity, String password) {
        // The password dialog is held by the viewer fragment's child fragment manager, not by the
        // activity's.
        DialogFragment dialog = (DialogFragment) viewer(activity).getChildFragmentManager().findFragmentByTag("tab_password_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.password)).setText(password);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aPathThatIsNotThereShowsTheOpenError() {
        Intent shortcut = new Intent(Intent.ACTION_VIEW);
        // Uri.parse of a bare path gives a Uri with no scheme. The file itself was never written.
        shortcut.setDataAndType(Uri.parse(new File(docs, "gone.pdf").getPath()), "application/pdf");
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class, shortcut).setup().get();
        idle();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("gone.pdf could not be opened.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        // Besides the error dialog, the activity's fragment_container must still be visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container).getVisibility());
    }

    @Test
    public void aContentUriFromAnotherAppOpens() throws Exception {
        File file = pdf(docs, "shared.pdf", 2);
        Uri uri = Uri.parse("content://com.example.files/documents/shared.pdf");
        // The shadow content resolver serves the file's bytes for a content Uri from another
        // package. The tab title must still come out as shared.pdf.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, "application/pdf");
        RecordingMainActivity activity = Robolectric.buildActivity(RecordingMainActivity.class, view).setup().get();
        idle();
        assertEquals("shared.pdf", tabTitle(activity, 0));
        assertEquals("Page 1 of 2", pageIndicator(activity));
    }
}

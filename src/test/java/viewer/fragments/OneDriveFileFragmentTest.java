/*
 * Runs the drive screen against a local drive server that serves a temporary folder, reading the
 * list and the breadcrumb bar straight from the views. setUp builds the folder tree, starts the
 * server, stores its URL in the app preferences, grants write permission and opens the screen from
 * the menu. Each test then polls with waitFor until the list reaches an expected state, because
 * the listing depends on the server's replies. tearDown stops the server that each setUp started.
 */
package viewer.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static viewer.OpeningMainActivity.waitFor;
import static viewer.RecordingMainActivity.click;

import android.Manifest;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import servers.OneDriveServer;
import util.AppPrefs;
import util.PrefsRecentFiles;
import viewer.OpeningMainActivity;

/**
 * The OneDrive screen from the main activity, against the local OneDrive server on a folder made here.
 */
@RunWith(RobolectricTestRunner.class)
public class OneDriveFileFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private OneDriveServer server;
    private File report;
    private OpeningMainActivity activity;

    @Before
    public void setUp() throws IOException {
        File drive = temp.newFolder("drive");
        write(new File(drive, "Docs/Sub/deep.pdf"), "deep");
        new File(drive, "Docs/Sub/Empty").mkdirs();
        write(new File(drive, "Docs/inside.pdf"), "inside");
        // report.pdf is a real two-page PDF so it can open in a tab; the other files only hold
        // short text.
        report = OpeningMainActivity.pdf(new File(drive, "report.pdf"), 2);
        write(new File(drive, "letter.docx"), "letter");
        write(new File(drive, "photo.png"), "photo");
        // Twelve files in Many give the scroll test more entries than one load of the listing.
        for (int i = 0; i < 12; i++) {
            write(new File(drive, "Many/page" + i + ".pdf"), "page");
        }
        // The second argument matches the five entries per load that the scroll test expects.
        server = OneDriveServer.start(drive, 5);
        AppPrefs.setOneDriveUrl(RuntimeEnvironment.getApplication(), server.url);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(OpeningMainActivity.class).setup().get();
        activity.chooseMenu(R.id.nav_onedrive);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signsInAndListsTheRoot() {
        // folders first; the files the viewer opens, PDFs and those it converts
        waitFor(() -> names().equals(Arrays.asList("Docs", "Many", "letter.docx", "photo.png", "report.pdf")));
        assertEquals(Arrays.asList("ROOT"), crumbs());
    }

    @Test
    public void goesIntoAFolderAndBackUpTheBreadcrumb() {
        waitFor(() -> names().contains("Docs"));
        click(activity, names().indexOf("Docs"));
        waitFor(() -> names().equals(Arrays.asList("Sub", "inside.pdf")));
        click(activity, 0);
        waitFor(() -> names().equals(Arrays.asList("Empty", "deep.pdf")));
        click(activity, 0);
        TextView empty = activity.findViewById(android.R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE
                && empty.getText().toString().equals(activity.getString(R.string.textview_empty_file_list)));
        // Crumb labels are the upper-cased folder names, one per level from the root.
        assertEquals(Arrays.asList("ROOT", "DOCS", "SUB", "EMPTY"), crumbs());

        activity.onBackPressed();
        waitFor(() -> names().equals(Arrays.asList("Empty", "deep.pdf")));
        // Crumb 0 is ROOT, so clicking it jumps straight back to the top listing.
        breadcrumbs().getChildAt(0).performClick();
        waitFor(() -> names().contains("Docs"));
    }

    @Test
    public void loadsTheRestOfALongFolderOnScroll() {
        waitFor(() -> names().contains("Many"));
        click(activity, names().indexOf("Many"));
        waitFor(() -> names().contains("page0.pdf") && names().size() == 5);
        // Trace: loaded 5 waits for 10 rows, loaded 10 waits for min(15, 12) = 12, and loaded 15
        // ends the loop.
        for (int loaded = 5; loaded < 12; loaded += 5) {
            // A list only 200 pixels high shows few rows, so a scroll of 1000 reaches the end of
            // the loaded rows and asks for the next load.
            list(200).scrollBy(0, 1000);
            // Copied into a local because the lambda can only capture an effectively final value.
            int before = loaded;
            waitFor(() -> names().size() == Math.min(before + 5, 12));
        }
        // Names sort as strings: page0, page1, page10, page11, then page2 up to page9, so the
        // twelfth row is page9.pdf.
        assertEquals("page9.pdf", names().get(11));
    }

    @Test
    public void theTypeFilterHidesOtherTypes() {
        waitFor(() -> names().contains("report.pdf"));
        activity.chooseMenu(R.id.menu_file_filter_docx);
        // The docx filter drops photo.png and report.pdf but keeps the folders.
        waitFor(() -> names().equals(Arrays.asList("Docs", "Many", "letter.docx")));
        activity.chooseMenu(R.id.menu_file_filter_image);
        // Choosing the image filter adds photo.png without dropping letter.docx, so the chosen
        // types combine while report.pdf stays hidden.
        waitFor(() -> names().equals(Arrays.asList("Docs", "Many", "letter.docx", "photo.png")));
    }

    @Test
    public void opensAFileDownloadedInATab() {
        waitFor(() -> names().contains("report.pdf"));
        click(activity, names().indexOf("report.pdf"));
        waitFor(() -> activity.tab() != null && activity.tab().A().getDoc() != null);
        assertEquals("report: Page 1 of 2", activity.shownTab());
        // Opening the download also puts report.pdf at the head of the recent files.
        assertEquals("report.pdf", PrefsRecentFiles.getInstance().a(activity).get(0).getFileName());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.screen_onedrive), activity.getTitle().toString());

        // a Word file goes the way of a local one: the engine can't take it, so the tab offers the online conversion
        click(activity, names().indexOf("letter.docx"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(activity.getString(R.string.open_universal_failed_cloud_offer),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void aFileEditedAndClosedGoesBackToTheServer() throws Exception {
        waitFor(() -> names().contains("report.pdf"));
        click(activity, names().indexOf("report.pdf"));
        waitFor(() -> activity.tab() != null && activity.tab().A().getDoc() != null);
        activity.editAndCloseTab();
        // Closing the edited tab must send the file back, which the test sees as the server's copy
        // reading a rotation of 90.
        waitFor(() -> OpeningMainActivity.rotation(report) == 90);
    }

    @Test
    public void signsOutAndInAgain() {
        // Five is the number of entries in the drive's root.
        waitFor(() -> names().size() == 5);
        activity.chooseMenu(R.id.menu_action_onedrive_logout);
        TextView empty = activity.findViewById(android.R.id.empty);
        assertEquals(activity.getString(R.string.textview_empty_login), empty.getText().toString());
        // Signed out, the list is hidden and the empty view carries the sign-in text; clicking
        // that view signs in again.
        assertEquals(View.INVISIBLE, list(2000).getVisibility());

        empty.performClick();
        waitFor(() -> names().size() == 5);
    }

    /**
     * Reads names only from rows that have a bound view holder with a file_name view, so rows not
     * yet laid out are skipped rather than failing.
     */
    private List<String> names() {
        RecyclerView list = list(2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            TextView name = holder == null ? null : holder.itemView.findViewById(R.id.file_name);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Measuring at 480 wide and the given height, then laying out, makes the RecyclerView bind
     * rows; without it findViewHolderForAdapterPosition may find none.
     */
    private RecyclerView list(int height) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return list;
    }

    private LinearLayout breadcrumbs() {
        return activity.findViewById(R.id.breadcrumb_bar_layout);
    }

    private List<String> crumbs() {
        List<String> crumbs = new ArrayList<>();
        for (int i = 0; i < breadcrumbs().getChildCount(); i++) {
            crumbs.add(((TextView) breadcrumbs().getChildAt(i).findViewById(R.id.crumbText)).getText().toString());
        }
        return crumbs;
    }

    /**
     * FileUtils creates missing parent folders, so nested paths such as Docs/Sub/deep.pdf need no
     * mkdirs.
     */
    private static void write(File file, String text) throws IOException {
        FileUtils.writeStringToFile(file, text, "UTF-8");
    }
}

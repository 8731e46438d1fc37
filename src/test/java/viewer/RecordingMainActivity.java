/*
 * Subclasses the main activity so tests can see what it was asked to open: each override appends a
 * line to opened, made of a route prefix and the file's path, and only a also calls the parent, so
 * the file really opens. The static helpers lay out the home list at a fixed size, read its row
 * names and click rows. Every action is followed by idling the main looper so posted work finishes
 * before the test checks results.
 */
package viewer;

import android.app.Activity;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvivik.pdfconverter.pdf.editor.R;
import com.soldebex.pdf.model.e_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/**
 * The main activity, recording the files its screens hand it to open (the viewer's part opens
 * them), and the helpers the home-screen tests drive it with.
 */
public class RecordingMainActivity extends CompleteReaderMainActivity {

    /**
     * Entries appear in call order, and tests compare them as strings.
     */
    public final List<String> opened = new ArrayList<>();
    /**
     * Set by onSupportActionModeStarted; act needs a mode to have started first.
     */
    public ActionMode actionMode;

    @Override
    public void a(File file, String password) {
        // The parent runs first, so the entry is added only after it returns normally.
        super.a(file, password);
        opened.add("file " + file.getAbsolutePath());
    }

    @Override
    public void grantAccess(e_2 document, String email) {
        // Unlike a, this override and the next two skip the parent and only record.
        opened.add("onedrive " + document.getAbsolutePath());
    }

    @Override
    public void revokeAccess(e_2 document, String email) {
        opened.add("drive " + document.getAbsolutePath());
    }

    @Override
    public void updateEmail(String path, String newEmail) {
        opened.add("dropbox " + path);
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        actionMode = mode;
    }

    public static void show(Activity activity, int navigationItem) {
        ((BottomNavigationView) activity.findViewById(R.id.home_navigation)).setSelectedItemId(navigationItem);
        idle();
    }

    public static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Measuring and laying out at 480 by 2000 pixels makes the RecyclerView bind view holders
        // for the rows that fit; without a layout findViewHolderForAdapterPosition finds nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * The names the list's rows show.
     */
    public static List<String> names(Activity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Relies on every adapter item fitting the 2000-pixel layout; a row beyond it has no
            // holder.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            names.add(((TextView) row.findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    public static void click(Activity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    public static void longClick(Activity activity, int position) {
        list(activity).findViewHolderForAdapterPosition(position).itemView.performLongClick();
        idle();
    }

    /**
     * Picks an item of the action mode's menu.
     */
    public void act(int itemId) {
        actionMode.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    public static File file(File folder, String name) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the nine-byte header line is written, not a complete PDF.
            out.write("%PDF-1.4\n".getBytes());
        }
        return file;
    }

    /**
     * The title of the viewer's tab.
     */
    public static String tabTitle(Activity activity, int index) {
        android.support.design.widget.TabLayout tabs = activity.findViewById(R.id.doc_tabs);
        return ((TextView) tabs.getTabAt(index).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (background work such as a download posts
     * its result to it); fails after 20 seconds.
     */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each idle, and the thread then sleeps 20 ms while
        // background threads post their results; after 20 seconds without the condition holding,
        // an AssertionError ends the wait.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }
}

/*
 * Checks the favourites store through a Robolectric application context. The first test uses the
 * shared instance from getInstance with one local entry and one Google Drive entry and checks the
 * fields and order of what comes back. The second test writes a list in the older format under the
 * "prefs_files" key and reads it with new stores. It shows that the readable entries come through,
 * that the old key is gone afterwards, and that a later store still finds them.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.soldebex.pdf.model.e_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import file.info.CloudFileInfo;

@RunWith(RobolectricTestRunner.class)
public class FavoriteFilesPrefsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void favouritesAreAddedListedAndRemoved() {
        FavoriteFilesPrefs favorites = FavoriteFilesPrefs.getInstance();
        // A local entry built from a File; a second object for the same path is built later to
        // test matching.
        CloudFileInfo local = new CloudFileInfo(2, new File("/sdcard/Docs/a.pdf"));
        CloudFileInfo drive = new CloudFileInfo(CloudFileInfo.FILE_TYPE_GDRIVE, "drive-id-1", "Report.pdf",
                false, 1, "me@example.com");

        favorites.d(context, local);
        favorites.d(context, drive);

        ArrayList<e_2> list = favorites.a(context);
        assertEquals(2, list.size());
        // The Drive entry, stored second, is listed first, so the latest entry comes back at the
        // top.
        CloudFileInfo first = (CloudFileInfo) list.get(0);
        assertEquals("drive-id-1", first.getAbsolutePath());
        assertEquals("Report.pdf", first.getName());
        assertEquals("me@example.com", first.getAccountName());
        assertEquals("/sdcard/Docs/a.pdf", list.get(1).getAbsolutePath());
        // A new object with the same path still matches, so the lookup compares content, not
        // object identity.
        assertTrue(favorites.a(context, new CloudFileInfo(2, new File("/sdcard/Docs/a.pdf"))));

        favorites.c(context, local);
        // After c is called with the local entry, a no longer finds it and only the Drive entry
        // remains.
        assertFalse(favorites.a(context, local));
        assertEquals(1, favorites.a(context).size());
    }

    @Test
    public void legacyListIsMovedIntoTheStoreOnce() {
        // An older version kept the list as one JSON array of short-key entries; the unreadable
        // element is skipped.
        SharedPreferences prefs = context.getSharedPreferences("prefs_favorite_files", Context.MODE_PRIVATE);
        // The two readable objects come back in their array order, local file first and Drive
        // entry second.
        prefs.edit().putString("prefs_files", "["
                + "{\"a\":2,\"b\":{\"path\":\"/sdcard/Docs/old.pdf\"},\"c\":true,\"d\":7},"
                + "\"not an entry\","
                + "{\"a\":4,\"f\":\"drive-id-2\",\"g\":\"Notes.pdf\",\"s\":1700000000000,\"t\":2048}"
                + "]").commit();

        // A new store rather than the shared instance, so the legacy key is read by a store that
        // has loaded nothing before.
        ArrayList<e_2> list = new FavoriteFilesPrefs().a(context);

        assertEquals(2, list.size());
        assertTrue(list.get(0) instanceof CloudFileInfo);
        assertEquals("/sdcard/Docs/old.pdf", list.get(0).getAbsolutePath());
        // The legacy entry holds no name, so "old.pdf" is taken from the last segment of its
        // stored path.
        assertEquals("old.pdf", list.get(0).getName());
        CloudFileInfo drive = (CloudFileInfo) list.get(1);
        assertEquals(CloudFileInfo.FILE_TYPE_GDRIVE, drive.getType());
        assertEquals("drive-id-2", drive.getAbsolutePath());
        assertEquals("Notes.pdf", drive.getName());
        // The legacy "t" value of 2048 comes back as the entry's cloud size.
        assertEquals(2048, drive.getCloudSize());
        // The legacy key is deleted after the first read, so the move happens only once.
        assertFalse(prefs.contains("prefs_files"));

        // Read back by a new store from the new format.
        ArrayList<e_2> again = new FavoriteFilesPrefs().a(context);
        // Another new store still finds both entries with the size kept, so they were written in
        // the current format before the old key was removed.
        assertEquals(2, again.size());
        assertEquals("/sdcard/Docs/old.pdf", again.get(0).getAbsolutePath());
        assertEquals(2048, ((CloudFileInfo) again.get(1)).getCloudSize());
    }
}

/*
 * Extends the c_2 file browser with a share action for favorite entries, thumbnails for cloud
 * entries, and open handling for entries of type 3, 4 and 10. onAttach requires the host activity
 * to implement CollabNavigator and CollabCallback. The first is registered with the base class and
 * used to open cloud entries, and the second receives the single entry chosen for sharing. Both
 * the multi-select action mode and the per-entry menu hide or refuse sharing for cloud entries.
 * onDetach drops the listener references again.
 */
package viewer.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

import com.soldebex.common.RecentlyUsedCache;
import com.soldebex.demo.widget.ImageViewTopCrop;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.s;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.util.ArrayList;

import app.listing.CloudFileListAdapter;
import util.AppAnalytics;
import util.FavoriteFilesPrefs;
import util.PrefsRecentFiles;
import util.ShareDialogs;
import viewer.collab.CollabCallback;
import viewer.collab.CollabNavigator;
import viewer.dialogs.FileSelectionFragment;

public class FavoriteFilesFragment extends com.soldebex.demo.navigation.c_2 {

    /**
     * Taken from the inflated addon menu and null until onCreateActionMode or the per-entry menu
     * has run, which is why onPrepareActionMode checks it.
     */
    MenuItem shareItem;
    /**
     * Set in onAttach and nulled in onDetach; a(e_2) calls it without a null check, so that method
     * must only run while attached.
     */
    protected CollabNavigator openListener;

    private CollabCallback shareListener;

    public static FavoriteFilesFragment newInstance() {
        return new FavoriteFilesFragment();
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // super builds the base menu first, then the addon menu is inflated into the same menu and
        // its share item is kept for the visibility updates below.
        super.onCreateActionMode(mode, menu);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.cab_fragment_favorite_view_addon, menu);
        shareItem = menu.findItem(R.id.action_favorite_online_collaboration);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        if (getActivity() == null) {
            return false;
        }
        super.onPrepareActionMode(mode, menu);
        // Share shows only for exactly one selected entry whose type isn't 1 and for whose name
        // ao.i is false. For example, two selected entries hide it, and so does an empty
        // selection.
        if (shareItem != null) {
            if (f.size() > 1) {
                shareItem.setVisible(false);
            } else if (f.isEmpty() || f.get(0).getType() == 1
                    || ao.i(f.get(0).getName())) {
                shareItem.setVisible(false);
            } else {
                shareItem.setVisible(true);
            }
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // When o exists, the first selected entry of type 3, 4 or 10 hides it and the method
        // returns at once; with no such entry, o is not touched here.
        if (o != null) {
            // cloud entries in the selection hide this action
            for (e_2 file :
                    f) {
                if (file.getType() == 3 || file.getType() == 4 || file.getType() == 10) {
                    o.setVisible(false);
                    return true;
                }
            }

        }
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        FragmentActivity activity = getActivity();
        // A missing or finishing activity, or an empty selection, returns false here, so super
        // never sees those clicks.
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (f.isEmpty()) {
            return false;
        }

        if (item.getItemId() == R.id.action_favorite_online_collaboration) {
            if (!f.isEmpty()) {
                // Only the first selected entry is checked, which fits share being visible for a
                // single entry only. Cloud types log an event and hand the cloud share error
                // message and title strings to ao.a; other types go to shareListener.
                if (f.get(0).getType() == 3 || f.get(0).getType() == 4 || f.get(0).getType() == 10) {
                    AppAnalytics.getInstance().logCategorizedEvent(1001, "Share clicked from Favorite Files Page - Cloud file", 10001);
                    ao.a(activity, R.string.cloud_connect_share_through_favorite_list_error_message, R.string.cloud_connect_share_through_favorite_list_error_title);
                } else {
                    shareListener.onSelected(f.get(0));
                    AppAnalytics.getInstance().logCategorizedEvent(1001, "Share clicked from Favorite Files Page", 10001);
                }
            }
            // a() runs after either branch and before super handles the same item.
            a();
        }

        super.onActionItemClicked(mode, item);
        return true;
    }

    @Override
    public boolean a(com.soldebex.demo.navigation.e_2 entry, Menu menu) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }
        // With no activity this returns false before super runs. After super, the addon menu is
        // inflated with the activity's inflater.
        super.a(entry, menu);
        MenuInflater inflater = activity.getMenuInflater();
        inflater.inflate(R.menu.cab_fragment_favorite_view_addon, menu);
        shareItem = menu.findItem(R.id.action_favorite_online_collaboration);

        // The share item is removed when g has file type 10, 3, 4 or 1, or when ao.i is true for
        // its file name; any other entry keeps it.
        if (g.getFileType() == 10 || g.getFileType() ==
                3 || g.getFileType() == 4 ||
                g.getFileType() == 1) {
            menu.removeItem(shareItem.getItemId());
        } else if (ao.i(g.getFileName())) {
            menu.removeItem(shareItem.getItemId());
        }

        return true;
    }

    @Override
    public void a(com.soldebex.demo.navigation.e_2 entry, ImageViewTopCrop thumb) {
        // super sets the default thumbnail first, and only types 3, 4 and 10 are changed here: 3
        // gets thumbnail_db, 4 thumbnail_gdrive and 10 thumbnail_onedrive, all with CENTER_INSIDE.
        super.a(entry, thumb);
        switch (g.getType()) {
            case 3:
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                thumb.setImageResource(R.drawable.thumbnail_db);
                break;
            case 4:
            case 10:
                thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                if (g.getType() == 4) {
                    thumb.setImageResource(R.drawable.thumbnail_gdrive);
                } else {
                    thumb.setImageResource(R.drawable.thumbnail_onedrive);
                }
                // a cached thumbnail replaces the placeholder
                String thumbPath = RecentlyUsedCache.b(g.getAbsolutePath());
                // A cached path for which ao.e holds is dropped, so the placeholder stays. A kept
                // path switches the view to MATRIX and goes to r.h.b with the entry's identifier.
                if (ao.e(thumbPath)) {
                    thumbPath = null;
                }
                if (thumbPath != null) {
                    thumb.setScaleType(ImageView.ScaleType.MATRIX);
                    r.h.b(0, g.getIdentifier(), thumbPath, thumb);
                }
                break;
        }
    }

    @Override
    public boolean a(com.soldebex.demo.navigation.e_2 entry, MenuItem menuItem) {
        // super runs before the activity and g checks, so it is called even when this method then
        // returns false.
        super.a(entry, menuItem);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        if (g == null) {
            return false;
        }

        int fileType = g.getType();
        if (menuItem.getItemId() == R.id.action_favorite_online_collaboration) {
            // Cloud types only log and show the error strings, while other types pass g to
            // shareListener. Any other item id also falls through to true.
            if (fileType == 3 || fileType == 4 || fileType == 10) {
                AppAnalytics.getInstance().logCategorizedEvent(1001, "Share clicked from Favorite File Page - Cloud file", 10001);
                ao.a(activity, R.string.cloud_connect_share_through_favorite_list_error_message, R.string.cloud_connect_share_through_favorite_list_error_title);
            } else {
                shareListener.onSelected(g);
                AppAnalytics.getInstance().logCategorizedEvent(1001, "Share clicked from Favorite File Page", 10001);
            }
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both casts must succeed or attaching ends in a ClassCastException. openListener is
        // registered through a(...) before shareListener is tried, so a host that lacks only
        // CollabCallback has already been registered when the throw happens.
        try {
            openListener = (CollabNavigator) context;
            a(openListener);

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + e.getClass().toString());
        }
        try {
            shareListener = (CollabCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + e.getClass().toString());
        }
    }

    @Override
    public void onDetach() {
        // Clears all three references taken in onAttach, including the base class registration
        // through a(null), so the detached fragment keeps no reference to the activity.
        super.onDetach();
        openListener = null;
        a((com.soldebex.demo.navigation.b.b_2) null);
        shareListener = null;
    }

    @Override
    protected s o() {
        return FavoriteFilesPrefs.getInstance();
    }

    @Override
    protected s n() {
        return PrefsRecentFiles.getInstance();
    }

    @Override
    protected com.soldebex.demo.b.c_2 b(ArrayList<e_2> uris, int source) {
        return FileSelectionFragment.newInstance(uris, source);
    }

    @Override
    protected com.soldebex.demo.navigation.adapters.FileBrowserAdapter c() {
        // The adapter is built from the base class fields e, w, k_3 and l, with this fragment
        // passed in.
        return new CloudFileListAdapter(getActivity(), e, w, k_3, this, l);
    }

    @Override
    protected void b(e_2 file) {
        // Shares one entry through ShareDialogs, passing the fields i and j and q_2 as the last
        // argument.
        ShareDialogs.showDialog(getActivity(), i, j, file, q_2);
    }

    @Override
    public void a(@NonNull e_2 entry) {
        // super.a always runs first. For types 10, 4 and 3, and only when ao.e is false for the
        // absolute path, c_2.a() gets a(8, d_2.a(entry, 3)). openListener is called after that:
        // grantAccess for type 10 and revokeAccess for type 4, both with the entry and an empty
        // string, and updateEmail for type 3 with the path and an empty string. Other types get
        // only super's handling.
        super.a(entry);
        com.soldebex.pdf.utils.c_2 toolInitializer;
        switch (entry.getType()) {
            case 10:
                if (!ao.e(entry.getAbsolutePath())) {
                    toolInitializer = com.soldebex.pdf.utils.c_2.a();
                    toolInitializer.a(8, com.soldebex.pdf.utils.d_2.a(entry, 3));
                    openListener.grantAccess(entry, "");
                }
                break;
            case 4:
                if (!ao.e(entry.getAbsolutePath())) {
                    toolInitializer = com.soldebex.pdf.utils.c_2.a();
                    toolInitializer.a(8, com.soldebex.pdf.utils.d_2.a(entry, 3));
                    openListener.revokeAccess(entry, "");
                }
                break;
            case 3:
                if (!ao.e(entry.getAbsolutePath())) {
                    toolInitializer = com.soldebex.pdf.utils.c_2.a();
                    toolInitializer.a(8, com.soldebex.pdf.utils.d_2.a(entry, 3));
                    openListener.updateEmail(entry.getAbsolutePath(), "");
                }
                break;
        }
    }
}

/*
 * Shows d_2 entries; the three BaseFileInfo overrides cast each item to d_2. The subtitle is
 * "parent/name" in search mode and the modified date otherwise, and a type 9 item with no parent
 * displays as type 7. For thumbnails, an e_2 is built from the d_2 path and name and cached per
 * adapter position in cachedEntries. That entry is reused until a different path turns up at that
 * position. The info button and the favorite indicator are both turned on at construction.
 */
package com.soldebex.demo.navigation.adapters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

import com.soldebex.pdf.model.BaseFileInfo;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ThumbnailLoader;
import com.soldebex.pdf.utils.ThumbnailLoaders;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class RecentFileAdapter extends BaseFileAdapter {

    /**
     * Keyed by adapter position, not by file. An entry is valid only while its absolute path
     * equals the path of the item now bound at that position.
     */
    private SparseArray<e_2> cachedEntries;

    @Override
    public CharSequence getSubtitle(BaseFileInfo item) {
        return getSubtitle((d_2) item);
    }

    @Override
    protected boolean loadThumbnail(int position, BaseFileInfo item) {
        return loadThumbnail(position, (d_2) item);
    }

    @Override
    public int getViewType(BaseFileInfo item) {
        return getDisplayType((d_2) item);
    }

    public RecentFileAdapter(Context context, ArrayList recentList,
            Object listener, int maxProgress, AdapterListener mAdapterListener, ItemSelectionHelper mSelectionMode) {
        super(context, recentList, listener, maxProgress, mAdapterListener, mSelectionMode);
        cachedEntries = new SparseArray<>();
        setShowInfoButton(true);
        setShowFavoriteIndicator(true);
    }

    public int getDisplayType(d_2 item) {
        int type = item.getFileType();
        if (type == 9 && item.getParent() == null) {
            type = 7;
        }
        return type;

    }

    public CharSequence getSubtitle(d_2 item) {
        CharSequence subtitle;
        if (isInSearchMode()) {
            // Joined with "/": parent "/sdcard/Docs" and name "a.pdf" give "/sdcard/Docs/a.pdf".
            subtitle = item.getParentPath() + "/" + item.getFileName();
        } else {
            subtitle = item.getModifiedDate();
        }
        return subtitle;
    }

    protected ThumbnailLoader getLoader() {
        return ThumbnailLoaders.getDefault();
    }

    protected boolean loadThumbnail(int position, d_2 file) {
        boolean result = false;
        e_2 entry = cachedEntries.get(position);
        // When a position now holds a different file, the old entry is dropped so a fresh one
        // replaces it below.
        if (entry != null && !entry.getAbsolutePath().equals(file.getAbsolutePath())) {
            entry = null;
        }
        if (entry == null) {
            // Built with type 6 plus the file's path and name. The entry is cached even when there
            // is no context to load with.
            entry = new e_2(6, file.getAbsolutePath(),
                    file.getFileName(), false, 1);
            cachedEntries.put(position, entry);
        }
        Context context = getContext();
        if (context != null) {
            result = getLoader().loadThumbnail(context, entry);
        }
        return result;
    }
}

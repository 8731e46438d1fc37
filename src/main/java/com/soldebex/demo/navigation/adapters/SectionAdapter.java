/*
 * Binds e_2 items in which the item's own isHeader flag marks header rows. Thumbnails go straight
 * to the loader from getLoader, with false returned when there is no context.
 */
package com.soldebex.demo.navigation.adapters;

import android.content.Context;

import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ThumbnailLoader;
import com.soldebex.pdf.utils.ThumbnailLoaders;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.util.ArrayList;
import java.util.List;

public class SectionAdapter extends BaseFileAdapter<e_2> {

    private static final String TAG = "com.soldebex.demo.navigation.a.g";

    public SectionAdapter(Context context, ArrayList<e_2> mFileList,
            Object listener, int maxProgress, AdapterListener mAdapterListener, ItemSelectionHelper mSelectionMode) {
        super(context, (ArrayList) mFileList, listener, maxProgress, mAdapterListener, mSelectionMode);
    }

    @Override
    public boolean isHeaderPosition(int pos) {
        List<e_2> items = getItems();
        // A null list, a negative position or one past the end counts as "not a header" instead of
        // throwing.
        if (items == null || pos < 0 || pos >= items.size() ) {
            return false;
        }
        e_2 item = items.get(pos);
        return item.isHeader();
    }

    protected ThumbnailLoader getLoader() {
        return ThumbnailLoaders.getDefault();
    }

    @Override
    public boolean loadThumbnail(int position, e_2 item) {
        boolean result = false;
        Context context = getContext();
        if (context != null) {
            result = getLoader().loadThumbnail(context, item);
        }

        return result;
    }
}

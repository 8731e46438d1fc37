/*
 * Extends the library RecentFileAdapter, passing every constructor argument to the base unchanged,
 * and overrides a() only to return FavoriteFilesPrefs' shared instance as the s the base class
 * asks for.
 */
package app.listing;

import android.content.Context;

import com.soldebex.pdf.utils.s;

import java.util.ArrayList;

import util.FavoriteFilesPrefs;

public class RecentFileListAdapter extends com.soldebex.demo.navigation.adapters.RecentFileAdapter {

    public RecentFileListAdapter(Context context, ArrayList<com.soldebex.pdf.model.d_2> files, Object document, int viewMode, com.soldebex.demo.navigation.adapters.BaseFileAdapter.AdapterListener itemListener, com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper multiSelectHelper) {
        super(context, files, document, viewMode, itemListener, multiSelectHelper);
    }

    @Override
    protected s a() {
        return FavoriteFilesPrefs.getInstance();
    }
}

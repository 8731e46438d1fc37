/*
 * Extends the library FileAdapter, passing the file list, view mode, listener and selection helper
 * to the base unchanged, and overrides a() so the base class gets FavoriteFilesPrefs' shared
 * instance as its s.
 */
package app.listing;

import android.content.Context;

import com.soldebex.pdf.utils.s;

import java.util.ArrayList;

import util.FavoriteFilesPrefs;

public class FolderListAdapter extends com.soldebex.demo.navigation.adapters.FileAdapter {

    public FolderListAdapter(Context context, ArrayList<com.soldebex.pdf.model.e_2> files, Object document, int viewMode, com.soldebex.demo.navigation.adapters.BaseFileAdapter.AdapterListener itemListener, com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper multiSelectHelper) {
        super(context, files, document, viewMode, itemListener, multiSelectHelper);
    }

    @Override
    protected s a() {
        return FavoriteFilesPrefs.getInstance();
    }
}

/*
 * Subclasses the base adapter only to return FavoriteFilesPrefs' shared instance from a(); every
 * constructor argument goes to the base unchanged.
 */
package app.listing;

import android.content.Context;

import com.soldebex.pdf.utils.s;

import util.FavoriteFilesPrefs;

public class DocumentListAdapter extends com.soldebex.demo.navigation.a.a_2 {
    public DocumentListAdapter(Context context, int viewMode, com.soldebex.demo.navigation.adapters.BaseFileAdapter.AdapterListener itemListener, com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper multiSelectHelper) {
        super(context, viewMode, itemListener, multiSelectHelper);
    }

    @Override
    protected s a() {
        return FavoriteFilesPrefs.getInstance();
    }

}

package app.listing;

import android.content.Context;

import com.soldebex.pdf.utils.s;

import java.util.ArrayList;

import util.FavoriteFilesPrefs;

/**
 * Folder list built on the base adapter. The a() override makes favorites come from
 * FavoriteFilesPrefs.
 */
public class FolderListAdapter extends com.soldebex.demo.navigation.a.g_2 {

    public FolderListAdapter(Context context, ArrayList<com.soldebex.pdf.model.e_2> files, Object document, int viewMode, com.soldebex.demo.navigation.a.c_2.a_2 itemListener, com.soldebex.pdf.widget.recyclerview.e_2 multiSelectHelper) {
        super(context, files, document, viewMode, itemListener, multiSelectHelper);
    }

    @Override
    protected s a() {
        return FavoriteFilesPrefs.getInstance();
    }
}

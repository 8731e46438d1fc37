// Stands in for the maker's demo library: what its lists of stored entries (j_2 recent files, c_2
// favourites) have in common; the entries may also be cloud files, which the screens open.
package com.soldebex.demo.navigation;

import android.content.Context;

import com.soldebex.demo.navigation.adapters.FileBrowserAdapter;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class StoredFileListFragment extends FileListFragment<e_2> implements FileBrowserAdapter.DragListener {

    /**
     * The chosen entries.
     */
    protected ArrayList<e_2> f = selected();
    /**
     * The entry of the file-info drawer.
     */
    protected e_2 g;
    protected ArrayList<e_2> e = items();
    protected Object w = lock();
    protected int k_3 = 0;
    protected ItemSelectionHelper l = selectionHelper();
    /**
     * The chosen files and folders handed to the share dialog.
     */
    protected ArrayList<e_2> i;
    protected ArrayList<e_2> j;

    /**
     * The stored list shown.
     */
    protected abstract s store();

    /**
     * Shares the entry (or the files of i and j, when there are).
     */
    protected abstract void b(e_2 file);

    /**
     * Ends the multi-select action mode.
     */
    public void a() {
        finishSelection();
    }

    /**
     * The hosting activity, which opens the files.
     */
    public void a(com.soldebex.demo.navigation.b.b_2 navigator) {
        setHost(navigator);
    }

    /**
     * Opens a local entry through the host; the screens open the cloud ones.
     */
    public void a(e_2 entry) {
        super.openItem(entry);
    }

    @Override
    protected void openItem(e_2 item) {
        a(item);
    }

    @Override
    protected List<e_2> loadItems() {
        return store().a(getActivity());
    }

    @Override
    protected s removeStore() {
        return store();
    }

    @Override
    protected boolean needsStoragePermission() {
        return false;
    }

    @Override
    protected void share(ArrayList<e_2> files, ArrayList<e_2> folders, e_2 item) {
        i = files;
        j = folders;
        b(item);
    }

    @Override
    public void c(int position) {
        g = adapter().getItem(position);
        super.c(position);
    }

    /**
     * Keeps the order of a dragged list.
     */
    @Override
    public void onListChanged() {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        s store = store();
        ArrayList<e_2> order = new ArrayList<>(e);
        for (int index = order.size() - 1; index >= 0; index--) {
            store.d(context, order.get(index));
        }
    }
}

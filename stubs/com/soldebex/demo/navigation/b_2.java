// Stands in for the maker's demo library: its external storage browser, the storage volumes and
// their folders and documents, as external entries (d_2).
package com.soldebex.demo.navigation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.demo.navigation.adapters.RecentFileAdapter;
import com.soldebex.demo.widget.FloatingMenu;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class b_2 extends FileListFragment<d_2> {

    /**
     * The "add" menu, with the webpage-to-PDF item.
     */
    protected FloatingMenu h;
    protected ArrayList<d_2> i = items();
    protected Object w = lock();
    protected int p = 0;
    protected ItemSelectionHelper q_2 = selectionHelper();

    /**
     * The folder shown; null for the list of volumes.
     */
    private d_2 mFolder;

    /**
     * The list's adapter.
     */
    protected abstract RecentFileAdapter a();

    @Override
    protected abstract com.soldebex.demo.navigation.c.a.b_2 a(View view);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        h = view.findViewById(R.id.fab_menu);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected BaseFileAdapter<d_2> createAdapter() {
        return a();
    }

    /**
     * The storage volumes (the roots of the app's external files folders), or the folder's
     * subfolders and documents by name.
     */
    @Override
    protected List<d_2> loadItems() {
        Context context = getActivity();
        ArrayList<d_2> entries = new ArrayList<>();
        if (mFolder == null) {
            for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
                if (dir != null) {
                    String path = dir.getAbsolutePath();
                    int app = path.indexOf("/Android/data/");
                    entries.add(new d_2(context, null, Uri.fromFile(new File(app > 0 ? path.substring(0, app) : path))));
                }
            }
            return entries;
        }
        for (d_2 entry : mFolder.listFiles()) {
            File file = entry.getFile();
            if (file.isDirectory() ? !file.getName().startsWith(".") : isDocument(file)) {
                entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<d_2>() {
            @Override
            public int compare(d_2 a, d_2 b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getFileName().compareToIgnoreCase(b.getFileName());
            }
        });
        return entries;
    }

    @Override
    protected CharSequence headerText() {
        return mFolder != null ? mFolder.getFile().getAbsolutePath() : null;
    }

    @Override
    protected int emptyText() {
        return R.string.folder_empty;
    }

    @Override
    protected int screenId() {
        return 4;
    }

    @Override
    protected boolean canShare() {
        return false;
    }

    @Override
    protected void share(ArrayList<d_2> files, ArrayList<d_2> folders, d_2 item) {
    }

    @Override
    protected boolean openFolder(d_2 folder) {
        mFolder = folder;
        reload();
        return true;
    }

    @Override
    protected boolean goUp() {
        if (mFolder == null) {
            return false;
        }
        mFolder = mFolder.getParent();
        reload();
        return true;
    }

    /**
     * Starts the webpage-to-PDF import.
     */
    protected void m() {
        startWebpageImport();
    }
}

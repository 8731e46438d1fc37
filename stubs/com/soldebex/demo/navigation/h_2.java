// Stands in for the maker's demo library: its all-documents list, every document found on the
// external storage, by name.
package com.soldebex.demo.navigation;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.demo.widget.FloatingMenu;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

public abstract class h_2 extends FileListFragment<e_2> implements com.soldebex.demo.navigation.b.d_2 {

    /**
     * The "add" menu, with the webpage-to-PDF item.
     */
    protected FloatingMenu d;
    protected int m_2 = 0;
    protected ItemSelectionHelper n = selectionHelper();
    /**
     * The chosen files and folders handed to the share dialog.
     */
    protected ArrayList<e_2> h;
    protected ArrayList<e_2> i;

    /**
     * The list's adapter.
     */
    protected abstract com.soldebex.demo.navigation.a.a_2 a();

    @Override
    protected abstract com.soldebex.demo.navigation.c.a.b_2 a(View view);

    /**
     * Shares the file (or the files of h and i, when there are).
     */
    protected abstract void a(e_2 file);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        d = view.findViewById(R.id.fab_menu);
    }

    @Override
    protected BaseFileAdapter<e_2> createAdapter() {
        return a();
    }

    /**
     * The documents in every folder of the external storage.
     */
    @Override
    protected List<e_2> loadItems() {
        ArrayList<File> found = new ArrayList<>();
        Deque<File> folders = new ArrayDeque<>();
        folders.add(Environment.getExternalStorageDirectory());
        while (!folders.isEmpty()) {
            File[] children = folders.pop().listFiles();
            if (children == null) {
                continue;
            }
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    folders.add(child);
                } else if (isDocument(child)) {
                    found.add(child);
                }
            }
        }
        Collections.sort(found, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        ArrayList<e_2> entries = new ArrayList<>();
        for (File file : found) {
            entries.add(new e_2(2, file));
        }
        return entries;
    }

    @Override
    protected int emptyText() {
        return R.string.no_documents;
    }

    @Override
    protected int screenId() {
        return 5;
    }

    @Override
    protected void share(ArrayList<e_2> files, ArrayList<e_2> folders, e_2 item) {
        h = files;
        i = folders;
        a(item);
    }

    @Override
    public void a(boolean shared) {
        finishSelection();
    }

    /**
     * Starts the webpage-to-PDF import.
     */
    protected void r() {
        startWebpageImport();
    }
}

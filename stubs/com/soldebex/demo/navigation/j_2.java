// Stands in for the maker's demo library: its recent-files list (the recent store n(), newest
// first).
package com.soldebex.demo.navigation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.demo.navigation.adapters.FileBrowserAdapter;
import com.soldebex.demo.widget.FloatingMenu;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;

public abstract class j_2 extends StoredFileListFragment {

    /**
     * The action mode's share item.
     */
    protected MenuItem p;
    protected FileBrowserAdapter s_2;
    /**
     * The "add" menu, with the webpage-to-PDF item.
     */
    protected FloatingMenu d;
    /**
     * What hears that the share dialog is done.
     */
    protected com.soldebex.demo.navigation.b.d_2 r = new com.soldebex.demo.navigation.b.d_2() {
        @Override
        public void a(boolean shared) {
            j_2.this.a();
        }
    };

    /**
     * The list's adapter.
     */
    protected abstract FileBrowserAdapter b();

    @Override
    protected abstract com.soldebex.demo.navigation.c.a.b_2 a(View view);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        d = view.findViewById(R.id.fab_menu);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected BaseFileAdapter<e_2> createAdapter() {
        s_2 = b();
        return s_2;
    }

    @Override
    protected s store() {
        return n();
    }

    @Override
    protected int emptyText() {
        return R.string.no_recent_files;
    }

    @Override
    protected int screenId() {
        return 2;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        p = menu.findItem(R.id.action_share);
        return true;
    }

    /**
     * Starts the webpage-to-PDF import.
     */
    protected void c() {
        startWebpageImport();
    }
}

// Stands in for the maker's demo library: its favourites list (the favourites store o()).
package com.soldebex.demo.navigation;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.soldebex.demo.R;
import com.soldebex.demo.navigation.adapters.BaseFileAdapter;
import com.soldebex.demo.navigation.adapters.FileBrowserAdapter;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;

public abstract class c_2 extends StoredFileListFragment {

    /**
     * The action mode's share item.
     */
    protected MenuItem o;
    /**
     * What hears that the share dialog is done.
     */
    protected com.soldebex.demo.navigation.b.d_2 q_2 = new com.soldebex.demo.navigation.b.d_2() {
        @Override
        public void a(boolean shared) {
            c_2.this.a();
        }
    };
    protected FileBrowserAdapter r;

    /**
     * The list's adapter.
     */
    protected abstract FileBrowserAdapter c();

    @Override
    @SuppressWarnings("unchecked")
    protected BaseFileAdapter<e_2> createAdapter() {
        r = c();
        return r;
    }

    @Override
    protected s store() {
        return o();
    }

    @Override
    protected int emptyText() {
        return R.string.no_favorite_files;
    }

    @Override
    protected int screenId() {
        return 3;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        super.onCreateActionMode(mode, menu);
        o = menu.findItem(R.id.action_share);
        return true;
    }
}

// Stands in for the maker's demo library: the view model of its recent files, over the store
// that the app supplies through b().
package com.soldebex.demo.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;

import com.soldebex.pdf.utils.s;

public abstract class RecentViewModel extends AndroidViewModel {

    public RecentViewModel(Application application) {
        super(application);
    }

    /**
     * The store of the recent files.
     */
    protected abstract s b();
}

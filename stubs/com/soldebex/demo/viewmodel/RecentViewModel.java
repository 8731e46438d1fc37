// Stands in for the maker's demo library: the view model of its recent files, a live list read from
// the store that the app supplies through b().
package com.soldebex.demo.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;

import java.util.List;

public abstract class RecentViewModel extends AndroidViewModel {

    private MutableLiveData<List<e_2>> mFiles;

    public RecentViewModel(Application application) {
        super(application);
    }

    /**
     * The store of the recent files.
     */
    protected abstract s b();

    /**
     * The recent files, read from the store on the first call.
     */
    public LiveData<List<e_2>> a() {
        if (mFiles == null) {
            mFiles = new MutableLiveData<>();
            mFiles.setValue(b().a(getApplication()));
        }
        return mFiles;
    }
}

// Stands in for the maker's demo library: the view model of its favourite files, a live list read from
// the store that the app supplies through b().
package com.soldebex.demo.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.s;

import java.util.List;

public abstract class FavoriteViewModel extends AndroidViewModel {

    private MutableLiveData<List<e_2>> mFiles;

    public FavoriteViewModel(Application application) {
        super(application);
    }

    /**
     * The store of the favourite files.
     */
    protected abstract s b();

    /**
     * The favourite files, read from the store on the first call.
     */
    public LiveData<List<e_2>> a() {
        if (mFiles == null) {
            mFiles = new MutableLiveData<>();
            mFiles.setValue(b().a(getApplication()));
        }
        return mFiles;
    }
}

/*
 * An AndroidViewModel with no state of its own; it only hands the Application to its superclass.
 */
package com.soldebex.pdf.viewmodel;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.support.annotation.NonNull;

public class DiffingViewModel extends AndroidViewModel {

    public DiffingViewModel(@NonNull Application application) {
        super(application);
    }
}

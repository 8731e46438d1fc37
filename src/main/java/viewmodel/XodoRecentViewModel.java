/*
 * Plugs the PrefsRecentFiles singleton into RecentViewModel as the s-typed store that b() returns.
 */
package viewmodel;

import android.app.Application;

import com.soldebex.demo.viewmodel.RecentViewModel;
import com.soldebex.pdf.utils.s;

import util.PrefsRecentFiles;

public class XodoRecentViewModel extends RecentViewModel {

    public XodoRecentViewModel(Application application) {
        super(application);
    }

    @Override
    protected s b() {
        return PrefsRecentFiles.getInstance();
    }
}

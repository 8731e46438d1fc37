/*
 * Plugs the FavoriteFilesPrefs singleton into FavoriteViewModel as the s-typed store that b()
 * returns.
 */
package viewmodel;

import android.app.Application;

import com.soldebex.demo.viewmodel.FavoriteViewModel;
import com.soldebex.pdf.utils.s;

import util.FavoriteFilesPrefs;

public class XodoFavoriteViewModel extends FavoriteViewModel {

    public XodoFavoriteViewModel(Application application) {
        super(application);
    }

    @Override
    protected s b() {
        return FavoriteFilesPrefs.getInstance();
    }
}

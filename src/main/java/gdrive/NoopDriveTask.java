package gdrive;

import android.content.Context;

/**
 * an async task that does nothing in the background
 */
public class NoopDriveTask extends BaseAsyncTask<Void, Boolean, Object> {

    private Context context;

    public NoopDriveTask( Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Object runInBackground( final Void... params) {
        return null;
    }
}

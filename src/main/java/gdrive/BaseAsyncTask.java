package gdrive;

import android.content.Context;
import android.os.AsyncTask;

/**
 * An abstract async task
 *
 * @param <Params> task parameters
 * @param <Progress> progress data
 * @param <Result> result data
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * The context is not stored here. Subclasses keep their own if they need one.
     */
    public BaseAsyncTask(Context context) {
    }

    protected abstract Result runInBackground( final Params... params);

    @Override
    protected final Result doInBackground( final Params... params) {
        return runInBackground(params);
    }
}

/*
 * Holds an overwrite flag, a listener and a result callback for a Drive download task whose
 * background step returns null and whose completion step does nothing.
 */
package gdrive;

public class DriveDownloadTask extends BaseAsyncTask<Void, Boolean, Object> {

    private static final String LOG_TAG = "gdrive.g";
    private String path;


    private Listener listener;
    private Callback callback;

    private boolean overwrite;

    private int retryCount;

    public void setOverwrite( boolean b) {
        overwrite = b;
    }

    public interface Listener {
    }

    public interface Callback
    {
        void onResult(String filePath);
    }

    public void setCallback( Callback callback) {
        this.callback = callback;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected DriveDownloadTask() {
        // BaseAsyncTask's constructor ignores its context, so null is accepted here.
        super(null);
    }

    @Override
    protected Object runInBackground( final Void... params) {
        return null;
    }

    @Override
    protected void onPostExecute( final Object object) {
    }
}

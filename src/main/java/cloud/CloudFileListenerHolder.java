package cloud;

/**
 * Holds the one listener (the tab that asked) of CloudFileManager's downloads.
 */
public class CloudFileListenerHolder {

    private CloudFileListener listener;

    public void setListener(CloudFileListener listener) {
        this.listener = listener;
    }

    public CloudFileListener getListener() {
        return listener;
    }
}

package util;

public class PrefsRecentFiles extends JsonListPrefs {

    protected PrefsRecentFiles() {
        super("prefs_recent_files", 50);
    }

    private static class InstanceHolder {
        private static final PrefsRecentFiles INSTANCE = new PrefsRecentFiles();
    }

    public static PrefsRecentFiles getInstance() {
        return InstanceHolder.INSTANCE;
    }
}

/*
 * Provides one shared JsonListPrefs built with the name "prefs_favorite_files" and 50. The holder
 * class creates it on the first getInstance call.
 */
package util;

public class FavoriteFilesPrefs extends JsonListPrefs {

    protected FavoriteFilesPrefs() {
        super("prefs_favorite_files", 50);
    }

    private static class InstanceHolder {
        private static final FavoriteFilesPrefs INSTANCE = new FavoriteFilesPrefs();
    }

    public static FavoriteFilesPrefs getInstance() {
        return InstanceHolder.INSTANCE;
    }
}

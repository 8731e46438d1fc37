/*
 * Holds the app's persistent settings as static getter and setter pairs over the SharedPreferences
 * object that the inherited a(context) returns. Each getter reads one key with a fixed default,
 * and each setter writes that same key. The class keeps no state of its own. Most setters use
 * apply(), but setCollaborationUrl uses commit(). Two setters have names that differ from their
 * getters: setDriveTempFilePath and setOneDriveTempFilePath write the keys that
 * getGdriveBackupFilePath and getOnedriveBackupFilePath read.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.soldebex.pdf.utils.ab;

public class AppPrefs extends ab {

	/**
	 * Defaults to false, so the info counts as not yet shown until
	 * setCloudConvertInfoShown(context, true) is stored.
	 */
	public static boolean getCloudConvertInfoShown(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_cloud_convert_info_shown", false);
	}

	/**
	 * apply() updates the in-memory value at once and writes it to storage in the background, so a
	 * getter called straight after sees the new value.
	 */
	public static void setCloudConvertInfoShown(Context context,
			boolean isShown) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_cloud_convert_info_shown", isShown);
		editor.apply();
	}

	public static boolean getContactsPermissionAsked(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_contacts_permission_asked", false);
	}

	public static void setContactsPermissionAsked(Context context, boolean asked) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_contacts_permission_asked", asked);
		editor.apply();
	}

	public static int getNagOpenAppCount(Context context) {
		SharedPreferences settings = a(context);
		return settings.getInt("pref_nag_open_app_count", 0);
	}

	/**
	 * Reads the stored count (0 when unset) and writes it back plus one, so 3 becomes 4. The read
	 * and the write are two separate steps, not one atomic update.
	 */
	public static void incrementNagOpenAppCount(Context context) {
		SharedPreferences settings = a(context);
		int count = settings.getInt("pref_nag_open_app_count", 0);
		settings.edit().putInt("pref_nag_open_app_count", count + 1).apply();
	}

	/**
	 * Writes 0 rather than removing the key, which reads the same as the getter's default.
	 */
	public static void resetNagOpenAppCount(Context context) {
		SharedPreferences settings = a(context);
		settings.edit().putInt("pref_nag_open_app_count", 0).apply();
	}

	/**
	 * Returns 0 when unset. The long is whatever value was passed to setNagDateLastNag; no unit is
	 * enforced here.
	 */
	public static long getNagDateLastNag(Context context) {
		SharedPreferences settings = a(context);
		return settings.getLong("pref_nag_date_last_nag", 0L);
	}

	public static void setNagDateLastNag(Context context, long date) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("pref_nag_date_last_nag", date);
		editor.apply();
	}

	public static long getNagDateLastOpenAppCounterIncremented(Context context) {
		SharedPreferences settings = a(context);
		return settings.getLong("pref_nag_date_last_open_app_counter_incremented", 0L);
	}

	public static void setNagDateLastOpenAppCounterIncremented(Context context, long date) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("pref_nag_date_last_open_app_counter_incremented", date);
		editor.apply();
	}

	public static boolean getNagDialogColorStyle(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_nag_dialog_color_style", false);
	}

	public static void setNagDialogColorStyle(Context context, boolean style) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_nag_dialog_color_style", style);
		editor.apply();
	}

	public static boolean getNagDialogFrequencyType(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_nag_dialog_frequency_type", false);
	}

	public static void setNagDialogFrequencyType(Context context, boolean type) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_nag_dialog_frequency_type", type);
		editor.apply();
	}

	/**
	 * Returns "heart" until setNagDialogTrigger stores another string. Any string is stored as
	 * given.
	 */
	public static String getNagDialogTrigger(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_nag_dialog_trigger", "heart");
	}

	public static void setNagDialogTrigger(Context context, String trigger) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_nag_dialog_trigger", trigger);
		editor.apply();
	}

	/**
	 * Returns 5 when nothing has been stored.
	 */
	public static int getNagDialogInterval(Context context) {
		SharedPreferences settings = a(context);
		return settings.getInt("pref_nag_dialog_interval", 5);
	}

	public static void setNagDialogInterval(Context context, int interval) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pref_nag_dialog_interval", interval);
		editor.apply();
	}

	public static void setRecommendSheetShownTimes(Context context, int shownTimes) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pref_recommend_sheet_shown_times", shownTimes);
		editor.apply();
	}

	public static int getRecommendSheetShownTimes(Context context) {
		SharedPreferences settings = a(context);
		return settings.getInt("pref_recommend_sheet_shown_times", 0);
	}

	/**
	 * Returns 91 when nothing has been stored. The minimum-usage entry below defaults to 10.
	 */
	public static int getNagDialogLongInterval(Context context) {
		SharedPreferences settings = a(context);
		return settings.getInt("pref_nag_dialog_long_interval", 91);
	}

	public static void setNagDialogLongInterval(Context context, int longInterval) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pref_nag_dialog_long_interval", longInterval);
		editor.apply();
	}

	public static int getNagDialogLongIntervalMinUsage(Context context) {
		SharedPreferences settings = a(context);
		return settings.getInt("pref_nag_dialog_long_interval_min_usage", 10);
	}

	public static void setNagDialogLongIntervalMinUsage(Context context, int min_usage) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pref_nag_dialog_long_interval_min_usage", min_usage);
		editor.apply();
	}

	/**
	 * Unlike most flags here, this defaults to true, so it reads as on until
	 * setNagShouldNag(context, false) is stored.
	 */
	public static boolean getNagShouldNag(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_nag_should_nag", true);
	}

	public static void setNagShouldNag(Context context, boolean nag) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_nag_should_nag", nag);
		editor.apply();
	}

	public static boolean getNagShouldNagWayLater(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_nag_should_nag_way_later", false);
	}

	public static void setNagShouldNagWayLater(Context context, boolean nag) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_nag_should_nag_way_later", nag);
		editor.apply();
	}

	public static int getNagDialogShownTimes(Context context) {
		SharedPreferences settings = a(context);
		return settings.getInt("pref_nag_dialog_shown_times", 0);
	}

	public static void setNagDialogShownTimes(Context context, int shown) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pref_nag_dialog_shown_times", shown);
		editor.apply();
	}

	/**
	 * Returns "none" when unset. getBrowserNavTab uses the separate key "browser_nav_tab", which
	 * has no "pref_" prefix, so the two tabs are stored independently.
	 */
	public static String getNavTab(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_nav_tab", "none");
	}

	public static void setNavTab(Context context, String tab) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_nav_tab", tab);
		editor.apply();
	}

	public static String getBrowserNavTab(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("browser_nav_tab", "none");
	}

	public static void setBrowserNavTab(Context context, String tab) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("browser_nav_tab", tab);
		editor.apply();
	}

	/**
	 * Returns the same "20" that getOnedriveCacheSize falls back to. It reads nothing from storage
	 * and takes no context.
	 */
	public static String getDefaultCacheSize() {
		return "20";
	}

	/**
	 * Only setters exist in this class for the OneDrive folder path and folder tree. Both strings
	 * are stored as given.
	 */
	public static void setOnedriveFolderPath(Context context, String path) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_onedrive_folder_path", path);
		editor.apply();
	}

	public static void setOnedriveFolderTree(Context context, String tree) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_onedrive_folder_tree", tree);
		editor.apply();
	}

	/**
	 * Defaults to true, so a fresh install reads as a first run until setFirstTimeRun(context,
	 * false) is stored.
	 */
	public static boolean getFirstTimeRun(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_first_time_run", true);
	}

	public static void setFirstTimeRun(Context context, boolean isFirstTimeRun) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_first_time_run", isFirstTimeRun);
		editor.apply();
	}

	public static boolean getOnboardingRun(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_onboarding_run", false);
	}

	public static void setOnboardingRun(Context context, boolean isOnboardingRun) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_onboarding_run", isOnboardingRun);
		editor.apply();
	}


	public static boolean getOnboardingShown(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_onboarding_shown", false);
	}

	public static void setOnboardingShown(Context context, boolean isOnboardingShown) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_onboarding_shown", isOnboardingShown);
		editor.apply();
	}

	/**
	 * Returns the empty string when unset. setDriveTempFilePath writes this same key.
	 */
	public static String getGdriveBackupFilePath(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_gdrive_backup_file_path", "");
	}

	/**
	 * This is the only setter here that checks its context. A null context returns without writing
	 * anything, whereas the other setters pass their context straight to a(context).
	 */
	public static void setDriveTempFilePath(@Nullable Context context, String path) {
		if (context == null) {
			return;
		}
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_gdrive_backup_file_path", path);
		editor.apply();
	}

	/**
	 * setOneDriveTempFilePath writes this same key. Returns the empty string when unset.
	 */
	public static String getOnedriveBackupFilePath(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_onedrive_backup_file_path", "");
	}

	public static void setOneDriveTempFilePath(Context context, String path) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_onedrive_backup_file_path", path);
		editor.apply();
	}

	public static boolean getShowDataWarning(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_show_data_warning", true);
	}

	public static void setShowDataWarning(Context context, boolean isshow) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_show_data_warning", isshow);
		editor.apply();
	}

	/**
	 * Stored as a string rather than an int, with "20" as the fallback. No setter for this key
	 * appears in this class.
	 */
	public static String getOnedriveCacheSize(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_onedrive_cache_size", "20");
	}

	/**
	 * Returns 0 when unset. Any int is stored as given.
	 */
	public static int getOnedriveAccountType(Context context) {
		SharedPreferences settings = a(context);
		return settings.getInt("pref_onedrive_account_type", 0);
	}

	public static void setOnedriveAccountType(Context context, int accountType) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pref_onedrive_account_type", accountType);
		editor.apply();
	}

	/**
	 * This defaults to true while getShowAutoSaveWarning defaults to false, so the two flags start
	 * out opposite until they are set.
	 */
	public static boolean getFirstTimeShowAutoSaveWarning(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_first_time_show_auto_save_warning", true);
	}

	public static void setFirstTimeShowAutoSaveWarning(Context context, boolean firstTime) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_first_time_show_auto_save_warning", firstTime);
		editor.apply();
	}

	public static boolean getShowAutoSaveWarning(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_show_auto_save_warning", false);
	}

	public static void setShowAutoSaveWarning(Context context, boolean show) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_show_auto_save_warning", show);
		editor.apply();
	}

	public static boolean getFirstTimeShowWebpageInfo(Context context) {
		SharedPreferences settings = a(context);
		return settings.getBoolean("pref_first_time_show_webpage_info", true);
	}

	public static void setFirstTimeShowWebpageInfo(Context context, boolean firstTime) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("pref_first_time_show_webpage_info", firstTime);
		editor.apply();
	}

	/**
	 * All three cloud conversion entries default to the empty string, so an empty result means
	 * nothing has been stored yet.
	 */
	public static String getCloudConversionCheckPollUrl(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_cloud_conversion_check_poll_url", "");
	}

	public static void setCloudConversionCheckPollUrl(Context context, String pollUrl) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_cloud_conversion_check_poll_url", pollUrl);
		editor.apply();
	}

	public static String getCloudConversionCheckSession(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_cloud_conversion_check_session", "");
	}

	public static void setCloudConversionCheckSession(Context context, String session) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_cloud_conversion_check_session", session);
		editor.apply();
	}

	public static String getCloudConversionOrigFilePath(Context context) {
		SharedPreferences settings = a(context);
		return settings.getString("pref_cloud_conversion_orig_file_path", "");
	}

	public static void setCloudConversionOrigFilePath(Context context, String path) {
		SharedPreferences settings = a(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("pref_cloud_conversion_orig_file_path", path);
		editor.apply();
	}

	/**
	 * The cloud conversion service's three base addresses: its server (the uploader and the
	 * conversion requests), its file store and its downloads.
	 */
	public static String getCloudConversionUrl(Context context) {
		// Falls back to a fixed built-in address while the key is unset. A value from the setter
		// replaces it for every later call.
		return a(context).getString("pref_cloud_conversion_url", "https://server.example");
	}

	public static void setCloudConversionUrl(Context context, String url) {
		// Chains edit, put and apply in one expression, with the same effect as the multi-line
		// setters above.
		a(context).edit().putString("pref_cloud_conversion_url", url).apply();
	}

	public static String getCloudConversionUploadUrl(Context context) {
		return a(context).getString("pref_cloud_conversion_upload_url", "https://uploads.example");
	}

	public static void setCloudConversionUploadUrl(Context context, String url) {
		a(context).edit().putString("pref_cloud_conversion_upload_url", url).apply();
	}

	public static String getCloudConversionDownloadUrl(Context context) {
		return a(context).getString("pref_cloud_conversion_download_url", "https://api.soldebex.com");
	}

	public static void setCloudConversionDownloadUrl(Context context, String url) {
		a(context).edit().putString("pref_cloud_conversion_download_url", url).apply();
	}

	/**
	 * The dictionary and translation service's base address; the code names none.
	 */
	public static String getDictionaryUrl(Context context) {
		// There is no fallback address here: the empty string is returned until setDictionaryUrl
		// stores one.
		return a(context).getString("pref_dictionary_url", "");
	}

	public static void setDictionaryUrl(Context context, String url) {
		a(context).edit().putString("pref_dictionary_url", url).apply();
	}

	/**
	 * Reads versionName from the package info of the app's own package, with flags 0. If the
	 * package manager cannot find that package, it returns the empty string instead of throwing.
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * The tool the viewer's tabs start with (a tool mode number of the tools library; 0 pans).
	 */
	public static int getDefaultToolMode(Context context) {
		return a(context).getInt("pref_default_tool_mode", 0);
	}

	/**
	 * Defaults to true. No matching setter exists in this class.
	 */
	public static boolean isJavaScriptEnabled(Context context) {
		return a(context).getBoolean("pref_enable_javascript", true);
	}

	public static boolean isStylusAsPen(Context context) {
		return a(context).getBoolean("pref_stylus_as_pen", false);
	}

	public static void setStylusAsPen(Context context, boolean stylusAsPen) {
		a(context).edit().putBoolean("pref_stylus_as_pen", stylusAsPen).apply();
	}

	public static boolean isDriveAutoSaveEnabled(Context context) {
		return a(context).getBoolean("pref_gdrive_auto_save", true);
	}

	public static void setDriveAutoSaveEnabled(Context context, boolean enabled) {
		a(context).edit().putBoolean("pref_gdrive_auto_save", enabled).apply();
	}

	public static boolean isSaveCopyWarningEnabled(Context context) {
		return a(context).getBoolean("pref_save_copy_warning", true);
	}

	public static void setSaveCopyWarningEnabled(Context context, boolean enabled) {
		a(context).edit().putBoolean("pref_save_copy_warning", enabled).apply();
	}

	public static boolean isWebpageLocationWarningEnabled(Context context) {
		return a(context).getBoolean("pref_webpage_location_warning", true);
	}

	public static void setWebpageLocationWarningEnabled(Context context, boolean enabled) {
		a(context).edit().putBoolean("pref_webpage_location_warning", enabled).apply();
	}

	/**
	 * The grid's column count for a file list, 0 meaning the plain list.
	 */
	public static int getGridCount(Context context, String list) {
		// The key is "pref_grid_count_" followed by list, so each list name has its own entry; for
		// example, list "recent" reads "pref_grid_count_recent". A null list yields a key ending
		// in "null".
		return a(context).getInt("pref_grid_count_" + list, 0);
	}

	public static void setGridCount(Context context, String list, int count) {
		a(context).edit().putInt("pref_grid_count_" + list, count).apply();
	}

	/**
	 * The collaboration server's base URL, ending in a slash; empty until it is set.
	 */
	public static String getCollaborationUrl(Context context) {
		return a(context).getString("pref_collaboration_url", "");
	}

	public static void setCollaborationUrl(Context context, String url) {
		// Uses commit() rather than apply(), so the write reaches storage before the method
		// returns and blocks the calling thread meanwhile. The boolean that commit returns is not
		// used.
		a(context).edit().putString("pref_collaboration_url", url).commit();
	}

	/**
	 * The base URL of the OneDrive storage server; README's start and the tests point it at the local one.
	 */
	public static String getOneDriveUrl(Context context) {
		return a(context).getString("pref_onedrive_url", "");
	}

	public static void setOneDriveUrl(Context context, String url) {
		a(context).edit().putString("pref_onedrive_url", url).apply();
	}

	/**
	 * The base URL of the Google Drive file server; README's start and the tests point it at the local one.
	 */
	public static String getGoogleDriveUrl(Context context) {
		return a(context).getString("pref_gdrive_url", "");
	}

	public static void setGoogleDriveUrl(Context context, String url) {
		a(context).edit().putString("pref_gdrive_url", url).apply();
	}

	/**
	 * The e-mail of the device's one account, which the sign-in stand-ins sign in.
	 */
	public static String getDeviceAccountEmail(Context context) {
		// Falls back to a fixed built-in e-mail when nothing has been stored.
		return a(context).getString("pref_device_account_email", "user@example.com");
	}

	public static void setDeviceAccountEmail(Context context, String email) {
		a(context).edit().putString("pref_device_account_email", email).apply();
	}
}

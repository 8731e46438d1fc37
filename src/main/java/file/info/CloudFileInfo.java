/*
 * Describes a cloud-backed document entry on top of e_2 by adding a cloud size, a cloud
 * last-modified time in milliseconds and an account name, each of which can be absent. Objects
 * come from explicit fields, from a copy of another e_2, or from JSON. The JSON constructor lets
 * the superclass parse first, then imports the older short-key format when the "mType" key is
 * missing, and last reads the current cloud keys, so current keys win over old ones. The
 * overridden path, name, size and date getters check mType and use the stored URI, name and cloud
 * values where they apply, deferring to the superclass otherwise.
 */
package file.info;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldebex.pdf.model.e_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.c_2;

import java.io.File;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;
import util.AppAnalytics;

/**
 * The type constants are compared against mType, which importOldFileInfo reads from saved JSON as
 * a raw int, so changing a value would misread entries that are already stored.
 */
public class CloudFileInfo extends e_2 {
    public static final int FILE_TYPE_DROPBOX = 3;
    public static final int FILE_TYPE_GDRIVE = 4;
    public static final int FILE_TYPE_XODO_CONNECT = 8;
    public static final int FILE_TYPE_ONEDRIVE_FILE = 10;
    public static final int FILE_TYPE_ONEDRIVE_FOLDER = 11;
    public static final int FILE_TYPE_WEBPAGE = 14;

    /**
     * This key is read only by the JSON constructor, and only when the JSON has no "mIsHeader"
     * key.
     */
    private static final String OLD_VAR_CUSTOM_JSON_OBJECT = "mCustomJsonObject";

    private static final String OLD_VAR_IS_HEADER = "is_header";
    private static final String OLD_VAR_SECTION_FIRST_POS = "section_first_position";

    // short keys of the old JSON format
    // a - type
    // b - file
    // c - is secured
    // d - last page
    // e - rotation
    // f - cloud file path
    // g - cloud file name
    // h - page presentation mode
    // i - h scroll pos
    // j - v scroll pos
    // k - zoom
    // l - is package
    // m - external file uri
    // n - external file name
    // o - is reflow mode
    // p - reflow text size
    // q - custom json object
    // r - is right to left mode
    // s - cloud last modified timestamp
    // t - cloud file size
    // u - is hidden
    private static final String OBFUSCATE_VAR_TYPE = "a";
    private static final String OBFUSCATE_VAR_FILE = "b";
    private static final String OBFUSCATE_VAR_IS_SECURED = "c";
    private static final String OBFUSCATE_VAR_LAST_PAGE = "d";
    private static final String OBFUSCATE_VAR_PAGE_ROTATION = "e";
    /**
     * Both this "f"/"g" pair and the "m"/"n" pair below fill mFileUri and mFileName;
     * importOldFileInfo applies "f"/"g" second, so it wins when both are usable.
     */
    private static final String OBFUSCATE_VAR_CLOUD_FILE_PATH = "f";
    private static final String OBFUSCATE_VAR_CLOUD_FILE_NAME = "g";
    private static final String OBFUSCATE_VAR_PAGE_PRESENTATION_MODE = "h";
    private static final String OBFUSCATE_VAR_EXTERNAL_FILE_URI = "m";
    private static final String OBFUSCATE_VAR_IS_PACKAGE = "l";
    private static final String OBFUSCATE_VAR_IS_REFLOW_MODE = "o";
    private static final String OBFUSCATE_VAR_IS_RTL_MODE = "r";
    private static final String OBFUSCATE_VAR_ZOOM = "k";
    private static final String OBFUSCATE_VAR_EXTERNAL_FILE_NAME = "n";
    private static final String OBFUSCATE_VAR_IS_HIDDEN = "u";

    private static final String OBFUSCATE_VAR_CUSTOM_JSON_OBJECT = "q";
    private static final String OBFUSCATE_VAR_REFLOW_TEXT_SIZE = "p";
    private static final String OBFUSCATE_VAR_H_SCROLL_POS = "i";
    private static final String OBFUSCATE_VAR_V_SCROLL_POS = "j";

    private static final String OBFUSCATE_VAR_CLOUD_LAST_MODIFIED = "s";
    private static final String OBFUSCATE_VAR_CLOUD_SIZE = "t";

    /**
     * These keys are read after the old-format import, so a value here replaces one taken from the
     * old "s" or "t" keys.
     */
    private static final String VAR_ACCOUNT_NAME = "mAccountName";
    private static final String VAR_CLOUD_LAST_MODIFIED = "mCloudLastModified";
    private static final String VAR_CLOUD_SIZE = "mCloudSize";

    /**
     * -1 marks an unknown value; getSizeInfo and getModifiedDate treat any negative value as
     * absent and fall back to the superclass, while 0 counts as known.
     */
    private long mCloudSize = -1;
    private long mCloudLastModified = -1;
    /**
     * Stays null unless set by the account constructor, the copy constructor or the JSON key.
     */
    private String mAccountName;


    public CloudFileInfo(int type, File file) {
        super(type, file);
    }

    public CloudFileInfo(int type, File file, int page) {
        super(type, file, page);
    }

    public CloudFileInfo(int type, File file, boolean isSecured, int page) {
        super(type, file, isSecured, page);
    }

    public CloudFileInfo(int type, String externalFileUri, String externalFileName, boolean isSecured, int page) {
        super(type, externalFileUri, externalFileName, isSecured, page);
    }

    public CloudFileInfo(int type, String externalFileUri, String externalFileName, boolean isSecured, int page, long cloudLastModified, long cloudSize) {
        super(type, externalFileUri, externalFileName, isSecured, page);
        mCloudLastModified = cloudLastModified;
        mCloudSize = cloudSize;
    }

    public CloudFileInfo(int type, String externalFileUri, String externalFileName, boolean isSecured, int page, String accountName) {
        super(type, externalFileUri, externalFileName, isSecured, page);
        mAccountName = accountName;
    }

    /**
     * The file passed to super is null and the URI is kept only in mFileUri, which is what
     * getAbsolutePath returns for the cloud types.
     */
    public CloudFileInfo(int type, String uri, boolean isSecured, int page) {
        super(type, null, isSecured, page);
        mFileUri = uri;
    }

    /**
     * Cloud fields are copied only when the source is itself a CloudFileInfo; for any other e_2
     * they keep their defaults of -1, -1 and null.
     */
    public CloudFileInfo(e_2 info) {
        super(info);
        if (info instanceof CloudFileInfo) {
            CloudFileInfo cloudFileInfo = (CloudFileInfo) info;
            mCloudSize = cloudFileInfo.mCloudSize;
            mCloudLastModified = cloudFileInfo.mCloudLastModified;
            mAccountName = cloudFileInfo.mAccountName;
        }
    }

    public CloudFileInfo(@NonNull JSONObject json) {
        super(json);

        // A missing "mType" key marks JSON in the older short-key format.
        if (!json.has("mType")) {
            importOldFileInfo(json);
        }

        // The old custom object supplies mIsHeader and mSectionFirstPos, and is consulted only
        // when the JSON lacks an "mIsHeader" key; a parse failure is logged and construction
        // continues.
        if (json.has(OLD_VAR_CUSTOM_JSON_OBJECT) && !json.has("mIsHeader")) {
            try {
                JSONObject customObject = json.getJSONObject(OLD_VAR_CUSTOM_JSON_OBJECT);
                fetchFromOldCustomObject(customObject);
            } catch (Exception e) {
                AppAnalytics.getInstance().logException(e, "\nJson from: " + json);
            }
        }

        // cloud file info
        try {
            if (json.has(VAR_ACCOUNT_NAME)) {
                mAccountName = json.getString(VAR_ACCOUNT_NAME);
            }
            if (json.has(VAR_CLOUD_LAST_MODIFIED)) {
                mCloudLastModified = json.getLong(VAR_CLOUD_LAST_MODIFIED);
            }
            if (json.has(VAR_CLOUD_SIZE)) {
                mCloudSize = json.getLong(VAR_CLOUD_SIZE);
            }
        } catch (Exception e) {
            AppAnalytics.getInstance().logException(e, "\nJson from: " + json);
        }
    }

    /**
     * Everything runs in one try, so the first failing key ends the import and leaves the fields
     * set before it in place. If the required "a" key is missing, getInt throws before anything
     * else is read.
     */
    private void importOldFileInfo(@NonNull JSONObject json) {
        try {
            // file info
            mType = json.getInt(OBFUSCATE_VAR_TYPE);

            // set file
            if (json.has(OBFUSCATE_VAR_FILE)) {
                JSONObject temp = json.getJSONObject(OBFUSCATE_VAR_FILE);
                // The TypeToken gives Gson the target type, so the nested "b" object is
                // deserialized straight into a File.
                Type t = new TypeToken<File>() {
                }.getType();
                mFile = new Gson().fromJson(temp.toString(), t);
            }

            // set last page (optional)
            if (json.has(OBFUSCATE_VAR_LAST_PAGE)) {
                mLastPage = json.getInt(OBFUSCATE_VAR_LAST_PAGE);
            }

            // set rotation (optional)
            if (json.has(OBFUSCATE_VAR_PAGE_ROTATION)) {
                mPageRotation = json.getInt(OBFUSCATE_VAR_PAGE_ROTATION);
            }

            // set presentation mode (optional)
            if (json.has(OBFUSCATE_VAR_PAGE_PRESENTATION_MODE)) {
                mPagePresentationMode = json.getInt(OBFUSCATE_VAR_PAGE_PRESENTATION_MODE);
            }

            // set h scroll pos (optional)
            if (json.has(OBFUSCATE_VAR_H_SCROLL_POS)) {
                mHScrollPos = json.getInt(OBFUSCATE_VAR_H_SCROLL_POS);
            }

            // set v scroll pos (optional)
            if (json.has(OBFUSCATE_VAR_V_SCROLL_POS)) {
                mVScrollPos = json.getInt(OBFUSCATE_VAR_V_SCROLL_POS);
            }

            // set zoom (optional)
            if (json.has(OBFUSCATE_VAR_ZOOM)) {
                mZoom = json.getDouble(OBFUSCATE_VAR_ZOOM);
            }

            // set secured (optional)
            if (json.has(OBFUSCATE_VAR_IS_SECURED)) {
                mIsSecured = json.getBoolean(OBFUSCATE_VAR_IS_SECURED);
            }

            // set is package
            if (json.has(OBFUSCATE_VAR_IS_PACKAGE)) {
                mIsPackage = json.getBoolean(OBFUSCATE_VAR_IS_PACKAGE);
            }

            // set is reflow mode
            if (json.has(OBFUSCATE_VAR_IS_REFLOW_MODE)) {
                mIsReflowMode = json.getBoolean(OBFUSCATE_VAR_IS_REFLOW_MODE);
            }

            // set reflow text size
            if (json.has(OBFUSCATE_VAR_REFLOW_TEXT_SIZE)) {
                mReflowTextSize = json.getInt(OBFUSCATE_VAR_REFLOW_TEXT_SIZE);
            }

            // set is right to left mode
            if (json.has(OBFUSCATE_VAR_IS_RTL_MODE)) {
                mIsRtlMode = json.getBoolean(OBFUSCATE_VAR_IS_RTL_MODE);
            }

            // set is hidden
            if (json.has(OBFUSCATE_VAR_IS_HIDDEN)) {
                mIsHidden = json.getBoolean(OBFUSCATE_VAR_IS_HIDDEN);
            }

            // set custom json object
            if (json.has(OBFUSCATE_VAR_CUSTOM_JSON_OBJECT)) {
                JSONObject customObject = json.getJSONObject(OBFUSCATE_VAR_CUSTOM_JSON_OBJECT);
                fetchFromOldCustomObject(customObject);
            }

            // try to grab cloud file path and name from external file path and name
            if (json.has(OBFUSCATE_VAR_EXTERNAL_FILE_URI) && // this is obfuscated file path
                    json.has(OBFUSCATE_VAR_EXTERNAL_FILE_NAME)) { // this is obfuscated file name
                String filePath = json.getString(OBFUSCATE_VAR_EXTERNAL_FILE_URI);
                String fileName = json.getString(OBFUSCATE_VAR_EXTERNAL_FILE_NAME);
                if (!(ao.e(filePath) || ao.e(fileName))) {
                    mFileUri = filePath;
                    mFileName = fileName;
                }
            }

            // cloud file path and name
            if (json.has(OBFUSCATE_VAR_CLOUD_FILE_PATH) &&
                    json.has(OBFUSCATE_VAR_CLOUD_FILE_NAME)) {
                String filePath = json.getString(OBFUSCATE_VAR_CLOUD_FILE_PATH);
                String fileName = json.getString(OBFUSCATE_VAR_CLOUD_FILE_NAME);
                if (!(ao.e(filePath) || ao.e(fileName))) {
                    mFileUri = filePath;
                    mFileName = fileName;
                }
            }

            // cloud last modified
            if (json.has(OBFUSCATE_VAR_CLOUD_LAST_MODIFIED)) {
                mCloudLastModified = json.getLong(OBFUSCATE_VAR_CLOUD_LAST_MODIFIED);
            }

            // cloud file size
            if (json.has(OBFUSCATE_VAR_CLOUD_SIZE)) {
                mCloudSize = json.getLong(OBFUSCATE_VAR_CLOUD_SIZE);
            }
        } catch (Exception e) {
            AppAnalytics.getInstance().logException(e, "\nJson from: " + json);
        }
    }

    /**
     * Gson maps JSON numbers inside an Object-valued map to Double, so the section position is
     * read through Number.intValue (3.0 becomes 3). A value of the wrong type throws
     * ClassCastException, which is logged, and the remaining keys are left unread.
     */
    private void fetchFromOldCustomObject(@NonNull JSONObject customJsonObject) {
        try {
            Type tCustomObject = new TypeToken<HashMap<String, Object>>() {
            }.getType();
            HashMap<String, Object> customObject = new Gson().fromJson(customJsonObject.toString(), tCustomObject);
            if (customObject != null) {
                if (customObject.containsKey(OLD_VAR_IS_HEADER)) {
                    mIsHeader = (Boolean) customObject.get(OLD_VAR_IS_HEADER);
                }
                if (customObject.containsKey(OLD_VAR_SECTION_FIRST_POS)) {
                    Number number = (Number) customObject.get(OLD_VAR_SECTION_FIRST_POS);
                    mSectionFirstPos = number.intValue();
                }
            }
        } catch (Exception ex) {
            AppAnalytics.getInstance().logException(ex);
        }
    }

    /**
     * For types 3, 4, 10 and 11, plus the unnamed types 6 and 9, a null mFileUri is passed to
     * c_2.a().a as an exception together with this object serialized by Gson. Only the four named
     * cloud types then return mFileUri, or "" when it is null; types 6 and 9 still go on to the
     * superclass.
     */
    @Override
    @NonNull
    public String getAbsolutePath() {
        if (mType == FILE_TYPE_DROPBOX
                || mType == FILE_TYPE_GDRIVE
                || mType == FILE_TYPE_ONEDRIVE_FILE
                || mType == FILE_TYPE_ONEDRIVE_FOLDER
                || mType == 6
                || mType == 9) {
            // report a missing file uri for these types
            if (mFileUri == null) {
                Gson gson = new Gson();
                c_2.a().a(new Exception("file uri is null"), "\nJson: " + gson.toJson(this, CloudFileInfo.class));
            }
        }

        if (mType == FILE_TYPE_DROPBOX
                || mType == FILE_TYPE_GDRIVE
                || mType == FILE_TYPE_ONEDRIVE_FILE
                || mType == FILE_TYPE_ONEDRIVE_FOLDER) {
            return mFileUri != null ? mFileUri : "";
        }
        return super.getAbsolutePath();
    }

    /**
     * For Dropbox the parent is cut from the URI, so "/docs/a.pdf" gives "/docs". Google Drive has
     * no parent path and returns "". OneDrive and all other types defer to the superclass.
     */
    @Override
    public String getParentDirectoryPath() {
        if (mType == FILE_TYPE_DROPBOX) {
            try {
                // Any exception from getFullPathNoEndSeparator gives an empty parent path.
                return FilenameUtils.getFullPathNoEndSeparator(mFileUri);
            } catch (Exception ex) {
                return "";
            }
        } else if (mType == FILE_TYPE_GDRIVE) {
            return "";
        }
        return super.getParentDirectoryPath();
    }

    /**
     * For Dropbox the name is the last segment of the URI, so "/docs/a.pdf" gives "a.pdf". Google
     * Drive and both OneDrive types return the stored mFileName instead.
     */
    @Override
    @NonNull
    public String getName() {
        if (mType == FILE_TYPE_DROPBOX) {
            try {
                // Any exception from getName gives an empty name.
                return FilenameUtils.getName(mFileUri);
            } catch (Exception ex) {
                return "";
            }
        } else if (mType == FILE_TYPE_GDRIVE
                || mType == FILE_TYPE_ONEDRIVE_FILE
                || mType == FILE_TYPE_ONEDRIVE_FOLDER) {
            return mFileName;
        }
        return super.getName();
    }

    @Override
    public int getFileType() {
        return mType;
    }

    /**
     * The superclass is not consulted, so every type other than 1 and the OneDrive folder reports
     * false.
     */
    @Override
    public boolean isDirectory() {
        return mType == 1
                || mType == FILE_TYPE_ONEDRIVE_FOLDER;
    }

    public long getCloudSize() {
        return mCloudSize;
    }

    /**
     * A cloud size of 0 or more is formatted by ao.a with false; a negative value falls back to
     * the superclass.
     */
    @Override
    public String getSizeInfo() {
        if (mCloudSize >= 0) {
            return ao.a(mCloudSize, false);
        }
        return super.getSizeInfo();
    }

    @Override
    public int getType() {
        return super.getType();
    }

    /**
     * The timestamp is taken as milliseconds since the epoch and formatted with the default
     * locale's SHORT date-and-time style; a value of 0 formats as the epoch rather than falling
     * back.
     */
    @Override
    public String getModifiedDate() {
        if (mCloudLastModified >= 0) {
            java.text.DateFormat df = java.text.DateFormat.getInstance();
            return df.format(new Date(mCloudLastModified));
        }
        return super.getModifiedDate();
    }

    public String getAccountName() {
        return mAccountName;
    }
}

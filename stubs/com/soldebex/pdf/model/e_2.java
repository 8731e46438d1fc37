// Stands in for the maker's tools library: a file entry of the file lists (a local file or
// folder, or a document known by its uri and name) with the viewer state kept for it; the class
// the callers also name FileInfo. Its JSON form uses the field names, as Gson writes them.
package com.soldebex.pdf.model;

import android.support.annotation.NonNull;

import com.soldebex.pdf.utils.ao;

import org.json.JSONObject;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class e_2 extends BaseFileInfo {

    protected int mType;
    protected File mFile;
    protected String mFileUri;
    protected String mFileName;
    protected boolean mIsSecured;
    protected int mLastPage;
    protected int mPageRotation;
    protected int mPagePresentationMode;
    protected int mHScrollPos;
    protected int mVScrollPos;
    protected double mZoom;
    protected boolean mIsPackage;
    protected boolean mIsReflowMode;
    protected int mReflowTextSize;
    protected boolean mIsRtlMode;
    protected boolean mIsHidden;
    protected boolean mIsHeader;
    protected int mSectionFirstPos;

    public e_2(int type, File file) {
        this(type, file, false, 0);
    }

    public e_2(int type, File file, int page) {
        this(type, file, false, page);
    }

    public e_2(int type, File file, boolean isSecured, int page) {
        mType = type;
        mFile = file;
        mIsSecured = isSecured;
        mLastPage = page;
    }

    public e_2(int type, String fileUri, String fileName, boolean isSecured, int page) {
        mType = type;
        mFileUri = fileUri;
        mFileName = fileName;
        mIsSecured = isSecured;
        mLastPage = page;
    }

    public e_2(e_2 other) {
        mType = other.mType;
        mFile = other.mFile;
        mFileUri = other.mFileUri;
        mFileName = other.mFileName;
        mIsSecured = other.mIsSecured;
        mLastPage = other.mLastPage;
        mPageRotation = other.mPageRotation;
        mPagePresentationMode = other.mPagePresentationMode;
        mHScrollPos = other.mHScrollPos;
        mVScrollPos = other.mVScrollPos;
        mZoom = other.mZoom;
        mIsPackage = other.mIsPackage;
        mIsReflowMode = other.mIsReflowMode;
        mReflowTextSize = other.mReflowTextSize;
        mIsRtlMode = other.mIsRtlMode;
        mIsHidden = other.mIsHidden;
        mIsHeader = other.mIsHeader;
        mSectionFirstPos = other.mSectionFirstPos;
    }

    /**
     * Reads the keys that are there; a missing key keeps the field's default.
     */
    public e_2(JSONObject json) {
        mType = json.optInt("mType", mType);
        JSONObject file = json.optJSONObject("mFile");
        if (file != null && file.has("path")) {
            mFile = new File(file.optString("path"));
        }
        mFileUri = json.optString("mFileUri", null);
        mFileName = json.optString("mFileName", null);
        mIsSecured = json.optBoolean("mIsSecured");
        mLastPage = json.optInt("mLastPage");
        mPageRotation = json.optInt("mPageRotation");
        mPagePresentationMode = json.optInt("mPagePresentationMode");
        mHScrollPos = json.optInt("mHScrollPos");
        mVScrollPos = json.optInt("mVScrollPos");
        mZoom = json.optDouble("mZoom", 0);
        mIsPackage = json.optBoolean("mIsPackage");
        mIsReflowMode = json.optBoolean("mIsReflowMode");
        mReflowTextSize = json.optInt("mReflowTextSize");
        mIsRtlMode = json.optBoolean("mIsRtlMode");
        mIsHidden = json.optBoolean("mIsHidden");
        mIsHeader = json.optBoolean("mIsHeader");
        mSectionFirstPos = json.optInt("mSectionFirstPos");
    }

    public int getType() {
        return mType;
    }

    @Override
    public int getFileType() {
        return mType;
    }

    /**
     * The file's path, else the document's uri, else "".
     */
    @Override
    @NonNull
    public String getAbsolutePath() {
        if (mFile != null) {
            return mFile.getAbsolutePath();
        }
        return mFileUri != null ? mFileUri : "";
    }

    public String getParentDirectoryPath() {
        return mFile != null && mFile.getParent() != null ? mFile.getParent() : "";
    }

    @NonNull
    public String getName() {
        if (mFile != null) {
            return mFile.getName();
        }
        return mFileName != null ? mFileName : "";
    }

    @Override
    public boolean isDirectory() {
        return mFile != null && mFile.isDirectory();
    }

    public String getSizeInfo() {
        return mFile != null && mFile.isFile() ? ao.a(mFile.length(), false) : "";
    }

    @Override
    public String getModifiedDate() {
        if (mFile == null || !mFile.exists()) {
            return "";
        }
        return DateFormat.getInstance().format(new Date(mFile.lastModified()));
    }

    @Override
    public String getFileName() {
        return getName();
    }

    /**
     * The key the entry is known by in caches (its path or uri).
     */
    public String getIdentifier() {
        return getAbsolutePath();
    }

    /**
     * Whether the entry is a section header of a list rather than a file.
     */
    public boolean isHeader() {
        return mIsHeader;
    }

    /**
     * Entries are equal when they are of the same type and path.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof e_2)) {
            return false;
        }
        e_2 entry = (e_2) other;
        return getType() == entry.getType() && getAbsolutePath().equals(entry.getAbsolutePath());
    }

    @Override
    public int hashCode() {
        return 31 * getType() + getAbsolutePath().hashCode();
    }
}

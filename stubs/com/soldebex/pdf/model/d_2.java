// Stands in for the maker's tools library: an external document or folder known by its Uri (a
// file of a storage volume, or a content Uri), the class the callers also name ExternalFileInfo.
package com.soldebex.pdf.model;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class d_2 extends BaseFileInfo {

    private final Context mContext;
    private final d_2 mParent;
    private final Uri mUri;
    private final File mFile;

    public d_2(Context context, d_2 parent, Uri uri) {
        mContext = context.getApplicationContext();
        mParent = parent;
        mUri = uri;
        mFile = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? new File(uri.getPath()) : null;
    }

    /**
     * 9 for a folder, 6 for a document.
     */
    @Override
    public int getFileType() {
        return isDirectory() ? 9 : 6;
    }

    @Override
    public boolean isDirectory() {
        if (mFile != null) {
            return mFile.isDirectory();
        }
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(getMimeType(mContext, mUri.toString()));
    }

    /**
     * The folder it was listed from; null for a storage volume's root.
     */
    public d_2 getParent() {
        return mParent;
    }

    public String getParentPath() {
        if (mParent != null) {
            return mParent.getPath();
        }
        return mFile != null && mFile.getParent() != null ? mFile.getParent() : "";
    }

    private String getPath() {
        return mFile != null ? mFile.getAbsolutePath() : mUri.getPath();
    }

    @Override
    public String getFileName() {
        if (mFile != null) {
            return mFile.getName();
        }
        String segment = mUri.getLastPathSegment();
        return segment != null ? segment.substring(segment.lastIndexOf('/') + 1) : "";
    }

    /**
     * The Uri, as a string.
     */
    @Override
    public String getAbsolutePath() {
        return mUri.toString();
    }

    /**
     * The local file behind a file Uri; null for a content Uri.
     */
    public File getFile() {
        return mFile;
    }

    @Override
    public String getModifiedDate() {
        if (mFile == null || !mFile.exists()) {
            return "";
        }
        return DateFormat.getInstance().format(new Date(mFile.lastModified()));
    }

    /**
     * The entries of this folder; empty for a document or a folder that can't be read.
     */
    public ArrayList<d_2> listFiles() {
        ArrayList<d_2> list = new ArrayList<>();
        File[] children = mFile != null ? mFile.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                list.add(new d_2(mContext, this, Uri.fromFile(child)));
            }
        }
        return list;
    }

    /**
     * The MIME type of a Uri (or a plain path): the content provider's answer for a content Uri,
     * the folder type for a directory, else the type of its extension; null when unknown.
     */
    public static String getMimeType(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        File file = new File(uri.getScheme() == null ? uriString : uri.getPath());
        if (file.isDirectory()) {
            return DocumentsContract.Document.MIME_TYPE_DIR;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
    }
}

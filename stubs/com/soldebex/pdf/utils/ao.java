// Stands in for the maker's tools library: its static helpers (the same class the callers also
// name ViewUtils and Utils).
package com.soldebex.pdf.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import com.soldebex.pdf.PDFDoc;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.text.Bidi;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ao {

    /**
     * The document types, besides PDF, that the viewer opens by converting them.
     */
    private static final Set<String> CONVERTIBLE = new HashSet<>(Arrays.asList(
            "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt",
            "jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff"));

    /**
     * Whether the text direction and alignment APIs of Jelly Bean MR1 are there.
     */
    public static boolean a() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Whether permissions are asked at run time (Marshmallow and later).
     */
    public static boolean f() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The device, as manufacturer and model.
     */
    public static String k() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Whether the Lollipop APIs are there (the status bar's colour, the SD card's document trees).
     */
    public static boolean e() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean e(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Whether the activity is there and neither finishing nor destroyed.
     */
    public static boolean a(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Converts density-independent pixels to pixels.
     */
    public static float a(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * A byte count for people, e.g. 1536 gives "1.5 KiB" (binary units) or, with si, "1.5 kB".
     */
    public static String a(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * A content Uri through the app's file provider, which other apps can be given.
     */
    public static Uri b(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * Whether the screen is a tablet's (at least large).
     */
    public static boolean a(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Whether the KitKat APIs are there (fixed-length streaming with a long, printing a WebView).
     */
    public static boolean c() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * The extension of a file name or path, without the dot; "" when it has none.
     */
    public static String m(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        return dot > slash ? path.substring(dot + 1) : "";
    }

    /**
     * Whether a file name or path is a document that is not a PDF but that the viewer converts.
     */
    public static boolean i(String name) {
        return CONVERTIBLE.contains(m(name).toLowerCase(Locale.ROOT));
    }

    /**
     * A path not yet in use: the path itself, or with " (1)", " (2)", … before its extension.
     */
    public static String j(String path) {
        String ext = m(path);
        String base = ext.isEmpty() ? path : path.substring(0, path.length() - ext.length() - 1);
        String candidate = path;
        for (int i = 1; new File(candidate).exists(); i++) {
            candidate = base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext);
        }
        return candidate;
    }

    /**
     * The content resolver of a context; null for no context.
     */
    public static ContentResolver p(Context context) {
        return context == null ? null : context.getContentResolver();
    }

    /**
     * Whether the layout runs right to left.
     */
    public static boolean g(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Whether the text is written right to left (its first strong character).
     */
    public static boolean b(String text) {
        return text != null && !new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT).baseIsLeftToRight();
    }

    /**
     * Whether an app is installed.
     */
    public static boolean d(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A title made fit for a file name (no path or reserved characters); null for none.
     */
    public static String n(String title) {
        if (e(title)) {
            return null;
        }
        String name = title.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return name.isEmpty() ? null : name;
    }

    /**
     * Shows a message dialog with an OK button.
     */
    public static void a(Activity activity, int message, int title) {
        if (!a(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Tells the adapter that its data changed; a null adapter is allowed.
     */
    public static void a(RecyclerView.Adapter<?> adapter) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A path for people: for a document Uri its document id ("primary:Docs/a.pdf"), for a file Uri
     * its path, else the Uri's path; null when it has none.
     */
    public static String getUriDisplayPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                return DocumentsContract.getDocumentId(uri);
            } catch (IllegalArgumentException notADocument) {
                return uri.getLastPathSegment();
            }
        }
        return uri.getPath();
    }

    /**
     * Whether the screen is in landscape.
     */
    public static boolean f(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * The screen's width in pixels.
     */
    public static int h(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Hides the soft keyboard that the view took.
     */
    public static void b(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * A message dialog's builder with its title and message set, for the caller to add buttons.
     */
    public static android.app.AlertDialog.Builder a(Context context, int message, int title) {
        return new android.app.AlertDialog.Builder(context).setTitle(title).setMessage(message);
    }

    /**
     * A drawable resource tinted with the colour.
     */
    public static Drawable d(Context context, int drawable, int color) {
        Drawable result = ContextCompat.getDrawable(context, drawable).mutate();
        result.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return result;
    }

    /**
     * The theme's colour for icons (colorControlNormal), grey where the theme has none.
     */
    public static int u(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorControlNormal, value, true)) {
            return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
        }
        return Color.GRAY;
    }

    /**
     * Unlocks a document locked by PDFDoc.t().
     */
    public static void b(PDFDoc doc) {
        doc.unlock();
    }

    /**
     * Shows a message dialog with an OK button.
     */
    public static void a(Activity activity, CharSequence message, String title) {
        if (a(activity)) {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * Whether the extension is a PDF's.
     */
    public static boolean k(String extension) {
        return "pdf".equalsIgnoreCase(extension);
    }

    /**
     * Whether the MIME type is a document's that the viewer converts.
     */
    public static boolean l(String mimeType) {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension != null && CONVERTIBLE.contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether the case-insensitive texts are the same; null is no text.
     */
    public static boolean a(String text, String other) {
        return text != null && text.equalsIgnoreCase(other);
    }

    /**
     * Whether the app may write the shared storage.
     */
    public static boolean n(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Whether the file is on an SD card (a storage other than the device's own).
     */
    public static boolean a(Context context, File file) {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null) {
                String root = dirs[i].getAbsolutePath();
                int android = root.indexOf("/Android/");
                if (file.getAbsolutePath().startsWith(android > 0 ? root.substring(0, android) : root)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the shared storage has room for that many bytes.
     */
    public static boolean b(long bytes) {
        return Environment.getExternalStorageDirectory().getUsableSpace() > bytes;
    }

    /**
     * Offers the file to another app (a send intent with its content Uri).
     */
    public static void b(Activity activity, File file) {
        b(activity, b((Context) activity, file));
    }

    public static void b(Activity activity, Uri uri) {
        if (!a(activity)) {
            return;
        }
        String type = activity.getContentResolver().getType(uri);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type != null ? type : "application/pdf");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(send, null));
    }
}

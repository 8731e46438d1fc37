/*
 * Static helpers shared by the app. They cover one-time analytics setup under a lock, runtime
 * permission checks and requests with snackbar rationale and result messages, a rating prompt
 * scheduled from stored preferences, readers for raw, XML and stream input, network checks,
 * support e-mail, Dropbox paths and home-screen shortcut icons. The permission helpers come in
 * matching sets: a has* check, a request* call that may first show a rationale snackbar, and
 * showPermissionResult, which maps the same request codes to messages. shouldShowRatingDialog
 * decides whether to prompt and showRateDialogIfNeeded acts on it, while openPlayStoreReview turns
 * the nag flag off so the decision stays false afterwards. Shortcut icons are built by scaling,
 * shadowing with addShadow, rotating and centring a thumbnail on a transparent square.
 */
package util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.graphics.drawable.IconCompat;
import android.view.View;

import com.dropbox.chooser.android.DbxChooser;
import com.soldebex.demo.utils.i_2;
import com.soldebex.demo.utils.j_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.c_2;
import com.soldebex.pdf.utils.w;
import com.pelvivik.pdfconverter.pdf.editor.R;
import viewer.dialogs.RateDialogFragment;

import org.xmlpull.v1.XmlPullParser;

import dictionary.DictionaryService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

public class AppHelper {

    public static boolean enabled = false;
    public static Action listener = null;

    public static Initializer callback = null;
    /**
     * Guards initialized, so concurrent init calls create and register analytics only once.
     */
    private static final Object LOCK = new Object();
    private static boolean initialized = false;

    public static void warmUp(Context context) {
        // Do nothings
    }

    /**
     * The dictionary service is initialised on every call, outside the lock. The analytics
     * instance is created, made the shared instance, passed to c_2.a and started with the
     * application context only on the first call. This holds because initialized is set under LOCK
     * before any of that work runs.
     */
    public static void init(@NonNull Context context) {
        DictionaryService.getInstance().init(context);
        synchronized (LOCK) {
            if (!initialized) {
                initialized = true;

                AppAnalytics appAnalytics = new AppAnalytics();
                AppAnalytics.setInstance(appAnalytics);

                c_2.a(appAnalytics);

                AppAnalytics.getInstance().initAnalytics(context.getApplicationContext());
            }
        }
    }

    /**
     * Turns off further rating prompts, then opens this package's store listing through a market:
     * URI. If starting that activity throws, for example when no installed app handles market:
     * links, it opens the web review page URL from resources instead.
     */
    public static void openPlayStoreReview(Context context) {
        try {
            AppPrefs.setNagShouldNag(context, false);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName()));
            context.startActivity(intent);
        } catch (Exception e) {
            String url = context.getResources().getString(R.string.google_play_review_page);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * Shows a snackbar telling whether the requested permissions were granted.
     * @param callerViewGroup A view group that is used to determine parent to find views from.
     * @param isPermissionGranted A boolean that is used to pick an appropriate message.
     * @param requestCode A integer that is used to determine requested permissions.
     */
    public static void showPermissionResult(final Activity context, View callerViewGroup,
                                            boolean isPermissionGranted, final int requestCode) {

        if (isPermissionGranted) {
            i_2.INSTANCE.c("permission", "permission granted");
            int resId;
            // Request codes map to messages: 10001 or 10002 gives the storage text, 20002 or 20003
            // the contacts text, and 20004 the account text. Any other code gets the generic text.
            // For example, a requestContactPermissions call with 20004 ends here with the account
            // message.
            switch (requestCode) {
                case 10001:
                case 10002: {
                    resId = R.string.permission_storage_available;
                    break;
                }
                case 20002:
                case 20003: {
                    resId = R.string.permission_contacts_available;
                    break;
                }
                case 20004: {
                    resId = R.string.permission_account_available;
                    break;
                }
                default: {
                    resId = R.string.permission_generic_available;
                    break;
                }
            }

            Snackbar.make(callerViewGroup, resId, Snackbar.LENGTH_SHORT).show();
        } else {
            i_2.INSTANCE.c("permission", "permissions were NOT granted.");
            // A denial gets a longer snackbar, and its upper-cased action starts the intent that
            // j_2.c builds for the activity.
            Snackbar.make(callerViewGroup, R.string.permissions_not_granted, Snackbar.LENGTH_LONG)
                    .setAction(
                            context.getString(R.string.permission_screen_settings).toUpperCase(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = j_2.c(context);
                                    context.startActivity(intent);
                                }
                            }).show();
        }
    }

    @NonNull
    public static String getVersion() {
        return getVersionFor(null);
    }

    @NonNull
    public static String getVersionFor(String libName) {
        return "";
    }

    /**
     * Callback type held by the public listener field.
     */
    public interface Action {
        void execute();
    }

    /**
     * Returns only the first line of the raw build resource. The stream is handed to ao.a after
     * the read whether or not the read succeeded.
     */
    public static String readBuildFile(Context context) {
        InputStream inputStream = context.getResources().openRawResource(R.raw.build);
        InputStreamReader fileReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(fileReader);
        String buffer = "";
        try {
            buffer = reader.readLine();
        } catch (IOException ignored) {
        }
        ao.a(inputStream);
        // readLine returns null at end of stream, so an empty resource, like a failed read, yields
        // an empty string.
        if (buffer == null) {
            buffer = "";
        }
        return buffer;
    }

    /**
     * Reads the remote_config xml resource into a HashMap.
     */
    public static HashMap<String, String> readRemoteConfig(Context context) {
        // Expects key and value elements in document order. The text of each key element is
        // remembered and the next value element's text is stored under it, so
        // <key>a</key><value>1</value><key>b</key><value>2</value> yields {a=1, b=2}. A repeated
        // key overwrites its earlier value.
        HashMap<String, String> map = new HashMap<>();
        XmlResourceParser xml = context.getResources().getXml(R.xml.remote_config);

        // Holds the last key text seen; a value that appears before any key is stored under the
        // null key, which HashMap accepts.
        String prevKey = null;
        try {
            if (xml != null) {
                int eventType = xml.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String key = xml.getName();
                        if (key.equals("key") || key.equals("value")) {
                            // Moves into the element to read its text; an element with no text
                            // child, such as an empty value, is passed over without being stored.
                            eventType = xml.next();
                            if (eventType == XmlPullParser.TEXT) {
                                String text = xml.getText();
                                if (key.equals("key")) {
                                    prevKey = text;
                                } else {
                                    map.put(prevKey, text);
                                }
                                // Steps past the text to the end tag, so the loop's own next call
                                // moves on to the following element.
                                xml.next();
                            }
                        }
                    }
                    eventType = xml.next();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }

        return map;
    }

    // Contact permissions
    private static String[] contactPermissions = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
    };

    /**
     * Returns true without checking when ao.f() is false. Otherwise READ_CONTACTS and GET_ACCOUNTS
     * must both be granted, and lacking either returns false.
     */
    public static boolean hasContactPermissions(Context context) {
        if (ao.f()) {
            // Check if the contact permissions are already available.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                    != PackageManager.PERMISSION_GRANTED) {
                // contact permissions have not been granted.
                i_2.INSTANCE.c("permission", "Contact permissions has NOT been granted. Needs to request permissions.");
                return false;
            } else {
                // Contact permissions have been granted.
                return true;
            }
        }
        return true;
    }

    /**
     * When a view is given and the system says a rationale is due for either permission, a
     * snackbar explains first, with account wording for request code 20004 and contacts wording
     * otherwise. The request is then made only when its OK action is tapped. With no view, or no
     * rationale due, both permissions are requested at once. The outcome reaches the activity's
     * onRequestPermissionsResult with the same requestCode.
     */
    public static void requestContactPermissions(final Activity context, View callerViewGroup, final int requestCode) {
        if (callerViewGroup != null &&
                (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.READ_CONTACTS)
                        || ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.GET_ACCOUNTS))) {
            i_2.INSTANCE.c("permission", "Displaying contacts permission rationale to provide additional context.");

            Snackbar.make(callerViewGroup, requestCode == 20004
                    ? R.string.permission_account_rationale
                    : R.string.permission_contacts_rationale,
                    Snackbar.LENGTH_LONG)
                    .setAction(context.getString(R.string.ok).toUpperCase(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(context, contactPermissions,
                                            requestCode);
                                }
                            })
                    .show();
        } else {
            // Contact permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(context, contactPermissions,
                    requestCode);
        }
    }

    // Storage permission
    private static String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Storage check: true without checking when ao.f() is false, otherwise true only if
     * WRITE_EXTERNAL_STORAGE is granted.
     */
    public static boolean hasPermission(Context context) {
        return !ao.f() || ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same rationale-then-request flow as requestContactPermissions, for the single storage
     * permission.
     */
    public static void requestPermission(final Activity context, View callerViewGroup, final int requestCode) {
        if (callerViewGroup != null
                && ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(callerViewGroup, R.string.permission_storage_rationale, Snackbar.LENGTH_LONG)
                    .setAction(context.getString(R.string.ok).toUpperCase(),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ActivityCompat.requestPermissions(context, storagePermissions, requestCode);
                                }
                            })
                    .show();
        } else {
            ActivityCompat.requestPermissions(context, storagePermissions, requestCode);
        }
    }

    /**
     * Opens an e-mail to support with the info and the device details, and the file attached if given.
     */
    public static void sendSupportEmail(Activity activity, File attachment, String supportInfo) {
        // A null activity returns without showing anything.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, appendDeviceInfo(supportInfo));
        // The attachment is shared as the URI returned by ao.b, with a read grant so the receiving
        // app can open it.
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, ao.b((Context) activity, attachment));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * For info "Help" this returns "Help", then a Device line from ao.k(), then "Android:
     * <release> (API <level>)". A null info is concatenated as the text "null".
     */
    public static String appendDeviceInfo(String info) {
        return info + "\nDevice: " + ao.k() + "\nAndroid: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Returns an empty string when ao.e(path) is true. Paths inside the Dropbox app's data folder
     * lose everything up to and including the first "/scratch", since 8 is that string's length.
     * So ".../com.dropbox.android/files/scratch/Docs/a.pdf" becomes "/Docs/a.pdf", and a path
     * ending in "/scratch" becomes "/". Any other path is returned unchanged.
     */
    public static String normalizeDropboxPath(String path) {
        if (ao.e(path)) {
            return "";
        }
        if (path.contains("/Android/data/com.dropbox.android/")) {
            int scratchIndex = path.indexOf("/scratch");
            if (scratchIndex > 0) {
                int index = scratchIndex + 8;
                if (index < path.length()) {
                    path = path.substring(index);
                } else {
                    path = "/";
                }
            }
        }

        return path;
    }

    /**
     * Returns false whenever the nag flag is off. The interval in days comes from the long setting
     * after a "way later" choice, and from the normal setting otherwise. Usage is the stored
     * app-open count, or, with date-based frequency, whole days since the last nag.
     */
    public static boolean shouldShowRatingDialog(Context context) {
        boolean shouldShow = false;
        boolean shouldNag = AppPrefs.getNagShouldNag(context);
        if (shouldNag) {
            long date = System.currentTimeMillis();
            long dateLastNag = AppPrefs.getNagDateLastNag(context);
            int nagInterval;
            boolean isWayLater = AppPrefs.getNagShouldNagWayLater(context);
            if (isWayLater) {
                nagInterval = AppPrefs.getNagDialogLongInterval(context);
            } else {
                nagInterval = AppPrefs.getNagDialogInterval(context);
            }
            long nagIntervalMs = TimeUnit.DAYS.toMillis(nagInterval);
            int activeDateCount = AppPrefs.getNagOpenAppCount(context);
            boolean isDate = AppPrefs.getNagDialogFrequencyType(context);
            if (isDate) {
                // Elapsed time is truncated to whole days, so 7 days and 23 hours counts as 7.
                activeDateCount = (int) TimeUnit.MILLISECONDS.toDays(date - dateLastNag);
                i_2.INSTANCE.b("rate", "activeDateCount: " + activeDateCount);
            }

            if (isWayLater) {
                int longIntervalMinUsage = AppPrefs.getNagDialogLongIntervalMinUsage(context);
                i_2.INSTANCE.b("rate", "rate activeDateCount: " + activeDateCount);
                i_2.INSTANCE.b("rate", "rate longIntervalMinUsage: " + longIntervalMinUsage);
                i_2.INSTANCE.b("rate", "rate nag diff: " + (date - dateLastNag));
                i_2.INSTANCE.b("rate", "rate nagIntervalMs: " + nagIntervalMs);
                // Way-later mode needs two things: more than the interval, in milliseconds, since
                // the last nag, and usage above the long minimum.
                if ((date - dateLastNag) > nagIntervalMs
                        && activeDateCount > longIntervalMinUsage) {
                    shouldShow = true;
                    i_2.INSTANCE.b("rate", "show");
                }
            } else {
                i_2.INSTANCE.b("rate", "rate activeDateCount: " + activeDateCount);
                i_2.INSTANCE.b("rate", "rate nagIntervalMs: " + nagIntervalMs);
                // Here usage is compared with the bare interval number. With open counting and an
                // interval of 5, a stored count of 6 is the first to qualify. With date counting
                // and an interval of 7, a last nag 8 days ago qualifies and one exactly 7 days ago
                // does not.
                if (activeDateCount > nagInterval) {
                    shouldShow = true;
                    i_2.INSTANCE.b("rate", "show");
                }
            }
        }
        return shouldShow;
    }

    /**
     * Passes no listener, so the dialog is shown without setListener being called.
     */
    public static void showRateDialogIfNeeded(@NonNull final FragmentActivity fragmentActivity, boolean isOpened) {
        if (shouldShowRatingDialog(fragmentActivity)) {
            showRateDialog(fragmentActivity, isOpened, null);
        }
    }

    /**
     * The listener is attached only when non-null, and the fragment is added under a fixed tag.
     */
    public static void showRateDialog(@NonNull FragmentActivity fragmentActivity, boolean isOpened, RateDialogFragment.RateDialogListener listener) {
        RateDialogFragment dialogFragment = RateDialogFragment.newInstance(isOpened);

        if (listener != null) {
            dialogFragment.setListener(listener);
        }

        dialogFragment.show(fragmentActivity.getSupportFragmentManager(), "rate_and_review_dialog");
    }

    /**
     * A null context gives false; otherwise true only when an active network exists and reports
     * itself connected.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        boolean connected = false;
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conn.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            connected = true;
        }
        return connected;
    }

    /**
     * Checks only the active network's type, not whether it is connected; no active network gives
     * false.
     */
    public static boolean isMobileNetwork(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conn.getActiveNetworkInfo();
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isValidEmail(String email) {
        String regex = ".+@.+\\...+";

        return email.matches(regex);
    }

    /**
     * Copies the elements with opt, sorts the copy with the raw comparator, which receives
     * whatever objects the array holds, and builds a new array. The input keeps its order, and
     * equal elements keep their relative order because Collections.sort is stable.
     */
    public static JSONArray sortJsonArray(JSONArray array, Comparator comparator) {
        List list = new ArrayList(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.opt(i));
        }
        //Sort using comparator
        Collections.sort(list, comparator);

        JSONArray sorted = new JSONArray();
        for (Object obj : list) {
            sorted.put(obj);
        }

        return sorted;
    }

    public static void requestPermissionsHandled(@NonNull Activity activity, int requestCode) {
    }

    public static void writeToFile(Context context, File dir, String str) {
    }

    /**
     * A null stream gives null. Lines are joined with no separator, because readLine strips line
     * endings, so "a\nb" becomes "ab". An IOException keeps the text read so far. Closing the
     * reader also closes the passed stream.
     */
    public static String readStream(InputStream stream) {
        BufferedReader reader;
        if (stream == null) {
            return null;
        }
        String str;
        StringBuilder responseStrBuilder = new StringBuilder();
        reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            while ((str = reader.readLine()) != null) {
                responseStrBuilder.append(str);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return responseStrBuilder.toString();
    }

    public interface Initializer {
        // empty
    }

    /**
     * Scales 48 through ao.a and loads the bundled thumbnail drawable at that square size through
     * w.a().
     */
    @NonNull
    private static IconCompat createDefaultIcon(@NonNull Context context) {
        int size = (int) ao.a(context, 48);
        Bitmap b = w.a().a(context.getResources(), R.drawable.thumbnail_xodo_small,
                size, size);
        return IconCompat.createWithBitmap(b);
    }

    /**
     * A null path, or a file BitmapFactory cannot decode, yields the default icon. Otherwise the
     * thumbnail is fitted to size and shadowed below and to the right. It is then rotated 180
     * degrees, shadowed again below and right (top and left once turned back), rotated back and
     * drawn centred on a transparent square.
     */
    public static IconCompat createShortcutIcon(@NonNull Context context, String path) {
        if (path == null) {
            return createDefaultIcon(context);
        }

        int size = (int) ao.a(context, 48);
        int padding = (int) ao.a(context, 2);
        //
        // STEP 1: LOAD BITMAP FROM FILE
        //
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap thumBitmap = BitmapFactory.decodeFile(path, opts);
        if (thumBitmap == null) {
            return createDefaultIcon(context);
        }

        int bitmapWidth = thumBitmap.getWidth();
        int bitmapHeight = thumBitmap.getHeight();
        int widthAdjusted;
        int heightAdjusted;

        // Example with size 100 and padding 4: a 200x100 image gives scale 2.0, so 100x50. Width
        // then becomes 100-1-2=97 and height 50-1-4-10=35.
        float scale = ((float) Math.max(bitmapWidth, bitmapHeight) / size);
        widthAdjusted = (int) (((float) bitmapWidth) / scale);
        heightAdjusted = (int) (((float) bitmapHeight) / scale);
        widthAdjusted -= 1;
        heightAdjusted -= 1;
        // When the width is the longer side, the 3 pixels removed here equal the 2+1 added later
        // by the right-hand shadows, so the final width comes back to size.
        widthAdjusted -= 2;
        heightAdjusted -= padding;
        heightAdjusted -= 10;

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumBitmap, widthAdjusted, heightAdjusted, true);

        //
        //  STEP 2: ADD A DROP SHADOW TO IT
        //
        // the decoded bitmap is no longer needed once scaled
        w.a().a(thumBitmap);
        // The first shadow spreads padding pixels downward (dx 0, dy 1), growing the height by
        // padding. The second adds 2 pixels to the right.
        int shadowSize = padding;
        Bitmap out = scaledBitmap;
        int shadowColor = context.getResources().getColor(R.color.shadow);
        out = addShadow(out, shadowSize, 0, 1f, shadowColor);

        shadowSize = 2;
        out = addShadow(out, shadowSize, 1f, 0f, shadowColor);

        //
        //  STEP 3: ROTATE THE BITMAP
        //
        Matrix matrix = new Matrix();
        // Rotating by 180 degrees moves the shadows to the top and left, so the next one-pixel
        // shadows, added below and right, end up on the opposite edges after rotating back.
        matrix.setRotate(180);
        Bitmap bmpResult = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, false);

        // Intermediate bitmaps are passed to w.a().a once they have been copied into the rotated
        // result.
        w.a().a(out);

        // repeat to have more of shadow
        out = addShadow(bmpResult, 1, 0f, 1f, shadowColor);
        out = addShadow(out, 1, 1f, 0f, shadowColor);

        // rotate 180 again to get to orientation right
        Bitmap bmpResult2 = Bitmap.createBitmap(out, 0, 0, out.getWidth(), out.getHeight(), matrix, false);
        w.a().a(out);

        // STEP 4: CREATE A TRANSPARENT CANVAS
        Bitmap xbitmap;

        xbitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Color.alpha(0) is 0, so every pixel starts fully transparent.
        xbitmap.eraseColor(Color.alpha(0));
        final Canvas canvas = new Canvas(xbitmap);

        Paint paint = new Paint();

        // STEP 5: DRAW MODIFIED BITMAP TO CENTER
        canvas.drawBitmap(
                bmpResult2,
                (size - bmpResult2.getWidth()) / 2, // center it to canvas width
                (size - bmpResult2.getHeight()) / 2, // center it to canvas height
                paint);

        return IconCompat.createWithBitmap(xbitmap);
    }

    /**
     * A size of 0 returns the input bitmap itself. Otherwise the result is a new bitmap enlarged
     * by dx*size and dy*size, truncated to int. It holds a blurred alpha mask of the input in the
     * given color, shifted by (dx, dy), with the original drawn unshifted on top.
     */
    public static Bitmap addShadow(Bitmap bitmap, float size, float dx, float dy, int color) {
        if (size == 0) {
            return bitmap;
        }

        Bitmap mask = Bitmap.createBitmap(bitmap.getWidth() + (int) (dx * size), bitmap.getHeight() + (int) (dy * size), Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        // Starts from a fully transparent canvas, so areas outside the shadow stay see-through.
        maskCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);

        Paint paint = new Paint();
        paint.setMaskFilter(new BlurMaskFilter(size, BlurMaskFilter.Blur.NORMAL));
        // extractAlpha writes here the offset at which the blurred mask must be drawn to line up
        // with the source bitmap.
        int[] offsetXY = new int[2];
        Bitmap bmalpha = bitmap.extractAlpha(paint, offsetXY);

        Paint p = new Paint();
        p.setColor(color);
        // Saving and restoring keeps the translate from shifting the original bitmap drawn
        // afterwards.
        int checkpoint = maskCanvas.save();
        maskCanvas.translate(dx, dy);
        maskCanvas.drawBitmap(bmalpha, offsetXY[0], offsetXY[1], p);
        maskCanvas.restoreToCount(checkpoint);

        // Only the extracted mask is passed to w.a().a; the input bitmap is left as it is.
        w.a().a(bmalpha);
        maskCanvas.drawBitmap(bitmap, 0, 0, null);

        return mask;
    }

    /**
     * Returns the local URI's path if it names an existing regular file, and otherwise the link's
     * path under the same test. A null result, neither path existing, or an exception while
     * checking, such as a null path given to File, gives null.
     */
    public static String getDropboxFilePath(DbxChooser.Result result) {
        if (result == null) {
            return null;
        }
        Uri uri = result.getLocalUri();
        Uri link = result.getLink();

        try {
            if (uri != null) {
                File file = new File(uri.getPath());
                if (file.exists() && file.isFile()) {
                    return uri.getPath();
                }
            }
            if (link != null) {
                File file = new File(link.getPath());
                if (file.exists() && file.isFile()) {
                    return link.getPath();
                }
            }
        } catch (Exception ex) {
            // Invalid file path
        }
        return null;
    }
}

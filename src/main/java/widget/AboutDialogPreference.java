/*
 * Defines a preference entry that opens an about dialog with the app name, trademark, version,
 * build and body text. Its second button copies device details to the clipboard. Both constructors
 * run initialize, which stores the context, sets the layout, title and buttons, and builds the
 * summary once. Each time the dialog binds, onBindDialogView renders a fresh HTML message into its
 * text view. onClick adds the copy action for the negative button.
 */
package widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.device.yearclass.YearClass;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.pelvivik.pdfconverter.pdf.editor.R;

import util.AppHelper;
import util.AppPrefs;

public class AboutDialogPreference extends DialogPreference {

    /**
     * The summary and message builders read resources and prefs through this field, mixed with
     * getContext().
     */
    private Context context;

    public AboutDialogPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    public AboutDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;

        setDialogLayoutResource(R.layout.dialog_about);
        setDialogTitle(R.string.about);
        // The summary is built once at construction, so a later version or build change is not
        // reflected until the preference is recreated.
        setSummary(buildSummary());
        setPositiveButtonText(R.string.ok);
        // The negative button serves as the copy-device-id action rather than a plain cancel.
        setNegativeButtonText(R.string.dialog_about_copy_device_id);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        TextView message = (TextView) view.findViewById(R.id.dialog_about_textview);

        message.setText(buildDialogMessage());
        // Without LinkMovementMethod, links in the HTML body would show but not respond to taps.
        message.setMovementMethod(new LinkMovementMethod());
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The superclass gets the click first, so the default dialog handling runs before the
        // copy.
        super.onClick(dialog, which);

        if (which == DialogInterface.BUTTON_NEGATIVE) {

            // The device-year value is added to the device info, for example "YearClass: 2014".
            String value = AppHelper.appendDeviceInfo("YearClass: " + YearClass.get(getContext()));

            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The copy and the confirmation toast happen only when a clipboard service exists and
            // ao.e(value) is false.
            if (clipboard != null && !ao.e(value)) {
                ClipData clip = ClipData.newPlainText("text", value);
                clipboard.setPrimaryClip(clip);
                k.a(getContext(), getContext().getResources().getString(R.string.tools_copy_confirmation), Toast.LENGTH_SHORT);
            }
        }
    }

    private String buildSummary() {
        StringBuilder builder = new StringBuilder();

        builder.append(getContext().getString(R.string.app_name)).append(getContext().getString(R.string.registered_trademark));

        String version = AppPrefs.getVersionName(context);

        // The empty version and build parts are left out. The summary can be just the app name
        // plus trademark, or also " <version>" and " <build label> <build>".
        if (!version.isEmpty()) {
            builder.append(" " + version);
        }

        String build = AppHelper.readBuildFile(context);
        if (!build.isEmpty()) {
            builder.append(" " + context.getResources().getString(R.string.build) + " " + build);
        }

        return builder.toString();
    }

    /**
     * Unlike the summary, the version label line always appears, even when the version name is
     * empty. Only the build line is optional. The text is HTML and is converted to spans at the
     * end.
     */
    private SpannableStringBuilder buildDialogMessage() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
                .append("<b>" + context.getResources().getString(R.string.app_name) + getContext().getString(R.string.registered_trademark) + "</b>")
                .append("<br>")
                .append(context.getResources().getString(R.string.version))
                .append(" " + AppPrefs.getVersionName(context))
                .append("<br>");
        String build = AppHelper.readBuildFile(context);
        if (!build.isEmpty()) {
            stringBuilder
                    .append(context.getResources().getString(R.string.build) + " " + build);
        }
        stringBuilder
                .append("<br><br>")
                .append(context.getResources().getString(R.string.dialog_about_body));
        String text = stringBuilder.toString();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(Html.fromHtml(text));
        return builder;
    }

}

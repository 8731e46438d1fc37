/*
 * Shows a rate-and-review prompt with four actions and keeps its preference counters up to date.
 * onCreate captures the activity and the style flag, and onCreateDialog builds the view and a
 * title ending in five star images. onStart styles the title and records the showing. onDismiss
 * logs a dismissal made without a button, resets the open count and notifies the listener.
 * actionTaken links the button handlers to onDismiss.
 */
package viewer.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.k;
import com.pelvivik.pdfconverter.pdf.editor.R;

import util.AppAnalytics;
import util.AppHelper;
import util.AppPrefs;

public class RateDialogFragment extends DialogFragment {

    /**
     * Set in onCreate; the builder, the inflater and every AppPrefs helper below use it, so they
     * rely on onCreate having run.
     */
    Activity activity;

    private RateDialogListener listener;
    /**
     * Set by each of the four buttons before it closes the dialog; onDismiss reads it to tell a
     * button press from any other dismissal.
     */
    private boolean actionTaken;
    /**
     * Chooses the colors of the rate and never buttons; stays false when no arguments are set.
     */
    private boolean colorStyle;

    public void setListener(RateDialogListener listener) {
        this.listener = listener;
    }

    public interface RateDialogListener {
        void onRateDialogDismissed();
    }

    public RateDialogFragment() {

    }

    public static RateDialogFragment newInstance(boolean colorStyle) {

        Bundle args = new Bundle();
        args.putBoolean("arg_color_style", colorStyle);
        RateDialogFragment fragment = new RateDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (getArguments() != null) {
            colorStyle = getArguments().getBoolean("arg_color_style", false);
        }
    }

    private void recordRateShown() {
        // Read, incremented and written back, so each call raises the stored count by one; e.g. a
        // stored 2 is logged and saved as 3.
        Integer rateShownTime = AppPrefs.getNagDialogShownTimes(getContext());
        rateShownTime++;

        AppAnalytics.getInstance().logValuedEvent(3, "rate_xodo_shown", 10014, Long.valueOf(rateShownTime.longValue()));

        AppPrefs.setNagDialogShownTimes(getContext(), rateShownTime);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate_and_review, null);
        builder.setView(view);

        Button rateButton = (Button)view.findViewById(R.id.dialog_rate_and_review_button_rate);
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTaken = true;
                // Any exception from logging or opening the review is printed, and the dialog
                // still closes.
                try {
                    AppAnalytics.getInstance().logCategorizedEvent(3, "rate_xodo", 10014);
                    boolean connected = AppHelper.isNetworkConnected(getActivity());
                    if (connected) {
                        AppHelper.openPlayStoreReview(getActivity());
                    } else {
                        k.a(getActivity(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Unlike dismiss, which the other buttons use, dismissAllowingStateLoss does not
                // throw when the host's state has already been saved.
                dismissAllowingStateLoss();
            }
        });

        if (colorStyle) {
            rateButton.setTextColor(getResources().getColor(R.color.xodo_light_blue));
        } else
        {
            rateButton.setTextColor(getResources().getColor(R.color.review_dark_gray));
        }

        Button improveButton = (Button)view.findViewById(R.id.dialog_rate_and_review_button_improve);
        improveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTaken = true;
                try {
                    AppAnalytics.getInstance().logCategorizedEvent(3, "send_feedback", 10014);

                    boolean connected = AppHelper.isNetworkConnected(getActivity());
                    // warmUp and setRateDeferred run only when connected; offline, the button
                    // shows the no-internet message and closes.
                    if (connected) {
                        AppHelper.warmUp(getActivity());
                        setRateDeferred();
                    } else {
                        k.a(getActivity(), getResources().getString(R.string.error_no_internet), Toast.LENGTH_SHORT);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                dismiss();
            }
        });

        Button laterButton = (Button)view.findViewById(R.id.dialog_rate_and_review_button_later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTaken = true;
                try {
                    AppAnalytics.getInstance().logCategorizedEvent(3, "maybe_later", 10014);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                dismiss();
            }
        });

        Button neverButton = (Button)view.findViewById(R.id.dialog_rate_and_review_button_never);
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionTaken = true;
                try {
                    AppAnalytics.getInstance().logCategorizedEvent(3, "never_again", 10014);
                    // Clears the should-nag preference, which the later button and plain
                    // dismissals leave unchanged.
                    disableRatePrompt();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                dismiss();
            }
        });

        if (colorStyle) {
            neverButton.setTextColor(getResources().getColor(R.color.review_dark_gray));
        } else {
            neverButton.setTextColor(getResources().getColor(R.color.review_light_gray));
        }


        // The five Star tokens follow two spaces after the formatted title, and each is replaced
        // by an image span below.
        String title = getResources().getString(R.string.dialog_rate_and_review_title, getResources().getString(R.string.app_name)) + String.format("  %s%s%s%s%s", "Star", "Star", "Star", "Star", "Star");
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(title);
        // Each pass spans the four letters at m and searches again from m + 1. With a 10-character
        // title the spans cover 12–16, 16–20, 20–24, 24–28 and 28–32, after which indexOf returns
        // -1. A "Star" inside the title text itself would also get an image.
        int m = title.indexOf("Star");
        while(m >= 0){
            Drawable drawable = getResources().getDrawable(R.drawable.starv2);
            // Both bounds use ao.a(getActivity(), 18), so each star is square, and a fresh
            // drawable is fetched for every span.
            drawable.setBounds(0, 0, (int) ao.a(getActivity(), 18), (int) ao.a(getActivity(), 18));
            spanTxt.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), m, m + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            m = title.indexOf("Star", ++m);
        }

        builder.setTitle(spanTxt);

        return builder.create();
    }

    @Override
    public void onStart() {

        super.onStart();
        try {
            // The title view is looked up by the platform's alertTitle id. If it is missing,
            // styling is skipped, and any exception is logged rather than thrown.
            int textViewId = getResources().getIdentifier("alertTitle", "id", "android");
            if (getDialog() != null && getDialog().findViewById(textViewId) != null) {
                ((TextView) getDialog().findViewById(textViewId)).setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alert_dialog_title_size));
                ((TextView) getDialog().findViewById(textViewId)).setTextColor(getResources().getColor(R.color.review_dark_gray));
            }

        } catch (Exception e) {
            AppAnalytics.getInstance().logException(e);
        }
        // Runs on every onStart, so a dialog that is stopped and started again updates the
        // last-nag date and the shown count again.
        saveRateTimestamp();
        recordRateShown();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Context context = getContext();
        // Without a context nothing below runs: no event, no reset, no super.onDismiss and no
        // listener callback.
        if (context == null) {
            return;
        }
        if (!actionTaken) {try {
            AppAnalytics.getInstance().logCategorizedEvent(3, "dialog_dismissed", 10014); } catch (Exception ex) {ex.printStackTrace();}
        }
        clearRatePrompt();
        super.onDismiss(dialog);

        if (null != listener) {
            listener.onRateDialogDismissed();
        }
    }

    private void disableRatePrompt() {
        AppPrefs.setNagShouldNag(activity, false);
    }

    private void setRateDeferred() {
        // onStart clears this flag before any button can be pressed, so the improve button's
        // deferral survives until the next showing.
        AppPrefs.setNagShouldNagWayLater(activity, true);
    }

    private void saveRateTimestamp() {
        // Called from onStart, so each showing restarts the timing and drops any deferral left by
        // an earlier improve press.
        long timeInMillis = System.currentTimeMillis();

        //update the last nag date
        AppPrefs.setNagDateLastNag(activity, timeInMillis);
        //reset the deferred flag
        AppPrefs.setNagShouldNagWayLater(activity, false);
    }

    private void clearRatePrompt() {
        //reset the app open count
        AppPrefs.resetNagOpenAppCount(activity);
    }
}

/*
 * Shows a bottom sheet of share targets plus a review entry. The constructor builds a fixed
 * seven-row list, ordered by the should-nag preference, and hands it to BottomSheetMenuAdapter
 * with this sheet as the click listener. onItemSelected dispatches by drawable id to one share
 * method. show counts each showing, onStart and onStop bracket timer 106, and dismiss logs only
 * when no item was chosen.
 */
package viewer.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.listing.BottomSheetMenuAdapter;
import com.soldebex.demo.utils.i_2;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.R;
import file.info.PageLocation;
import util.AppAnalytics;
import util.AppHelper;
import util.AppPrefs;

import java.util.ArrayList;
import java.util.List;

public class ShareSheet extends BottomSheetDialog implements BottomSheetMenuAdapter.ItemClickListener {

    /**
     * Used only by shareViaEmail, whose result returns to this activity under request code 20035;
     * the other shares start from getContext().
     */
    private Activity activity;
    private View contentView;
    public RecyclerView shareList;
    private boolean fromMenu = false;
    private String source = "";

    /**
     * Used only as the tag for the width logging in onCreate.
     */
    private static final String TAG = "viewer.c.b";

    /**
     * Set by onItemSelected and never reset, so once any item is chosen, later dismissals of this
     * instance log nothing.
     */
    private boolean itemChosen = false;

    public ShareSheet(@NonNull Context context, Activity activity, boolean fromMenu, String source) {
        super(context);
        this.activity = activity;
        this.fromMenu = fromMenu;
        this.source = source;
        contentView = (LayoutInflater.from(context)).inflate(R.layout.invite_bottom_sheet, null);
        shareList = (RecyclerView) contentView.findViewById(R.id.bottom_sheet_invite);
        shareList.setHasFixedSize(true);
        shareList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Read once, so the row order is fixed at construction even if the preference changes
        // while the sheet exists.
        boolean shouldNag = AppPrefs.getNagShouldNag(getContext());

        List<PageLocation> listOfInvites = new ArrayList<PageLocation>();

        String shareTitle = shouldNag ? getContext().getResources().getString(R.string.share_title_alt) :
                getContext().getResources().getString(R.string.share_title);

        // One-argument rows carry only text; the others also carry one of the drawable ids that
        // onItemSelected's cases test.
        PageLocation shareText = new PageLocation(shareTitle);
        listOfInvites.add(shareText);

        PageLocation shareEmail = new PageLocation(R.drawable.chat, getContext().getResources().getString(R.string.share_firebase));
        listOfInvites.add(shareEmail);
        PageLocation shareTwitter = new PageLocation(R.drawable.twitter, getContext().getResources().getString(R.string.share_twitter));
        listOfInvites.add(shareTwitter);
        PageLocation shareLinkedIn = new PageLocation(R.drawable.linkedin, getContext().getResources().getString(R.string.share_linkedIn));
        listOfInvites.add(shareLinkedIn);
        PageLocation shareOtherApp = new PageLocation(R.drawable.share, getContext().getResources().getString(R.string.share_other));
        listOfInvites.add(shareOtherApp);

        // With nagging on, the review rows go ahead of the share rows: review title, star, share
        // title, chat, twitter, linkedin, share. Otherwise they are appended: share title, chat,
        // twitter, linkedin, share, review title, star. Either way the list has seven rows.
        if (shouldNag) {
            listOfInvites.add(0, new PageLocation(getContext().getResources().getString(R.string.review_title_alt)));
            listOfInvites.add(1, new PageLocation(R.drawable.star, getContext().getResources().getString(R.string.review)));
        } else {
            listOfInvites.add(new PageLocation(getContext().getResources().getString(R.string.review_title)));
            listOfInvites.add(new PageLocation(R.drawable.star, getContext().getResources().getString(R.string.review)));
        }

        shareList.setAdapter(new BottomSheetMenuAdapter(listOfInvites, this));

        setContentView(contentView);

        // The content view has a parent only after setContentView, so this lookup must follow it;
        // BottomSheetBehavior.from throws if that parent is not governed by a BottomSheetBehavior.
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView
                .getParent());
        mBehavior.setPeekHeight(getContext().getResources().getDimensionPixelOffset(R.dimen.bottom_sheet_height));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When either ao check holds and a window exists, the width is narrowed to
        // bottom_sheet_width while the height still matches the parent.
        if ((ao.f(getContext()) || ao.a(getContext())) && getWindow() != null) {
            i_2.INSTANCE.b(TAG, "should adjust width");
            int dimens = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_width);
            getWindow().setLayout(dimens, ViewGroup.LayoutParams.MATCH_PARENT);
            i_2.INSTANCE.b(TAG, "new width: " + dimens);
            i_2.INSTANCE.b(TAG, "screen width: " + ao.h(getContext()));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with stopTimer in onStop, so timer 106 spans the time the sheet is started.
        AppAnalytics.getInstance().startTimer(106);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppAnalytics.getInstance().stopTimer(106);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // A sheet closed after a pick reports nothing here.
        if (!itemChosen) {
            AppAnalytics.getInstance().logCategorizedEvent(3, "sheet_dismissed", 10015);
        }
    }

    @Override
    public void onItemSelected(PageLocation item) {
        // Set before the switch, so an item that matches no case still counts as chosen and
        // suppresses the dismissal event.
        itemChosen = true;
        switch (item.getPosition()) {
            case R.drawable.chat:
                shareViaEmail();
                break;
            case R.drawable.twitter:
                shareViaTwitter();
                break;
            case R.drawable.linkedin:
                shareViaLinkedIn();
                break;
            case R.drawable.share:
                shareViaOtherApps();
                break;
            case R.drawable.star:
                rateApp();
                break;
            default:
                break;
        }
    }

    private void shareViaEmail() {
        AppAnalytics instance = AppAnalytics.getInstance();
        instance.logCategorizedEvent(3, "invite_via_firebase_sms/email", 10015);
        String queryString = getContext().getResources().getString(R.string.share_xodo_email_link);

        // The body is an HTML fragment whose anchor wraps the email-link string, and the same body
        // goes into both the plain and the HTML text extras.
        StringBuilder sb = new StringBuilder("<html><body>" + getContext().getResources().getString(R.string.share_xodo_content_other) + " <a href=\"");
        sb.append(queryString);
        sb.append("\">foliant.example/android</a>");
        sb.append("</body>");
        sb.append("</html>");

        String body = sb.toString();

        // the invitation body is HTML
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_HTML_TEXT, body);

        try {
            // If no activity accepts a text/html send, the plain-text chooser is opened instead.
            activity.startActivityForResult(intent, 20035);
        } catch (ActivityNotFoundException ex) {
            shareViaOtherApps();
        }
    }

    /**
     * The resource strings are encoded into the query; opening it depends on something handling
     * ACTION_VIEW for the URL.
     */
    private void shareViaLinkedIn() {
        AppAnalytics.getInstance().logCategorizedEvent(3, "invite_via_linkedin", 10015);
        // Each value is encoded on its own. The source literal contains '&', which Uri.encode
        // turns into %26 so that it does not start a new parameter.
        String queryString = "https://www.linkedin.com/shareArticle?mini=true" +
                "&url=" + Uri.encode(getContext().getResources().getString(R.string.share_xodo_linkedin_link)) +
                "&title=" + Uri.encode(getContext().getResources().getString(R.string.share_xodo_title)) +
                "&summary=" + Uri.encode(getContext().getResources().getString(R.string.share_xodo_content_other)) +
                "&source=" + Uri.encode("Foliant PDF Reader&Editor");

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(queryString));
        getContext().startActivity(intent);
    }

    private void shareViaTwitter() {
        AppAnalytics.getInstance().logCategorizedEvent(3, "invite_via_twitter", 10015);
        // Message and link are joined with a space before encoding, so both land in the single
        // text parameter, with the space sent as %20.
        String queryString = "https://twitter.com/intent/tweet?source=webclient&text=" +
                Uri.encode(getContext().getResources().getString(R.string.share_xodo_content_other) + " " +
                getContext().getResources().getString(R.string.share_xodo_twitter_link));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(queryString));
        getContext().startActivity(intent);
    }

    /**
     * The chooser lists every ACTION_SEND handler for plain text. The link follows the message
     * text after a space.
     */
    private void shareViaOtherApps() {
        AppAnalytics.getInstance().logCategorizedEvent(3, "invite_via_other_app", 10015);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The link passes through Uri.parse and back to text by concatenation, after the message
        // and a space.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getContext().getResources().getString(R.string.share_xodo_content_other) + " " +
                android.net.Uri.parse(getContext().getResources().getString(R.string.share_xodo_other_link)));
        // createChooser shows the picker each time rather than going to a default app.
        getContext().startActivity(Intent.createChooser(sharingIntent, getContext().getResources().getString(R.string.share_xodo_title)));
    }

    private void rateApp() {
        // Logs the same event name as the rate dialog's rate button, but with 10015 where that
        // dialog uses 10014.
        AppAnalytics.getInstance().logCategorizedEvent(3, "rate_xodo", 10015);
        AppHelper.openPlayStoreReview(getContext());
    }

    @Override
    public void show() {
        super.show();
        // Counted after super.show, once per call; e.g. a stored 4 is logged and saved as 5.
        incrementRecommendCount();
    }

    private void incrementRecommendCount() {

        Integer shareCount = AppPrefs.getRecommendSheetShownTimes(getContext());
        shareCount++;

        AppAnalytics.getInstance().logValuedEvent(3, "recommend_xodo_clicked", 10015, Long.valueOf(shareCount.longValue()));

        AppPrefs.setRecommendSheetShownTimes(getContext(), shareCount);
    }
}

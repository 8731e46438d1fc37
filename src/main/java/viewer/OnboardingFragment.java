/*
 * Shows a full-screen, non-cancelable onboarding dialog built from five intro pages plus, when
 * ao.f() returns true, a permission page, all inflated up front in onAttach and handed to a
 * ViewPager. In right-to-left layouts the page list, dot order, arrow icon and every bound check
 * are mirrored, so the first logical page sits at the highest pager index. Page changes drive
 * selectDot, updateToolbar and per-page analytics timers; the skip, next and grant buttons and a
 * swipe gesture on the last page move or dismiss the dialog. Dismissal logs the outcome and
 * reports to the listener whether ao.f() held and whether grant was tapped.
 */
package viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldebex.demo.utils.j_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.m;
import com.soldebex.pdf.utils.w;
import com.pelvivik.pdfconverter.pdf.editor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.AnalyticsManager;
import util.AppAnalytics;
import util.AppPrefs;
import util.AnalyticsParams;

/**
 * A dialog fragment that launches the onboarding steps.
 */
public class OnboardingFragment extends DialogFragment
    implements com.soldebex.demo.navigation.b.e_2
{
    private OnboardingListener listener;
    private ViewPager viewPager;
    /**
     * Indexed by pager position, not by child order in the dot layout, so in RTL index 0 holds the
     * last dot child.
     */
    private ImageView[] dotViews;
    private Button skipButton;
    private ImageButton nextButton;
    private View dotContainer;
    /**
     * Pager position of the dot shown as active (disabled); kept in step by selectDot.
     */
    private int currentDot;
    private Button grantButton;
    /**
     * Non-null only when the permission page was inflated, which gates the orientation image
     * swaps.
     */
    private ImageView permissionImage = null;
    private LinearLayout toolbar;
    private View toolbarBorder;
    private View nextButtonLayout;
    private boolean isRtl;

    /**
     * Set once skip is tapped before the last logical page and never reset, so a later grant still
     * reports the run as skipped in analytics.
     */
    private boolean skipped = false;
    private boolean granted = false;

    private List<View> pageViews;
    /**
     * Id of the analytics timer running for the visible page; it must be stopped before being
     * replaced so timers do not overlap.
     */
    private int pageEventId = 111;
    private static final String STATUS_COMPLETED = "Completed";
    private static final String STATUS_SKIPPED = "Skipped";

    /**
     * Creating a new fragment instance.
     *
     * @return a fragment.
     */
    public static OnboardingFragment newInstance()
    {
        OnboardingFragment fragment = new OnboardingFragment();

        Bundle args = new Bundle();
        // A value of 0 makes onViewCreated open on the first logical page, which in RTL is the
        // last pager index.
        args.putInt("current_page", 0);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Set on onboarding listener.
     *
     * @param listener the listener interface.
     */
    public void setListener(OnboardingListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // skipped and granted are only read here, so the events reflect the final button state at
        // dismissal time.
        AppAnalytics.getInstance().logCategorizedEvent(3, "Onboarding: " + ((skipped)? "skipped" : "success"), 10012);
        final String destination = "Onboarding Fragment " + (skipped? "(skipped)" : "(completed)");
        AnalyticsManager.getInstance().recordDetailedEvent(1, (skipped)? STATUS_SKIPPED : STATUS_COMPLETED, destination);
        AnalyticsManager.getInstance().recordEvent(1, 1, destination);
        if (listener != null) {
            // Reached on every dismissal path: skip without the permission page, done, grant or
            // the swipe gesture.
            listener.onFinished(ao.f(), granted);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the style and theme to take
        // effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.CustomAppTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        isRtl = ao.g(getContext());

        // instantiate pages
        pageViews = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Walks page numbers 5 down to 0 in RTL and 0 up to 5 otherwise, so in RTL pageViews is
        // reversed; e.g. RTL with ao.f() false gives page5, page4, page3, page2, page1 at indexes
        // 0 to 4. The list holds 6 views when ao.f() is true and 5 when it is false.
        for (int i = (isRtl? 5 : 0); (isRtl) ? (i >= 0) : (i < 6); i += (isRtl? -1 : 1)) {
            switch(i) {
                case 0:
                    View view0 = inflater.inflate(R.layout.fragment_onboarding_page1, null);
                    if (isRtl) {
                        TextView textView = view0.findViewById(R.id.onboarding_swipe_prompt);
                        textView.setText(R.string.onboarding_slide1_continue_rtl);
                    }
                    pageViews.add(view0);
                    break;
                case 1:
                    View view1 = inflater.inflate(R.layout.fragment_onboarding_page2, null);
                    setupScreenshots(view1, 2);
                    pageViews.add(view1);
                    break;
                case 2:
                    View view2 = inflater.inflate(R.layout.fragment_onboarding_page3, null);
                    setupScreenshots(view2, 3);
                    pageViews.add(view2);
                    break;
                case 3:
                    View view3 = inflater.inflate(R.layout.fragment_onboarding_page4, null);
                    setupScreenshots(view3, 4);
                    pageViews.add(view3);
                    break;
                case 4:
                    View view4 = inflater.inflate(R.layout.fragment_onboarding_page5, null);
                    setupScreenshots(view4, 5);
                    pageViews.add(view4);
                    break;
                case 5:
                    // When ao.f() is false no sixth page is added, which shrinks pageViews and
                    // every size-based bound in the class.
                    if (ao.f()) {
                        View view = inflater.inflate(R.layout.fragment_critical_permission_dialog_onboard, null);
                        pageViews.add(view);
                        TextView body = view.findViewById(R.id.permission_body);
                        TextView title = view.findViewById(R.id.permission_title);
                        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
                        spannableStringBuilder.append(Html.fromHtml(getString(R.string.permission_screen_title)));
                        title.setText(spannableStringBuilder);
                        spannableStringBuilder = new SpannableStringBuilder();
                        // The body string is a format template whose placeholder is filled with
                        // the app name before HTML parsing.
                        spannableStringBuilder.append(Html.fromHtml(String.format(getString(R.string.permission_screen_body), getString(R.string.app_name))));
                        body.setText(spannableStringBuilder);
                        permissionImage = view.findViewById(R.id.permission_image);
                    }
                    break;
            }
        }
    }

    /**
     * Each page layout may contain a phone image view, a tablet image view or both; every view
     * found gets its own asynchronous load. Page numbers outside 2 to 5 leave res at 0 and load
     * nothing.
     */
    private void setupScreenshots(View view, int page) {
        ImageView screenshot = view.findViewById(R.id.screenshot);
        int res = 0;
        if (screenshot != null) {
            switch (page) {
                case 2:
                    res = R.drawable.onboarding1s;
                    break;
                case 3:
                    res = R.drawable.onboarding2s;
                    break;
                case 4:
                    res = R.drawable.onboarding3s;
                    break;
                case 5:
                    res = R.drawable.onboarding4s;
                    break;
            }
            if (res != 0) {
                loadScreenshot(res, screenshot);
            }
        }
        ImageView slideView = view.findViewById(R.id.screenshot_tablet);
        if (slideView != null) {
            res = 0;
            switch (page) {
                case 2:
                    res = R.drawable.onboarding1s_tablet;
                    break;
                case 3:
                    res = R.drawable.onboarding2s_tablet;
                    break;
                case 4:
                    res = R.drawable.onboarding3s_tablet;
                    break;
                case 5:
                    res = R.drawable.onboarding4s_tablet;
                    break;
            }
            if (res != 0) {
                loadScreenshot(res, slideView);
            }
        }
    }

    public void loadScreenshot(int res, ImageView imageView) {
        // Runs on the shared thread pool so several screenshots can decode in parallel; the empty
        // Integer array is ignored by decodeBitmap, which uses the stored resource id.
        new ScreenshotLoader(getContext(), imageView, res).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[0]);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Mirrors the initial choice made in onViewCreated so the permission image follows later
        // rotations.
        if (permissionImage != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                permissionImage.setImageResource(R.drawable.permissions_land);
            }
            else {
                permissionImage.setImageResource(R.drawable.permissions);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.view_pager);
        OnboardingPagerAdapter pagerAdapter = new OnboardingPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        // The listener is attached before the fields below are assigned, but it only fires on a
        // page change, and the initial setCurrentItem calls come after all toolbar and dot fields
        // are set.
        viewPager.addOnPageChangeListener(new PageChangeListener());
        viewPager.setPageTransformer(true, new SlidePageTransformer());
        // Every touch on the pager passes through this listener first; it consumes events only for
        // a completed dismiss swipe.
        viewPager.setOnTouchListener(new SwipeDismissListener());

        // navigation dot indicator
        LinearLayout dotLayout = view.findViewById(R.id.dot_layout);
        // Requires pageViews from onAttach, since the dot array is sized from it.
        setupDots(dotLayout);
        dotContainer = view.findViewById(R.id.dot_layout_layout);

        // toolbar layout
        toolbar = view.findViewById(R.id.onboarding_toolbar);
        toolbarBorder = view.findViewById(R.id.onboarding_toolbar_border);
        nextButtonLayout = view.findViewById(R.id.next_button_layout);

        // button actions
        skipButton = view.findViewById(R.id.skip_button);
        nextButton = view.findViewById(R.id.next_button);
        grantButton = view.findViewById(R.id.grant_button);
        grantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                granted = true;
                AppAnalytics.getInstance().sendEvent(118);
                dismiss();
            }
        });
        // remove grant button until the user swipes to the final page
        toolbar.removeView(grantButton);
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Counts as a skip only when not already on the last logical page; tapping the
                // same button as done on that page leaves skipped false.
                if ((!isRtl && viewPager.getCurrentItem() < pageViews.size() - 1) || (isRtl && viewPager.getCurrentItem() > 0)) {
                    skipped = true;
                    // Converts the pager position to a logical page number; e.g. RTL with 6 pages
                    // and currentDot 4 logs page 1.
                    int page = (ao.g(getContext()))? pageViews.size() - currentDot - 1 : currentDot;
                    AppAnalytics.getInstance().logEvent(117, AnalyticsParams.screenEventParams(page));
                }
                if (!ao.f()) {
                    dismissAllowingStateLoss();
                } else {
                    // With the permission page present, skip jumps to it instead of dismissing, so
                    // the user still sees the grant screen.
                    int page = isRtl ? 0 : pageViews.size() - 1;
                    viewPager.setCurrentItem(page);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one logical page: forward index in LTR, backward in RTL, and does
                // nothing on the last logical page.
                if ((!isRtl && (viewPager.getCurrentItem() + 1) < pageViews.size()) || (isRtl && viewPager.getCurrentItem() > 0)) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + (isRtl? -1 : 1));
                }
            }
        });

        // open the page given in the fragment arguments
        if (getArguments().getInt("current_page") > 0) {
            // Any positive value is used as a pager index, which triggers onPageSelected and so
            // updates dots, toolbar and timers.
            viewPager.setCurrentItem(getArguments().getInt("current_page"));
        } else if (isRtl) {
            // Opens on the first logical page in RTL; in LTR position 0 is already current and
            // onPageSelected does not fire, leaving the inflated toolbar order in place.
            viewPager.setCurrentItem(pageViews.size() - 1);
        }

        pageEventId = 111;
        // Starts timing the first page; onPageSelected stops it and starts the next id.
        AppAnalytics.getInstance().startTimer(pageEventId);

        if (isRtl) {
            Drawable drawable = view.getContext().getResources().getDrawable(R.drawable.ic_chevron_left_black_24dp);
            // mutate gives this drawable its own state so the white tint does not spread to other
            // uses of the same icon.
            drawable.mutate().setColorFilter(view.getContext().getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_IN);
            nextButton.setImageDrawable(drawable);
        }

        if (permissionImage != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                permissionImage.setImageResource(R.drawable.permissions_land);
            }
            else {
                permissionImage.setImageResource(R.drawable.permissions);
            }
        }

        // Both flags are written on every view creation, including after a configuration change
        // recreates the view.
        AppPrefs.setOnboardingRun(getContext(), true);
        AppPrefs.setOnboardingShown(getContext(), true);

        // Back press and outside taps no longer dismiss, so only the buttons and the swipe gesture
        // end onboarding.
        setCancelable(false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // remove the page change listener
        viewPager.clearOnPageChangeListeners();

        // Stops whichever page timer is currently running so it is not left open after the view
        // goes away.
        AppAnalytics.getInstance().stopTimer(pageEventId);
    }

    // configure page navigation indicator views
    private void setupDots(LinearLayout dotLayout)
    {
        currentDot = 0;
        dotViews = new ImageView[pageViews.size()];

        for (int i = 0; i < pageViews.size(); i++) {
             int index = (isRtl)? (pageViews.size() - 1 - i) : i;
             dotViews[index] = (ImageView) dotLayout.getChildAt(i);
             dotViews[index].setEnabled(true);
             dotViews[index].setTag(i);
        }

        // remove any extra dots
        if (dotViews.length != dotLayout.getChildCount()) {
            // Removes at the fixed index dotViews.length once per extra child; e.g. 6 children and
            // 5 pages remove index 5 once.
            for (int i = dotViews.length, len = dotLayout.getChildCount(); i < len; ++i) {
                dotLayout.removeViewAt(dotViews.length);
            }
        }

        // mark page 1 is active.
        dotViews[currentDot].setEnabled(false);
    }

    private void selectDot(int position)
    {
        // do nothing if same page
        if (position < 0 || position > (pageViews.size() - 1) || currentDot == position) {
            return;
        }

        dotViews[position].setEnabled(false);
        dotViews[currentDot].setEnabled(true);
        currentDot = position;
    }

    private void updateToolbar(int position)
    {
        // Matches the last logical page in either direction; the view order the toolbar is rebuilt
        // with decides the visual order of the controls.
        if ((!isRtl && position == pageViews.size() - 1) || (isRtl && position == 0))
        {
            // Without the permission page, skip is relabelled done and its click dismisses; the
            // toolbar colours are left as they were.
            if (!ao.f()) {
                skipButton.setText(R.string.done);
                nextButton.setVisibility(View.INVISIBLE);
                toolbar.removeAllViews();
                toolbar.addView(nextButtonLayout);
                toolbar.addView(dotContainer);
                toolbar.addView(skipButton);
            }
            else {
                nextButton.setVisibility(View.INVISIBLE);
                toolbar.removeAllViews();
                toolbar.addView(nextButtonLayout);
                toolbar.addView(dotContainer);
                // The grant button takes skip's place, so skip cannot be reached from this page.
                toolbar.addView(grantButton);
                toolbar.setBackgroundColor(getResources().getColor(android.R.color.white));
                toolbarBorder.setBackgroundColor(getResources().getColor(android.R.color.black));
            }
        }
        else
        {
            // Restores the default label and order for every non-final page, undoing both
            // final-page variants.
            skipButton.setText(R.string.tools_misc_skip);
            nextButton.setVisibility(View.VISIBLE);
            toolbar.removeAllViews();
            toolbar.addView(skipButton);
            toolbar.addView(dotContainer);
            toolbar.addView(nextButtonLayout);
            toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            toolbarBorder.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
    }

    @Override
    public void g() {

    }

    @Override
    public void h() {

    }

    @Override
    public boolean a(int currentTabTag, KeyEvent event) {
        return false;
    }

    @Override
    public boolean l() {
        return false;
    }

    @Override
    public void i() {

    }

    @Override
    public void j() {

    }

    @Override
    public void k() {

    }

    /**
     * Onboarding finished listener.
     */
    public interface OnboardingListener
    {
        void onFinished(boolean critical, boolean granted);
    }

    // view pager adapter
    private class OnboardingPagerAdapter extends PagerAdapter
    {
        List<View> pages;

        OnboardingPagerAdapter(List<View> pages)
        {
            this.pages = pages;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position)
        {
            // Reuses the views built in onAttach instead of inflating per position, so each page
            // keeps its state and loaded screenshot.
            container.addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
        {
            // Only detaches the view; it stays in the list and can be added again when the user
            // swipes back.
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount()
        {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o)
        {
            // Works because instantiateItem returns the page view itself as the key object.
            return view == o;
        }
    }

    // OnPageChangeListener
    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            // update controls
            selectDot(position);
            updateToolbar(position);

            AppAnalytics.getInstance().stopTimer(pageEventId);

            // Converts pager position to logical page before asking for the timer id; e.g. RTL
            // with 5 pages and position 4 gives page 0.
            int page = (ao.g(getContext()))? pageViews.size() - position - 1: position;
            pageEventId = AppAnalytics.getInstance().getScreenEventId(page);

            // start page show timer
            AppAnalytics.getInstance().startTimer(pageEventId);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    }

    /**
     * SwipeDismissListener
     */
    class SwipeDismissListener implements View.OnTouchListener {

        /**
         * -1 marks that no down event was recorded, so an up without a matching down is ignored.
         */
        private float downX = -1;
        private float downY = -1;
        private float upX;
        private float upY;

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // The gesture is off when the permission page exists, so that page can only be left
            // with the grant button.
            if (ao.f()) {
                return false;
            }

            // Only active on the last logical page; elsewhere the pager handles swipes normally.
            if ((!ao.g(getContext()) && currentDot < pageViews.size() - 1)
                || (ao.g(getContext()) && currentDot > 0)) {
                return false;
            }

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    // Returns false so the pager still receives the down event and can scroll.
                    return false;
                case MotionEvent.ACTION_UP:
                    if (downX == -1 || downY == -1) return false;
                    upX = event.getX();
                    upY = event.getY();
                    float deltaX;
                    // deltaX is positive for a drag toward the next logical page: leftward in LTR,
                    // rightward in RTL.
                    if (ao.g(getContext())) {
                        deltaX = upX - downX;
                    } else {
                        deltaX = downX - upX;
                    }
                    float absDeltaY = Math.abs(upY - downY);
                    downX = -1;
                    // Reset before the threshold check so every up event clears the recorded
                    // start.
                    downY = -1;
                    // Needs at least 185 pixels of forward travel and no more than 250 of vertical
                    // drift; e.g. down at (600, 400) and up at (380, 500) in LTR gives deltaX 220
                    // and drift 100, which dismisses.
                    if (deltaX < 185 || absDeltaY > 250) {
                        return false;
                    }

                    // if the swipe was far enough, dismiss
                    dismiss();

                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Page transformer that leaves the pages unchanged.
     */
    public class SlidePageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(@NonNull View page, float position) {
            // no transformation is applied
        }
    }

    static class ScreenshotLoader extends m
    {

        /**
         * Weak so a pending decode does not keep a detached image view alive; if it has been
         * collected the result is dropped.
         */
        private final WeakReference<ImageView> imageViewReference;
        private int resId;

        ScreenshotLoader(Context context, ImageView imageView, int res)
        {
            super(context);
            imageViewReference = new WeakReference<>(imageView);
            resId = res;
        }

        protected Bitmap decodeBitmap(Integer... params) {
            // When d() returns null no decode is attempted and null flows to showBitmap, which
            // then does nothing.
            Context context = d();
            if (context == null) {
                return null;
            }
            Bitmap page = null;

            try {
                page = w.a().a(context.getResources(), resId, 0, 0);

            } catch (OutOfMemoryError exception) {
                // j_2.a is called with the context before the retry.
                j_2.a(context);

                // retry at half scale
                try {
                    page = w.a().a(context.getResources(), resId, (float) 0.5);
                } catch (OutOfMemoryError e) {
                    // A second failure yields null, leaving the image view as it was.
                    page = null;
                }
            }
            return page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on the executor thread; the bitmap is handed to onPostExecute on the main
            // thread.
            return decodeBitmap((Integer[]) params);
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            showBitmap((Bitmap) bitmap);
        }

        protected void showBitmap(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();
            // Skips both a collected view and a failed decode, so no null bitmap is ever set.
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

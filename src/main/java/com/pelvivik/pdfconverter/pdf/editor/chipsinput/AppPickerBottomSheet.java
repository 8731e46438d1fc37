/*
 * Hosts a scrolling sheet, inflated from a layout, that shows a share title with an arrow, an app
 * list and a four-column grid of recent contact chips. The hosting code fills the grid through
 * setContactList, learns of chosen chips through OnRecentItemClickListener, and moves the sheet
 * with show and hide. The chip adapter reports filtering back to onFilterComplete, which appends a
 * shared more chip once three chips are counted. A position callback then sends either that chip
 * or a contact to the listener.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvivik.pdfconverter.pdf.editor.chipsinput.adapter.ContactChipAdapter;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AppLogger;
import com.soldebex.pdf.widget.recyclerview.a_2;

import java.util.ArrayList;

public class AppPickerBottomSheet extends NestedScrollView implements Filter.FilterListener {

    private static final String TAG = AppPickerBottomSheet.class.getName();

    private Context context;

    /**
     * Static, so one more chip is shared by every instance; it is built once, using the drawable
     * from the context of the first sheet that runs setupRecentContacts.
     */
    private static Chip moreItem;

    RecyclerView recentContactList;
    RecyclerView appList;

    LinearLayout shareTitleLayout;

    AppCompatImageView personalShareArrow;

    /**
     * Stays null until the first show, which is why hide and getState check it before use.
     */
    private BottomSheetBehavior bottomSheetBehavior;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;

    RelativeLayout container;
    LinearLayout shareHeaderTextView;


    public interface OnRecentItemClickListener {
        void onRecentItemClicked(Chip item);

        void onMoreClicked();
    }

    private OnRecentItemClickListener recentItemListener;

    private ContactChipAdapter chipAdapter;

    public AppPickerBottomSheet(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        init(attrs);
    }

    public void setOnTextViewClickedListener(OnClickListener listener) {
        shareHeaderTextView.setOnClickListener(listener);
    }

    public void setRecentItemClickedListener(OnRecentItemClickListener listener) {
        recentItemListener = listener;
    }

    private void init(AttributeSet attrs) {
        View view = inflate(context, R.layout.sharing_bottom_sheet, this);
        container = (RelativeLayout) view.findViewById(R.id.container);
        shareTitleLayout = (LinearLayout) view.findViewById(R.id.share_title_layout);
        shareHeaderTextView = (LinearLayout) view.findViewById(R.id.share_header_textview);
        recentContactList = (RecyclerView) view.findViewById(R.id.recent_contact_list);
        appList = (RecyclerView) view.findViewById(R.id.app_list);
        personalShareArrow = (AppCompatImageView) view.findViewById(R.id.personal_share_arrow);

        // The view lookups above must come first, because setupRecentContacts and
        // updateShareVisibility dereference these fields.
        setupRecentContacts();
        updateShareVisibility();
        AppLogger.log(TAG, "init app picker bottom: " + getSystemUiVisibility());
    }

    private void setupRecentContacts() {
        recentContactList.setLayoutManager(new GridLayoutManager(context, 4));
        chipAdapter = new ContactChipAdapter(context, new ArrayList<Chip>(), recentContactList);
        // With three chips plus the more chip appended by onFilterComplete, a full row fills all
        // four grid columns.
        chipAdapter.setMaxCount(3);
        chipAdapter.setFilterListener(this);
        recentContactList.setAdapter(chipAdapter);
        // The grid stays hidden until setContactList receives a non-empty list.
        recentContactList.setVisibility(GONE);

        if (moreItem == null) {
            moreItem = new Chip("more", "more", null, null);
            moreItem.setAvatarDrawable(context.getResources().getDrawable(R.drawable.ic_more_outline_40dp));
        }
        a_2 helper = new a_2();
        helper.a(recentContactList);
        helper.a(new a_2.a_3() {

            @Override
            public void a(RecyclerView parent, View view, int position, long id) {
                AppLogger.log(TAG, "recent item " + position + " is clicked");
                // The more chip's index is looked up on each call rather than stored, since
                // onFilterComplete appends it after whatever chips the adapter holds. A matching
                // position goes to onMoreClicked and any other to onRecentItemClicked with that
                // chip. Nothing is sent when no listener is set.
                int moreIndex = chipAdapter.indexOf(moreItem);
                if (recentItemListener != null) {
                    if (position == moreIndex) {
                        AppLogger.log(TAG, "more is clicked");
                        recentItemListener.onMoreClicked();
                    } else {
                        recentItemListener.onRecentItemClicked(
                                chipAdapter.getItem(position));
                    }
                }
            }
        });

    }

    public void setBottomSheetBehaviorCallback(BottomSheetBehavior.BottomSheetCallback cb) {
        // This only stores the callback; show hands it to the behavior when it first looks the
        // behavior up, so it must be set before the first show to take effect.
        bottomSheetCallback = cb;

    }

    public void updateShareVisibility() {
        // Public so it can be rerun to re-evaluate the setting; the title and arrow are always
        // toggled together.
        if (AppLogger.shouldHideShareTitle(context)) {
            shareTitleLayout.setVisibility(GONE);
            personalShareArrow.setVisibility(GONE);
        } else {
            shareTitleLayout.setVisibility(VISIBLE);
            personalShareArrow.setVisibility(VISIBLE);
        }

    }

    /**
     * Brings the sheet up. The behavior is the one of the sheet's place in its coordinator layout.
     */
    public void show() {
        if (bottomSheetBehavior == null) {
            // BottomSheetBehavior.from throws IllegalArgumentException unless this view sits in a
            // CoordinatorLayout with a BottomSheetBehavior in its layout params.
            bottomSheetBehavior = BottomSheetBehavior.from(this);
            bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void hide() {
        if (bottomSheetBehavior == null) {
            return;
        }
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public int getState() {
        if (bottomSheetBehavior == null) {
            // -1 matches none of the BottomSheetBehavior state constants, so callers can tell that
            // the sheet has never been shown.
            return -1;
        }
        return bottomSheetBehavior.getState();
    }

    public void setContactList(ArrayList<Chip> items) {
        // Null or empty input is ignored: the adapter keeps its previous chips and the grid keeps
        // its current visibility.
        if (items != null && !items.isEmpty()) {
            this.chipAdapter.setChips(items);
            this.recentContactList.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // Three is the cap set in setupRecentContacts. At exactly that count the more chip goes
        // after the last chip, e.g. three chips grow to four and the insertion is announced at
        // position 3. Other counts add nothing.
        if (count == 3) {
            // insert more button
            ArrayList<Chip> orig = this.chipAdapter.getChips();
            orig.add(moreItem);
            this.chipAdapter.notifyItemInserted(orig.size() - 1);
        }
    }
}

// Stands in for the maker's demo library: the floating "add" button of its file lists, which
// opens the menu of its items (the views written inside it in a layout).
package com.soldebex.demo.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.soldebex.demo.R;

public class FloatingMenu extends LinearLayout {

    private final LinearLayout mItems;
    private final FloatingActionButton mButton;

    public FloatingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
        mItems = new LinearLayout(context);
        mItems.setOrientation(VERTICAL);
        mItems.setGravity(Gravity.END);
        mItems.setVisibility(GONE);
        mButton = new FloatingActionButton(context);
        mButton.setId(R.id.fab_menu_button);
        mButton.setImageResource(R.drawable.ic_add_white_24dp);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mItems.setVisibility(mItems.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        while (getChildCount() > 0) {
            View item = getChildAt(0);
            removeViewAt(0);
            mItems.addView(item);
        }
        addView(mItems);
        addView(mButton);
    }

    /**
     * Shows the button only when the screen shows one of the menu's items, whenever that is set.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mFollowItems = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            boolean any = false;
            for (int index = 0; index < mItems.getChildCount(); index++) {
                any |= mItems.getChildAt(index).getVisibility() == VISIBLE;
            }
            setVisibility(any ? VISIBLE : GONE);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(mFollowItems);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(mFollowItems);
    }

    /**
     * Closes the menu.
     */
    public void c(boolean animate) {
        mItems.setVisibility(GONE);
    }
}

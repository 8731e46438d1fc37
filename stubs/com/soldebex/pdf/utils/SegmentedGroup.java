// Stands in for the maker's tools library: its segmented radio group, handed on to the android-segmented library.
package com.soldebex.pdf.utils;

import android.content.Context;
import android.util.AttributeSet;

public class SegmentedGroup extends info.hoang8f.android.segmented.SegmentedGroup {

    public SegmentedGroup(Context context) {
        super(context);
    }

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

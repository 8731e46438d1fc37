// Stands in for React Native's root view: the view a JavaScript app renders into; no JavaScript
// runs here, so it stays empty.
package com.facebook.react;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {

    public ReactRootView(Context context) {
        super(context);
    }

    public ReactRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unmounts the JavaScript app: its views go.
     */
    public void unmountReactApplication() {
        removeAllViews();
    }
}

// Stands in for the maker's tools library: one tab of a dialog with tabs (the outline dialog): the
// fragment class it shows, its tag, icons, title and the fragment's arguments.
package com.soldebex.pdf.utils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

public class n {

    public final Class<?> a;
    public final String b;
    public final Drawable c;
    public final Drawable d;
    public final String e;
    public final Bundle f;

    public n(Class<?> fragmentClass, String tag, Drawable icon, Drawable selectedIcon, String title, Bundle args) {
        a = fragmentClass;
        b = tag;
        c = icon;
        d = selectedIcon;
        e = title;
        f = args;
    }
}

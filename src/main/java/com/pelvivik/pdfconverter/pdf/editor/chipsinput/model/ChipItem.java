/*
 * Defines what every chip offers: id, name, email and avatar, the label and info text it shows,
 * drawing its avatar into a container, binding its label with or without a highlighted match,
 * copying itself and exporting to a React Native map.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AvatarLoader;

public interface ChipItem {

    Object getId();

    Uri getAvatarUri();

    Drawable getAvatarDrawable();

    String getName();

    String getEmail();

    void setAccentColor(@ColorInt int color);

    boolean isPriority();

    boolean isGroup();

    String getLabel();

    String getInfo();

    void renderInto(Context context, AvatarLoader avatarLoader, RelativeLayout container);

    /**
     * The item to draw is passed in, separate from the receiver.
     */
    View createAvatarView(Context context, AvatarLoader avatarLoader, ChipItem chipItem);

    void bindLabel(TextView textView);

    void bindHighlightedLabel(TextView textView, String pattern);

    ChipItem copy();

    WritableMap toWritableMap();
}

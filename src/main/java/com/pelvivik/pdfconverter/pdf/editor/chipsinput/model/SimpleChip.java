/*
 * Implements a standalone chip holding only an id, name, email and optional drawable, with the
 * name as label and the email as info. It has no members, selection or accent color, always
 * renders its avatar, and counts two chips equal when either their ids or their emails match.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AvatarLoader;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.ChipKeys;

import de.hdodenhof.circleimageview.CircleImageView;

public class SimpleChip implements ChipItem {

    /**
     * Typed Object so any id can be held, though toWritableMap needs a String.
     */
    private Object id;
    private String name;
    private String email;
    private Uri avatarUri;
    private Drawable avatarDrawable;

    /**
     * Returns copy() instead of calling Object.clone, so no Cloneable check applies.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    public SimpleChip(@NonNull Object id,
                      @Nullable Drawable avatar,
                      @NonNull String name, @Nullable String email) {
        this.id = id;
        this.avatarDrawable = avatar;
        this.name = name;
        this.email = email;

    }

    public SimpleChip(@NonNull Object id, @NonNull String name, @Nullable String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    /**
     * Leaves the id null, so equality with this chip can only come from a matching email.
     */
    public SimpleChip(@NonNull String name, @Nullable String email) {
        this.name = name;
        this.email = email;
    }

    @Override
    public Object getId() {
        return id;
    }

    @Override
    public Uri getAvatarUri() {
        return avatarUri;
    }

    @Override
    public Drawable getAvatarDrawable() {
        return avatarDrawable;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public void setAccentColor(@ColorInt int accentColor) {
        // do nothing
    }

    @Override
    public boolean isPriority() {
        return false;
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public String getLabel() {
        return getName();
    }

    @Override
    public String getInfo() {
        return getEmail();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * With no selected state the container always gets the avatar, stretched to fill it.
     */
    @Override
    public void renderInto(Context context, AvatarLoader avatarLoader, RelativeLayout container) {
        container.removeAllViews();

        final View view = createAvatarView(container.getContext(), avatarLoader, this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(view);
    }

    /**
     * Only a URI that does not match the web URL pattern is loaded; a web URI falls through to the
     * drawable or, with neither, to a bitmap the loader makes from the name.
     */
    @Override
    public View createAvatarView(Context context, AvatarLoader avatarLoader, ChipItem chipItem) {
        View view;

        if (chipItem.getAvatarUri() != null && !Patterns.WEB_URL.matcher(chipItem.getAvatarUri().toString()).matches()) {
            CircleImageView avatarView = new CircleImageView(context);
            avatarView.setImageURI(chipItem.getAvatarUri());
            view = avatarView;
        } else if (chipItem.getAvatarDrawable() != null) {
            CircleImageView avatarView = new CircleImageView(context);
            avatarView.setImageDrawable(chipItem.getAvatarDrawable());
            view = avatarView;
        } else {
            CircleImageView avatarView = new CircleImageView(context);
            avatarView.setImageBitmap(avatarLoader.getAvatarBitmap(chipItem.getName()));
            view = avatarView;
        }

        return view;
    }

    /**
     * The copy keeps id, name and email; the avatar drawable is not carried over, so the copy's
     * avatar falls back to the generated bitmap.
     */
    @Override
    public ChipItem copy() {
        return new SimpleChip(this.getId(), this.getName(), this.getEmail());
    }

    @Override
    public void bindLabel(TextView textView) {
        textView.setText(getLabel());
    }

    @Override
    public void bindHighlightedLabel(TextView textView, String pattern) {
        // Matching ignores case. The matched span keeps the label's own case and is wrapped in bold
        // markup; the label text is HTML-escaped before Html.fromHtml.
        int start = getLabel().toLowerCase().indexOf(pattern.toLowerCase());
        if (start < 0) {
            bindLabel(textView);
        } else {
            String highlightedText = getLabel();
            String firstText = TextUtils.htmlEncode(highlightedText.substring(0, start));
            String middleText = "<b>" + TextUtils.htmlEncode(highlightedText.substring(start, start + pattern.length())) + "</b>";
            String lastText = TextUtils.htmlEncode(highlightedText.substring(start + pattern.length(), highlightedText.length()));
            highlightedText = firstText + middleText + lastText;
            textView.setText(Html.fromHtml(highlightedText));
        }
    }

    /**
     * The id is cast to String, so a chip whose id is another type fails here; a null id or avatar
     * URI is written as a null value.
     */
    @Override
    public WritableMap toWritableMap() {

        WritableMap entry = Arguments.createMap();
        entry.putString(ChipKeys.KEY_ID.toString(), (String) getId());
        entry.putString(ChipKeys.KEY_NAME.toString(), getName());
        entry.putString(ChipKeys.KEY_EMAIL.toString(), getEmail());
        entry.putString(ChipKeys.KEY_AVATAR_URI.toString(), getAvatarUri() == null ? null : getAvatarUri().toString());
        return entry;
    }

    /**
     * Any other type, null included, goes to Object.equals and so is unequal. Chips with ids 1 and
     * 2 but the same email are equal, as are chips with the same id and different emails.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SimpleChip)) {
            return super.equals(obj);
        }

        SimpleChip chip = (SimpleChip) obj;
        return (chip.getId() != null && getId() != null && chip.getId().equals(getId())) ||
                (chip.getEmail() != null && getEmail() != null && chip.getEmail().equals(getEmail()));
    }

    @Override
    public int hashCode() {
        // Chips are equal when either id or email matches, so no field can drive the hash.
        return 0;
    }

    /**
     * Shows label and info, which are the name and the email.
     */
    @Override
    public String toString() {
        return "< label: " + getLabel() + ", info: " + getInfo() + " >";
    }
}

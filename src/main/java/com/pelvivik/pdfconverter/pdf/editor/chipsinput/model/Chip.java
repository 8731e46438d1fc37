/*
 * Represents a person chip with an id, name, email and avatar, where the label starts as the name
 * and the info as the email. A chip may hold member chips, one of them primary, and then mirrors
 * that primary's email and info; addMember, setPrimaryChip, updatePrimary and setSelected keep
 * those fields in step. Rendering draws a check mark when the chip is selected, or else an avatar
 * picked from the URI, the drawable or a bitmap made from the name. Ordering goes through
 * compareChips, loose identity through isSameChip, and toWritableMap exports id, name, email and
 * avatar URI to the React Native bridge.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.R;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AvatarLoader;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.ChipKeys;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class Chip implements ChipItem, Cloneable, Comparable {

    /**
     * Held as a String although getId returns Object; equals calls getId().equals, so this chip's
     * id must not be null.
     */
    private String id;
    private Uri avatarUri;
    private Drawable avatarDrawable;
    private String name;
    private String email;
    private String label;
    private String info;
    private boolean locked;
    private boolean selected;
    private boolean priority;
    private ArrayList<Chip> members;
    private Chip parentChip = null;
    /**
     * getPrimaryChip replaces a null value here with this chip before returning it.
     */
    private Chip primaryChip = null;

    protected int color = 0; // do not use in comparing

    /**
     * Goes through copy() and the copy constructor, never through Object.clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Casts the argument to Chip, so comparing with any other type throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareChips((Chip) o);
    }

    public ChipItem getParentItem() {
        return getParentChip();
    }

    @Override
    public void bindLabel(TextView textView) {
        textView.setText(getLabel());
    }

    @Override
    public void bindHighlightedLabel(TextView textView, String pattern) {
        // Only the first occurrence of the pattern is bolded; when it is absent, start is -1 and
        // the plain label is shown.
        int start = getLabel().toLowerCase().indexOf(pattern.toLowerCase());
        if (start < 0) {
            bindLabel(textView);
        } else {
            String highlightedText = getLabel();
            String firstText = TextUtils.htmlEncode(highlightedText.substring(0, start));
            // The matched span keeps the label's own case and is shown in bold.
            // For example, label "Anna" with pattern "NN" shows "Anna" with "nn" bold.
            String middleText = "<b>" + TextUtils.htmlEncode(highlightedText.substring(start, start + pattern.length())) + "</b>";
            String lastText = TextUtils.htmlEncode(highlightedText.substring(start + pattern.length(), highlightedText.length()));
            highlightedText = firstText + middleText + lastText;
            // Each label part is escaped before Html.fromHtml, so markup characters in the label
            // display literally.
            textView.setText(Html.fromHtml(highlightedText));
        }
    }

    /**
     * Copies fields from the source chip. The member list is copied into a new list; the parent is
     * taken as it is.
     */
    public Chip(Chip chip) {
        this.id = chip.getId().toString();
        this.name = chip.getName();
        this.email = chip.getEmail();
        this.label = chip.getLabel();
        this.info = chip.getInfo();
        this.avatarUri = chip.getAvatarUri();
        this.avatarDrawable = chip.getAvatarDrawable();
        this.selected = chip.isSelected();
        // The member list is copied, so adding members through one chip does not change the other.
        this.members = new ArrayList<>(chip.getMembers());
        this.parentChip = chip.getParentChip();
        this.locked = chip.isLocked();
        this.color = chip.getColor();
        // The primary is the source's primary object, not a copy; for a source whose primary is
        // itself, the copy's getPrimaryChip returns the source chip.
        this.primaryChip = chip.getPrimaryChip();
        this.priority = chip.isPriority();
        if (primaryChip == null && members.isEmpty()) {
            addMember(chip);
            setPrimaryChip(chip);
        }
    }


    /**
     * Starts with no members and this chip as its own primary, so label is the name and info the
     * email until a primary member replaces the info.
     */
    public Chip(String id, String name, String email, Uri avatarUri) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.avatarUri = avatarUri;
        this.selected = false;
        this.members = new ArrayList<>();
        this.primaryChip = this;
        this.label = name;
        this.locked = false;
        this.info = email;
        this.priority = false;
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

    public void setAvatarDrawable(Drawable avatarDrawable) {
        this.avatarDrawable = avatarDrawable;
    }

    @Override
    public void setAccentColor(@ColorInt int accentColor) {
        setColor(accentColor);
    }

    /**
     * Deselecting a chip that has members resets email and info to the first member's, whichever
     * member was primary; selecting changes only the flag.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (!selected && !members.isEmpty()) {
            this.email = members.get(0).getEmail();
            this.info = members.get(0).getInfo();
        }
    }

    /**
     * Builds the avatar for chipItem rather than for this chip. A URI matching the web URL pattern
     * goes to a drawee view cropped to a circle with a 100 ms fade; any other URI is set directly
     * on a CircleImageView. A URI wins over a drawable, and with neither the loader makes a bitmap
     * from the name.
     */
    @Override
    public View createAvatarView(Context context, AvatarLoader avatarLoader, ChipItem chipItem) {
        View view;
        if (chipItem.getAvatarUri() != null && Patterns.WEB_URL.matcher(chipItem.getAvatarUri().toString()).matches()) {
            GenericDraweeHierarchyBuilder genericDraweeHierarchyBuilder = new GenericDraweeHierarchyBuilder(context.getResources());
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            roundingParams.setRoundingMethod(RoundingParams.RoundingMethod.BITMAP_ONLY);
            GenericDraweeHierarchy hierarchy = genericDraweeHierarchyBuilder.setFadeDuration(100).setRoundingParams(roundingParams).build();
            SimpleDraweeView simpleDraweeView = new SimpleDraweeView(context, hierarchy);
            simpleDraweeView.setImageURI(chipItem.getAvatarUri());
            view = simpleDraweeView;
        } else if (chipItem.getAvatarUri() != null) {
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

    @Override
    public ChipItem copy() {
        return new Chip(this);
    }

    @Override
    public void renderInto(Context context, AvatarLoader avatarLoader, RelativeLayout container) {
        View view;

        // Clearing first makes each render replace the previous view instead of adding another
        // beside it.
        container.removeAllViews();

        // A selected chip shows a white check on the accent color in place of its avatar; either
        // view is then stretched to fill the container.
        if (isSelected()) {
            CircleImageView checkView = new CircleImageView(context);
            checkView.setImageResource(R.drawable.ic_check_white_40dp);
            checkView.setFillColor(context.getResources().getColor(R.color.colorAccent));
            view = checkView;
        } else {
            view = createAvatarView(container.getContext(), avatarLoader, this);
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(view);
    }

    /**
     * Skips the add when an equal chip (same name, id and email) is already a member, but still
     * sets this chip as the member's parent, so the member is reparented even when not added
     * again.
     */
    public void addMember(Chip chip) {
        if (!members.contains(chip)) {
            members.add(chip);
        }
        chip.setParentChip(this);
    }

    public void addMembers(ArrayList<Chip> chips) {
        for (Chip chip : chips) {
            addMember(chip);
        }
    }

    /**
     * Makes the first member primary and copies its email and info here; with no members the chip
     * becomes its own primary and keeps its current email and info.
     */
    public void updatePrimary() {
        if (members.size() > 0) {
            primaryChip = members.get(0);
            email = primaryChip.getEmail();
            info = primaryChip.getInfo();
        } else {
            primaryChip = this;
        }
    }

    public ArrayList<Chip> getMembers() {
        return members;
    }

    /**
     * a chip may have other chips in its data model. returns the primary one, or this chip if none is set
     */
    public Chip getPrimaryChip() {
        if (primaryChip == null) {
            primaryChip = this;
        }

        return primaryChip;
    }

    /**
     * Ignored unless the chip is already a member by equals, so it must be added with addMember
     * before it can become primary.
     */
    public void setPrimaryChip(Chip chip) {
        if (members.contains(chip)) {
            primaryChip = chip;
            this.email = chip.getEmail();
            this.info = chip.getInfo();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * The id cast to String holds because the field is a String; a missing avatar URI is written
     * as a null value under its key.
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

    public void setColor(int color) {
        this.color = color;
    }

    public void setParentChip(Chip parentChip) {
        this.parentChip = parentChip;
    }

    public Chip getParentChip() {
        return parentChip;
    }

    public int compareChips(Chip chip) {
        if (isSameChip(chip)) {
            if (isPriority() == chip.isPriority()) {
                if (ao.e(getEmail()) && ao.e(chip.getEmail())) {
                    return 0;
                } else if (ao.e(getEmail())) {
                    return -1;
                } else if (ao.e(chip.getEmail())) {
                    return 1;
                } else {
                    return getEmail().toLowerCase().compareTo(chip.getEmail().toLowerCase());
                }
            } else {
                // if account is priority, then order will be before
                return isPriority() ? -1 : 1;
            }
        } else {
            return getLabel().toLowerCase().compareTo(chip.getLabel().toLowerCase());
        }
    }

    /**
     * returns true if this chip and the given chip have the same id or the same email
     */
    public boolean isSameChip(Chip chip) {
        // A null chip is never the same; otherwise equal ids suffice, or two non-null emails equal
        // with case kept, so chips with ids "1" and "2" but the same email count as the same.
        if (chip == null) {
            return false;
        }
        return getId().equals(chip.getId())
                || (getEmail() != null && chip.getEmail() != null && getEmail().equals(chip.getEmail()));
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(@NonNull Object object) {
        if (!(object instanceof Chip)) {
            return false;
        } else {
            Chip o = (Chip) object;
            // Name and email each match when both are null or both are equal; the id has no null
            // check, so this chip's id must be set.
            return ((getName() == null && o.getName() == null) || (getName() != null && o.getName() != null && getName().equals(o.getName()))) &&
                    getId().equals(o.getId()) &&
                    ((getEmail() == null && o.getEmail() == null) || (getEmail() != null && o.getEmail() != null && getEmail().equals(o.getEmail())));

        }
    }

    @Override
    public int hashCode() {
        // Equal chips always share their id.
        return java.util.Objects.hashCode(getId());
    }

    @NonNull
    @Override
    public String toString() {
        // Prints the name, not the label, after the "label: " prefix.
        return "label: " + getName();
    }

    @Override
    public boolean isPriority() {
        return priority;
    }

    /**
     * Plain chips are never groups; GroupChip returns true.
     */
    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getInfo() {
        return info;
    }
}

/*
 * Represents a named group of member chips whose id is its group id as a string. Its avatar
 * overlays up to four member avatars, and its label falls back to the members' names, cut to fit
 * the view with a "(+N)" count of hidden entries. Two groups match, are equal and order among
 * themselves only by group id. Groups never count as priority and never highlight a search match.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.WritableMap;
import com.google.common.base.CharMatcher;
import com.soldebex.pdf.utils.ao;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.R;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AppLogger;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AvatarLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class GroupChip extends Chip {

    private static final String LOG_TAG = "com.pelvivik.pdfconverter.pdf.editor.chipsinput.b.d";

    private long groupId;
    private String itemId;
    private String ownerId;
    private String teamId;
    private ArrayList<String> emails = null;
    /**
     * Kept apart from the members list inherited from Chip; the avatar, the label and toString
     * read only this list.
     */
    private ArrayList<Chip> groupMembers;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public int compareTo(@NonNull Object o) {
        return compareChips((Chip) o);
    }

    /**
     * A group of the members, known by its group id.
     */
    public GroupChip(long groupId, String name, ArrayList<Chip> groupMembers) {
        // Passes no email and no avatar URI, so the inherited label is the group name and the info
        // is null.
        super(String.valueOf(groupId), name, null, null);
        this.groupId = groupId;
        this.groupMembers = groupMembers;
    }

    public GroupChip(GroupChip chip) {
        super(chip);
        this.groupId = chip.getGroupId();
        // The group member list is shared with the source, not copied as the inherited members
        // list is, so changes through either group show in both.
        this.groupMembers = chip.getGroupMembers();
    }

    public ArrayList<String> getEmails() {
        return emails;
    }

    public ArrayList<Chip> getGroupMembers() {
        return groupMembers;
    }

    @Override
    public void renderInto(Context context, AvatarLoader avatarLoader, RelativeLayout container) {
        container.removeAllViews();

        // Matches the parent render except that the avatar view keeps the layout params
        // createAvatarView already set instead of being given new ones.
        if (isSelected()) {
            CircleImageView checkView = new CircleImageView(context);
            checkView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            checkView.setImageResource(R.drawable.ic_check_white_40dp);
            checkView.setFillColor(context.getResources().getColor(R.color.colorAccent));
            container.addView(checkView);
        } else {
            View view = createAvatarView(context, avatarLoader, this);
            container.addView(view);
        }
    }

    @Override
    public View createAvatarView(Context context, AvatarLoader avatarLoader, ChipItem chipItem) {
        // if group is empty, display a list avatar
        if (groupMembers.isEmpty()) {
            CircleImageView listImageView = new CircleImageView(context);
            listImageView.setImageBitmap(avatarLoader.getAvatarBitmap(getName()));
            listImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return listImageView;
        } else {
            // Avatar sizes come from ao.a with 23.7 for two members and 20 for three or more; one
            // member gets -1, the value of MATCH_PARENT, so that single avatar fills the view.
            int chunkSize;
            switch (groupMembers.size()) {
                case 1:
                    chunkSize = -1;  // ignore group and display a single person
                    break;
                case 2:
                    chunkSize = (int) ao.a(context, 23.7f);
                    break;
                default:
                    chunkSize = (int) ao.a(context, 20f);
            }

            int deltaX, deltaY;
            // Two members are offset by ao.a of 18 on both axes, less than their size, so the pair
            // overlaps diagonally; larger groups offset by one full avatar size, placing avatars
            // side by side in a two-by-two grid. With one member no offset is applied.
            if (groupMembers.size() == 2) {
                deltaX = (int) ao.a(context, 18f);
            } else {
                deltaX = chunkSize;
            }
            if (groupMembers.size() == 2) {
                deltaY = (int) ao.a(context, 18f);
            } else {
                deltaY = chunkSize;
            }

            RelativeLayout view = new RelativeLayout(context);
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            for (int i = 0; i < groupMembers.size(); i++) {
                // Only the first four members are drawn; any further members are left out of the
                // avatar.
                if (i == 4) {
                    break;
                }

                Chip member = groupMembers.get(i);

                // The group's accent color is pushed into each drawn member before it builds its
                // avatar; the default 0 leaves members' colors alone.
                if (color != 0) {
                    member.setColor(color);
                }

                View memberView = member.createAvatarView(context, avatarLoader, member);

                // when there is only 1 member in the group use the full size
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(chunkSize, chunkSize);
                final int bottomRightMarginX = deltaX, bottomRightMarginY = deltaY;
                if (groupMembers.size() > 1) {
                    // offset up to four member avatars so that they overlap in a grid
                    switch (i) {
                        // Slot 0 is top left, 1 bottom right, 2 bottom left and 3 top right. With
                        // three members the top avatar shifts right by half an offset to center
                        // over the bottom pair: for offset d, member 0 sits at (d/2, 0), member 1
                        // at (d, d) and member 2 at (0, d).
                        case 0:
                            int x = 0;
                            if (groupMembers.size() == 3) {
                                x = bottomRightMarginX / 2;
                            }
                            layoutParams.setMargins(x, 0, 0, 0);
                            break;
                        case 1:
                            layoutParams.setMargins(bottomRightMarginX, bottomRightMarginY, 0, 0);
                            break;
                        case 2:
                            layoutParams.setMargins(0, bottomRightMarginY, 0, 0);
                            break;
                        case 3:
                            layoutParams.setMargins(bottomRightMarginX, 0, 0, 0);
                            break;
                    }
                }
                memberView.setLayoutParams(layoutParams);
                view.addView(memberView);
            }

            return view;
        }
    }

    @Override
    public ChipItem copy() {
        return new GroupChip(this);
    }

    /**
     * Only another group with the same id is the same; a person chip never is.
     */
    @Override
    public boolean isSameChip(Chip chip) {
        if (!(chip instanceof GroupChip)) {
            return false;
        }

        return getId().equals(chip.getId());
    }

    @Override
    public int compareChips(Chip chip) {
        if (chip instanceof GroupChip) {
            GroupChip gc = (GroupChip) chip;
            // The order is descending by groupId: with this.groupId 5 and the other's 9, diff is
            // positive, so this sorts after.
            int diff = Long.compare(gc.getGroupId(), this.getGroupId());
            AppLogger.log(LOG_TAG, "compare xodo group chip: " + gc.getGroupId() + ", " + this.getGroupId() + ", " + diff);
            return diff;
        } else {
            AppLogger.log(LOG_TAG, "compare xodo chips: " + chip.getClass().getName());

            // The parent comparison calls this class's isSameChip, which rejects any non-group, so
            // the result is always the two labels compared ignoring case.
            return super.compareChips(chip);
        }
    }

    public long getGroupId() {
        return groupId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getTeamId() {
        return teamId;
    }

    /**
     * Equality is by id alone, which agrees with the id-based hashCode inherited from Chip, so
     * groups with different names but the same id are equal.
     */
    @Override
    public boolean equals(@NonNull Object object) {
        if (object instanceof GroupChip) {
            return ((GroupChip) object).getId().equals(getId());
        } else {
            return false;
        }
    }

    /**
     * Adds item, owner and team ids to the parent's map, whose email and avatar URI entries are
     * null for a group built by the id constructor.
     */
    @Override
    public WritableMap toWritableMap() {
        WritableMap entry = super.toWritableMap();
        entry.putString("itemId", getItemId());
        entry.putString("ownerId", getOwnerId());
        entry.putString("teamId", getTeamId());
        return entry;
    }

    /**
     * A label for which ao.e is false is shown as is. Otherwise member names are joined with ", "
     * and, when emails are present, the part of each email before its first '@' is appended; the
     * names' length is passed on so that part can be drawn in the primary color. Each email must
     * contain '@', since its index bounds the substring.
     */
    @Override
    public void bindLabel(TextView textView) {
        String text;
        if (!ao.e(getLabel())) {
            text = getLabel();
            textView.setText(text);
            return;
        } else {
            text = "";
            for (Chip member : getGroupMembers()) {
                String memberName = member.getName();
                if (ao.e(text)) {
                    text = memberName;
                } else {
                    text += ", " + memberName;
                }
            }
        }
        if (getEmails() != null && !getEmails().isEmpty()) {
            String emailName = "";
            for (String email: getEmails()) {
                String temp = email.substring(0, email.indexOf('@'));
                if (ao.e(emailName)) {
                    emailName = temp;
                } else {
                    emailName += ", " + temp;
                }
            }
            bindGroupLabel(text + ", " + emailName, textView, text.length());
        } else {
            bindGroupLabel(text, textView, -1);
        }
    }

    /**
     * Ignores the pattern and shows the same text as bindLabel.
     */
    @Override
    public void bindHighlightedLabel(TextView textView, String pattern) {
        bindLabel(textView);
    }

    private void bindGroupLabel(String text, TextView textView, int numPrimaryChars) {
        // when not enough space for the entire string, display "primary (+X)" instead
        AppLogger.log("XodoGroup", "text " + text);
        TextPaint paint = textView.getPaint();
        float[] measuredWidth = new float[1];
        // A view not yet laid out reports width 0, so 800 pixels are assumed for the measurement.
        int actualWidth = textView.getWidth() == 0 ? 800 : textView.getWidth();
        int charsToFit = paint.breakText(text, 0, text.length(), true, actualWidth, measuredWidth);
        AppLogger.log("XodoGroup", "chars to fit: " + charsToFit + ", width: " + textView.getWidth() + "measuredWidth: " + measuredWidth[0]);

        int suffixLend = 5;
        // Trimming runs only when more than five but not all characters fit. It keeps five
        // characters of room for the suffix, backs up to a comma and counts the commas dropped:
        // "Ann, Bob, Carl, Dan" with 12 characters fitting becomes "Ann, Bo", then "Ann", and with
        // three commas dropped shows "Ann (+3)".
        if (charsToFit > suffixLend && charsToFit < text.length()) {
            // not enough space
            int total = CharMatcher.is(',').countIn(text);
            text = text.substring(0, charsToFit - suffixLend);
            // back off to the last ',' char
            int lastComma = text.lastIndexOf(',');
            if (lastComma > 0) {
                text = text.substring(0, lastComma);
            }
            // recount occurrence of ',' in text
            int subTotal = CharMatcher.is(',').countIn(text);

            AppLogger.log("XodoGroup", "total: " + total + ", subCount: " + subTotal + ", after text: " + text);
            if (total - subTotal > 0) {
                // append the number of hidden entries as (+x)
                text += " (+" + (total - subTotal) + ")";
            }
        }

        // try to display a primary text if possible
        if (text.length() <= numPrimaryChars || numPrimaryChars < 0) {
            // A negative count, or text no longer than the primary part as after trimming, is
            // shown plain.
            textView.setText(text);
        } else {
            int primaryColor = textView.getContext().getResources().getColor(R.color.primaryText);
            int secondaryColor = textView.getContext().getResources().getColor(R.color.gray600);

            // The first numPrimaryChars characters use the primary color and the rest gray, both
            // escaped before Html.fromHtml.
            String primary = TextUtils.htmlEncode(text.substring(0, numPrimaryChars));
            String secondary = TextUtils.htmlEncode(text.substring(numPrimaryChars, text.length()));
            textView.setText(Html.fromHtml("<font color=" + primaryColor + ">" + primary + "</font>" +
                    " <font color=" + secondaryColor + " a>" + secondary + "</font>"));
        }
    }

    @Override
    public String toString() {
        // Lists the label, then each member's name followed by ", ", inside brackets.
        String text = getLabel() + "[";
        for (Chip chip : groupMembers) {
            text += chip.getName() + ", ";
        }
        return text + "] ";
    }

    /**
     * Groups never count as priority when Chip orders a person against a group.
     */
    @Override
    public boolean isPriority() {
        return false;
    }

    @Override
    public boolean isGroup() {
        return true;
    }
}

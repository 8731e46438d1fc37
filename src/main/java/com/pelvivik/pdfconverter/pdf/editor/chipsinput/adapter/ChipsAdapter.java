/*
 * Backs a contact picker list shown in a RecyclerView, whose rows are letter section headers
 * (plain Strings), contacts and groups (Chip and GroupChip), member rows, and an optional
 * recent-groups row that always sits at adapter position 0. The full source list lives in items,
 * and ChipsFilter copies what survives the exclusion lists into displayedItems. Every position
 * handed to or from RecyclerView is shifted by one while recentShown is true, so the flag has to
 * be updated before each notify call. Tapping a contact's collapse button expands it by splicing
 * its members into displayedItems right after it, and collapsing removes them again. The nested
 * ItemDividerDecoration reads the adapter's items and view types to draw dividers and a section
 * title.
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.widget.recyclerview.a_2;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.R;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.GroupChip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AppLogger;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AvatarLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.ListIterator;

public class ChipsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Tag for every AppLogger call in the adapter and its nested classes, including the filter and
     * the decoration.
     */
    private static final String logTag = "com.pelvivik.pdfconverter.pdf.editor.chipsinput.a.a";
    /**
     * Full source list, copied from the caller. ChipsFilter reads it, and setItems replaces it
     * with a new copy.
     */
    private ArrayList<Object> items;
    /**
     * Rows as shown, without the recent-groups row: Strings for section headers and Chips for
     * contacts. While a contact is expanded its members sit directly after it in this list, and
     * publishResults rebuilds the list from scratch.
     */
    private ArrayList<Object> displayedItems;
    private ChipsFilter filter;
    private ContactSelectionListener listener;
    private Context context;
    private ArrayList<GroupChip> recentContacts;
    private AvatarLoader contactsManager;
    /**
     * Picks the label of the send button on GroupChip rows: the open string when true, the send
     * string otherwise.
     */
    private boolean openMode = false;
    private int headerHeight = 0;
    /**
     * The requested visibility of the recent row. It is stored even when it cannot take effect
     * yet, and setRecentContacts and setContactOnly read it later.
     */
    private boolean mShowRecent = false;
    /**
     * Whether adapter position 0 is currently the recent-groups row. getItemCount,
     * getItemViewType, the click handler and the decoration all shift positions by one while it is
     * true.
     */
    private boolean recentShown = false;
    /**
     * While true, the recent row is forced on and bound in collapsed form, whatever mShowRecent
     * says.
     */
    private boolean contactOnly = false;
    private a_2 recyclerViewHelper;
    /**
     * The latest recent group holder created or bound, which setRecentContacts and
     * setRecyclerViewHelper update.
     */
    private RecentGroupViewHolder recentGroupHolder;

    /**
     * Both lists start as separate copies of the argument, so later changes to the caller's list
     * do not reach the adapter. No recent row is shown until a setter turns it on.
     */
    public ChipsAdapter(@NonNull Context context, ArrayList<Object> chipsAndEmailList, boolean openMode) {
        this.context = context;
        items = new ArrayList<Object>(chipsAndEmailList);
        displayedItems = new ArrayList<Object>(chipsAndEmailList);
        contactsManager = new AvatarLoader(this.context);
        this.openMode = openMode;
    }

    /**
     * The notify calls only happen when recent contacts exist and the list is non-empty; otherwise
     * only the flag is stored. For example, if the row was shown and showRecent is now false,
     * recentShown becomes false and position 0 is reported as removed.
     */
    public void setShowRecent(boolean showRecent) {

        mShowRecent = showRecent;
        if (recentContacts != null && !recentContacts.isEmpty()) {
            AppLogger.log(logTag, "mShowRecent changed able: " + showRecent);
            boolean shouldShowRecent = mShowRecent;

            boolean wasRecentShown = recentShown;

            // recentShown is changed before notifying, so getItemCount already returns the new
            // count when RecyclerView reacts to the insert or remove.
            recentShown = shouldShowRecent;
            if (recentShown) {
                if (wasRecentShown) {
                    notifyItemChanged(0);
                } else {
                    notifyItemInserted(0);
                }
            } else {
                // close the recent group if necessary
                if (wasRecentShown) {
                    notifyItemRemoved(0);
                }
            }
        }
    }

    /**
     * Turning contact-only mode on forces the recent row on. Turning it off hands the row back to
     * mShowRecent, and the row is removed only if it was forced on by contact-only mode.
     */
    public void setContactOnly(boolean contactOnly) {

        boolean wasContactOnly = this.contactOnly;
        this.contactOnly = contactOnly;
        if (contactOnly) {
            boolean wasRecentShown = recentShown;
            // The row is forced on even when there are no recent contacts. An empty list is
            // created so that a later bind has something to pass to the holder.
            recentShown = true;
            if (recentContacts == null) {
                recentContacts = new ArrayList<>();
            }

            if (wasRecentShown) {
                notifyItemChanged(0);
            } else {
                notifyItemInserted(0);
            }
        } else {
            // contact only mode is off

            // whether the recent group should be shown
            boolean wasRecentShown = recentShown;
            // With contact-only mode off, the row's visibility falls back to the stored
            // mShowRecent request.
            recentShown = mShowRecent;
            if (recentShown) {
                if (wasRecentShown) {
                    notifyItemChanged(0);
                } else {
                    notifyItemInserted(0);
                }
            } else if (wasContactOnly) {
                AppLogger.log(logTag, "wasContactOnly");
                notifyItemRemoved(0);
            } else {
                AppLogger.log(logTag, "was not ContactOnly");
                notifyItemChanged(0);
            }
        }

    }

    /**
     * The new list is pushed into the current holder right away. After that, recentShown is
     * recomputed from mShowRecent and whether the list is non-empty; contactOnly is not consulted
     * here. Passing null or an empty list hides the row if it was shown.
     */
    public void setRecentContacts(ArrayList<GroupChip> contacts) {
        recentContacts = contacts;
        if (recentGroupHolder != null) {
            recentGroupHolder.setContacts(recentContacts);
        }

        if (mShowRecent && recentContacts != null && !recentContacts.isEmpty()) {
            AppLogger.log(logTag, "mShowRecent changed true");
            boolean wasRecentShown = recentShown;
            recentShown = true;
            if (wasRecentShown) {
                notifyItemChanged(0);
            } else {
                notifyItemInserted(0);
            }
        } else {
            AppLogger.log(logTag, "mShowRecent changed false");

            boolean wasRecentShown = recentShown;
            recentShown = false;

            if (wasRecentShown) {
                notifyItemRemoved(0);
            } else {
                notifyItemChanged(0);
            }
        }
    }

    /**
     * Stores the helper for holders created later and attaches it now to the current recent-groups
     * holder, if there is one.
     */
    public void setRecyclerViewHelper(a_2 recyclerViewHelper) {
        this.recyclerViewHelper = recyclerViewHelper;
        if (recentGroupHolder != null) {
            recentGroupHolder.attachRecyclerView(recyclerViewHelper);
        }
    }

    /**
     * The filter is created on first use over the current items. Filter runs performFiltering off
     * the main thread, and the results reach displayedItems later through publishResults.
     */
    public void filter(CharSequence s) {
        if (filter == null) {
            filter = new ChipsFilter(items);
        }
        filter.filter(s);
    }

    /**
     * Reruns the filter with empty text so the new exclusions take effect on the displayed rows
     * straight away.
     */
    public void setExcludedEmails(ArrayList<String> excludedEmails) {
        if (filter == null) {
            filter = new ChipsFilter(items);
        }
        filter.setExcludedEmails(excludedEmails);
        filter.filter("");
    }

    /**
     * Only stores the list, so it takes effect on the next filter run. performFiltering consults
     * it only when the excluded-email list is non-empty.
     */
    public void setExcludedContacts(ArrayList<Chip> excludedContacts) {
        if (filter == null) {
            filter = new ChipsFilter(items);
        }
        filter.setExcludedContacts(excludedContacts);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View types: 0 is a header String, 1 is a contact or group, 2 is a member or email row, 4
        // is a member drawn as a contact row, and 5 is the recent-groups row. Any other value also
        // builds a header.
        switch (viewType) {
            case 0:
            default:
                // The header is built in code as a centred TextView whose width and height both
                // come from padding_xxlarge, with start, top and bottom margins.
                TextView header = new TextView(context);
                header.setTextColor(context.getResources().getColor(R.color.colorAccent));
                header.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.contact_header_text_size));
                ViewGroup.LayoutParams headerParams = new ViewGroup.LayoutParams(
                        context.getResources().getDimensionPixelSize(R.dimen.padding_xxlarge), context.getResources().getDimensionPixelSize(R.dimen.padding_xxlarge));
                ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(headerParams);
                marginParams.setMargins(context.getResources().getDimensionPixelOffset(R.dimen.padding_large), context.getResources().getDimensionPixelOffset(R.dimen.padding_medium), 0, context.getResources().getDimensionPixelOffset(R.dimen.padding_medium));
                header.setLayoutParams(marginParams);
                header.setGravity(Gravity.CENTER);

                headerHeight = header.getHeight();
                return new HeaderViewHolder(header);
            case 1: {
                // Contact header
                View profileItemView = LayoutInflater.from(context).inflate(R.layout.contact_item_layout, parent, false);
                // One listener serves the profile view, the collapse button and the send button.
                // onClick tells them apart by the id of the clicked view.
                final ContactItemViewHolder mViewHolder = new ContactItemViewHolder(profileItemView);
                final ItemClickListener clickListener = new ItemClickListener(mViewHolder);
                mViewHolder.profileView.setOnClickListener(clickListener);
                mViewHolder.collapseButton.setOnClickListener(clickListener);
                mViewHolder.sendButton.setOnClickListener(clickListener);
                profileItemView.setClickable(true);
                return mViewHolder;
            }
            case 2: {
                // Email item
                View emailItemView = LayoutInflater.from(context).inflate(R.layout.contact_email_layout, parent, false);
                final EmailViewHolder emailViewHolder = new EmailViewHolder(emailItemView);
                emailItemView.setClickable(true);
                // The whole email row is the click target. Its click is handled by the
                // non-ContactItemViewHolder branch of ItemClickListener.
                emailItemView.setOnClickListener(new ItemClickListener(emailViewHolder));

                return emailViewHolder;
            }
            case 4: {
                // Sub-contact item
                View subContactView = LayoutInflater.from(context).inflate(R.layout.contact_item_layout, parent, false);
                final ContactViewHolder contactViewHolder = new ContactViewHolder(subContactView);
                // Only the profile container gets a listener. The click goes down the member-row
                // branch, which picks this chip for its parent and collapses the parent.
                contactViewHolder.profileContainer.setOnClickListener(new ItemClickListener(contactViewHolder));
                subContactView.setClickable(true);
                return contactViewHolder;
            }
            case 5: {
                // A new holder is created for each request and the latest one is kept. Contacts
                // and the helper are applied here, and afterwards through setRecentContacts,
                // setRecyclerViewHelper and onBindViewHolder.
                View recentGroupView = LayoutInflater.from(context).inflate(R.layout.sharing_contacts_recent_group, parent, false);
                recentGroupHolder = new RecentGroupViewHolder(recentGroupView);
                if (recentContacts != null) {
                    recentGroupHolder.setContacts(recentContacts);
                }
                if (recyclerViewHelper != null) {
                    recentGroupHolder.attachRecyclerView(recyclerViewHelper);
                }
                return recentGroupHolder;
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Logs the raw adapter position. getItem is given that unshifted position here, so while
        // the recent row is shown the logged item is the one after the row being bound.
        AppLogger.log(logTag, "onBindViewHolder (" + position + "): " + getItemViewType(position) + ": " + getItem(position));

        // Index into displayedItems. It is one less than the adapter position while the recent row
        // occupies position 0.
        int adjustedPosition = position;
        if (recentShown) {
            // offset the position of the recent group header
            adjustedPosition--;
        }

        // The raw position is passed here because getItemViewType does its own shift for the
        // recent row.
        switch (getItemViewType(position)) {
            case 0:
                HeaderViewHolder header = (HeaderViewHolder) holder;
                TextView headerText = (TextView) header.itemView;
                String letter = (String) getItem(adjustedPosition);
                headerText.setText(letter);
                break;
            case 5: {
                // recent group, created in onCreateViewHolder and refreshed here
                recentGroupHolder = (RecentGroupViewHolder) holder;
                if (recentContacts != null) {
                    recentGroupHolder.setContacts(recentContacts);
                }
                // In contact-only mode the group grid and its title are hidden, and only the
                // contact title remains.
                recentGroupHolder.setCollapsed(contactOnly);
            }
            break;
            case 1: { // Contact header
                ContactItemViewHolder mViewHolder = (ContactItemViewHolder) holder;
                final Chip mContact = (Chip) getItem(adjustedPosition);
                // The grey background colour is set on the chip itself before it renders its
                // avatar into the container.
                mContact.setColor(context.getResources().getColor(R.color.grey_background));
                mContact.renderInto(context, contactsManager, mViewHolder.avatarContainer);
                mContact.bindLabel(mViewHolder.label);
                boolean isCollapsed;
                // Only contacts with more than one member get an expand arrow. A locked chip is an
                // expanded one (expandContact locks it), so it shows the up arrow and an
                // accent-coloured label.
                if (mContact.getMembers().size() > 1) {
                    mViewHolder.collapseButton.setVisibility(View.VISIBLE);
                    if (mContact.isLocked()) {
                        mViewHolder.label.setTextColor(context.getResources().getColor(R.color.colorAccent));
                        mViewHolder.collapseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp));
                        mViewHolder.collapseButton.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
                        isCollapsed = false;
                    } else {
                        mViewHolder.label.setTextColor(context.getResources().getColor(R.color.primaryText));
                        mViewHolder.collapseButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp));
                        isCollapsed = true;
                    }
                } else {
                    mViewHolder.label.setTextColor(context.getResources().getColor(R.color.primaryText));
                    mViewHolder.collapseButton.setVisibility(View.GONE);
                    isCollapsed = true;
                }

                // The info line shows only when the chip has an email and its members are not
                // spread out below it. An expanded contact therefore hides its info.
                if (mContact.getEmail() != null && isCollapsed) {
                    mViewHolder.info.setVisibility(View.VISIBLE);
                    mViewHolder.info.setText(mContact.getInfo());
                } else {
                    mViewHolder.info.setVisibility(View.GONE);
                }

                // The small icon over the avatar shows only when both the contact and its primary
                // chip are priority chips.
                if (mContact.isPriority() && mContact.getPrimaryChip().isPriority()) {
                    mViewHolder.avatarImage.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.avatarImage.setVisibility(View.GONE);
                }

                // Group rows are not clickable on the profile area and act through the send
                // button. Plain contacts work the other way round: the profile is clickable and
                // the button is hidden.
                if (mContact instanceof GroupChip) {
                    mViewHolder.profileView.setClickable(false);
                    mViewHolder.sendButton.setVisibility(View.VISIBLE);
                    if (openMode) {
                        mViewHolder.sendButton.setText(context.getString(R.string.open));
                    } else {
                        mViewHolder.sendButton.setText(context.getString(R.string.send));
                    }
                } else {
                    mViewHolder.profileView.setClickable(true);
                    mViewHolder.sendButton.setVisibility(View.GONE);
                }

                break;
            }
            case 4: { // Contact item
                ContactViewHolder mViewHolder = (ContactViewHolder) holder;
                final Chip mContact = (Chip) getItem(adjustedPosition);
                mContact.setColor(context.getResources().getColor(R.color.grey_background));
                mContact.renderInto(context, contactsManager, mViewHolder.avatarContainer);
                if (mContact.getEmail() != null) {
                    mViewHolder.info.setVisibility(View.VISIBLE);
                    mViewHolder.info.setText(mContact.getInfo());
                } else {
                    mViewHolder.info.setVisibility(View.GONE);
                }
                mViewHolder.label.setText(mContact.getLabel());
                break;
            }
            case 2: { // Email item
                EmailViewHolder mEmailHolder = (EmailViewHolder) holder;
                Chip mContact = (Chip) getItem(adjustedPosition);
                // A priority chip shows a fixed send-with string in place of its own info text.
                if (mContact.isPriority()) {
                    mEmailHolder.emailText.setText(context.getString(R.string.send_with_xodo));
                } else {
                    mEmailHolder.emailText.setText(mContact.getInfo());
                }
                if (mContact.isSelected()) {
                    mEmailHolder.selectedCheck.setVisibility(View.VISIBLE);
                } else {
                    mEmailHolder.selectedCheck.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Adapter position 0 is the recent row while it is shown; every other position is shifted
        // down by one. For example, position 3 with the row shown reads displayedItems[2].
        if (recentShown) {
            if (position == 0) {
                return 5;
            }
            position--;
        }

        Object item = getItem(position);
        boolean isContact = item instanceof Chip;
        if (isContact) {
            Chip chip = (Chip) item;
            // A chip with a parent is a member row. It becomes type 4 only if it is a priority
            // chip and the row just before or after it is also a priority chip with a parent;
            // otherwise it is type 2. getItem returns null outside the list, and instanceof fails
            // on null, so the edges take no neighbour.
            if (chip.getParentChip() != null) {
                Chip parentContact = null;
                if (position >= 1 && getItem(position - 1) instanceof Chip && ((Chip) getItem(position - 1)).isPriority() && ((Chip) getItem(position - 1)).getParentChip() != null) {
                    parentContact = (Chip) getItem(position - 1);
                }

                Chip nextContact = null;
                if (position < getItemCount() - 1 && getItem(position + 1) instanceof Chip && ((Chip) getItem(position + 1)).isPriority() && ((Chip) getItem(position + 1)).getParentChip() != null) {
                    nextContact = (Chip) getItem(position + 1);
                }
                return ((chip.isPriority() && (parentContact != null || nextContact != null))) ? 4 : 2;
            }
        }

        // Any remaining Chip, such as a top-level contact or group, is type 1. Anything else, such
        // as a header String, is type 0.
        if (isContact) {
            return 1;
        } else {
            return 0;
        }
    }

    public void setSelectionListener(ContactSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Number of items to display in RecyclerView
        return (recentShown) ? displayedItems.size() + 1 : displayedItems.size();
    }

    /**
     * Returns null rather than throwing when the index is out of range. Callers and the decoration
     * rely on instanceof being false for null.
     */
    public Object getItem(int position) {
        if (position < 0 || position >= displayedItems.size()) {
            return null;
        }
        return displayedItems.get(position);
    }

    /**
     * The index into displayedItems, found through equals, or -1 when the item is absent. No shift
     * for the recent row is applied.
     */
    public int indexOfItem(Object item) {
        return displayedItems.indexOf(item);
    }

    /**
     * Turns a displayedItems index into an adapter position. For example, index 2 becomes 3 while
     * the recent row is shown. A missing item stays -1.
     */
    public int getAdapterIndex(Object item) {
        int adjustedIndex = indexOfItem(item);
        AppLogger.log(logTag, "getItemAdapterIndex before: " + adjustedIndex);
        if (recentShown && adjustedIndex >= 0) {
            AppLogger.log(logTag, "showRecent");
            adjustedIndex++;
        }
        AppLogger.log(logTag, "getItemAdapterIndex: " + adjustedIndex);
        return adjustedIndex;
    }

    /**
     * A new list replaces the old one and is handed to the filter, so a pass still reading the old
     * list is not disturbed.
     */
    public void setItems(ArrayList<Object> newContactList) {
        // The new list goes into the existing filter too. filter("") then creates the filter if
        // needed and rebuilds the displayed rows.
        items = new ArrayList<Object>(newContactList);
        if (filter != null) {
            filter.items = items;
        }
        filter("");
    }

    /**
     * position is a displayedItems index. The members are inserted right after the parent, and the
     * notify calls use adapter positions. For example, position 4 with three members and the
     * recent row shown marks row 5 as changed and rows 6 to 8 as inserted.
     */
    private void expandContact(Chip contact, int position) {
        // insert the members below the parent item
        ArrayList<Chip> emails = contact.getMembers();

        displayedItems.addAll(position + 1, emails);

        int adjustedPosition = position;
        if (recentShown) {
            adjustedPosition++;
        }

        // update status for parent item
        notifyItemChanged(adjustedPosition);
        // tell the recycler view about each child
        notifyItemRangeInserted(adjustedPosition + 1, emails.size());

        // Locking marks the contact as expanded. Bind reads the lock to choose the arrow, and the
        // click handler reads it to choose between expanding and collapsing.
        contact.setLocked(true);
    }

    /**
     * strippedPosition is the parent's displayedItems index. The members are taken to occupy
     * exactly the next getMembers().size() slots, as expandContact put them. Removing at
     * strippedPosition + 1 over and over deletes them in order, because each removal shifts the
     * next one into that slot.
     */
    private void collapseContact(Chip contact, int strippedPosition) {
        int emailCount = contact.getMembers().size();
        AppLogger.log(logTag, "emailCount = " + emailCount);
        for (int index = 0; index < emailCount; ++index) {
            displayedItems.remove(strippedPosition + 1);
        }
        contact.setLocked(false);

        // offset for the recent group row
        int adjustedPosition = strippedPosition;
        if (recentShown) {
            adjustedPosition++;
        }

        notifyItemChanged(adjustedPosition);
        notifyItemRangeRemoved(adjustedPosition + 1, emailCount);
    }

    /**
     * The query text is never read. The result depends only on items and the two exclusion lists,
     * and performFiltering runs on Filter's worker thread.
     */
    private class ChipsFilter extends Filter {
        ArrayList<Object> items;
        ArrayList<String> excludedEmails;
        ArrayList<Chip> excludedContacts;

        public ChipsFilter(ArrayList<Object> items) {
            this.items = items;
        }

        public void setExcludedEmails(ArrayList<String> excludedEmails) {
            this.excludedEmails = excludedEmails;
        }

        public void setExcludedContacts(ArrayList<Chip> contacts) {
            this.excludedContacts = contacts;
        }

        @Override
        protected FilterResults performFiltering(CharSequence s) {
            FilterResults results = new FilterResults();

            // With no excluded emails, the list is passed through as is, without a copy and
            // without checking excludedContacts. publishResults then copies it into
            // displayedItems.
            if (excludedEmails == null || excludedEmails.isEmpty()) {
                AppLogger.log(logTag, "mRemovableList is null");
                ArrayList<Object> filteredItems = items;

                results.values = filteredItems;
                results.count = filteredItems.size();
                return results;
            }

            // Work happens on a copy, so items itself is never shortened.
            ArrayList<Object> filteredItems = new ArrayList<>(items);
            ArrayList<String> mRemovableList = new ArrayList<>(excludedEmails);
            ListIterator<Object> it = filteredItems.listIterator();
            // mRemovableList is not changed inside the loop, so once the check above passes the
            // walk covers the whole list.
            while (it.hasNext() && !mRemovableList.isEmpty()) {
                Object next = it.next();

                // GroupChips and header Strings are never removed; only plain Chips are
                // candidates.
                boolean isEmail = next instanceof Chip && !(next instanceof GroupChip);
                if (isEmail) {
                    Chip contact = (Chip) next;
                    boolean hasEmailAddress = contact.getEmail() != null;
                    // A chip is dropped if its email is among the excluded emails or the chip
                    // itself is in excludedContacts, found through equals.
                    boolean omitContact = ((hasEmailAddress && mRemovableList.contains(contact.getEmail())) || (excludedContacts != null && excludedContacts.contains(contact)));
                    if (omitContact) {
                        if (mRemovableList.contains(contact.getEmail())) {
                            AppLogger.log(logTag, "remove contact: " + contact.getLabel());
                        }
                        int prevIndex = filteredItems.indexOf(contact);
                        // also drop the section header when the removed item was the only one under it
                        boolean shouldPreDelete = true;
                        int nextIndex = it.nextIndex();
                        AppLogger.log(logTag, "prevIndex: " + prevIndex + ", " + (it.previousIndex() - 1) + ", " + nextIndex);
                        // After next(), previousIndex() is the current chip's index, so one less
                        // is the row above it. The header is dropped only if that row is a String
                        // and the row after is either the end of the list or another String. For
                        // example, in ["B", x, "C"], removing x at index 1 also removes "B".
                        if (!(it.previousIndex() - 1 > -1 && filteredItems.get(it.previousIndex() - 1) instanceof String)) {
                            shouldPreDelete = false;
                        } else if (!(nextIndex < 0 || nextIndex == filteredItems.size() || filteredItems.get(nextIndex) instanceof String)) {
                            shouldPreDelete = false;
                        }
                        AppLogger.log(logTag, "shouldPreDelete: " + shouldPreDelete);
                        it.remove();

                        // After the chip is removed, previous() steps back onto the header so the
                        // iterator can remove it too.
                        if (shouldPreDelete) {
                            it.previous();
                            it.remove();
                        }
                    }
                }
            }

            results.values = filteredItems;
            results.count = filteredItems.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // The rebuilt list holds only what the filter returned. Expanded contacts are folded
            // back, since their members are not in the results.
            for (Object item : displayedItems) {
                if (item instanceof Chip && ((Chip) item).isLocked()) {
                    ((Chip) item).setLocked(false);
                }
            }
            displayedItems.clear();
            if (results.values != null) {
                AppLogger.log(logTag, "result values not null: " + results.count);
                displayedItems.clear();
                displayedItems.addAll((ArrayList<Object>) results.values);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Draws a line and a section title below the last group row, and a hairline after the last row
     * of each run of member rows. getItemOffsets reserves the space for both.
     */
    public static class ItemDividerDecoration extends RecyclerView.ItemDecoration {

        private Context context;
        private Drawable divider;
        private int sectionTitleHeight;
        private int hairlineHeight;


        public ItemDividerDecoration(Context context) {
            this.context = context;
            sectionTitleHeight = this.context.getResources().getDimensionPixelOffset(R.dimen.item_title_height);
            this.divider = this.context.getResources().getDrawable(R.drawable.hairline);
            hairlineHeight = this.context.getResources().getDimensionPixelSize(R.dimen.hairline_height);
        }

        @Override
        public void onDraw(final Canvas c, RecyclerView parent, RecyclerView.State state) {
            // Positions and types are read from the adapter, so any other adapter gets only the
            // default drawing.
            if (!(parent.getAdapter() instanceof ChipsAdapter)) {
                super.onDraw(c, parent, state);
                return;
            }

            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            ChipsAdapter adapter = (ChipsAdapter) parent.getAdapter();
            int childCount = parent.getChildCount();
            // The last attached child is skipped, so nothing is drawn below it.
            for (int index = 0; index < childCount - 1; index++) {
                final View child = parent.getChildAt(index);
                final int adapterIndex = parent.getChildAdapterPosition(child);
                // The shift from adapter position to displayedItems index, as done in the adapter
                // itself.
                final int itemIndex = adapter.recentShown ? adapterIndex - 1 : adapterIndex;

                // Matches the last GroupChip before a non-group row. A line goes just below the
                // row, padded by padding_medium, and the local-contacts title goes under it in the
                // space that sectionTitleHeight reserves.
                if (adapterIndex < adapter.getItemCount() - 1 && adapter.getItem(itemIndex) instanceof GroupChip && !(adapter.getItem(itemIndex + 1) instanceof GroupChip)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int top = child.getBottom() + params.bottomMargin;
                    top += context.getResources().getDimensionPixelOffset(R.dimen.padding_medium);
                    int lineHeight = (int) ao.a(context, 1.0F);
                    int bottom = top + lineHeight;
                    divider.setAlpha(30);
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                    // bounds.top is negative for text that rises above the baseline, so
                    // subtracting it puts the top of the glyphs at baseLine.
                    int baseLine = top + context.getResources().getDimensionPixelOffset(R.dimen.padding_lg);
                    TextPaint headerTextPaint = new TextPaint();
                    headerTextPaint.setColor(context.getResources().getColor(R.color.colorAccent));
                    headerTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.primary_text_size));
                    headerTextPaint.setFakeBoldText(true);
                    Rect bounds = new Rect();
                    String sectionText = context.getString(R.string.local_phone_contacts);
                    headerTextPaint.getTextBounds(sectionText, 0, sectionText.length(), bounds);
                    c.drawText(sectionText, left + context.getResources().getDimensionPixelOffset(R.dimen.padding_large), baseLine - bounds.top, headerTextPaint);
                } else if (adapterIndex < adapter.getItemCount() - 1
                        && (adapter.getItemViewType(adapterIndex) == 2 || adapter.getItemViewType(adapterIndex) == 4)
                        && (adapter.getItemViewType(adapterIndex + 1) != 2 && adapter.getItemViewType(adapterIndex + 1) != 4)) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int top = child.getBottom() + params.bottomMargin;
                    int bottom = top + hairlineHeight;
                    divider.setAlpha(30);
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            if (!(parent.getAdapter() instanceof ChipsAdapter)) {
                return;
            }

            int adapterIndex = parent.getChildAdapterPosition(view);
            ChipsAdapter adapter = (ChipsAdapter) parent.getAdapter();
            int itemIndex = adapter.recentShown ? adapterIndex - 1 : adapterIndex;
            if (adapterIndex < adapter.getItemCount() - 1 && adapter.getItem(itemIndex) instanceof GroupChip && !(adapter.getItem(itemIndex + 1) instanceof GroupChip)) {
                outRect.set(0, 0, 0, sectionTitleHeight);
            } else if (adapterIndex < adapter.getItemCount() - 1
                    && (adapter.getItemViewType(adapterIndex) == 2 || adapter.getItemViewType(adapterIndex) == 4)
                    && (adapter.getItemViewType(adapterIndex + 1) != 2 && adapter.getItemViewType(adapterIndex + 1) != 4)) {
                AppLogger.log(logTag, "email view holder end");
                outRect.set(0, 0, 0, hairlineHeight);
            }

            // The last row always gets a 300-pixel bottom gap, replacing whatever offset was set
            // above.
            if (adapterIndex == adapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 300);
            }
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Each listener keeps its holder and reads the holder's current adapter position on every
     * click, so a recycled or moved row acts on the item it shows at that moment.
     */
    private class ItemClickListener implements View.OnClickListener {

        RecyclerView.ViewHolder holder;

        public ItemClickListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // -1 means the holder has no adapter position at the moment, as happens during
            // removal, so the click is ignored.
            int position = holder.getAdapterPosition();
            // the holder is no longer bound to an adapter position
            if (position == -1) {
                return;
            }

            // adjust the position to display the current number of items when the recent
            // view is shown

            int adjustedPosition;
            if (recentShown) {
                // account for the recent group header
                adjustedPosition = position - 1;
            } else {
                adjustedPosition = position;
            }


            if (holder instanceof ContactItemViewHolder) {
                ContactItemViewHolder mViewHolder = (ContactItemViewHolder) holder;
                Chip contact = (Chip) getItem(adjustedPosition);

                // The lock state chooses the action: an unlocked contact is expanded and a locked
                // one is collapsed.
                if (v.getId() == mViewHolder.collapseButton.getId()) {
                    // expand or collapse the member list
                    if (!contact.isLocked()) {
                        expandContact(contact, adjustedPosition);
                    } else {
                        collapseContact(contact, adjustedPosition);
                    }
                } else if (v.getId() == mViewHolder.profileView.getId()) {
                    if (listener != null) {
                        AppLogger.log(logTag, "SecondBug: onItemClicked");
                        listener.onChipClicked(contact.getPrimaryChip());
                    }

                    // The position is looked up again in displayedItems so that the collapse
                    // removes the members after this contact's current slot.
                    position = indexOfItem(contact);
                    if (contact.isLocked()) {
                        collapseContact(contact, position);
                    }
                } else if (v.getId() == mViewHolder.sendButton.getId()) {
                    if (listener != null) {
                        listener.onContactClicked((GroupChip) getItem(adjustedPosition));
                    }
                }
            } else {
                // Member rows of type 2 and 4: the tapped chip becomes its parent's primary chip,
                // and the parent is collapsed. The parent must be expanded and present in
                // displayedItems for the removal to hit its members.
                Chip contact = (Chip) getItem(adjustedPosition);
                if (listener != null) {
                    listener.onChipClicked(contact);
                }

                Chip parent = contact.getParentChip();
                parent.setPrimaryChip(contact);

                position = indexOfItem(parent);
                collapseContact(parent, position);
            }
        }
    }

    /**
     * Holder for type 4 member rows. It reuses the contact layout at a fixed row height with
     * resized avatar parts, and hides the collapse and send buttons for good.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout avatarContainer;
        CircleImageView avatarImage;
        TextView label;
        TextView info;
        AppCompatImageButton collapseButton;
        View profileContainer;
        LinearLayout infoLayout;
        RelativeLayout avatarLayout;
        Button sendButton;

        ContactViewHolder(View view) {
            super(view);
            avatarContainer = view.findViewById(R.id.avatar);
            avatarImage = view.findViewById(R.id.xodo_icon);
            label = view.findViewById(R.id.label);
            info = view.findViewById(R.id.info);
            collapseButton = view.findViewById(R.id.collapse_btn);
            profileContainer = view.findViewById(R.id.profileView);
            infoLayout = view.findViewById(R.id.info_layout);
            avatarLayout = view.findViewById(R.id.avatar_layout);
            sendButton = view.findViewById(R.id.send_btn);

            // The row was inflated against its parent without attaching, so it already carries
            // layout params, which are changed here in place.
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = context.getResources().getDimensionPixelOffset(R.dimen.action_button_min_width);
            view.setLayoutParams(params);

            ViewGroup.LayoutParams avatarParams = avatarLayout.getLayoutParams();
            avatarParams.width = (int) ao.a(context, 44.0F);
            avatarParams.height = (int) ao.a(context, 44.0F);
            avatarLayout.setLayoutParams(avatarParams);

            ViewGroup.LayoutParams contactParams = avatarContainer.getLayoutParams();
            contactParams.width = context.getResources().getDimensionPixelOffset(R.dimen.contact_item_height);
            contactParams.height = context.getResources().getDimensionPixelOffset(R.dimen.contact_item_height);
            avatarContainer.setLayoutParams(contactParams);

            ViewGroup.LayoutParams imageParams = avatarImage.getLayoutParams();
            // The avatar image is sized from the tools_grid_color_picker_icon_height dimension and
            // stays visible for every row this holder shows.
            imageParams.width = context.getResources().getDimensionPixelOffset(R.dimen.tools_grid_color_picker_icon_height);
            imageParams.height = context.getResources().getDimensionPixelOffset(R.dimen.tools_grid_color_picker_icon_height);
            avatarImage.setLayoutParams(imageParams);

            avatarImage.setVisibility(View.VISIBLE);

            collapseButton.setVisibility(View.GONE);

            label.setTextColor(context.getResources().getColor(R.color.primaryText));
            label.setTextSize(14f);
            label.setAlpha(0.87f);
            info.setTextSize(13f);
            info.setTextColor(context.getResources().getColor(R.color.primaryText));
            info.setAlpha(0.54f);

            sendButton.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for type 1 rows. Label colour, button visibility and arrow are left to
     * onBindViewHolder, because they change with each contact and its lock state.
     */
    public class ContactItemViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout avatarContainer;
        CircleImageView avatarImage;
        TextView label;
        TextView info;
        AppCompatImageButton collapseButton;
        View profileView;
        Button sendButton;

        ContactItemViewHolder(View view) {
            super(view);
            avatarContainer = view.findViewById(R.id.avatar);
            avatarImage = view.findViewById(R.id.xodo_icon);
            label = view.findViewById(R.id.label);
            info = view.findViewById(R.id.info);
            collapseButton = view.findViewById(R.id.collapse_btn);
            profileView = view.findViewById(R.id.profileView);
            sendButton = view.findViewById(R.id.send_btn);

            label.setTextSize(14f);
            label.setAlpha(0.87f);
            info.setTextSize(13f);
            info.setTextColor(context.getResources().getColor(R.color.primaryText));
            info.setAlpha(0.54f);
        }
    }

    public class EmailViewHolder extends RecyclerView.ViewHolder {
        TextView emailText;
        ImageView selectedCheck;

        public EmailViewHolder(View emailItemView) {
            super(emailItemView);
            emailText = emailItemView.findViewById(R.id.email);
            selectedCheck = emailItemView.findViewById(R.id.selected_check);
        }
    }

    /**
     * Holds a nested grid of recent GroupChips with its own ContactChipAdapter, capped at eight
     * chips.
     */
    public class RecentGroupViewHolder extends RecyclerView.ViewHolder {

        RecyclerView groupList;
        private ContactChipAdapter groupAdapter;
        TextView groupTitle;
        TextView contactTitle;

        public RecentGroupViewHolder(View itemView) {
            super(itemView);

            groupTitle = itemView.findViewById(R.id.recent_group_title);
            groupList = itemView.findViewById(R.id.recent_group_list);
            contactTitle = itemView.findViewById(R.id.contact_title);
            groupAdapter = new ContactChipAdapter(context, new ArrayList<GroupChip>(), groupList);
            groupAdapter.setMaxCount(8);
            groupList.setAdapter(groupAdapter);
            // The column count is capped at 8, and any value from 5 to 7 drops to 4. For example,
            // a quotient of 6 gives 4, 10 gives 8, and 3 stays 3.
            int spanSize = ao.h(context) / context.getResources().getDimensionPixelSize(R.dimen.contact_group_size);
            spanSize = Math.min(spanSize, 8);
            if (spanSize > 4 && spanSize < 8) {
                spanSize = 4;
            }
            AppLogger.log(logTag, "spanSize = " + spanSize);
            groupList.setLayoutManager(new GridLayoutManager(context, spanSize));
        }

        public void setContacts(ArrayList<GroupChip> contacts) {
            // Replaces the chips shown in the nested grid.
            groupAdapter.setChips(contacts);
        }

        public void attachRecyclerView(a_2 recyclerViewHelper) {
            recyclerViewHelper.a(groupList);
        }

        /**
         * Collapsed hides the group grid and its title. The contact title is shown in both states.
         */
        public void setCollapsed(boolean collapsed) {
            if (collapsed) {
                groupList.setVisibility(View.GONE);
                groupTitle.setVisibility(View.GONE);
                contactTitle.setVisibility(View.VISIBLE);
            } else {
                groupList.setVisibility(View.VISIBLE);
                groupTitle.setVisibility(View.VISIBLE);
                contactTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callbacks for taps. onContactClicked comes from a group's send button. onChipClicked comes
     * from a contact's profile, passing its primary chip, or from a member row, passing that
     * member.
     */
    public interface ContactSelectionListener {
        void onContactClicked(GroupChip contact);

        void onChipClicked(Chip contact);
    }
}

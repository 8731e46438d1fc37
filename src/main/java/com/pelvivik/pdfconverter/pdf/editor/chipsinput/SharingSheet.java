/*
 * A full-screen sheet that hosts a React root view, an app-picker bottom sheet, the contact picker
 * and an overlay. It serves as the picker's callback and as the app picker's recent-item listener.
 * Each selection becomes one "sharingSheetEvents" map with action, type, the chips and optional
 * extra params, after which the sheet removes itself. requestLocalContacts shows the app picker
 * and starts loading contacts. onLocalContactsLoaded then gives the result to both views. setType
 * should be called before any selection, because the event reads shareType.toString().
 */
package com.pelvivik.pdfconverter.pdf.editor.chipsinput;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.Chip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.ChipItem;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.model.GroupChip;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.AppLogger;
import com.pelvivik.pdfconverter.pdf.editor.chipsinput.util.ContactsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SharingSheet extends CoordinatorLayout implements ActivityCompat.OnRequestPermissionsResultCallback, AppPickerBottomSheet.OnRecentItemClickListener, SharingContactsView.ContactsCallback, ContactsManager.ContactsLoadListener {
    private static final String TAG = "com.pelvivik.pdfconverter.pdf.editor.chipsinput.b";
    private Activity activity;
    private boolean contactsShown;
    private ShareType shareType;
    private ArrayList<DismissListener> dismissListeners;
    private SignInListener signInListener;
    private WritableMap sendParams;

    ReactRootView reactRootView;
    AppPickerBottomSheet appPicker;
    SharingContactsView contactsView;
    View overlay;

    @Override
    public void onContactsSelected(List<? extends ChipItem> selectedChips) {
        AppLogger.log(TAG, "onSendButtonClicked: " + selectedChips.toString());
        if (activity != null){
            WritableArray paramsArray = Arguments.createArray();
            for (ChipItem item : selectedChips) {
                paramsArray.pushMap(item.toWritableMap());
            }
            WritableMap params = Arguments.createMap();
            params.putString("action", "send");
            params.putString("type", shareType.toString());
            params.putArray("contacts", paramsArray);
            if (sendParams != null) {
                params.putMap("params", sendParams);
            }
            AppLogger.sendEvent(activity, "sharingSheetEvents", params);
        } else {
            if (signInListener != null) {
                signInListener.onSignIn();
            }
        }

        dismiss();
    }

    /**
     * A group is sent as the one contact.
     */
    @Override
    public void onGroupSelected(GroupChip group) {
        onContactsSelected(Collections.singletonList(group));
    }

    @Override
    public void onAllowClicked() {
        AppLogger.log(TAG, "onAllowButtonClicked");
        if (activity == null) {
            AppLogger.log(TAG, "activity is null");
            return;
        }
        // The request uses code 1002, and onRequestPermissionsResult listens for that same code.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_CONTACTS},
                1002);
    }

    @Override
    public void onCloseClicked() {
        dismiss();
    }

    @Override
    public void onLocalContactsLoaded(ArrayList<Chip> contacts) {
        AppLogger.log(TAG, "onLocalContactLoaded: " + contacts.size());
        contactsView.setContactList(contacts);
        appPicker.setContactList(contacts);
    }

    @Override
    public void onRecentItemClicked(Chip recentContact) {
        AppLogger.log(TAG, "onRecentItemClicked: " + recentContact);
        // Hiding the app picker also hides the overlay and refreshes the contact picker before the
        // chosen contact is added as a chip.
        hideAppPicker();
        contactsView.addContact(recentContact);
    }

    @Override
    public void onMoreClicked() {
        AppLogger.log(TAG, "onMoreBtnClicked: ");
        hideAppPicker();
    }

    /**
     * Unmounts the React app, detaches the sheet from its parent when attached, and clears the
     * picker's state. Dismiss listeners are called last.
     */
    public void dismiss() {

        reactRootView.unmountReactApplication();
        AppLogger.log(TAG, "dismiss, parent? " + (getParent() != null));
        if (getParent() != null) {
            ((ViewGroup)getParent()).removeView(this);
        }
        contactsView.refresh();
        if (dismissListeners != null) {
            for (DismissListener dismissListener : dismissListeners) {
                dismissListener.onDismissed();
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void hideOverlay() {
        overlay.setVisibility(GONE);

        contactsView.updateView();
    }

    private void hideAppPicker() {
        contactsShown = false;
        appPicker.hide();
        hideOverlay();
    }

    public void requestLocalContacts() {
        AppLogger.log(getClass().getName(), "requestLocalContacts");

        appPicker.show();

        contactsView.checkContactPermission();

        ContactsManager.getInstance(getContext()).loadLocalContacts(this);
    }

    public interface DismissListener {
        void onDismissed();
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        AppLogger.log(TAG, "onApplyWindowInsets: " + insets);
        return super.onApplyWindowInsets(insets);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        AppLogger.log(TAG, "onRequestPermissionsResult: " + requestCode + ", " + permissions + ", " + grantResults);
        switch (requestCode) {
            case 1002:
                requestLocalContacts();
                break;
        }
    }

    public void setType(ShareType type) {
        shareType = type;
        contactsView.setShareType(type);
    }

    public void setSendEventParams(WritableMap params) {
        sendParams = params;
    }

    public void setSignInListener(SignInListener listener) {
        signInListener = listener;
    }

    /**
     * toString returns the label, such as "sendFile". That label is the value sent as the event's
     * "type".
     */
    public enum ShareType {
        CREATE_GROUP("createGroup"), INVTE("invite"), SEND_FILE("sendFile");

        private String label;
        ShareType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public interface SignInListener {
        void onSignIn();
    }

    /**
     * Inflates sharing_sheet into this layout and registers the sheet as both the recent-item
     * listener and the picker's callback. Until that happens, the picker's clicks report nothing.
     */
    public SharingSheet(Context context) {
        super(context);
        inflate(context, R.layout.sharing_sheet, this);
        reactRootView = findViewById(R.id.react_root_view);
        appPicker = findViewById(R.id.app_picker);
        contactsView = findViewById(R.id.contacts_view);
        overlay = findViewById(R.id.overlay);
        appPicker.setRecentItemClickedListener(this);
        contactsView.setCallback(this);
    }

    public String getMainComponentName() {
        return "sharingSheet";
    }
}

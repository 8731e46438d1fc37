/*
 * Shows the shared online documents returned by XwsClient in a list whose column count the user
 * can change, and lets the user open them, unshare them, copy their public link or manage their
 * collaborators. The view is wired up in onViewCreated. onStart registers an adapter data observer
 * that switches between the list, an empty screen and an offline overlay. onResume and
 * onHiddenChanged register a connectivity receiver, and each of its broadcasts starts a background
 * load. A long press starts a contextual action mode backed by selectedDocuments, while a share
 * click from the adapter opens a navigation item whose callback acts on selectedDocument. The
 * instance is retained across configuration changes, so the lists survive while the view fields
 * are nulled in onDestroyView.
 */
package viewer.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.soldebex.demo.navigation.k;
import com.soldebex.demo.utils.i_2;
import com.soldebex.demo.widget.ImageViewTopCrop;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.m;
import com.soldebex.pdf.widget.ContentLoadingRelativeLayout;
import com.soldebex.pdf.widget.recyclerview.SimpleRecyclerView;
import com.pelvivik.pdfconverter.pdf.editor.R;

import app.listing.ShareListAdapter;
import app.share.ApiException;
import app.share.SharedDocument;
import app.share.ShareError;
import app.share.XwsClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import util.AppAnalytics;
import util.AppHelper;
import util.AppPrefs;
import util.ShareUtils;
import viewer.collab.CollabDataListener;
import viewer.collab2.ManageCollaboratorsDialogFragment;

/**
 * Besides the adapter's share click callback, it implements the picker dialog callback a(int,
 * e_2), which receives the result of the dialog that openFilePicker registers this fragment with.
 */
public class OnlineDocumentFragment extends k implements ShareListAdapter.ShareClickListener, com.soldebex.demo.b.a_2.f_2 {
    /**
     * Assigned in the static block and used as the tag for both Log and i_2 calls throughout the
     * class.
     */
    private static final String logTag;
    /**
     * These view references are set in onViewCreated and cleared in onDestroyView, because the
     * retained instance outlives its views. Code that can run after that, such as the load task
     * and the layout listeners, checks them for null first.
     */
    RelativeLayout overlayView;
    TextView overlayTextView;
    LinearLayout emptyView;
    TextView emptyTextView;
    ImageView emptyImageView;
    FloatingActionMenu fabMenu;
    ContentLoadingRelativeLayout progressView;
    SimpleRecyclerView recyclerView;
    /**
     * Registered on the adapter in onStart and unregistered in onStop, so visibility updates only
     * happen while the fragment is started.
     */
    RecyclerView.AdapterDataObserver dataObserver;
    /**
     * Created once in onCreate and afterwards only changed in place, through clear, addAll and
     * removeAll, never replaced; the same instance is handed to the adapter.
     */
    private ArrayList<SharedDocument> documents;
    /**
     * The documents chosen while the contextual action mode is active. onPrepareActionMode and
     * onActionItemClicked read it, and clearSelection empties it together with the selection
     * helper.
     */
    private ArrayList<SharedDocument> selectedDocuments;
    private ShareListAdapter adapter;
    private com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper selectionHelper;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Starts true so the first register call goes through. It pairs register and unregister calls,
     * because unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverUnregistered = true;
    /**
     * Keeps the most recent load. startLoadTask uses it to avoid starting a second load while one
     * is running, and onStop cancels it.
     */
    private DocumentsLoadTask loadTask;
    private CollabDataListener activityListener;
    /**
     * Column setting stored under the "connect" key. The menu writes values 0 through 6, and
     * onPrepareOptionsMenu maps any value outside 1 to 6 to the 0 item.
     */
    private int gridCount;
    private LifecycleListener lifecycleListener = null;
    private com.soldebex.demo.navigation.b.c_2 navigationHost;
    private com.soldebex.demo.navigation.e_2 navigationItem;
    /**
     * The single document behind the open navigation item. It is separate from selectedDocuments,
     * which belongs to the action mode; onShareClick sets it, and resetNavigation and the
     * callback's f method clear it.
     */
    private SharedDocument selectedDocument;


    static {
        logTag = "viewer.d.b";
    }

    /**
     * No arguments bundle is set, so the fragment needs no state to be created.
     */
    public static OnlineDocumentFragment newInstance() {
        OnlineDocumentFragment fragment = new OnlineDocumentFragment();
        return fragment;
    }

    public OnlineDocumentFragment() {
    }

    /**
     * The host activity must implement both CollabDataListener and the navigation host interface.
     * Otherwise attaching fails with a ClassCastException that names the context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            activityListener = (CollabDataListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + e.getClass().toString());
        }

        try {
            navigationHost = (com.soldebex.demo.navigation.b.c_2) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " + e.getClass().toString());
        }
    }

    /**
     * Dropping the host references lets the later callbacks, which all check activityListener or
     * navigationHost for null, do nothing once the fragment is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activityListener = null;
        navigationHost = null;
    }

    /**
     * With setRetainInstance(true), onCreate runs only once per retained instance, so the document
     * and selection lists made here survive rotation along with loadTask.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        setHasOptionsMenu(true);
        documents = new ArrayList<>();
        selectedDocuments = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_online_document_view, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        overlayView = view.findViewById(R.id.fragment_online_document_overlay_view);
        overlayTextView = view.findViewById(R.id.fragment_online_document_overlay_textview);
        emptyView = view.findViewById(android.R.id.empty);
        emptyTextView = view.findViewById(R.id.empty_text_view);
        emptyImageView = view.findViewById(R.id.empty_image_view);
        fabMenu = view.findViewById(R.id.fab_menu);

        progressView = view.findViewById(R.id.fragment_online_document_progress_bar_view);
        recyclerView = view.findViewById(R.id.recycler_view);

        // Returning true consumes every touch, so while the offline overlay is up the list beneath
        // it cannot be scrolled or tapped.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true; // consume
            }
        });
        // Lets a long message in the empty text view scroll instead of being clipped.
        emptyTextView.setMovementMethod(new ScrollingMovementMethod());

        // Sets the starting empty-state text from the current connectivity: the no-internet
        // message and icon when offline, otherwise the loading message, until the data observer or
        // the load task replaces it.
        if (!AppHelper.isNetworkConnected(getActivity())) {
            emptyTextView.setText(R.string.textview_empty_shared_list_no_internet);
            emptyTextView.setTypeface(null, Typeface.NORMAL);
            emptyImageView.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
        } else {
            emptyTextView.setText(R.string.loading_files_wait);
            emptyTextView.setTypeface(null, Typeface.NORMAL);
            emptyImageView.setImageResource(R.drawable.ic_xodo_connect_i);
        }

        fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFilePicker();
            }
        });

        progressView.a();
        // The empty view stays hidden until the data observer decides, from the loaded list and
        // connectivity, what to show.
        emptyView.setVisibility(View.GONE);

        // The stored column count is applied to both the recycler view and the adapter before the
        // adapter is attached.
        gridCount = AppPrefs.getGridCount(getContext(), "connect");
        recyclerView.a(gridCount);
        com.soldebex.pdf.widget.recyclerview.a_2 recyclerViewHelper = new com.soldebex.pdf.widget.recyclerview.a_2();
        recyclerViewHelper.a(recyclerView);
        selectionHelper = new com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper();
        selectionHelper.a(recyclerView);
        selectionHelper.b(1);
        adapter = new ShareListAdapter(getActivity(), documents, gridCount, this, selectionHelper);

        // Picks one of four screens on each adapter change, checking connectivity every time
        // instead of caching it. Offline with 3 documents, the overlay covers the list with the
        // no-internet text. Offline with 0, the empty screen shows the no-internet text. Online
        // with 0, the empty screen shows the empty-list text in italics. Online with documents,
        // only the list shows.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (!AppHelper.isNetworkConnected(getActivity())) {
                    emptyView.setVisibility(View.VISIBLE);
                    if (documents.size() <= 0) {
                        // show empty screen
                        overlayView.setVisibility(View.GONE);
                        emptyTextView.setText(R.string.textview_empty_shared_list_no_internet);
                        emptyTextView.setTypeface(null, Typeface.NORMAL);
                        emptyImageView.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
                    } else {
                        // show overlay
                        overlayView.setVisibility(View.VISIBLE);
                        overlayTextView.setText(R.string.textview_empty_shared_list_no_internet);
                        emptyImageView.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
                    }
                } else {
                    overlayView.setVisibility(View.GONE);
                    if (documents.size() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        // show empty screen
                        emptyTextView.setText(R.string.textview_empty_shared_list);
                        emptyTextView.setTypeface(null, Typeface.ITALIC);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        };

        recyclerView.setAdapter(adapter);

        try {
            // The measured width is only known after layout, so the item height is set from the
            // first global layout pass. The listener then removes itself so it runs once. The null
            // check covers a view destroyed before that pass, and any exception from the observer
            // is swallowed.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (recyclerView == null) {
                        return;
                    }
                    try {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                    }
                    int viewWidth = recyclerView.getMeasuredWidth();
                    Log.i(logTag, "addOnGlobalLayoutListener viewWidth: " + viewWidth);
                    // The full measured width, for example 1080 pixels, is handed to the adapter,
                    // which derives the item height from it.
                    adapter.setItemHeight(viewWidth);
                }

            });
        } catch (Exception ex) {
        }

        // Tap handler. Outside the action mode, the tapped position is deselected and the document
        // is passed to activityListener.onSharedDocumentChosen. Inside the action mode, the
        // selection is replaced by only the tapped document and the action menu is refreshed.
        recyclerViewHelper.a(new com.soldebex.pdf.widget.recyclerview.a_2.a_3() {
            @Override
            public void a(RecyclerView recyclerView, View v, int pos, long id) {
                i_2.INSTANCE.b(logTag,"recycler view item clicked at <" + pos + ">");
                SharedDocument shareDoc = adapter.getShare(pos);
                // A null result from getShare means there is no document at that position, so the
                // tap is ignored.
                if (shareDoc == null) {
                    return;
                }

                if (actionMode == null) {
                    selectionHelper.a(pos, false);
                    if (activityListener != null) {
                        activityListener.onSharedDocumentChosen(shareDoc);
                    }
                } else {
                    selectedDocuments.clear();
                    selectionHelper.d();
                    selectedDocuments.add(shareDoc);
                    selectionHelper.a(pos, true);
                    if (selectedDocuments.size() == 0) {
                        finishActionMode();
                    } else {
                        actionMode.invalidate();
                    }
                }
            }
        });

        // Long-press handler. Outside the action mode it selects the pressed document and starts
        // the action mode. Inside the action mode it toggles that document. For example, with only
        // A selected, long-pressing A removes it, the size drops to 0 and the mode ends. Returning
        // true consumes the press so no tap follows.
        recyclerViewHelper.a(new com.soldebex.pdf.widget.recyclerview.a_2.b_2() {
            @Override
            public boolean a(RecyclerView recyclerView, View v, int pos, long id) {
                Log.d(logTag, "recycler view item long pressed at <" + pos + ">");
                SharedDocument sharedDocument = adapter.getShare(pos);
                if (sharedDocument == null) {
                    return false;
                }
                if (actionMode == null) {
                    selectedDocuments.add(sharedDocument);
                    selectionHelper.a(pos, true);
                    // startSupportActionMode can return null. invalidate makes onPrepareActionMode
                    // run again, so the menu matches the new selection.
                    actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                    if (actionMode != null) {
                        actionMode.invalidate();
                    }
                } else {
                    if (selectedDocuments.contains(sharedDocument)) {
                        selectedDocuments.remove(sharedDocument);
                        selectionHelper.a(pos, false);
                    } else {
                        selectedDocuments.add(sharedDocument);
                        selectionHelper.a(pos, true);
                    }
                    if (selectedDocuments.size() == 0) {
                        finishActionMode();
                    } else {
                        actionMode.invalidate();
                    }
                }
                return true;
            }
        });

    }

    /**
     * The list width changes with the configuration, so the item height is recomputed after the
     * next layout, the same way as in onViewCreated.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        try {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (recyclerView == null) {
                        return;
                    }
                    try {
                        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } catch (Exception e) {
                    }
                    int viewWidth = recyclerView.getMeasuredWidth();
                    Log.i(logTag, "addOnGlobalLayoutListener viewWidth: " + viewWidth);
                    adapter.setItemHeight(viewWidth);
                }

            });
        } catch (Exception ex) {
        }

    }

    /**
     * Only the views are released. The retained documents, adapter and selection state stay for
     * the next onViewCreated.
     */
    @Override
    public void onDestroyView() {
        i_2.INSTANCE.b(logTag,"onDestroyView");
        super.onDestroyView();
        overlayView = null;
        overlayTextView = null;
        emptyView = null;
        emptyTextView = null;
        emptyImageView = null;
        fabMenu = null;
        progressView = null;
        recyclerView = null;
    }

    /**
     * On confirmation it signs out through XwsClient, asks the host to clear its data through
     * clearAll, and then starts a reload so the list is rebuilt after sign-out.
     */
    public void showLogoutDialog() {
        AlertDialog.Builder builder = ao.a((Context) getActivity(),
                R.string.account_log_out_message, R.string.account_log_out_title);

        builder.setPositiveButton(R.string.action_xodo_connect_log_out,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        i_2.INSTANCE.b(logTag,"Log Out Clicked");
                        XwsClient client = XwsClient.getInstance(getActivity());
                        client.signOut();
                        if (activityListener != null) {
                            activityListener.clearAll();
                        }
                        startLoadTask();
                    }
                });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, do nothing
                    }
                });

        builder.create().show();
    }

    /**
     * Updates only the field and the recycler view, and needs the view to exist. The value is
     * saved to AppPrefs by onOptionsItemSelected, not here.
     */
    public void setGridCount(int gridCount) {
        this.gridCount = gridCount;
        recyclerView.c(gridCount);
    }

    /**
     * Drives the long-press action mode. Its menu is the same one the navigation callback
     * inflates, and which items show depends on selectedDocuments.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.cab_fragment_online_document_view, menu);

            // change status bar color
            if (ao.e()) {
                TypedValue typedValue = new TypedValue();
                // The status bar takes the theme's colorPrimaryDark only when the attribute
                // resolves. setStatusBarColor itself needs API 21 or later.
                if (getActivity().getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimaryDark, typedValue, true)) {
                    getActivity().getWindow().setStatusBarColor(typedValue.data);
                }
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Manage and get link show only when exactly one document is selected and every
            // selected document is in the SHARED state. Delete needs only the single selection.
            // For example, with one document in another state, only delete stays visible.
            MenuItem memberManageItem = menu.findItem(R.id.action_online_document_member_manage);
            MenuItem getLinkItem = menu.findItem(R.id.action_online_document_get_link);
            MenuItem deleteItem = menu.findItem(R.id.action_online_document_delete);

            boolean hideMemberManageSelect = false;
            boolean hideGetLinkSelect = false;
            boolean hideDeleteSelect = false;

            boolean allShared = true;
            for (SharedDocument document : selectedDocuments) {
                // Null entries are skipped, so they do not hide the shared-only items.
                if (document != null && document.getState() != SharedDocument.ShareState.SHARED) {
                    // if there is at least one non-shared document, hide menu options that have "multi" actions
                    allShared = false;
                }
            }
            hideMemberManageSelect = !allShared;
            hideGetLinkSelect = !allShared;

            if (memberManageItem != null) {
                memberManageItem.setVisible(!hideMemberManageSelect && selectedDocuments.size() == 1);
            }
            if (getLinkItem != null) {
                getLinkItem.setVisible(!hideGetLinkSelect && selectedDocuments.size() == 1);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!hideDeleteSelect && selectedDocuments.size() == 1);
            }

            return true;
        }

        @TargetApi(11)
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // With nothing selected, the click is not handled and the mode stays open.
            if (selectedDocuments.size() == 0) {
                return false;
            }
            switch (item.getItemId()) {
                case R.id.action_online_document_get_link:
                    // The get link and manage items only appear when exactly one document is
                    // selected, so the first entry is the whole selection.
                    SharedDocument sharedDocument = selectedDocuments.get(0);
                    copyPublicLink(sharedDocument);
                    break;
                case R.id.action_online_document_delete:
                    if (selectedDocuments != null) {
                        AppAnalytics.getInstance().logCategorizedEvent(
                                1001,
                                String.format(Locale.getDefault(), "Unsharing documents: %d", selectedDocuments.size()),
                                10001);
                    }
                    // keep a copy of selected docs since
                    // selection will be cleared when the action mode finishes
                    ArrayList<SharedDocument> copy = new ArrayList<>();
                    copy.addAll(selectedDocuments);
                    confirmDelete(copy);
                    break;
                case R.id.action_online_document_member_manage:
                    SharedDocument document = selectedDocuments.get(0);
                    showCollaborators(document);
                    break;
            }
            // The mode ends after every handled click, including ids not listed above.
            finishActionMode();
            return true;
        }

        // Runs for any way the mode ends, including the back button, so it is the one place that
        // nulls actionMode, clears the selection and resets the status bar to transparent.
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;

            clearSelection();

            if (ao.e()) {
                getActivity().getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
            }
        }
    };

    /**
     * Non-null only while the contextual mode is active. Both click handlers branch on it to
     * choose between opening and selecting.
     */
    private ActionMode actionMode;
    // Store a menu reference for later
    // (to prevent repeatedly finding the menu item to show progress).
    private Menu optionsMenu;

    // Finishes the action mode and clears the selection.
    private boolean finishActionMode() {
        // Calling finish also runs onDestroyActionMode. The explicit reset and clearSelection here
        // still run when no mode was active. The return value tells whether a mode was ended.
        boolean actionModeFinished = false;
        if (actionMode != null) {
            actionModeFinished = true;
            actionMode.finish();
            actionMode = null;
        }

        clearSelection();

        return actionModeFinished;
    }

    /**
     * selectionHelper is still null before onViewCreated, so it is checked, while
     * selectedDocuments always exists after onCreate.
     */
    private void clearSelection() {
        if (selectionHelper != null) {
            selectionHelper.d();
        }
        selectedDocuments.clear();
    }

    /**
     * Swaps the reload item's action view for an indeterminate progress layout while loading.
     * Passing null restores the normal item.
     */
    private void showReloadProgress(boolean show) {
        if (optionsMenu != null) {
            MenuItem reloadItem = optionsMenu.findItem(R.id.menu_folder_reload);
            if (reloadItem != null) {
                if (show) {
                    MenuItemCompat.setActionView(reloadItem, R.layout.actionbar_indeterminate_progress);
                } else {
                    MenuItemCompat.setActionView(reloadItem, null);
                }
            }
        }
    }

    /**
     * The picker opens at the external storage root. Because this fragment is registered as its
     * listener, the chosen file comes back through a(int, e_2). No dialog is shown when the
     * fragment has no fragment manager.
     */
    private void openFilePicker() {
        com.soldebex.demo.b.a_2 filePickerDialog = com.soldebex.demo.b.a_2.a(0, R.string.connect_upload_new_file_title, Environment.getExternalStorageDirectory());
        filePickerDialog.a(this);
        filePickerDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomAppTheme);
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            filePickerDialog.show(fm, "file_picker_dialog");
        }
    }

    /**
     * Does nothing while detached, and skips the request when the current task is RUNNING. A
     * pending, finished or cancelled task is replaced by a new one. THREAD_POOL_EXECUTOR lets the
     * load run alongside other AsyncTasks instead of queuing behind them; executeOnExecutor needs
     * API 11.
     */
    @TargetApi(11)
    private void startLoadTask() {
        if (getActivity() == null) {
            return;
        }
        if (loadTask == null) {
            loadTask = new DocumentsLoadTask(getActivity());
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else if (loadTask.getStatus() != AsyncTask.Status.RUNNING) {
            loadTask = new DocumentsLoadTask(getActivity());
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Reloads only while the fragment is added, so outside callers may call it at any time.
     */
    public void refresh() {
        if (isAdded()) {
            startLoadTask();
        }
    }

    /**
     * A hidden fragment does not listen for connectivity; onHiddenChanged registers the receiver
     * once it is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isHidden()) {
            return;
        }
        registerConnectivityReceiver();
    }

    /**
     * Unregistering before super.onPause pairs with the registration in onResume; the flag makes a
     * second call harmless.
     */
    @Override
    public void onPause() {
        unregisterConnectivityReceiver();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The adapter is created in onViewCreated, which runs before onStart, so it exists here.
        adapter.registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onStop() {
        if (loadTask != null) {
            // cancel(true) may interrupt the fetch, and onCancelled then runs instead of
            // onPostExecute, leaving the current list untouched.
            loadTask.cancel(true);
        }
        adapter.unregisterAdapterDataObserver(dataObserver);


        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding and showing the fragment register and unregister the receiver the same way
        // onPause and onResume do, so reloads only happen while it is visible.
        if (hidden) {
            unregisterConnectivityReceiver();
        } else {
            registerConnectivityReceiver();
        }
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // If the fragment is not added, quickly return
        if (!isAdded()) {
            return;
        }

        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_xodo_connect_view, menu);
        // Kept so showReloadProgress can find the reload item later.
        optionsMenu = menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Context context = getContext();
        if (menu == null || context == null) {
            return;
        }

        MenuItem gridItem;
        // The stored value is read again instead of using the field. For example, a stored 7 falls
        // to the default branch and checks the 0 item.
        int gridCount = AppPrefs.getGridCount(context, "connect");
        switch (gridCount) {
            case 1:
                gridItem = menu.findItem(R.id.menu_grid_count_1);
                break;
            case 2:
                gridItem = menu.findItem(R.id.menu_grid_count_2);
                break;
            case 3:
                gridItem = menu.findItem(R.id.menu_grid_count_3);
                break;
            case 4:
                gridItem = menu.findItem(R.id.menu_grid_count_4);
                break;
            case 5:
                gridItem = menu.findItem(R.id.menu_grid_count_5);
                break;
            case 6:
                gridItem = menu.findItem(R.id.menu_grid_count_6);
                break;
            default:
                gridItem = menu.findItem(R.id.menu_grid_count_0);
                break;
        }

        if (gridItem != null) {
            gridItem.setChecked(true);
        }
    }

    /**
     * Each column item saves its value and applies it at once. Reload shows progress before
     * starting the task. If a load is already running, no new task starts, and the running task's
     * completion hides the progress again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_log_out:
                showLogoutDialog();
                break;
            case R.id.menu_folder_reload:
                showReloadProgress(true);
                startLoadTask();
                break;
            case R.id.menu_grid_count_0:
                item.setChecked(true);
                AppPrefs.setGridCount(getContext(), "connect", 0);
                setGridCount(0);
                break;
            case R.id.menu_grid_count_1:
                item.setChecked(true);
                AppPrefs.setGridCount(getContext(), "connect", 1);
                setGridCount(1);
                break;
            case R.id.menu_grid_count_2:
                item.setChecked(true);
                AppPrefs.setGridCount(getContext(), "connect", 2);
                setGridCount(2);
                break;
            case R.id.menu_grid_count_3:
                item.setChecked(true);
                AppPrefs.setGridCount(getContext(), "connect", 3);
                setGridCount(3);
                break;
            case R.id.menu_grid_count_4:
                item.setChecked(true);
                AppPrefs.setGridCount(getContext(), "connect", 4);
                setGridCount(4);
                break;
            case R.id.menu_grid_count_5:
                item.setChecked(true);
                AppPrefs.setGridCount(getContext(), "connect", 5);
                setGridCount(5);
                break;
            case R.id.menu_grid_count_6:
                item.setChecked(true);
                AppPrefs.setGridCount(getContext(), "connect", 6);
                setGridCount(6);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onStatusChanged(int masterId, String documentId) {
    }

    @Override
    public void onShareClick(int position, SharedDocument share) {
        // The position is unused. The share is stored before the host opens the navigation item so
        // the callback can read its title and thumbnail. The returned item is kept so
        // resetNavigation can close it.
        if (navigationHost != null) {
            selectedDocument = share;
            navigationItem = navigationHost.a(navigationCallback);
        }
    }

    /**
     * Called before a delete so no navigation item stays open for a document that is being
     * removed.
     */
    private void resetNavigation() {
        if (navigationItem != null) {
            navigationItem.b();
            navigationItem = null;
        }
        selectedDocument = null;
    }

    private void showCollaborators(SharedDocument shareDoc) {
        // A null document, or an id for which ao.e returns true, is ignored.
        if (shareDoc == null || ao.e(shareDoc.getId())) {
            return;
        }
        // check for contacts permission
        if (!AppHelper.hasContactPermissions(getActivity()) && !AppPrefs.getContactsPermissionAsked(getActivity())) {
            if (activityListener != null) {
                activityListener.requestManageCollaborators(shareDoc.getId());
                return;
            }
        }
        // disallow orientation changes in the dialog
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ManageCollaboratorsDialogFragment dialog = ManageCollaboratorsDialogFragment.newInstance(shareDoc.getId());
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            dialog.show(fm, "manage_collaborators");
        }
    }

    // copies publicly accessible url to clipboard if available.
    private void copyPublicLink(SharedDocument document) {
        // The analytics event is logged after every call, even when the document is null or has no
        // public link.
        final String LOG_TAG = "Xodo";
        if (document != null) {
            String publicUrl = document.getShareUrl();
            i_2.INSTANCE.a(LOG_TAG, "document.publicUrl: " + publicUrl);
            if (!ao.e(publicUrl)) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard != null) {
                    // The public link is copied as plain text under the label "shared_link", and a
                    // message then reports the copy. When ao.e rejects the URL, the link is only
                    // logged and nothing is copied.
                    ClipData clip = ClipData.newPlainText("shared_link", publicUrl);
                    clipboard.setPrimaryClip(clip);
                }
                ao.a(getActivity(), R.string.shared_document_msg_public_url_copied_to_clipboard, R.string.shared_document_title_public_url_copied_to_clipboard);
            } else {
                i_2.INSTANCE.a(LOG_TAG, "publicUrl null");
            }
        }
        AppAnalytics.getInstance().logCategorizedEvent(
                1001,
                "Public link clicked.",
                10001);
    }

    /**
     * The parameter shadows the field, so the list shown on screen is reached through
     * OnlineDocumentFragment.this. Deleting first closes the navigation item, then drops the
     * matching entries (compared with equals) from that list, calls ao.a on the adapter, and
     * passes the removed documents to the host through onUsersLoaded. Cancel only closes the
     * dialog.
     */
    private void confirmDelete(final List<SharedDocument> documents) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.dialog_delete_online_document_title)
                .setMessage(R.string.dialog_delete_online_document_message)
                .setPositiveButton(R.string.delete,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetNavigation();
                                OnlineDocumentFragment.this.documents.removeAll(documents);
                                ao.a(adapter);
                                if (activityListener != null) {
                                    activityListener.onUsersLoaded(documents);
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Each registration creates a new receiver, and every connectivity broadcast then starts a
     * load. CONNECTIVITY_ACTION is sticky, so registering also delivers the current state at once.
     * It also notifies the lifecycle listener and reapplies the column count, which needs the
     * recycler view to exist.
     */
    private void registerConnectivityReceiver() {
        if (!receiverUnregistered) {
            return;
        }
        receiverUnregistered = false;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                startLoadTask();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(connectivityReceiver, filter);
        if (lifecycleListener != null) {
            lifecycleListener.onShown();
        }
        setGridCount(gridCount);
    }

    /**
     * Mirrors registration. The flag is set before the activity check, and onHidden is reported
     * only after a real unregister.
     */
    private void unregisterConnectivityReceiver() {
        if (receiverUnregistered) {
            return;
        }
        receiverUnregistered = true;
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.unregisterReceiver(connectivityReceiver);
        if (lifecycleListener != null) {
            lifecycleListener.onHidden();
        }
    }

    @Override
    public void a(int dialogId, com.soldebex.pdf.model.e_2 file) {
        if (file != null) {
            if (activityListener != null) {
                activityListener.onDocumentChosen(file);
            }
        }
    }

    /**
     * Holds one listener at a time; a later call replaces the earlier one, and null removes it.
     */
    public void setLifecycleListener(LifecycleListener l) {
        lifecycleListener = l;
    }

    /**
     * Loads the documents on a background thread and copies them into the fragment's list when
     * finished. As an inner class it uses the fragment's view fields directly, and these may
     * already be null after onDestroyView, which is why each use is checked.
     */
    private class DocumentsLoadTask extends m {
        /**
         * A fresh list for each run. It stays empty when the context is gone or the fetch throws,
         * so a failed load clears the shown list.
         */
        private List<SharedDocument> documents;
        /**
         * Set only by an ApiException. onDocumentsLoaded shows it in a dialog unless the task was
         * cancelled.
         */
        private ShareError error;

        DocumentsLoadTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() {
            if (progressView != null) {
                progressView.a();
            }
            if (overlayView != null) {
                overlayView.setVisibility(View.GONE);
            }
            if (emptyImageView != null && emptyTextView != null) {
                emptyTextView.setText(R.string.loading_files_wait);
                emptyTextView.setTypeface(null, Typeface.NORMAL);
                emptyImageView.setImageResource(R.drawable.ic_xodo_connect_i);
            }
            showReloadProgress(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadDocuments((Void[]) params);
        }

        /**
         * Returns early when d() gives no context. An ApiException keeps its error for the dialog.
         * Any other exception is only logged, so the list ends up empty with no dialog shown.
         */
        protected Void loadDocuments(Void... voids) {
            documents = new ArrayList<>();
            try {
                Context context = d();
                if (context == null) {
                    return null;
                }
                XwsClient client = XwsClient.getInstance(context);
                documents.addAll(client.getDocuments());
            } catch (ApiException e) {
                error = e.error;
                i_2.INSTANCE.e("Xodo", "PopulateOnlineDocumentsListTask: " + e.getMessage());
            } catch (Exception e) {
                i_2.INSTANCE.e("Xodo", "Exception while getting documents: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            onDocumentsLoaded((Void) o);
        }

        /**
         * The fragment's list is refilled in place, replaced as a whole by this run's results,
         * before ao.a is called on the adapter. The error dialog and the reset of the reload item
         * follow. Nothing is touched when d() returns no context.
         */
        protected void onDocumentsLoaded(Void result) {
            final Context context = d();
            if (context == null) {
                return;
            }
            OnlineDocumentFragment.this.documents.clear();
            OnlineDocumentFragment.this.documents.addAll(documents);
            ao.a(adapter);
            if (progressView != null) {
                progressView.a(false);
            }
            if (!isCancelled()) {
                if (error != null) {
                    ShareUtils.showErrorDialog(context, "", error, 6);
                }
            }
            showReloadProgress(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressView != null) {
                progressView.a(true);
            }
            showReloadProgress(false);
        }
    }

    /**
     * onShown fires when the connectivity receiver is registered and onHidden when it is
     * unregistered, so the two follow the fragment being visible and resumed.
     */
    public interface LifecycleListener {
        void onShown();

        void onHidden();
    }

    /**
     * Supplies the navigation item's title, preview, menu and actions, all for the single
     * selectedDocument. Its menu is the same one the action mode inflates, and each action works
     * on a one-document list.
     */
    private com.soldebex.demo.navigation.e_2.a_2 navigationCallback = new com.soldebex.demo.navigation.e_2.a_2() {
        MenuItem memberManageItem;
        MenuItem getLinkItem;
        MenuItem deleteItem;
        // Held weakly so the retained fragment does not keep a destroyed preview view alive. It is
        // replaced when it is unset or when it holds a different view.
        WeakReference<ImageViewTopCrop> cropRef;

        @Override
        public CharSequence a(com.soldebex.demo.navigation.e_2 navigationItem) {
            // The title is null once no document is selected, for example after f has run.
            return selectedDocument != null ? selectedDocument.getTitle() : null;
        }

        @Override
        public void a(com.soldebex.demo.navigation.e_2 navigationItem, ImageViewTopCrop previewView) {
            if (cropRef == null || (cropRef.get() != null && !cropRef.get().equals(previewView))) {
                cropRef = new WeakReference<>(previewView);
            }
            if (selectedDocument == null) {
                return;
            }
            // The thumbnail URL is parsed and set as the preview image directly.
            previewView.setImageURI(Uri.parse(selectedDocument.getThumbnailUrl()));
        }

        @Override
        public CharSequence c(com.soldebex.demo.navigation.e_2 navigationItem) {
            return null;
        }

        @Override
        public boolean a(com.soldebex.demo.navigation.e_2 navigationItem, Menu menu) {
            // load popup menu
            Activity activity = getActivity();
            if (activity == null) {
                return false;
            }

            // Uses the activity's inflater because the navigation item has no action mode of its
            // own. Inflating fails softly, returning false, when the fragment is detached.
            activity.getMenuInflater().inflate(R.menu.cab_fragment_online_document_view, menu);
            memberManageItem = menu.findItem(R.id.action_online_document_member_manage);
            getLinkItem = menu.findItem(R.id.action_online_document_get_link);
            deleteItem = menu.findItem(R.id.action_online_document_delete);
            return true;
        }

        @Override
        public boolean b(com.soldebex.demo.navigation.e_2 navigationItem, Menu menu) {
            return false;
        }

        @Override
        public boolean a(com.soldebex.demo.navigation.e_2 navigationItem, MenuItem item) {
            // With no stored document, clicks are refused. Otherwise it returns true for any item
            // id, whether or not an action matched.
            if (selectedDocument == null) {
                return false;
            }
            switch (item.getItemId()) {
                case R.id.action_online_document_get_link:
                    copyPublicLink(selectedDocument);
                    break;
                case R.id.action_online_document_delete:
                    List<SharedDocument> list = new ArrayList<>();
                    list.add(selectedDocument);
                    confirmDelete(list);
                    break;
                case R.id.action_online_document_member_manage:
                    showCollaborators(selectedDocument);
                    break;
            }
            return true;
        }

        @Override
        public void d(com.soldebex.demo.navigation.e_2 navigationItem) {
            navigationItem.a();
        }

        @Override
        public boolean b(com.soldebex.demo.navigation.e_2 navigationItem) {
            return false;
        }

        @Override
        public void e(com.soldebex.demo.navigation.e_2 navigationItem) {
        }

        @Override
        public void f(com.soldebex.demo.navigation.e_2 navigationItem) {
            // current item is the one being closed
            selectedDocument = null;
            OnlineDocumentFragment.this.navigationItem = null;
        }
    };
}

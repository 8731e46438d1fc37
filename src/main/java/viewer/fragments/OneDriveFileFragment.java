/*
 * Lists the folders and supported files of a OneDrive account in a recycler view, with a
 * breadcrumb bar for navigation, a file-type filter menu, and paging that loads more items as the
 * user scrolls. Requests go to the shared OneDriveManager, and results come back asynchronously
 * through OneDriveListener callbacks such as onAccountResult, onFolderLoaded and
 * onMoreItemsLoaded. Those callbacks fill the items list, which is shared with the adapter under
 * lock, and then rerun the adapter's filter. currentFolder ties everything together: item clicks,
 * breadcrumbs and back navigation set it and then reload, and folder replies for any other id are
 * discarded. Failed account, paging and folder replies switch the view to a login state whose
 * message click retries the connection, and the folder is kept through the saved-instance bundle
 * and written to AppPrefs on pause.
 */
package viewer.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.soldebex.demo.navigation.k;
import com.soldebex.demo.navigation.viewmodel.FilterMenuViewModel;
import com.soldebex.demo.utils.i_2;
import com.soldebex.demo.utils.j_2;
import com.soldebex.pdf.utils.ab;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.widget.ContentLoadingRelativeLayout;
import com.soldebex.pdf.widget.recyclerview.SimpleRecyclerView;
import com.pelvivik.pdfconverter.pdf.editor.R;

import app.listing.FileBrowserAdapter;
import file.info.CloudFileInfo;
import onedrive.OneDriveAccount;
import onedrive.OneDriveListener;
import onedrive.OneDriveManager;
import util.AppHelper;
import util.AppPrefs;
import viewer.collab.CollabNavigator;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class OneDriveFileFragment extends k
        implements SearchView.OnQueryTextListener,
        com.soldebex.demo.navigation.adapters.BaseFileAdapter.AdapterListener,
        com.soldebex.demo.navigation.b.e_2, OneDriveListener {
    /**
     * Prefix for the lifecycle log lines in onStart and onStop, and the tag passed along in
     * onLowMemory.
     */
    private static final String TAG = "viewer.d.a";

    SimpleRecyclerView recyclerView;
    TextView emptyView;
    ContentLoadingRelativeLayout progressView;
    LinearLayout breadcrumbLayout;
    HorizontalScrollView breadcrumbScrollView;
    /**
     * Shared with the adapter built in onViewCreated and guarded by lock. populateItems replaces
     * or appends to it, showLoginState clears it, and restoreState treats an empty list as a
     * reason to reconnect.
     */
    private ArrayList<CloudFileInfo> items;
    private com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper itemSelector;
    /**
     * Read from AppPrefs under the "folders" key in onViewCreated and handed to the adapter. A
     * value above zero makes updateViewMenu show the grid title and icon; zero or less shows the
     * list ones.
     */
    private int gridColumns;
    /**
     * Loaded in onCreate. highlightCrumb gives the selected crumb this colour and every other
     * crumb the inactive one, and tints each visible chevron to match its crumb's text.
     */
    private int selectedCrumbColor;
    private int inactiveCrumbColor;
    /**
     * The host activity, cast in onAttach and cleared in onDetach. Clicking a file item calls
     * grantAccess on it, so file clicks need the fragment to be attached.
     */
    private CollabNavigator parentListener;
    private Menu menu;
    private FileBrowserAdapter adapter;
    private OneDriveManager oneDriveClient;
    private ActionMode actionMode;
    private com.soldebex.demo.navigation.e_2 selectionController;

    // Guards the items list while it is being populated
    private final Object lock = new Object();

    /**
     * Created in onCreate, before onCreateOptionsMenu registers its callbacks under the "onedrive"
     * key.
     */
    private FilterMenuViewModel filterViewModel;

    // Options menu items
    private MenuItem searchItem;
    private MenuItem refreshItem;
    private MenuItem logoutItem;

    private MenuItem filterAllItem;
    private MenuItem filterPdfItem;
    private MenuItem filterDocxItem;
    private MenuItem filterImageItem;

    /**
     * Id of the folder being shown, and also the tag stored on each breadcrumb. Null means no
     * folder is chosen yet: onAccountResult then picks OneDriveManager.ROOT_FOLDER, and
     * showLoginState sets it back to null.
     */
    private String currentFolder = null;
    /**
     * Optional observer set through setStateListener and told about resume and pause by
     * restoreState and saveState.
     */
    private FolderStateListener stateListener = null;
    private boolean searchActive = false;
    private boolean skipSearchCollapse = false;
    /**
     * Gates paging. It is set true after a folder or page arrives, and set false when a page is
     * requested or a new folder is opened, so repeated scroll events cannot send a second
     * loadMoreItems before the reply comes back.
     */
    private boolean canLoadMore = false;

    public static OneDriveFileFragment newInstance() {
        return new OneDriveFileFragment();
    }

    /**
     * Keeps the folder under "current_folder" for onCreate to read back. A null folder is not
     * written, so the folder comes back as null and the next account result starts at the root.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentFolder != null) {
            outState.putSerializable("current_folder", currentFolder);
        }
    }

    @Override
    public void onStart() {
        i_2.INSTANCE.a("LifeCycle", TAG + ".onStart");
        super.onStart();
        // This b(104) call is paired with c(104) in onStop, so the two calls bracket the time the
        // fragment is started.
        com.soldebex.pdf.utils.c_2.a().b(104);
    }

    @Override
    public void onResume() {
        // restoreState may reconnect and reapplies the grid column count each time the fragment
        // resumes.
        super.onResume();
        restoreState();
    }

    @Override
    public void onPause() {
        super.onPause();
        // saveState writes the folder and breadcrumb state to AppPrefs on every pause, not only
        // when the fragment is destroyed.
        saveState();
    }

    @Override
    public void onStop() {
        i_2.INSTANCE.a("LifeCycle", TAG + ".onStop");
        super.onStop();
        com.soldebex.pdf.utils.c_2.a().c(104);
    }

    // keeps the search view expanded on the next pause
    @Override
    public void g() {
        skipSearchCollapse = true;
    }

    // back navigation; returns true when the event is consumed
    @Override
    public boolean l() {
        if (!isAdded()) {
            return false;
        }
        // While a selection controller or action mode is active, back is consumed without changing
        // folder.
        if (selectionController != null || actionMode != null) {
            return true;
        }
        if (searchActive) {
            collapseSearch();
            return true;
        } else {
            // if current folder is NOT root folder
            int crumbIndex = findCrumbIndex(currentFolder);
            // Example: with a trail of Root, A and B and the current folder B at index 2, the
            // crumb at index 1 is chosen, A's id becomes current and A is highlighted. Back does
            // not remove crumbs, so B stays in the trail. At the root (index 0), or when the
            // folder is not in the trail (index -1), this returns false so the host handles back.
            if (crumbIndex > 0) {
                crumbIndex--;
                Object tag = breadcrumbLayout.getChildAt(crumbIndex).getTag();
                if (tag instanceof String) {
                    currentFolder = (String) tag;

                    highlightCrumb(findCrumbIndex(currentFolder), false);
                    collapseSearch();

                    reloadFolder();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The filter items only get click listeners in onAccountResult, so until an account result
     * succeeds the filter items are created but do nothing. connectIfPermitted at the end starts a
     * connection attempt each time the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isAdded()) {
            return;
        }

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_onedrive_view, menu);
        inflater.inflate(R.menu.menu_addon_file_type_filter, menu);
        this.menu = menu;
        refreshItem = menu.findItem(R.id.menu_action_onedrive_refresh);
        logoutItem = menu.findItem(R.id.menu_action_onedrive_logout);

        // File filter menu
        MenuItem filterMenuItem = menu.findItem(R.id.menu_file_filter);
        Context context = getContext();
        if (filterMenuItem != null && context != null) {
            filterMenuItem.getSubMenu().clearHeader();
            filterAllItem = menu.findItem(R.id.menu_file_filter_all);
            filterPdfItem = menu.findItem(R.id.menu_file_filter_pdf);
            filterDocxItem = menu.findItem(R.id.menu_file_filter_docx);
            filterImageItem = menu.findItem(R.id.menu_file_filter_image);

            j_2.a(context, filterAllItem);
            j_2.a(context, filterPdfItem);
            j_2.a(context, filterDocxItem);
            j_2.a(context, filterImageItem);

            // The callback indexes match the click handlers below: 0 is PDF, 1 is DOCX and 2 is
            // Image. a(int, boolean) and a(boolean) only sync the check marks, while b(int,
            // boolean) pushes the choice into the adapter's filter and reruns it.
            filterViewModel.a("onedrive", new FilterMenuViewModel.a_2() {
                @Override
                public void a(int index, boolean isChecked) {
                    switch (index) {
                        case 0:
                            // PDF
                            filterPdfItem.setChecked(isChecked);
                            break;
                        case 1:
                            // DOCX
                            filterDocxItem.setChecked(isChecked);
                            break;
                        case 2:
                            // Image
                            filterImageItem.setChecked(isChecked);
                            break;
                    }
                }

                @Override
                public void a(boolean isChecked) {
                    filterAllItem.setChecked(isChecked);
                }

                @Override
                public void b(int index, boolean isChecked) {
                    adapter.l().a(index, isChecked);
                    applyFilter();
                }
            });
        }

        connectIfPermitted();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        j_2.a(recyclerView, adapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps items, the adapter and the listener fields across
        // configuration changes. The bundle below still restores currentFolder when the fragment
        // is created afresh.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        items = new ArrayList<>();

        if (savedInstanceState != null) {
            currentFolder = (String) savedInstanceState.getSerializable("current_folder");
        } else {
            currentFolder = null;
        }

        selectedCrumbColor = getResources().getColor(android.R.color.white);
        // Colours are resolved once here and reused by every highlightCrumb call.
        inactiveCrumbColor = getResources().getColor(R.color.breadcrumb_color_inactive);

        filterViewModel = ViewModelProviders.of(this).get(FilterMenuViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_one_drive_file_view, container, false);

        // Check for arguments
        Bundle args = getArguments();
        // A "directory" argument overrides any folder restored from the saved state in onCreate.
        if (args != null) {
            String directory = args.getString("directory");
            if (directory != null) {
                currentFolder = directory;
            }
        }

        oneDriveClient = OneDriveManager.getInstance();
        // Registers this fragment on the singleton manager so that folder, paging and session
        // replies reach it. onDestroyView removes the listener again.
        oneDriveClient.setListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = getContext();
        if (context == null) {
            return;
        }

        recyclerView = view.findViewById(R.id.recycler_view);

        // empty view
        emptyView = view.findViewById(android.R.id.empty);

        progressView = view.findViewById(R.id.progress_bar_view);

        // set up breadcrumb view
        breadcrumbScrollView = view.findViewById(R.id.breadcrumb_bar_scroll_view);
        breadcrumbLayout = view.findViewById(R.id.breadcrumb_bar_layout);
        breadcrumbScrollView.setVerticalScrollBarEnabled(false);
        breadcrumbScrollView.setHorizontalScrollBarEnabled(false);
        // The trail starts empty for each new view and is rebuilt once onAccountResult succeeds.
        breadcrumbLayout.removeAllViews();

        emptyView.setText(R.string.loading_files_wait);
        progressView.a();

        gridColumns = AppPrefs.getGridCount(context, "folders");
        recyclerView.a(gridColumns);

        // setup ability to click and long click
        final com.soldebex.pdf.widget.recyclerview.a_2 helper = new com.soldebex.pdf.widget.recyclerview.a_2();
        helper.a(recyclerView);

        itemSelector = new com.soldebex.pdf.widget.recyclerview.ItemSelectionHelper();
        itemSelector.a(recyclerView);
        itemSelector.b(2);
        // The adapter receives the same items list and lock object, so the adapter and
        // populateItems work on one shared list.
        adapter = new FileBrowserAdapter(context, items, lock, gridColumns, this, itemSelector);
        recyclerView.setAdapter(adapter);
        try {
            // The listener removes itself at the first layout, so it runs once per view. Only then
            // is the measured width known, and that width is passed to the adapter before the
            // stored "onedrive" filter settings are loaded and the filter runs.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (recyclerView == null) {
                                return;
                            }
                            try {
                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } catch (Exception ignored) {
                            }

                            if (adapter == null) {
                                return;
                            }
                            int width = recyclerView.getMeasuredWidth();
                            adapter.g(width);
                            adapter.l().a(recyclerView.getContext(), "onedrive");
                            applyFilter();
                        }
                    });
        } catch (Exception ignored) {
        }
        helper.a(new com.soldebex.pdf.widget.recyclerview.a_2.a_3() {
            @Override
            public void a(RecyclerView recyclerView, View view, int position, long id) {
                // Items whose type is neither 10 nor 11 are ignored, as is a position with no
                // item.
                final CloudFileInfo fileInfo = adapter.getItem(position);
                if (fileInfo == null) {
                    return;
                }

                // 10: file, 11: folder
                if (fileInfo.getType() != 10 &&
                        fileInfo.getType() != 11) {
                    return;
                }

                if (actionMode == null) {
                    itemSelector.a(position, false);

                    // A file goes to the host through grantAccess with an empty second argument; a
                    // folder is opened in place.
                    if (fileInfo.getType() == 10) {
                        parentListener.grantAccess(fileInfo, "");
                    } else if (fileInfo.getType() == 11) {
                        // open folder
                        canLoadMore = false;
                        if ((progressView != null) && !progressView.isShown()) {
                            progressView.a();
                        }

                        // The trail must be updated before currentFolder changes, because
                        // updateBreadcrumbTrail finds its place in the trail from the folder being
                        // left.
                        updateBreadcrumbTrail(view.getContext(), fileInfo.getAbsolutePath(), fileInfo.getFileName());
                        currentFolder = fileInfo.getAbsolutePath();
                        collapseSearch();

                        // load files in the folder
                        reloadFolder();
                    }
                }
            }
        });
        // Long clicks are consumed and do nothing else.
        helper.a(new com.soldebex.pdf.widget.recyclerview.a_2.b_2() {
            @Override
            public boolean a(RecyclerView recyclerView, View view, int position,
                             long id) {
                return true;
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. Example: with 10 children visible, the first
                // visible at position 40 and 50 items in total, 10 + 40 >= 50 requests the next
                // page, provided paging is enabled and the manager reports more items for this
                // folder.
                if (dy > 0) {
                    LinearLayoutManager layoutManager =
                            (LinearLayoutManager) recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    if (canLoadMore && (oneDriveClient.hasMoreItems(currentFolder)) &&
                            (visibleItemCount + firstVisibleItem >= totalItemCount)) {
                        // Paging is cleared before the request so that the scroll events that
                        // follow do not request the same page again. onMoreItemsLoaded turns it
                        // back on.
                        canLoadMore = false;
                        adapter.setFooterVisible(true);
                        oneDriveClient.loadMoreItems(currentFolder);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this call no more manager replies reach the fragment, and the view fields are set
        // to null, so any code that runs later must check them.
        oneDriveClient.removeListener(this);

        recyclerView = null;
        emptyView = null;
        progressView = null;
        breadcrumbScrollView = null;
        breadcrumbLayout = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.j();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        j_2.a(getContext(), adapter);
        com.soldebex.pdf.utils.c_2.a().a(50, com.soldebex.pdf.utils.d_2.a(TAG));
        i_2.INSTANCE.e(TAG, "low memory");
    }

    /**
     * Notified when this fragment is resumed or paused.
     */
    public interface FolderStateListener {
        /**
         * onFragmentResumed is called from restoreState during onResume, and onFragmentPaused from
         * saveState during onPause, after the folder state has been written.
         */
        void onFragmentResumed();

        void onFragmentPaused();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity must implement CollabNavigator; otherwise attaching fails with a
            // ClassCastException.
            parentListener = (CollabNavigator) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    e.getClass().toString());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentListener = null;
    }

    /**
     * Handles the reply to connect(). On failure the view switches to the login state, and a
     * connect attempt is made again if the manager reports it is not connected. On success the
     * current folder, or the root when none is set, is loaded.
     */
    public void onAccountResult(boolean success, OneDriveAccount account, boolean connected, boolean initiatedFromClear) {
        if (!success) {
            showLoginState();
            if (!connected) {
                connectIfPermitted();
            }
            return;
        }

        // With no folder set the root is shown; a folder restored from state or from arguments is
        // loaded as it is.
        if (currentFolder == null) {
            currentFolder = OneDriveManager.ROOT_FOLDER;
        }
        oneDriveClient.loadFolder(currentFolder);

        // The trail is rebuilt as a single crumb tagged with currentFolder. addBreadcrumb labels
        // the first crumb with the root-folder string, whatever name is passed in.
        resetBreadcrumbs(getContext(), null, "");

        // The menu items exist only after onCreateOptionsMenu has run; when they do not exist yet,
        // this step is skipped.
        if ((refreshItem != null) && (logoutItem != null) && (emptyView != null)) {
            // add refresh button
            refreshItem.setOnMenuItemClickListener(this::onRefreshMenuClick);
            logoutItem.setOnMenuItemClickListener(this::onLogoutMenuClick);
            logoutItem.setEnabled(true);
            refreshItem.setEnabled(true);

            // make the message not clickable
            emptyView.setVisibility(View.INVISIBLE);
            emptyView.setOnClickListener(null);
        }

        if (filterAllItem != null && filterPdfItem != null && filterDocxItem != null
                && filterImageItem != null) {
            filterAllItem.setOnMenuItemClickListener(this::onAllFilterClick);
            filterPdfItem.setOnMenuItemClickListener(this::onPdfFilterClick);
            filterDocxItem.setOnMenuItemClickListener(this::onDocxFilterClick);
            filterImageItem.setOnMenuItemClickListener(this::onImageFilterClick);
        }
    }

    private boolean onRefreshMenuClick(MenuItem item) {
        reloadFolder();
        return true;
    }

    private boolean onLogoutMenuClick(MenuItem item) {
        oneDriveClient.logout();
        return true;
    }

    /**
     * Each filter handler returns false, so the menu system still goes on with its normal handling
     * of the item after the view model has been updated.
     */
    private boolean onAllFilterClick(MenuItem item) {
        filterViewModel.b();
        return false;
    }

    private boolean onPdfFilterClick(MenuItem item) {
        filterViewModel.a(0);
        return false;
    }

    private boolean onDocxFilterClick(MenuItem item) {
        filterViewModel.a(1);
        return false;
    }

    private boolean onImageFilterClick(MenuItem item) {
        filterViewModel.a(2);
        return false;
    }

    @Override
    public void onFolderCreated(boolean success, JsonObject folderJson) {
        if (!success) {
            showLoginState();
            return;
        }
        currentFolder = folderJson.get("id").getAsString();

        oneDriveClient.loadFolder(currentFolder);
    }

    @Override
    public void onFolderLoaded(boolean success, String folderId, ArrayList<CloudFileInfo> files) {
        // A null id, or an id that differs from currentFolder, means the reply is stale or the
        // user has moved on, so the reply is dropped.
        if ((folderId == null) || !folderId.equals(currentFolder)) {
            // result for a folder that is no longer shown
            return;
        }

        if (success) {
            // hide the recycler view and show the progress bar view
            recyclerView.setVisibility(View.INVISIBLE);
            progressView.a();
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            // false means the list is replaced rather than appended to, and the reply enables
            // paging again for the new folder.
            populateItems(files, false);
            currentFolder = folderId;
            canLoadMore = true;
        } else {
            showLoginState();
        }
    }

    @Override
    public void onMoreItemsLoaded(boolean success, String folderId, ArrayList<CloudFileInfo> files) {
        // Every successful reply clears the state set by adapter.setFooterVisible(true) before the request, even
        // a reply for a folder no longer shown; only its items are dropped. On failure the whole
        // view switches to the login state instead.
        if (success) {
            adapter.setFooterVisible(false);
        } else {
            showLoginState();
            return;
        }
        if (!folderId.equals(currentFolder)) {
            return;
        }

        // true appends the page to the existing items, and paging is enabled again for the next
        // scroll to the bottom.
        populateItems(files, true);
        canLoadMore = true;
    }

    @Override
    public void onSessionChanged(boolean success) {
        showLoginState();
    }

    @Override
    public void c(int value) {
    }

    @Override
    public void onProgress(long current, long total) {
    }

    /**
     * Returns early until the view and menu items exist. In that case currentFolder is left as it
     * was.
     */
    private void showLoginState() {
        if ((breadcrumbLayout == null) || (logoutItem == null) || (refreshItem == null)) {
            return;
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        // Clearing the folder makes the next successful onAccountResult start from the root.
        currentFolder = null;
        breadcrumbLayout.removeAllViews();
        logoutItem.setOnMenuItemClickListener(null);
        refreshItem.setOnMenuItemClickListener(null);
        logoutItem.setEnabled(false);
        refreshItem.setEnabled(false);
        recyclerView.setVisibility(View.INVISIBLE);

        items.clear();
        ao.a(adapter);

        emptyView.setVisibility(View.VISIBLE);
        // Tapping the message retries the permission check and connection.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectIfPermitted();
            }
        });

        emptyView.setText(getString(R.string.textview_empty_login));
        progressView.a(true);
    }

    /**
     * Does nothing when the fragment has no activity. When the manager is not connected, the
     * recycler view stays hidden until another callback changes the view.
     */
    private void reloadFolder() {
        if (getActivity() == null) {
            return;
        }

        // hide the recycler view and show the progress bar view
        recyclerView.setVisibility(View.INVISIBLE);

        if (progressView != null) {
            progressView.a();
        }

        //ask manager to reload files in the folder
        if (oneDriveClient.isConnected()) {
            oneDriveClient.loadFolder(currentFolder);
        }
    }

    /**
     * moreItems false replaces the list and shows the recycler view again; true appends a page and
     * leaves the visibility and progress view as they are.
     */
    private void populateItems(ArrayList<CloudFileInfo> files, boolean moreItems) {

        if (items == null) {
            items = new ArrayList<>();
        }

        synchronized (lock) {
            if (!moreItems) {
                items.clear();
            }
            if (files != null) {
                String fileExtension;
                String fileName;
                int dotPosition;
                for (CloudFileInfo fileInfo : files) {
                    // folders are always listed, files only with a supported extension
                    if (fileInfo.getFileType() == 11) {
                        items.add(fileInfo);
                    } else {
                        fileName = fileInfo.getName();
                        dotPosition = fileName.lastIndexOf('.');
                        if ((dotPosition >= 0) && ((dotPosition + 1) < fileName.length())) {

                            fileExtension = fileName.substring(dotPosition + 1);
                            if (ao.k(fileExtension) || ao.i(fileName)) {
                                items.add(fileInfo);
                            }
                        }
                    }
                }
            }
        }

        if (!moreItems) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (progressView != null && !moreItems) {
            progressView.a(false);
        }

        // The filter is rerun even when nothing was added, so the adapter's visible list and the
        // empty message stay in step with items.
        applyFilter();
    }

    // updates the empty message for the given filter result
    @Override
    public void b(int reason) {
        if ((adapter == null) || (emptyView == null)) {
            return;
        }
        if (adapter.getItemCount() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            switch (reason) {
                case 2:
                    emptyView.setText(R.string.textview_empty_because_no_string_match);
                    break;
                case 3:
                    emptyView.setText(R.string.textview_empty_because_no_files_of_selected_type);
                    break;
                default:
                    emptyView.setText(R.string.textview_empty_file_list);
                    break;
            }
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reruns the adapter's filter with an empty query. It is called after every change to items or
     * to a type selection.
     */
    private void applyFilter() {
        if (adapter != null) {
            adapter.getFilter().filter("");
        }
    }

    /**
     * The preference is written only when the count changes, but the menu titles and the
     * recycler's columns are refreshed on every call. restoreState calls this with the current
     * value for that reason.
     */
    public void setGridColumns(int columns) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        if (gridColumns != columns) {
            AppPrefs.setGridCount(context, "folders", columns);
        }
        gridColumns = columns;

        updateViewMenu(menu);

        recyclerView.c(columns);
    }

    private void collapseSearch() {
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        resetSearchFilter();
    }

    /**
     * Returns the empty string when no search item is set.
     */
    public String getSearchQuery() {
        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            return searchView.getQuery().toString();
        }
        return "";
    }

    public void resetSearchFilter() {
        if (!ao.e(getSearchQuery())) {
            if (adapter != null) {
                adapter.getFilter().filter("");
            }
        }
    }

    /**
     * Without permission, a request is made with code 20006 instead of connecting. With
     * permission, connect() is called and the outcome arrives in onAccountResult.
     */
    private void connectIfPermitted() {
        if (!AppHelper.hasPermission(getContext())) {
            AppHelper.requestPermission(getActivity(), getView(), 20006);
        } else {
            OneDriveManager oneDriveClient = OneDriveManager.getInstance();
            if (oneDriveClient != null) {
                oneDriveClient.connect();
            }
        }
    }

    /**
     * When the grid toggle item is present, the items for 2 to 6 columns are expected to be
     * present too. Each gets its title from the columns_count format string with its count.
     */
    private void updateViewMenu(Menu menu) {
        if (menu == null) {
            return;
        }
        MenuItem item = menu.findItem(R.id.menu_grid_toggle);
        if (item == null) {
            return;
        }
        MenuItem item2 = menu.findItem(R.id.menu_grid_count_2);
        item2.setTitle(getResources().getString(R.string.columns_count, 2));

        MenuItem item3 = menu.findItem(R.id.menu_grid_count_3);
        item3.setTitle(getResources().getString(R.string.columns_count, 3));

        MenuItem item4 = menu.findItem(R.id.menu_grid_count_4);
        item4.setTitle(getResources().getString(R.string.columns_count, 4));

        MenuItem item5 = menu.findItem(R.id.menu_grid_count_5);
        item5.setTitle(getResources().getString(R.string.columns_count, 5));

        MenuItem item6 = menu.findItem(R.id.menu_grid_count_6);
        item6.setTitle(getResources().getString(R.string.columns_count, 6));

        if (gridColumns > 0) {
            item.setTitle(R.string.dialog_add_page_grid);
            item.setIcon(R.drawable.ic_view_module_white_24dp);
        } else {
            item.setTitle(R.string.action_list_view);
            item.setIcon(R.drawable.ic_view_list_white_24dp);
        }
    }

    /**
     * Scans the trail for a crumb whose String tag equals the id exactly. It returns -1 for a null
     * id or when no crumb matches.
     */
    private int findCrumbIndex(String id) {
        if (id != null) {
            for (int i = 0; i < breadcrumbLayout.getChildCount(); ++i) {
                LinearLayout crumb = (LinearLayout) breadcrumbLayout.getChildAt(i);
                Object tag = crumb.getTag();
                if (tag != null && tag instanceof String) {
                    String crumbId = (String) tag;
                    if (crumbId.equals(id)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Example, with a trail of Root, A and B: from A (index 1), opening B finds B's crumb at index
     * 2 and only highlights it. Opening C from A removes B and adds C at index 2. From B, opening
     * D appends D at index 3. When the trail is empty or the current folder is not in it, the
     * trail is rebuilt as a root crumb followed by the new folder.
     */
    private void updateBreadcrumbTrail(Context context, String id, String name) {
        int index = -1;
        int count = breadcrumbLayout.getChildCount();
        if (count > 0 && currentFolder != null) {
            index = findCrumbIndex(currentFolder);

            if (index >= 0) {
                index++;
                if (index < breadcrumbLayout.getChildCount()) {
                    // we are in a parent folder of the trail
                    LinearLayout crumb = (LinearLayout) breadcrumbLayout.getChildAt(index);
                    Object tag = crumb.getTag();
                    boolean equalsCurrentCrumb = true;
                    if (tag == null || !(tag instanceof String) || !((String) tag).equals(id)) {
                        equalsCurrentCrumb = false;
                    }
                    if (!equalsCurrentCrumb) {
                        // a different branch: drop the rest of the trail and add the new folder
                        breadcrumbLayout.removeViews(index, breadcrumbLayout.getChildCount() - index);

                        addBreadcrumb(context, id, name, index);
                        AppPrefs.setOnedriveFolderTree(context, id);
                    }
                } else {
                    // we must add a new view to the end of breadcrumbs
                    addBreadcrumb(context, id, name, index);
                    AppPrefs.setOnedriveFolderTree(context, id);
                }

                highlightCrumb(index, true);
            }
        }

        // the folder is not part of the current trail:
        // reset all and add the new name after the root
        if (index < 0) {
            // resetBreadcrumbs tags the first crumb with currentFolder, which at this point is
            // still the folder being left. A highlight index of -1 then selects the last crumb.
            resetBreadcrumbs(context, null, name);
            addBreadcrumb(context, id, name, -1);
            AppPrefs.setOnedriveFolderTree(context, id);
            highlightCrumb(-1, true);
        }
    }

    /**
     * The first crumb in the layout always shows the upper-cased root-folder string; later crumbs
     * show the upper-cased name. An index of -1 appends the crumb at the end.
     */
    private void addBreadcrumb(final Context context, String id, String name, int index) {

        LayoutInflater inflater = LayoutInflater.from(context);

        final LinearLayout crumb = (LinearLayout) inflater.inflate(R.layout.breadcrumb, null);
        TextView text = crumb.findViewById(R.id.crumbText);

        if (getBreadcrumbCount() < 1) {
            text.setText(getString(R.string.root_folder).toUpperCase());
        } else {
            text.setText(name.toUpperCase());
        }
        crumb.setTag(id);
        crumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = crumb.getTag();
                if (tag == null || !(tag instanceof String)) {
                    return;
                }

                String newFolder = (String) tag;
                // A click opens the crumb's folder only when it differs, ignoring case, from the
                // current folder. It does nothing in the login state, where currentFolder is null.
                if (currentFolder != null && !currentFolder.equalsIgnoreCase(newFolder)) {
                    currentFolder = newFolder;

                    highlightCrumb(findCrumbIndex(newFolder), false);
                    collapseSearch();

                    reloadFolder();
                }
            }
        });

        breadcrumbLayout.addView(crumb, index);
    }

    /**
     * An index out of range selects the last crumb. Example with three crumbs and index 1: crumb 2
     * is inactive with no chevron, crumb 1 is selected with a chevron in the selected colour, and
     * crumb 0 is inactive with an inactive chevron. Only the last crumb hides its chevron.
     */
    private void highlightCrumb(int index, boolean scrollTo) {

        if ((index < 0) || (index >= breadcrumbLayout.getChildCount())) {
            index = breadcrumbLayout.getChildCount() - 1;
        }

        boolean showChevron = false;
        for (int i = breadcrumbLayout.getChildCount() - 1; i >= 0; --i) {
            LinearLayout crumb = (LinearLayout) breadcrumbLayout.getChildAt(i);
            TextView text = crumb.findViewById(R.id.crumbText);
            ImageView chevron = crumb.findViewById(R.id.crumbChevron);

            if (ao.g(getContext())) {
                chevron.setScaleX(-1);
            }

            int color = (i == index) ? selectedCrumbColor : inactiveCrumbColor;
            text.setTextColor(color);
            if (showChevron) {
                chevron.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                chevron.setVisibility(View.VISIBLE);
            } else {
                chevron.setVisibility(View.GONE);
            }
            showChevron = true;
        }

        if (scrollTo) {
            View view = breadcrumbLayout.getChildAt(index);
            breadcrumbScrollView.requestChildFocus(breadcrumbLayout, view);
        }
    }

    private int getBreadcrumbCount() {
        return breadcrumbLayout.getChildCount();
    }

    /**
     * A null id tags the single remaining crumb with currentFolder.
     */
    private void resetBreadcrumbs(Context context, String id, String name) {
        breadcrumbLayout.removeAllViews();
        addBreadcrumb(context, id == null ? currentFolder : id, name, 0);
    }

    /**
     * A reconnect is attempted only when the menu already exists and no items are loaded. This
     * covers a fragment that comes back to an empty list.
     */
    private void restoreState() {
        skipSearchCollapse = false;

        if (items == null) {
            items = new ArrayList<>();
        }
        if ((logoutItem != null) && (items.size() == 0)) {
            connectIfPermitted();
        }

        if (stateListener != null) {
            stateListener.onFragmentResumed();
        }

        setGridColumns(gridColumns);
    }

    private void saveState() {
        if (searchActive && !skipSearchCollapse) {
            collapseSearch();
        }

        // The folder tree value is the last crumb's id, not the highlighted one. After back
        // navigation the last crumb can be deeper than currentFolder. The value is an empty string
        // when the trail is empty.
        AppPrefs.setOnedriveFolderPath(getActivity(), currentFolder);
        String lastCrumbId = "";
        if ((breadcrumbLayout != null) && (breadcrumbLayout.getChildCount() > 0)) {
            Object tag = breadcrumbLayout.getChildAt(breadcrumbLayout.getChildCount() - 1).getTag();
            if ((tag != null) && (tag instanceof String)) {
                lastCrumbId = (String) tag;
            }
        }
        AppPrefs.setOnedriveFolderTree(getActivity(), lastCrumbId);

        if (stateListener != null) {
            stateListener.onFragmentPaused();
        }
    }

    public void setStateListener(FolderStateListener listener) {
        stateListener = listener;
    }

    /**
     * These callbacks are left empty; uploads, file info, counts, downloads and streams are not
     * handled by this screen.
     */
    @Override
    public void onOperationResult(boolean success, boolean isUpload, String cloudRef, String operationRef) {
    }

    @Override
    public void h() {
    }

    @Override
    public void i() {
    }

    @Override
    public void j() {
    }

    @Override
    public void k() {
    }

    @Override
    public void onFileInfoLoaded(boolean success, CloudFileInfo fileInfo) {
    }

    @Override
    public void onCountChanged(Integer count) {
    }

    @Override
    public void onFileDownloaded(boolean success, File file) {
    }

    @Override
    public void onStreamLoaded(boolean success, InputStream inputStream, CloudFileInfo cloudFileInfo) {
    }

    /**
     * Returning false leaves the query to the SearchView's default handling; no filtering is
     * driven from here.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    /**
     * Returns false, so no key event is consumed by this fragment.
     */
    @Override
    public boolean a(int keyCode, KeyEvent event) {
        return false;
    }
}

// Stands in for the maker's tools library: the viewer's tab host. A TabLayout of the open documents
// (add, select, close a tab), each tab a document tab fragment; the options menu from its menu
// resources: page navigation and zoom, the thumbnails and outline dialogs, share, the document actions.
package com.soldebex.pdf.controls;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soldebex.demo.R;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFViewCtrl;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.FileAttachment;
import com.soldebex.pdf.model.OptimizeParams;
import com.soldebex.pdf.model.d_2;
import com.soldebex.pdf.utils.ao;
import com.soldebex.pdf.utils.c_2;
import com.soldebex.pdf.utils.k;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class r extends Fragment implements q.c_2, x.a_2, x.b_2, x.c_2, TabLayout.OnTabSelectedListener {

    /**
     * The tabs' fragments, by their tab's tag (the document's path or URI).
     */
    public class TabFragments {
        private final Map<String, Fragment> mFragments = new HashMap<>();

        public Fragment c(String tag) {
            return mFragments.get(tag);
        }

        public TabLayout.Tab b(String tag) {
            for (int i = 0; i < mTabLayout.getTabCount(); i++) {
                TabLayout.Tab tab = mTabLayout.getTabAt(i);
                if (tag.equals(tab.getTag())) {
                    return tab;
                }
            }
            return null;
        }

        public void a(TabLayout.Tab tab, String title) {
            ((TextView) tab.getCustomView().findViewById(R.id.tab_title)).setText(title);
        }

        /**
         * Makes the tab's fragment, of the class and with the arguments, and adds it hidden.
         */
        public void a(TabLayout.Tab tab, Class<?> fragmentClass, Bundle args) {
            Fragment fragment = Fragment.instantiate(getActivity(), fragmentClass.getName(), args);
            put((String) tab.getTag(), fragment);
            getChildFragmentManager().beginTransaction().add(R.id.tab_content, fragment, (String) tab.getTag())
                    .hide(fragment).commit();
        }

        void put(String tag, Fragment fragment) {
            mFragments.put(tag, fragment);
            r.this.a(fragment);
        }

        public List<Fragment> getLiveFragments() {
            return new ArrayList<>(mFragments.values());
        }
    }

    /**
     * The menu resources of the options menu.
     */
    protected int[] c;
    protected TabFragments i_3;
    /**
     * Tablet mode.
     */
    protected boolean l;
    protected x m_2;
    /**
     * A tab's title changed since the menu was last prepared.
     */
    protected AtomicBoolean q_2 = new AtomicBoolean();
    /**
     * The options menu is made.
     */
    protected boolean t_2;
    /**
     * The share item.
     */
    protected MenuItem x_2;
    protected View e_4;

    private TabLayout mTabLayout;
    private boolean mQuitWhenDone;
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Whether the app closes when the last tab closes (else the viewer is left).
     */
    protected void l(boolean quitWhenDone) {
        mQuitWhenDone = quitWhenDone;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        e_4 = inflater.inflate(R.layout.controls_fragment_tabbed_host, container, false);
        mTabLayout = e_4.findViewById(R.id.doc_tabs);
        i_3 = new TabFragments();
        return e_4;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        n_();
        mTabLayout.addOnTabSelectedListener(this);
        if (savedInstanceState != null) {
            // the tabs' fragments came back with the host: their tabs are made again
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof q) {
                    q tab = (q) fragment;
                    TabLayout.Tab newTab = a(tab.p_2, tab.q_2, "", tab.t_2);
                    i_3.put(tab.p_2, tab);
                    if (!tab.isHidden()) {
                        newTab.select();
                    }
                }
            }
        } else if (getArguments() != null) {
            a(getArguments());
        }
    }

    /**
     * Sets up the host's own views.
     */
    public abstract void n_();

    @Override
    public void onResume() {
        super.onResume();
        ae();
    }

    /**
     * The viewer is shown.
     */
    protected void ae() {
    }

    /**
     * Shows the current tab's page number again.
     */
    protected void ah() {
        q tab = E();
        if (tab != null) {
            tab.updatePageIndicator();
        }
    }

    protected void g(boolean tabletMode) {
        mTabLayout.setTabMode(tabletMode ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
    }

    /**
     * The current tab's fragment; null when no tab is open.
     */
    public q E() {
        String tag = F();
        Fragment fragment = tag != null ? i_3.c(tag) : null;
        return fragment instanceof q ? (q) fragment : null;
    }

    /**
     * The current tab's tag.
     */
    public String F() {
        if (mTabLayout == null || mTabLayout.getSelectedTabPosition() < 0) {
            return null;
        }
        return (String) mTabLayout.getTabAt(mTabLayout.getSelectedTabPosition()).getTag();
    }

    // opening and closing tabs

    /**
     * Opens the document in a tab, or goes to its tab when it is open.
     */
    @Override
    public void a(int source, String path, String password, String openUrlPath) {
        TabLayout.Tab tab = i_3.b(path);
        if (tab == null) {
            tab = a((Bundle) null, path, f(path), openUrlPath, password, source);
        }
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Opens the document of the tab's arguments (q.a's, and its source's own: a cloud file's copy...)
     * in a tab, or goes to its tab when it is open.
     */
    public void a(Bundle args) {
        String path = args.getString(q.BUNDLE_TAB_TAG);
        TabLayout.Tab tab = i_3.b(path);
        if (tab == null) {
            if (ao.e(args.getString(q.BUNDLE_TAB_TITLE))) {
                args.putString(q.BUNDLE_TAB_TITLE, f(path));
            }
            tab = a(args, path, args.getString(q.BUNDLE_TAB_TITLE), args.getString(q.BUNDLE_TAB_OPEN_URL_PATH),
                    args.getString(q.BUNDLE_TAB_PASSWORD), args.getInt(q.BUNDLE_TAB_ITEM_SOURCE));
        } else {
            // opened again: its file goes on top of the recent files, at the page its tab shows
            q opened = (q) i_3.c(path);
            if (opened.K != null && opened.K.getDoc() != null) {
                opened.a(new com.soldebex.pdf.model.k(opened.t_2, opened.K.getCurrentPage()));
            }
        }
        if (tab != null) {
            tab.select();
        }
    }

    /**
     * Adds the tab and its fragment.
     */
    @Nullable
    public abstract TabLayout.Tab a(@Nullable Bundle args, String documentPath, String tabTitle, String openUrlPath,
            String password, int source);

    /**
     * Adds a tab (not yet selected) for the document; its close button closes it.
     */
    protected TabLayout.Tab a(final String path, String title, String openUrlPath, int source) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.controls_tab, mTabLayout, false);
        view.findViewById(R.id.tab_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b(path);
            }
        });
        TabLayout.Tab tab = mTabLayout.newTab().setTag(path).setCustomView(view);
        a(view, title, "", path, source);
        mTabLayout.addTab(tab, false);
        return tab;
    }

    /**
     * Shows the tab's title in its view.
     */
    protected void a(View tabView, String title, String subtitle, String path, int source) {
        ((TextView) tabView.findViewById(R.id.tab_title)).setText(title);
    }

    /**
     * A tab's fragment was made: it reports to this host.
     */
    protected void a(Fragment fragment) {
        if (fragment instanceof q) {
            ((q) fragment).a((q.c_2) this);
        }
    }

    /**
     * Closes the tab with the tag; with no tab left the viewer is left.
     */
    protected void b(String tag) {
        Fragment fragment = i_3.mFragments.remove(tag);
        if (fragment != null) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
        TabLayout.Tab tab = i_3.b(tag);
        if (tab != null) {
            mTabLayout.removeTab(tab);
        }
        Activity activity = getActivity();
        if (mTabLayout.getTabCount() == 0 && activity != null) {
            if (mQuitWhenDone) {
                activity.finish();
            } else {
                activity.onBackPressed();
            }
        }
    }

    /**
     * The name shown for a document: its file's name.
     */
    protected String f(String path) {
        if (path == null) {
            return "";
        }
        String name = path.startsWith("content:") ? Uri.parse(path).getLastPathSegment() : new File(path).getName();
        return name != null ? name.substring(name.lastIndexOf('/') + 1) : path;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : i_3.getLiveFragments()) {
            if (fragment == i_3.c((String) tab.getTag())) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
        }
        transaction.commit();
        if (q_2.getAndSet(false) || t_2) {
            aa();
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        b_(tab.getPosition());
    }

    /**
     * The current tab was tapped again.
     */
    public void b_(int tabPosition) {
        ah();
    }

    // what the tabs report

    @Override
    public void a(String tag) {
        aa();
    }

    @Override
    public void b(boolean ready) {
        aa();
    }

    @Override
    public void a(final int code, final String message) {
        // reported later, out of the fragment transaction that may be running
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                b(code, message);
            }
        });
    }

    /**
     * A document could not be opened: says so and closes its tab.
     */
    protected void b(int code, String documentLocation) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        ao.a(activity, (CharSequence) getString(R.string.controls_open_error, f(documentLocation)), getString(R.string.error));
        b(documentLocation);
    }

    @Override
    public void a(String tag, String title, String fileExtension, int source, int millis) {
        c(tag, title, fileExtension, source, millis);
    }

    /**
     * A tab's document became another file: its tab shows the new name.
     */
    protected void c(String documentId, String tabTitle, String fileExtension, int source, int extra) {
        b(ao.e(fileExtension) || tabTitle.endsWith("." + fileExtension) ? tabTitle : tabTitle + "." + fileExtension,
                "", documentId, source, extra);
    }

    protected void b(String title, String subtitle, String tag, int source, int millis) {
        TabLayout.Tab tab = i_3.b(tag);
        if (tab != null) {
            a(tab.getCustomView(), title, subtitle, tag, source);
        }
    }

    /**
     * True (with a toast) while the current tab's document is being converted.
     */
    protected boolean b(int message, boolean showToast) {
        q tab = E();
        if (tab != null && tab.W == 8) {
            if (showToast) {
                k.a(getActivity(), message);
            }
            return true;
        }
        return false;
    }

    // the options menu

    /**
     * Makes the menu again.
     */
    protected void aa() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        for (int menuRes : c) {
            inflater.inflate(menuRes, menu);
        }
        x_2 = menu.findItem(R.id.action_share);
        t_2 = true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        q tab = E();
        h(tab != null && tab.x());
    }

    /**
     * Shows the items that work on a document when one is shown.
     */
    protected void h(boolean documentShown) {
        if (x_2 != null) {
            x_2.setVisible(documentShown);
        }
    }

    /**
     * Enables sharing.
     */
    protected void j(boolean enable) {
        if (x_2 != null) {
            x_2.setEnabled(enable);
        }
    }

    /**
     * After the thumbnails dialog was shown.
     */
    protected void h() {
        ah();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        q tab = E();
        PDFViewCtrl view = tab != null ? tab.A() : null;
        if (view == null || view.getDoc() == null) {
            return super.onOptionsItemSelected(item);
        }
        int id = item.getItemId();
        if (id == R.id.action_thumbnails) {
            a("thumbnails", false, view.getCurrentPage());
        } else if (id == R.id.action_outline) {
            com.soldebex.pdf.dialog.a_2 outline = N();
            outline.a(view);
            for (com.soldebex.pdf.utils.n page : new com.soldebex.pdf.utils.n[]{O(), Q()}) {
                if (page != null) {
                    outline.a(page);
                }
            }
            outline.show(getFragmentManager(), "bookmarks_dialog");
        } else if (id == R.id.action_share) {
            I();
        } else if (id == R.id.action_next_page) {
            view.goToNextPage();
        } else if (id == R.id.action_previous_page) {
            view.goToPreviousPage();
        } else if (id == R.id.action_go_to_page) {
            goToPage(view);
        } else if (id == R.id.action_zoom_in) {
            view.setZoom(view.getZoom() * 1.25);
        } else if (id == R.id.action_zoom_out) {
            view.setZoom(view.getZoom() / 1.25);
        } else if (id == R.id.action_save_copy) {
            tab.ax();
        } else if (id == R.id.action_flatten) {
            tab.ay();
        } else if (id == R.id.action_password) {
            tab.az();
        } else if (id == R.id.action_reduce_size) {
            tab.a(new OptimizeParams());
        } else if (id == R.id.action_crop) {
            tab.aA();
        } else if (id == R.id.action_export_attachment) {
            chooseAttachment(tab, view);
        } else if (id == R.id.action_annotation_summary) {
            tab.a(view.getDoc());
        } else if (id == R.id.action_add_page) {
            J();
        } else if (id == R.id.action_delete_page) {
            K();
        } else if (id == R.id.action_rotate_page) {
            L();
        } else {
            return super.onOptionsItemSelected(item);
        }
        tab.updatePageIndicator();
        return true;
    }

    private void goToPage(final PDFViewCtrl view) {
        final EditText number = new EditText(getActivity());
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setId(android.R.id.edit);
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.controls_go_to_page, view.getPageCount()))
                .setView(number)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            view.getPageRect(Integer.parseInt(number.getText().toString()));
                        } catch (NumberFormatException ignored) {
                        }
                        ah();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Runs a viewer action on the current tab (the thumbnails dialog, at the page).
     */
    public void a(String action, boolean showReadingModeBtn, Integer page) {
    }

    @Override
    public void a(int pageNum) {
        q tab = E();
        if (tab != null && tab.A() != null) {
            tab.A().getPageRect(pageNum);
            tab.updatePageIndicator();
        }
    }

    @Override
    public void b() {
        ah();
    }

    /**
     * The outline dialog.
     */
    protected abstract com.soldebex.pdf.dialog.a_2 N();

    /**
     * The outline dialog's bookmarks tab; null for none.
     */
    protected abstract com.soldebex.pdf.utils.n O();

    /**
     * The outline dialog's annotations tab; null for none.
     */
    protected abstract com.soldebex.pdf.utils.n Q();

    /**
     * Shares the current tab's document.
     */
    protected abstract void I();

    /**
     * Offers the files the document carries: the one picked (the only one, without asking) goes to
     * the tab's export.
     */
    private void chooseAttachment(final q tab, PDFViewCtrl view) {
        final List<FileAttachment> attachments;
        try {
            attachments = view.getDoc().getFileAttachments();
        } catch (PDFNetException e) {
            c_2.a().a(e);
            return;
        }
        if (attachments.isEmpty()) {
            k.a(getActivity(), R.string.controls_no_attachments);
        } else if (attachments.size() == 1) {
            tab.a(attachments.get(0));
        } else {
            String[] names = new String[attachments.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = attachments.get(i).s().c();
            }
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.controls_export_attachment)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            tab.a(attachments.get(which));
                        }
                    })
                    .show();
        }
    }

    /**
     * Adds an empty page, of the current page's size, after the current page.
     */
    public void J() {
        editPage(0);
    }

    /**
     * Deletes the current page (not the only one).
     */
    protected void K() {
        editPage(1);
    }

    /**
     * Turns the current page a quarter clockwise.
     */
    protected void L() {
        editPage(2);
    }

    /**
     * Makes the page edit (0 add, 1 delete, 2 rotate) on the current tab's document when its edit
     * gate lets it, shows the pages again and has the document saved.
     */
    private void editPage(int edit) {
        q tab = E();
        if (tab == null || !tab.x() || tab.aw()) {
            return;
        }
        PDFViewCtrl view = tab.A();
        PDFDoc doc = view.getDoc();
        int pageNum = view.getCurrentPage();
        try {
            view.lockDocument(true);
            try {
                Page page = doc.getPage(pageNum);
                if (edit == 0) {
                    Rect box = page.getBox(1);
                    doc.insertBlankPage(++pageNum, box.getWidth(), box.getHeight());
                } else if (edit == 1) {
                    if (doc.getPageCount() == 1) {
                        return;
                    }
                    doc.deletePage(pageNum);
                    pageNum = Math.min(pageNum, doc.getPageCount());
                } else {
                    page.setRotation(page.getRotation() + 1);
                }
            } finally {
                view.unlockDocument();
            }
            view.updatePageLayout();
        } catch (PDFNetException e) {
            c_2.a().a(e);
            return;
        }
        view.getPageRect(pageNum);
        tab.ab();
        tab.updatePageIndicator();
    }

    /**
     * Exports the pages chosen in the thumbnails into the folder (the thumbnails offer no export here).
     */
    protected void a(File folder, SparseBooleanArray pages) {
    }

    protected void a(d_2 folder, SparseBooleanArray pages) {
    }
}

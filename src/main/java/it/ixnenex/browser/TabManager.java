/*
 * Runs a tabbed WebView browser inside a BrowserHost. onCreate inflates the drawer layout and
 * wires the location bar, tab list, tabs button, menu button and a floating add-tab button, then
 * restores tabs from a Bundle or opens homeUrls[0]. The tabs list and currentTab are the shared
 * state: addTab and closeTab notify the TabAdapter and refresh the tab-count badge. Page events
 * from each BrowserTab arrive through the listener interfaces this class implements; some reach
 * the host or the toolbar only for the current tab. onCreate must run before the methods that
 * touch views, while setThemeResId and setSuggestionColor may run earlier and are applied when the
 * views are built.
 */
package it.ixnenex.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import java.util.ArrayList;
import java.util.List;

import it.ixnenex.browser.omnibox.LocationBar;
import it.ixnenex.browser.toolbar.ToolbarController;
import it.ixnenex.kyms.R;

/**
 * The browser: owns the tabs, the toolbar with the location bar, the tab drawer and the history
 * panel, and hands page events on to its BrowserHost.
 */
public class TabManager implements TabEventListener, TabClickListener, BrowserTab.WebViewFactory,
        BrowserTab.WindowHandler, BrowserTab.CustomViewHandler, HistoryPresenter.HistoryHost,
        HistoryPresenter.EntrySelectionListener, ToolbarController {

    /**
     * Tells the host which component started a download; WEBVIEW is the only kind and is what
     * onDownloadStart passes.
     */
    public enum ResourceKind {
        WEBVIEW
    }

    private final BrowserHost host;
    /**
     * Only the first entry is read, as the page for the add-tab button, the first tab and the tab
     * that replaces a closed last tab, so the array needs at least one element.
     */
    private final String[] homeUrls;
    private final Activity activity;
    /**
     * The TabAdapter is given this same list object, so positions here are adapter positions and
     * every change must be followed by a notify call.
     */
    private final List<BrowserTab> tabs = new ArrayList<>();
    /**
     * The tab whose view sits in webContainer; closeTab sets it to null for a moment before
     * choosing a replacement.
     */
    private BrowserTab currentTab;
    /**
     * One injector for all tabs, created in onCreate before any tab exists.
     */
    private BrowserTab.ScriptInjector scriptInjector;
    /**
     * Kept so a theme set before onCreate is applied when the location bar is built.
     */
    private int themeResId;
    private int suggestionColor;

    private TabDrawerLayout drawer;
    private View controlContainer;
    private LocationBar locationBar;
    private ToolbarProgressBar progressBar;
    private FrameLayout webContainer;
    private FrameLayout historyContainer;
    private FrameLayout thumbContainer;
    private RecyclerView tabList;
    private TabAdapter tabAdapter;
    private ImageButton homeButton;
    private TabCountDrawable tabCount;
    private TabShadowView shadowView;
    private FloatingActionButton addTabButton;
    /**
     * Non-null exactly while the history panel is open: showHistory sets it and closeHistory
     * clears it, and onBackPressed checks it first.
     */
    private HistoryPresenter history;

    /**
     * The frame wrapping the page's fullscreen view; being non-null is what isFullscreen and
     * onBackPressed treat as fullscreen.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * A single instance so removeCallbacks can cancel a hide that is still pending when a new
     * transition starts.
     */
    private final Runnable hideShadow = new Runnable() {
        @Override
        public void run() {
            hideTransitionShadow();
        }
    };

    /**
     * Only stores references; no views exist until onCreate.
     */
    public TabManager(BrowserHost host, String[] homeUrls) {
        this.host = host;
        this.homeUrls = homeUrls;
        this.activity = host.getActivity2();
    }

    /**
     * Builds the views and restores the tabs from state, or opens the home page when there is
     * none.
     */
    public void onCreate(Bundle state) {
        // Created first because createTab passes it to every tab, including the ones restored
        // below.
        scriptInjector = new BrowserTab.ScriptInjector(activity);
        // Inflated without a parent, so the layout's root params are not applied here; the host
        // places it in addContentView.
        drawer = (TabDrawerLayout) LayoutInflater.from(activity).inflate(R.layout.browser_main, null);
        host.addContentView(drawer);

        controlContainer = drawer.findViewById(R.id.control_container);
        locationBar = (LocationBar) drawer.findViewById(R.id.browser_location_bar);
        progressBar = (ToolbarProgressBar) drawer.findViewById(R.id.browser_progress);
        webContainer = (FrameLayout) drawer.findViewById(R.id.browser_webviews);
        historyContainer = (FrameLayout) drawer.findViewById(R.id.browser_history_container);
        thumbContainer = (FrameLayout) drawer.findViewById(R.id.tab_thumb_container);
        tabList = (RecyclerView) drawer.findViewById(R.id.browser_tab_list);
        homeButton = (ImageButton) drawer.findViewById(R.id.browser_home);

        locationBar.setToolbar(this);
        locationBar.setWindowDelegate(new WindowHelper(host.getWindow2()));
        locationBar.setSuggestionUrlColor(suggestionColor);
        // Uses whatever theme setThemeResId stored before onCreate.
        locationBar.inflateUrlBar(themeResId);

        // The adapter reads the tabs list directly, which is why restoration below ends with
        // notifyDataSetChanged.
        tabAdapter = new TabAdapter(tabs, this);
        tabAdapter.setActivatedColor(suggestionColor);
        ViewUtils.setupRecycler(tabList);
        tabList.setAdapter(tabAdapter);

        tabCount = TabCountDrawable.create(activity.getResources(), false);
        ImageButton tabsButton = (ImageButton) drawer.findViewById(R.id.browser_tabs);
        tabsButton.setImageDrawable(tabCount);
        tabsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(thumbContainer);
            }
        });
        final ImageButton menuButton = (ImageButton) drawer.findViewById(R.id.browser_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(menuButton);
            }
        });

        // Built in code rather than in the layout; the host places it through getAddTabButton, and
        // onDestroy takes it out of that parent.
        addTabButton = new FloatingActionButton(activity);
        addTabButton.setImageResource(R.drawable.ic_add_white_24dp);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        // Bottom and right margins are half the button size, e.g. a btn_size of 48 px gives 24 px
        // each.
        lp.bottomMargin = lp.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.btn_size) / 2;
        addTabButton.setLayoutParams(lp);
        // Hidden until the drawer listener below reports the tab panel open.
        addTabButton.setVisibility(View.GONE);
        addTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new home tab is selected before the drawer closes, so the panel closes onto
                // it.
                addTab(homeUrls[0], true, null);
                drawer.closeDrawer(thumbContainer);
            }
        });
        // The add-tab button shows only while the tab panel is open.
        drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                addTabButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                addTabButton.setVisibility(View.GONE);
            }
        });

        // Appended to webContainer's parent after webContainer, so by default it draws over the
        // web views while visible.
        shadowView = new TabShadowView(activity);
        shadowView.setVisibility(View.GONE);
        ((ViewGroup) webContainer.getParent()).addView(shadowView);

        if (state != null) {
            // A missing key reads as 0, so a bundle without tab data restores nothing and the home
            // tab below is opened instead.
            int count = state.getInt("tab_count");
            for (int i = 0; i < count; i++) {
                Bundle tabState = state.getBundle("tab_" + i);
                // Missing per-tab bundles are skipped, so fewer tabs than tab_count can come back,
                // which is why the saved index is clamped below.
                if (tabState != null) {
                    BrowserTab tab = createTab();
                    tab.restoreState(activity, tabState);
                    tabs.add(tab);
                }
            }
            // Tabs were added straight to the list rather than through addTab, so the adapter is
            // told once here.
            tabAdapter.notifyDataSetChanged();
            if (!tabs.isEmpty()) {
                // Clamps the saved index into range: tab_current 4 with 3 restored tabs selects
                // min(4, 2) = 2, and a saved -1 (no current tab) selects max(0, -1) = 0.
                selectTab(tabs.get(Math.max(0, Math.min(state.getInt("tab_current"), tabs.size() - 1))));
            }
        }
        // Also covers a state that held zero tabs or whose tab bundles were all missing.
        if (tabs.isEmpty()) {
            addTab(homeUrls[0], true, null);
        }
        // Restored tabs bypassed addTab, so the badge is refreshed here.
        updateTabCount();
    }

    /**
     * Writes tab_count, tab_current (indexOf currentTab, -1 when there is none) and tab_0 to
     * tab_n-1, the keys onCreate reads back.
     */
    public Bundle saveState() {
        Bundle state = new Bundle();
        state.putInt("tab_count", tabs.size());
        state.putInt("tab_current", tabs.indexOf(currentTab));
        for (int i = 0; i < tabs.size(); i++) {
            Bundle tabState = new Bundle();
            tabs.get(i).saveState(tabState);
            state.putBundle("tab_" + i, tabState);
        }
        return state;
    }

    private BrowserTab createTab() {
        // Passes this for three of the tab's callback roles and registers this as its event
        // listener; the tab is not added to tabs here.
        BrowserTab tab = new BrowserTab(activity, this, this, this, scriptInjector);
        tab.setListener(this);
        return tab;
    }

    /**
     * Opens url (when not null) in a new tab, which becomes the current one when foreground is set
     * or no tab is current. A state saved by BrowserTab.saveState is restored first.
     */
    public BrowserTab addTab(String url, boolean foreground, Bundle state) {
        BrowserTab tab = createTab();
        if (state != null) {
            tab.restoreState(activity, state);
        }
        tabs.add(tab);
        // The tab was appended, so its adapter position is the last index.
        tabAdapter.notifyItemInserted(tabs.size() - 1);
        updateTabCount();
        // The first tab ever added is selected even when foreground is false, so a current tab
        // exists from then on.
        if (foreground || currentTab == null) {
            selectTab(tab);
        } else {
            // A background tab still needs its WebView now, so the loadUrl below has something to
            // load into.
            tab.createWebView();
        }
        // createWindow passes null because the opening page fills the new WebView itself.
        if (url != null) {
            tab.loadUrl(url);
        }
        return tab;
    }

    private void selectTab(BrowserTab tab) {
        // Re-selecting the current tab does nothing, so it is not detached and attached again.
        if (tab == currentTab) {
            return;
        }
        if (currentTab != null) {
            // The previous tab is detached before the new one is attached to the same container.
            currentTab.detach();
        }
        currentTab = tab;
        tab.attachTo(webContainer);
        // A restored tab whose page state could not be kept starts again from its URL.
        if (tab.getWebView().getUrl() == null && tab.getUrl() != null) {
            tab.loadUrl(tab.getUrl());
        }
        // Marks the tab active in the list and brings the location bar to the new tab's URL.
        tabAdapter.setActiveTab(tabList, tab);
        locationBar.refreshUrlText();
    }

    /**
     * Closing the last tab opens the home page in a new one.
     */
    private void closeTab(BrowserTab tab) {
        int index = tabs.indexOf(tab);
        // A tab that is no longer listed, e.g. one closed by a second closeWindow, is ignored so
        // it is not destroyed twice.
        if (index < 0) {
            return;
        }
        tabs.remove(index);
        tabAdapter.notifyItemRemoved(index);
        if (tab == currentTab) {
            tab.detach();
            // Cleared so the selectTab or addTab below doesn't call detach a second time on the
            // tab just detached.
            currentTab = null;
            if (tabs.isEmpty()) {
                addTab(homeUrls[0], true, null);
            } else {
                // Picks the tab that slid into the closed slot, or the new last one: closing index
                // 2 of 3 tabs leaves 2 and selects index min(2, 1) = 1.
                selectTab(tabs.get(Math.min(index, tabs.size() - 1)));
            }
        }
        // Destroyed only after a replacement is current, so the container never points at a
        // destroyed tab.
        tab.destroy();
        updateTabCount();
    }

    private void updateTabCount() {
        tabCount.setCount(tabs.size(), false);
    }

    private void showMenu(View anchor) {
        PopupMenu popup = new PopupMenu(activity, anchor);
        Menu menu = popup.getMenu();
        // Each item uses its string resource id as both item id and title, so onMenuItemSelected
        // compares the clicked id against R.string values.
        menu.add(0, R.string.menu_forward, 0, R.string.menu_forward)
                .setEnabled(currentTab != null && currentTab.canGoForward());
        // Stop and reload share order 1, and only one of them is added, depending on whether the
        // current tab is loading.
        if (currentTab != null && currentTab.isLoading()) {
            menu.add(0, R.string.menu_stop, 1, R.string.menu_stop);
        } else {
            menu.add(0, R.string.menu_reload, 1, R.string.menu_reload);
        }
        menu.add(0, R.string.menu_desktop_mode, 2, R.string.menu_desktop_mode)
                .setCheckable(true).setChecked(currentTab != null && currentTab.isDesktopMode());
        menu.add(0, R.string.menu_history, 3, R.string.menu_history);
        menu.add(0, R.string.menu_add_bookmark, 4, R.string.menu_add_bookmark);
        menu.add(0, R.string.menu_bookmarks, 5, R.string.menu_bookmarks);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemSelected(item.getItemId());
            }
        });
        popup.show();
    }

    private boolean onMenuItemSelected(int id) {
        // History opens without any tab; every other item needs a current tab and reports false
        // without one.
        if (id == R.string.menu_history) {
            showHistory();
        } else if (currentTab == null) {
            return false;
        } else if (id == R.string.menu_forward) {
            // Checked again because the page may have changed between opening the menu and tapping
            // the item.
            if (currentTab.canGoForward()) {
                currentTab.getWebView().goForward();
            }
        } else if (id == R.string.menu_reload) {
            currentTab.reload();
        } else if (id == R.string.menu_stop) {
            currentTab.stopLoading();
        } else if (id == R.string.menu_desktop_mode) {
            currentTab.setDesktopMode(!currentTab.isDesktopMode());
        } else if (id == R.string.menu_add_bookmark) {
            // A page already bookmarked is not stored again: the url index refuses it.
            BookmarkProvider bookmarks = host.getSettings();
            // Uses the current tab's title and URL as they are at the moment of the tap, and
            // passes no callback.
            bookmarks.addBookmark(bookmarks.createBookmark(currentTab.getTitle(), currentTab.getUrl()), null);
        } else if (id == R.string.menu_bookmarks) {
            showBookmarks();
        } else {
            return false;
        }
        // True tells the popup menu the click was handled.
        return true;
    }

    private void showHistory() {
        // A second call while the panel is open does nothing; the presenter lives until
        // closeHistory.
        if (history == null) {
            history = new HistoryPresenter(this);
            history.setEntrySelectionListener(this);
            history.onCreate(null);
        }
    }

    /**
     * Lists the bookmarks: a tap opens one in the current tab, a long press offers rename and
     * delete.
     */
    private void showBookmarks() {
        final BookmarkProvider bookmarks = host.getSettings();
        bookmarks.loadBookmarks(new BookmarkProvider.LoadCallback() {
            @Override
            public void onLoaded(final List<BookmarkProvider.Item> items) {
                // Names are built in the same order as items, so the dialog's which and position
                // index straight back into items.
                CharSequence[] names = new CharSequence[items.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = items.get(i).getName();
                }
                // The host's getThemeColor value is passed as the dialog theme.
                final AlertDialog dialog = new AlertDialog.Builder(activity, host.getThemeColor())
                        .setTitle(R.string.menu_bookmarks)
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                loadUrl(items.get(which).getUrl());
                            }
                        }).show();
                dialog.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        // The list dialog is dismissed so the actions dialog replaces it.
                        dialog.dismiss();
                        showBookmarkActions(bookmarks, items.get(position));
                        // Returning true consumes the long press, so the item's normal tap does
                        // not also open the bookmark.
                        return true;
                    }
                });
            }
        });
    }

    private void showBookmarkActions(final BookmarkProvider bookmarks, final BookmarkProvider.Item item) {
        CharSequence[] actions = {activity.getString(R.string.RENAME),
                activity.getString(R.string.DELETE)};
        new AlertDialog.Builder(activity, host.getThemeColor())
                .setTitle(item.getName())
                .setItems(actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Position 0 is Rename, matching the order of actions above; any other
                        // position deletes at once, with no confirmation and no callback.
                        if (which == 0) {
                            showRenameBookmark(bookmarks, item);
                        } else {
                            bookmarks.deleteBookmark(item, null);
                        }
                    }
                }).show();
    }

    private void showRenameBookmark(final BookmarkProvider bookmarks, final BookmarkProvider.Item item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, host.getThemeColor());
        // Inflated with the builder's context so the input view picks up the dialog theme.
        View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dlg_input, null);
        final EditText input = (EditText) view.findViewById(R.id.input);
        input.setText(item.getName());
        builder.setTitle(R.string.RENAME).setView(view)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The item is changed in place before updateBookmark; Cancel leaves it
                        // untouched.
                        item.setName(input.getText().toString());
                        bookmarks.updateBookmark(item, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void closeHistory() {
        if (history != null) {
            // The presenter is destroyed while its views are still in the container, then the
            // container is emptied and hidden until setContentView shows it again.
            history.onDestroy();
            history = null;
            historyContainer.removeAllViews();
            historyContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Back closes, in this order, the history panel (one level at a time), the tab panel and a
     * fullscreen view, then goes back in the current tab. False when none of these applied.
     */
    public boolean onBackPressed() {
        if (history != null) {
            // False means the presenter has no inner level left, so the whole panel closes; the
            // press is consumed either way.
            if (!history.onBackPressed()) {
                closeHistory();
            }
            return true;
        }
        if (drawer.isTabPanelOpen()) {
            drawer.closeDrawer(thumbContainer);
            return true;
        }
        if (customView != null) {
            hideCustomView();
            return true;
        }
        // Covers having no current tab and a tab whose WebView does not exist.
        WebView webView = currentTab == null ? null : currentTab.getWebView();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public void loadUrl(String url) {
        // Needs a current tab; without one this throws a NullPointerException.
        currentTab.loadUrl(url);
    }

    public String getCurrentUrl() {
        return currentTab == null ? null : currentTab.getUrl();
    }

    @Override
    public BrowserTab getCurrentTab() {
        return currentTab;
    }

    public void onPause() {
        if (currentTab != null) {
            // onResume attaches the same tab back to webContainer.
            currentTab.detachView(false);
        }
    }

    public void onResume() {
        if (currentTab != null) {
            currentTab.attachTo(webContainer);
        }
    }

    /**
     * Tabs other than the current one give up their views; they keep their state and thumbnail.
     */
    public void pauseBackgroundTabs() {
        for (BrowserTab tab : tabs) {
            if (tab != currentTab) {
                tab.suspend();
            }
        }
    }

    /**
     * The tab list is kept, so saveState still gives the tabs' URLs afterwards.
     */
    public void onDestroy() {
        // The history panel is closed first, while its container still exists.
        closeHistory();
        // The suggestion provider is a process-wide singleton, so the location bar is removed from
        // it to avoid being kept and called after this screen is gone.
        SuggestionProvider.getInstance(activity).removeListener(locationBar);
        for (BrowserTab tab : tabs) {
            tab.destroy();
        }
        // Takes the add-tab button out of whatever parent the host gave it.
        detachAddTabButton();
    }

    /**
     * Redraws the transition snapshot for the new size while it shows.
     */
    public void onSizeChanged() {
        if (shadowView.getVisibility() == View.VISIBLE) {
            // Only a visible snapshot is redrawn; a hidden one is rebuilt in showTransitionShadow
            // anyway.
            shadowView.updatePreview(currentTab, webContainer.getWidth(), webContainer.getHeight());
        }
    }

    /**
     * While the screen animates, a snapshot of the current page stands in for the web view; it is
     * taken away once the 250 ms transition is over. Before the first layout there is nothing to
     * take.
     */
    public void showTransitionShadow() {
        // Cancels a pending hide so a second call restarts the timing from now.
        shadowView.removeCallbacks(hideShadow);
        if (webContainer.getWidth() > 0 && webContainer.getHeight() > 0) {
            shadowView.updatePreview(currentTab, webContainer.getWidth(), webContainer.getHeight());
            shadowView.setVisibility(View.VISIBLE);
            // The snapshot removes itself after 300 ms unless hideTransitionShadow runs first.
            shadowView.postDelayed(hideShadow, 300);
        }
    }

    public void hideTransitionShadow() {
        shadowView.removeCallbacks(hideShadow);
        shadowView.setVisibility(View.GONE);
    }

    /**
     * The location bar's theme; applied at once when the views exist, else in onCreate.
     */
    public void setThemeResId(int themeResId) {
        // Re-inflating the URL bar is skipped when the theme has not changed.
        if (this.themeResId != themeResId) {
            this.themeResId = themeResId;
            if (locationBar != null) {
                locationBar.inflateUrlBar(themeResId);
            }
        }
    }

    public void setSuggestionColor(int color) {
        suggestionColor = color;
        // The location bar and adapter are both created in onCreate, so checking one covers both.
        if (locationBar != null) {
            locationBar.setSuggestionUrlColor(color);
            tabAdapter.setActivatedColor(color);
        }
    }

    public void setStatusColor(int color) {
        // Has no null check, so it must run after onCreate.
        controlContainer.setBackgroundColor(color);
        thumbContainer.setBackgroundColor(color);
    }

    public void setHomeButton(Drawable icon, View.OnClickListener listener) {
        homeButton.setImageDrawable(icon);
        homeButton.setOnClickListener(listener);
    }

    /**
     * Detached from any earlier parent, so the host can add it again on every show.
     */
    public View getAddTabButton() {
        detachAddTabButton();
        return addTabButton;
    }

    private void detachAddTabButton() {
        if (addTabButton.getParent() != null) {
            ((ViewGroup) addTabButton.getParent()).removeView(addTabButton);
        }
    }

    /**
     * True while a page shows a view fullscreen, even if setFullscreen(false) let the bars back in
     * meanwhile.
     */
    public boolean isFullscreen() {
        return customView != null;
    }

    public void setFullscreen(boolean fullscreen) {
        Window window = host.getWindow2();
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // IMMERSIVE_STICKY lets a swipe show the bars for a moment, after which they hide
            // again without clearing these flags.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // Zero clears every system UI flag on the decor view, including any set outside this
            // class.
            window.getDecorView().setSystemUiVisibility(0);
        }
    }

    // BrowserTab.WebViewFactory

    @Override
    public WebView newWebView() {
        WebView webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // With multiple windows on, requests to open a new window are not loaded in this view;
        // createWindow decides them.
        settings.setSupportMultipleWindows(true);
        return webView;
    }

    // BrowserTab.WindowHandler

    /**
     * Windows a page opens on its own, without a user gesture, are refused.
     */
    @Override
    public boolean createWindow(BrowserTab tab, WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        if (!isUserGesture) {
            // Returning false tells the WebView no window was created.
            return false;
        }
        // The new tab becomes current; its URL is left null because the opener loads into it.
        BrowserTab newTab = addTab(null, true, null);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newTab.getWebView());
        // Sending the message after setWebView lets the opening page load its target in the new
        // tab's WebView.
        resultMsg.sendToTarget();
        return true;
    }

    @Override
    public void closeWindow(BrowserTab tab, WebView view) {
        // A page closing its own window closes its whole tab, with the same last-tab rule as the
        // close button.
        closeTab(tab);
    }

    // BrowserTab.CustomViewHandler

    @Override
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Only one fullscreen view at a time: a second request is turned down at once through its
        // own callback.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // The page's view is wrapped in a frame, and the frame, not the page's view, is what the
        // host receives and customView holds.
        TouchScrollFrameLayout frame = new TouchScrollFrameLayout(activity);
        frame.addView(view);
        customView = frame;
        customViewCallback = callback;
        host.onShowCustomView(frame);
        setFullscreen(true);
    }

    @Override
    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        View frame = customView;
        WebChromeClient.CustomViewCallback callback = customViewCallback;
        // Fields are cleared before the host and the page are told, so if the callback leads back
        // here the null check above returns at once.
        customView = null;
        customViewCallback = null;
        host.onHideCustomView(frame);
        ((ViewGroup) frame).removeAllViews();
        setFullscreen(false);
        // The page is told last, after the window has left fullscreen.
        callback.onCustomViewHidden();
    }

    // TabClickListener

    @Override
    public void onTabHighlight(BrowserTab tab, int index, boolean highlighted) {
        // Sent with highlighted false by a tab card's close button.
        if (!highlighted) {
            closeTab(tab);
        }
    }

    @Override
    public void onTabClick(BrowserTab tab, int index) {
        // A negative index does not change tabs; the drawer still closes.
        if (index >= 0) {
            selectTab(tab);
        }
        drawer.closeDrawer(thumbContainer);
    }

    // TabEventListener

    @Override
    public void onUrlChanged(BrowserTab tab, String url) {
        if (tab == currentTab) {
            // Background tabs' URL changes are not shown; selectTab refreshes the bar when a tab
            // becomes current.
            locationBar.refreshUrlText();
        }
    }

    @Override
    public void onMediaPlaying(BrowserTab tab) {
    }

    @Override
    public void onMediaPaused(BrowserTab tab) {
    }

    @Override
    public void onVideoPlaying(BrowserTab tab, String src, String referrer) {
        // Video events from background tabs are not passed to the host.
        if (tab == currentTab) {
            host.onVideoPlaying(src, referrer);
        }
    }

    @Override
    public void onVideoPaused(BrowserTab tab, String src, String referrer) {
        if (tab == currentTab) {
            host.onVideoStopped(src, referrer);
        }
    }

    @Override
    public void onTitleChanged(BrowserTab tab, String title) {
    }

    @Override
    public void onProgressChanged(BrowserTab tab, int progress) {
        if (tab == currentTab) {
            // Progress of background tabs is dropped and is not replayed when the tab is selected.
            progressBar.setProgress(progress);
        }
    }

    @Override
    public void onContextMenuRequested(BrowserTab tab, WebView.HitTestResult result, Bundle data) {
        // The context menu is not opened while the host reports an action mode.
        if (!host.isActionModeActive()) {
            host.onCreateContextMenu(result, data);
        }
    }

    @Override
    public void onDownloadStart(BrowserTab tab, String url, String contentDisposition, String mimeType, long contentLength) {
        // The user agent comes from the tab's own WebView settings, so the host can fetch with the
        // same agent the page used; null when the tab has no WebView.
        String userAgent = tab.getWebView() == null ? null : tab.getWebView().getSettings().getUserAgentString();
        host.onDownloadStart(ResourceKind.WEBVIEW, url, userAgent, contentDisposition, mimeType, contentLength);
    }

    @Override
    public void onPageStarted(BrowserTab tab, String url) {
        if (tab == currentTab) {
            // Only a page starting in the current tab resets the host's video state.
            host.onVideoReset();
        }
    }

    /**
     * Each finished page is recorded in the history, under its URL when it has no title.
     */
    @Override
    public void onPageFinished(BrowserTab tab, String url) {
        String title = tab.getTitle();
        // Runs for background tabs too; a title of "" or null is stored as the URL itself.
        host.addHistoryEntry(url, title == null || title.isEmpty() ? url : title);
    }

    @Override
    public void onHistoryUpdated(BrowserTab tab, String url, boolean isReload) {
    }

    @Override
    public void onSslError(BrowserTab tab, WebView view, SslErrorHandler handler, SslError error) {
        // Passed on for any tab, current or not; the host decides through the handler whether to
        // proceed.
        host.onReceivedSslError(view, handler, error);
    }

    // HistoryPresenter.HistoryHost

    @Override
    public void setContentView(int resource) {
        // Earlier panel content is removed first, so getContentView's child 0 is always the layout
        // inflated here.
        historyContainer.removeAllViews();
        LayoutInflater.from(activity).inflate(resource, historyContainer, true);
        historyContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public View getContentView() {
        return historyContainer.getChildAt(0);
    }

    @Override
    public Drawable getBackgroundDrawable() {
        return host.createPosterDrawable();
    }

    @Override
    public int getDialogTheme() {
        return host.getThemeColor();
    }

    @Override
    public android.content.Context getContext() {
        return activity;
    }

    @Override
    public View findView(int id) {
        // Searches only inside the history panel, not the whole browser layout.
        return historyContainer.findViewById(id);
    }

    @Override
    public void navigateBack() {
        // Leaving the presenter closes the whole panel, as onBackPressed does at the top level.
        closeHistory();
    }

    @Override
    public HistoryModel getHistoryModel() {
        return host.getDataStore();
    }

    // HistoryPresenter.EntrySelectionListener

    @Override
    public void onEntrySelected(HistoryModel.HistoryEntry entry) {
        // The panel is closed before the load, and the load needs a current tab.
        closeHistory();
        currentTab.loadUrl(entry.getUrl());
    }
}

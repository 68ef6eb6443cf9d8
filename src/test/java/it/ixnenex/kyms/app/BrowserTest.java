/*
 * Robolectric tests cover the browser screen: address bar entry and search, back, forward, reload
 * and desktop mode, suggestions, tabs that survive a restart, history, bookmarks, the long-press
 * menu, certificate errors and fullscreen video. The helpers find views by id and call the shadow
 * WebView's chrome, view and download clients directly, so the test itself reports page events.
 * Menu actions and store writes are settled with drainData and idle or polled with runUntil, then
 * checked with count against the collection store's database. Only the suggestions test starts a
 * local HTTP server, and tearDown stops it when present.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.VideoView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.util.ReflectionHelpers;

import it.ixnenex.browser.omnibox.LocationBar;
import it.ixnenex.browser.omnibox.UrlBar;
import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	/**
	 * Stays null except in the suggestions test, so tearDown checks it before stopping.
	 */
	private HttpServer server;

	@Before
	public void setUp() {
		freshApp();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		// The desktop-mode test sets a static default user agent, so it is cleared after each test
		// to keep later tests on the library default.
		ShadowWebSettings.setDefaultUserAgent(null);
		resetStatics();
	}

	private static WebView web(MainActivity activity) {
		return (WebView) ((FrameLayout) activity.findViewById(R.id.browser_webviews)).getChildAt(0);
	}

	private static UrlBar urlBar(MainActivity activity) {
		return ((LocationBar) activity.findViewById(R.id.browser_location_bar)).getUrlBar();
	}

	/**
	 * Taps the address bar: it takes focus once it has been drawn.
	 */
	private static UrlBar focusUrlBar(MainActivity activity) {
		UrlBar bar = urlBar(activity);
		// The bitmap size is arbitrary; drawing once is what lets the bar accept focus, and the
		// assertion fails the test if focus is still refused.
		bar.draw(new Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)));
		assertTrue(bar.requestFocus());
		return bar;
	}

	private static void enter(MainActivity activity, String text) {
		UrlBar bar = focusUrlBar(activity);
		bar.setText(text);
		// A full down and up pair is sent because only a complete Enter press submits the text.
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		// On a device the page takes the focus now; the test's web view cannot take it.
		bar.clearFocus();
		idle(100);
	}

	private static String lastUrl(MainActivity activity) {
		return shadowOf(web(activity)).getLastLoadedUrl();
	}

	/**
	 * The page in the current tab finishes loading with this title, as the web view reports it.
	 */
	private static void pageLoaded(MainActivity activity, String url, String title) {
		WebView view = web(activity);
		// loadUrl records the last loaded URL on the shadow; the title is reported before
		// onPageFinished, so whatever the finish records can already carry it, and the history and
		// bookmark tests expect those titles.
		view.loadUrl(url);
		shadowOf(view).getWebChromeClient().onReceivedTitle(view, title);
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
	}

	private static void menu(MainActivity activity, int itemId) {
		activity.findViewById(R.id.browser_menu).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Menu item ids here are R.string values; the item must be enabled, and its click listener
		// is then called directly instead of tapping the popup.
		MenuItem item = popup.getMenu().findItem(itemId);
		assertTrue(item.isEnabled());
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		// What the item asked of the store is done and answered.
		drainData();
		idle(100);
	}

	private static int count(String sql) {
		Cursor c = CollectionStore.getInstance().getDatabase().rawQuery(sql, null);
		try {
			// The result of moveToFirst is not checked, so the SQL must always return a row, as
			// COUNT(*) does.
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	private static RecyclerView tabList(MainActivity activity) {
		return (RecyclerView) activity.findViewById(R.id.browser_tab_list);
	}

	/**
	 * Lets the screen draw frames for a while, as the device does; the drawer moves on draws.
	 */
	private static void frames(MainActivity activity, int count) {
		View decor = activity.getWindow().getDecorView();
		// The canvas is at least 1 by 1 because the decor view can still be unmeasured; 40 frames
		// at 20 ms each give about 800 ms of drawing.
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
				Bitmap.Config.ARGB_8888));
		for (int i = 0; i < count; i++) {
			idle(20);
			decor.draw(canvas);
		}
	}

	private static ViewGroup openTabPanel(final MainActivity activity) {
		activity.findViewById(R.id.browser_tabs).performClick();
		frames(activity, 40);
		// The assertion makes sure every tab is laid out as a child, so child indexes in the tests
		// match tab positions.
		assertEquals(tabList(activity).getAdapter().getItemCount(), tabList(activity).getChildCount());
		return tabList(activity);
	}

	private static void longPress(WebView view) {
		shadowOf(view).getOnLongClickListener().onLongClick(view);
		idle(100);
	}

	private static FloatingActionButton addTabButton(View root) {
		// A depth-first search returns the first FloatingActionButton in the tree, or null if
		// there is none.
		if (root instanceof FloatingActionButton) {
			return (FloatingActionButton) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				FloatingActionButton b = addTabButton(((ViewGroup) root).getChildAt(i));
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static int tabCount(MainActivity activity) {
		// The tab count is read by reflection from the "count" field of the tabs button's
		// drawable, since it is not exposed any other way.
		return (Integer) ReflectionHelpers.getField(
				((android.widget.ImageButton) activity.findViewById(R.id.browser_tabs)).getDrawable(), "count");
	}

	private static ListView dialogList() {
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	private static int dialogItem(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by their toString text, and the first match wins.
			if (title.equals(list.getAdapter().getItem(i).toString())) {
				return i;
			}
		}
		throw new AssertionError("no item " + title);
	}

	private static void clickDialogItem(String title) {
		ListView list = dialogList();
		int i = dialogItem(list, title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle(100);
	}

	private static void longPressDialogItem(String title) {
		ListView list = dialogList();
		int i = dialogItem(list, title);
		// The long-click listener is called directly with the item's freshly built view, position
		// and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(i, null, list), i, i);
		idle(100);
	}

	@Test
	public void addressBarOpensUrlsAndSearches() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		// A new browser screen loads this start address without being asked.
		assertEquals("http://www.google.com", lastUrl(activity));
		// Every load now finishes and counts as a visit.
		shadowOf(web(activity)).performSuccessfulPageLoadClientCallbacks();

		enter(activity, "example.org/page");
		assertEquals("http://example.org/page", lastUrl(activity));
		drainData();
		assertEquals(1, count("SELECT visits FROM history WHERE url = 'http://example.org/page'"));
		assertEquals("example.org/page", urlBar(activity).getText().toString());

		enter(activity, "https://secure.example/x?y=1");
		assertEquals("https://secure.example/x?y=1", lastUrl(activity));

		// Text that is no address becomes a search; the bar then shows the query again.
		enter(activity, "kittens and cats");
		assertTrue(lastUrl(activity), lastUrl(activity).startsWith("https://www.google.com/search?"));
		// Spaces in the query are encoded as %20, for example "kittens and cats" ends the URL as
		// "q=kittens%20and%20cats".
		assertTrue(lastUrl(activity), lastUrl(activity).endsWith("q=kittens%20and%20cats"));
		assertEquals("kittens and cats", urlBar(activity).getText().toString());
	}

	@Test
	public void backForwardReloadAndDesktopMode() {
		ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; Pixel) AppleWebKit/537.36 Chrome/130.0 Mobile Safari/537.36");
		MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		WebView view = web(activity);
		enter(activity, "one.example");
		// The shadow's history is pushed by hand so that canGoBack is true and Back goes back
		// within the page instead of leaving the screen.
		shadowOf(view).pushEntryToHistory("http://one.example");
		enter(activity, "two.example");
		shadowOf(view).pushEntryToHistory("http://two.example");

		activity.onBackPressed();
		idle(100);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertTrue(topScreen(activity) instanceof BrowserFragment);

		menu(activity, R.string.menu_forward);
		assertEquals(1, shadowOf(view).getGoForwardInvocations());

		menu(activity, R.string.menu_reload);
		assertEquals(1, shadowOf(view).getReloadInvocations());

		menu(activity, R.string.menu_desktop_mode);
		// Desktop mode swaps the mobile platform for a desktop one, drops "Mobile" and reloads the
		// page, which makes the second reload counted below; a second toggle brings the mobile
		// agent back.
		assertEquals("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 Chrome/130.0 Safari/537.36",
				view.getSettings().getUserAgentString());
		assertEquals(2, shadowOf(view).getReloadInvocations());
		menu(activity, R.string.menu_desktop_mode);
		assertTrue(view.getSettings().getUserAgentString().contains("Mobile"));

		// Home leaves the browser.
		activity.findViewById(R.id.browser_home).performClick();
		waitForTop(activity, HomeState.class);
	}

	@Test
	public void suggestionsComeFromHistoryAndTheSuggestService() throws Exception {
		final List<String> queries = new ArrayList<>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets the same fixed reply in the suggest JSON form, the typed text
		// followed by three suggestions, and the query string is kept in queries.
		server.createContext("/complete/search", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = "[\"news\",[\"news\",\"s1\",\"s2\"]]".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();

		// Suggestions and searches are pointed at the local server, so searches then load base +
		// "/search?".
		useSuggestServer(base);
		MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		pageLoaded(activity, "http://news.example/today", "Today's news");
		pageLoaded(activity, "http://weather.example/", "Weather");
		runUntil(() -> count("SELECT COUNT(*) FROM history") == 2, 5000);

		UrlBar bar = focusUrlBar(activity);
		bar.setText("news");
		final ViewGroup results = (ViewGroup) activity.findViewById(R.id.omnibox_results_container);
		runUntil(() -> results.getChildCount() > 0
				&& ((ListView) results.getChildAt(0)).getAdapter().getCount() == 3, 5000);
		assertTrue(queries.get(0), queries.get(0).endsWith("q=news"));

		ListView list = (ListView) results.getChildAt(0);
		assertEquals(View.VISIBLE, list.getVisibility());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Today's news", ((TextView) first.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("http://news.example/today", ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("s1", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());

		second.performClick();
		idle(100);
		assertTrue(lastUrl(activity), lastUrl(activity).startsWith(base + "/search?"));
		assertTrue(lastUrl(activity), lastUrl(activity).endsWith("q=s1"));

		// Enter on typed text searches through the same service.
		enter(activity, "rain today");
		assertTrue(lastUrl(activity), lastUrl(activity).startsWith(base + "/search?"));
	}

	@Test
	public void tabsOpenSwitchCloseAndComeBackAfterRestart() {
		// The controller is kept so the activity can later save its state and be destroyed.
		ActivityController<MainActivity> controller = setupVault("1234", null, "hint");
		final MainActivity activity = controller.get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		assertEquals(1, tabCount(activity));
		final WebView firstView = web(activity);

		openTabPanel(activity);
		FloatingActionButton add = addTabButton(activity.getWindow().getDecorView());
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		frames(activity, 40);
		// The add button is shown only while the tab panel is open, and tapping it closes the
		// panel.
		assertEquals(View.GONE, add.getVisibility());
		assertEquals(2, tabCount(activity));
		assertNotSame(firstView, web(activity));
		enter(activity, "second.example");

		// Picking the first card brings its page back.
		ViewGroup tabs = openTabPanel(activity);
		assertEquals(2, tabs.getChildCount());
		((ViewGroup) tabs.getChildAt(0)).getChildAt(0).performClick();
		frames(activity, 40);
		assertSame(firstView, web(activity));
		assertEquals("www.google.com", urlBar(activity).getText().toString());

		// Closing the second card leaves one tab.
		tabs = openTabPanel(activity);
		((ViewGroup) tabs.getChildAt(1)).getChildAt(1).performClick();
		frames(activity, 40);
		assertEquals(1, tabCount(activity));
		assertEquals(1, tabList(activity).getAdapter().getItemCount());

		// Two tabs are saved with the app's state and come back in a new activity.
		enter(activity, "kept.example/a");
		openTabPanel(activity);
		addTabButton(activity.getWindow().getDecorView()).performClick();
		frames(activity, 40);
		enter(activity, "kept.example/b");
		// The state is saved before the lifecycle runs down, so the new activity can read the tabs
		// back from the app's saved state.
		controller.saveInstanceState(new Bundle()).pause().stop().destroy();
		idle(100);

		final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The new activity starts locked, so the vault must be unlocked before the home screen
		// appears.
		unlock("1234");
		runUntil(() -> again.findViewById(R.id.btn_home_browser) != null, 5000);
		openFromHome(again, R.id.btn_home_browser, BrowserFragment.class);
		assertEquals(2, tabCount(again));
		// The tab that was current when the state was saved is current again.
		assertEquals("http://kept.example/b", web(again).getUrl());
		ViewGroup restored = openTabPanel(again);
		((ViewGroup) restored.getChildAt(0)).getChildAt(0).performClick();
		frames(again, 40);
		assertEquals("http://kept.example/a", web(again).getUrl());
	}

	@Test
	public void historyListsDaysAndDeletesEntriesDaysAndAll() {
		final MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		pageLoaded(activity, "http://a.example/", "Page A");
		pageLoaded(activity, "http://b.example/", "Page B");
		runUntil(() -> count("SELECT COUNT(*) FROM history") == 2, 5000);

		menu(activity, R.string.menu_history);
		final RecyclerView days = (RecyclerView) activity.findViewById(R.id.daysRecyclerView);
		// Both visits fall on today, so a single day row is expected.
		runUntil(() -> days.getAdapter() != null && days.getChildCount() == 1, 5000);
		TextView day = (TextView) days.getChildAt(0).findViewById(android.R.id.title);
		assertEquals(android.text.format.DateFormat.getLongDateFormat(activity).format(new java.util.Date()),
				day.getText().toString());

		day.performClick();
		final RecyclerView entries = (RecyclerView) activity.findViewById(R.id.entriesRecyclerView);
		runUntil(() -> entries.getAdapter() != null && entries.getChildCount() == 2, 5000);
		View rowB = entries.getChildAt(0);
		// The order of the entries is not assumed, so the row showing Page B is found by its text.
		if (!showsText(rowB, "Page B")) {
			rowB = entries.getChildAt(1);
		}
		assertEquals("Page B", ((TextView) rowB.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("http://b.example/", ((TextView) rowB.findViewById(android.R.id.text2)).getText().toString());

		// A quick second tap, before the list is laid out again, deletes nothing more.
		rowB.findViewById(R.id.delete_button).performClick();
		rowB.findViewById(R.id.delete_button).performClick();
		runUntil(() -> count("SELECT COUNT(*) FROM history") == 1, 5000);

		// Opening an entry loads it and closes the panel.
		((View) entries.getChildAt(0).findViewById(android.R.id.text1).getParent()).performClick();
		idle(100);
		assertEquals("http://a.example/", lastUrl(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.browser_history_container).getVisibility());

		menu(activity, R.string.menu_history);
		final RecyclerView days2 = (RecyclerView) activity.findViewById(R.id.daysRecyclerView);
		runUntil(() -> days2.getAdapter() != null && days2.getChildCount() == 1, 5000);
		// Deleting the day removes every entry in it.
		days2.getChildAt(0).findViewById(R.id.delete_button).performClick();
		runUntil(() -> count("SELECT COUNT(*) FROM history") == 0, 5000);
		activity.onBackPressed();
		idle(100);
		assertEquals(View.GONE, activity.findViewById(R.id.browser_history_container).getVisibility());

		pageLoaded(activity, "http://c.example/", "Page C");
		runUntil(() -> count("SELECT COUNT(*) FROM history") == 1, 5000);
		menu(activity, R.string.menu_history);
		// The clear control appears only once the history has loaded, so the test waits for it
		// before clicking.
		runUntil(() -> activity.findViewById(R.id.clear_history_container).getVisibility() == View.VISIBLE, 5000);
		activity.findViewById(R.id.clear_history).performClick();
		// Clearing asks for confirmation first; the positive button confirms it.
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		runUntil(() -> count("SELECT COUNT(*) FROM history") == 0, 5000);
	}

	@Test
	public void bookmarksAreAddedOpenedRenamedAndDeletedFromTheMenu() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		pageLoaded(activity, "http://a.example/", "Page A");
		menu(activity, R.string.menu_add_bookmark);
		// The same page a second time leaves one row.
		menu(activity, R.string.menu_add_bookmark);
		pageLoaded(activity, "http://b.example/", "Page B");
		menu(activity, R.string.menu_add_bookmark);
		assertEquals(2, count("SELECT COUNT(*) FROM bookmarks"));
		assertEquals(1, count("SELECT COUNT(*) FROM bookmarks WHERE name = 'Page A' AND url = 'http://a.example/'"));

		menu(activity, R.string.menu_bookmarks);
		assertEquals(2, dialogList().getCount());
		clickDialogItem("Page A");
		assertEquals("http://a.example/", lastUrl(activity));

		menu(activity, R.string.menu_bookmarks);
		// A long press on a bookmark opens a menu with rename and delete.
		longPressDialogItem("Page A");
		clickDialogItem(activity.getString(R.string.RENAME));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("Renamed");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		drainData();
		assertEquals(1, count("SELECT COUNT(*) FROM bookmarks WHERE name = 'Renamed' AND url = 'http://a.example/'"));

		menu(activity, R.string.menu_bookmarks);
		longPressDialogItem("Page B");
		clickDialogItem(activity.getString(R.string.DELETE));
		drainData();
		assertEquals(0, count("SELECT COUNT(*) FROM bookmarks WHERE name = 'Page B'"));
		assertEquals(1, count("SELECT COUNT(*) FROM bookmarks"));
	}

	@Test
	public void longPressMenuActsOnLinksAndImages() {
		final MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		WebView view = web(activity);
		WebView.HitTestResult hit = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
		ReflectionHelpers.callInstanceMethod(hit, "setType",
				ReflectionHelpers.ClassParameter.from(int.class, WebView.HitTestResult.IMAGE_TYPE));
		ReflectionHelpers.callInstanceMethod(hit, "setExtra",
				ReflectionHelpers.ClassParameter.from(String.class, "http://img.example/cat.png"));
		shadowOf(view).setHitTestResult(hit);

		longPress(view);
		// An image hit offers seven items.
		assertEquals(7, dialogList().getAdapter().getCount());
		clickDialogItem("Copy image URL");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://img.example/cat.png", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		longPress(view);
		clickDialogItem("Open image in new tab");
		assertEquals(2, tabCount(activity));
		assertEquals("http://img.example/cat.png", lastUrl(activity));

		// Saving the image asks where to put it.
		shadowOf(web(activity)).setHitTestResult(hit);
		longPress(web(activity));
		clickDialogItem("Save image");
		runUntil(() -> topScreen(activity) instanceof DownloadDestinationState, 5000);
		assertEquals("cat", ((TextView) activity.findViewById(R.id.txtFileName)).getText().toString());

		// An unknown hit with no link shows no menu.
		ReflectionHelpers.callInstanceMethod(hit, "setType",
				ReflectionHelpers.ClassParameter.from(int.class, WebView.HitTestResult.EDIT_TEXT_TYPE));
		ReflectionHelpers.callInstanceMethod(hit, "setExtra",
				ReflectionHelpers.ClassParameter.from(String.class, (String) null));
		Dialog before = ShadowDialog.getLatestDialog();
		longPress(view);
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void certificateErrorsAskBeforeProceeding() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		WebView view = web(activity);
		// SslErrorHandler has no public constructor, so it is built by reflection; the shadow
		// records proceed and cancel calls.
		SslErrorHandler handler = ReflectionHelpers.callConstructor(SslErrorHandler.class);
		SslError error = new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://bad.example/");
		error.addError(SslError.SSL_UNTRUSTED);
		shadowOf(view).getWebViewClient().onReceivedSslError(view, handler, error);
		idle(100);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(showsText(dialog.getWindow().getDecorView(),
				" - The certificate has expired\n - The certificate is not from a trusted authority\n"));
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(shadowOf(handler).wasProceedCalled());

		SslErrorHandler refused = ReflectionHelpers.callConstructor(SslErrorHandler.class);
		shadowOf(view).getWebViewClient().onReceivedSslError(view, refused, error);
		idle(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle(100);
		// Declining cancels the handler and never calls proceed.
		assertTrue(shadowOf(refused).wasCancelCalled());
		assertFalse(shadowOf(refused).wasProceedCalled());
	}

	@Test
	public void pageVideoGoesFullscreenAndBackRestoresThePage() {
		final MainActivity activity = setupVault("1234", null, "hint").get();
		final BrowserFragment browser = openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		WebView view = web(activity);
		View video = new View(activity);
		final int[] hidden = new int[1];
		// The callback counts how many times the app hands the custom view back to the page.
		shadowOf(view).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
		idle(100);
		// The video is placed inside a wrapper that sits in the browser's outer view, and the
		// window is made fullscreen.
		assertSame(browser.getOuterView(), video.getParent().getParent());
		assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		activity.onBackPressed();
		idle(100);
		// Back calls the callback once, removes the video, clears the fullscreen flag and keeps
		// the browser screen and its web view.
		assertEquals(1, hidden[0]);
		assertNull(video.getParent());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		assertTrue(topScreen(activity) instanceof BrowserFragment);
		assertSame(view, web(activity));

		// The page can leave fullscreen itself.
		shadowOf(view).getWebChromeClient().onShowCustomView(video, () -> hidden[0]++);
		shadowOf(view).getWebChromeClient().onHideCustomView();
		idle(100);
		// onHideCustomView, called by the page itself, undoes fullscreen in the same way, so the
		// counter reaches 2.
		assertEquals(2, hidden[0]);
		assertNull(video.getParent());

		// A video the page hands over as a download plays in the app's own player over the page.
		shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1:1/clip.mp4", "UA", null, "video/mp4", 1000);
		runUntil(() -> browser.downloader != null, 5000);
		View player = browser.downloader.getContainer();
		assertSame(browser.getOuterView(), player.getParent());
		assertTrue(((ViewGroup) player).getChildAt(0) instanceof VideoView);
		activity.onBackPressed();
		// Back closes the player, sets the downloader to null and removes the player from the
		// outer view, after which the page's content frame is visible again.
		runUntil(() -> browser.downloader == null && player.getParent() == null, 5000);
		frames(activity, 40);
		assertSame(view, web(activity));
		assertEquals(View.VISIBLE, browser.getContentFrame().getVisibility());
	}
}

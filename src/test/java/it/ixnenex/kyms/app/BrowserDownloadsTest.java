/*
 * Robolectric tests drive the in-app browser's download flow from end to end against a local HTTP
 * server that each test starts first. A page script reports a playing video through the web view's
 * bridge. The found-video dialog and the destination screen then create a row in the collection
 * store's downloads table. finishDownload completes the shadow download manager's request by
 * fetching the file itself. Each test then polls that table through query until the status and
 * file_id change, runs imports, and checks the decrypted vault file, the notifications or the
 * downloads list. The server logs every request in methods, and servedTypes keeps the Content-Type
 * that finishDownload received for each manager id.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DownloadStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.TransferItem;

@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadsTest {
	private HttpServer server;
	private String base;
	/**
	 * The payload is 40000 bytes, filled from a fixed seed in startServer, so every run serves the
	 * same bytes and the decrypted vault file can be compared byte for byte.
	 */
	private final byte[] video = new byte[40000];
	/**
	 * Each entry is "METHOD path", for example "HEAD /media/clip.mp4", which lets tests prove a
	 * URL was probed without being fetched.
	 */
	private final List<String> methods = new ArrayList<>();
	/**
	 * Filled only by finishDownload on the success path, keyed by download manager id; one test's
	 * DownloadManager subclass reads it back as the reported MIME type.
	 */
	private final Map<Long, String> servedTypes = new HashMap<>();

	@Before
	public void startServer() throws Exception {
		freshApp();
		new Random(7).nextBytes(video);
		// Port 0 lets the system pick a free port; base is built from the port actually bound once
		// the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			methods.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
			String path = exchange.getRequestURI().getPath();
			// The type depends only on the path suffix, so "/page.html" is text/html and
			// "/r1.googlevideo.com/v.mp4" is video/mp4; getPath leaves out any query string.
			String type = path.endsWith(".mp4") ? "video/mp4" : "text/html";
			exchange.getResponseHeaders().set("Content-Type", type);
			// A HEAD answer sets Content-Length by hand and passes -1, which tells HttpServer to
			// send no body, so the probe learns type and size without any payload.
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(video.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				// Any other method gets the full video bytes whatever the path; a more specific
				// context such as "/img" takes its own requests instead.
				exchange.sendResponseHeaders(200, video.length);
				exchange.getResponseBody().write(video);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
		resetStatics();
	}

	private static WebView web(MainActivity activity) {
		// Index 0 of the frame is taken to be the shown tab's web view; the tab tests rely on the
		// same view coming back after switching tabs.
		return (WebView) ((FrameLayout) activity.findViewById(R.id.browser_webviews)).getChildAt(0);
	}

	/**
	 * The page's script reports a playing video through the bridge the tab registers.
	 */
	private static void videoPlays(MainActivity activity, String src) throws Exception {
		// The bridge's class is not visible here, so its method is found by reflection, and
		// setAccessible allows the call even if that class or method is not public; the page URL
		// passed is always the same.
		Object bridge = shadowOf(web(activity)).getJavascriptInterface("_idbrowserBridge");
		Method playing = bridge.getClass().getMethod("onVideoPlaying", String.class, String.class);
		playing.setAccessible(true);
		playing.invoke(bridge, src, "http://page.example/");
	}

	private static AlertDialog waitForVideoDialog() {
		// Polls for up to 10000 ms until the latest dialog is an AlertDialog that is showing and
		// contains the offer text, because the offer appears only after the app's asynchronous
		// probe.
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()
				&& showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "A video was found"), 10000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String query(String sql, String... args) {
		Cursor c = CollectionStore.getInstance().getDatabase().rawQuery(sql, args);
		try {
			// Returns the first column of the first row as a string, or null when there are no
			// rows; the finally closes the cursor even if reading throws.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static ShadowDownloadManager downloads(Context context) {
		return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	/**
	 * Plays the download manager: fetches the requested URL into the requested file and reports
	 * the final status.
	 */
	private void finishDownload(Context context, long managerId, int status) throws Exception {
		// Only the success path writes a file: it fetches the request URI with GET, which adds a
		// "GET" entry to methods, records the served type, writes the body to the request's
		// destination and sets total and downloaded size equal; any other status, such as
		// STATUS_FAILED, changes only the status.
		DownloadManager.Request request = downloads(context).getRequest(managerId);
		ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
		if (status == DownloadManager.STATUS_SUCCESSFUL) {
			java.net.HttpURLConnection c = http("GET", shadow.getUri().toString(), null);
			byte[] body = httpBody(c);
			servedTypes.put(managerId, c.getContentType());
			try (FileOutputStream out = new FileOutputStream(shadow.getDestination().getPath())) {
				out.write(body);
			}
			shadow.setTotalSize(body.length);
			shadow.setBytesSoFar(body.length);
		}
		// The status is set after the file and sizes are in place, so a poll that already sees
		// success also finds a complete file.
		shadow.setStatus(status);
	}

	/**
	 * Starts a download of the page's video into the collection named name, through the found-video
	 * dialog and the destination screen, and returns the download's row id.
	 */
	private long downloadVideo(final MainActivity activity, String src, String fileName, String collection) throws Exception {
		videoPlays(activity, src);
		waitForVideoDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitForTop(activity, DownloadDestinationState.class);
		// The proposed name is the last path segment without its extension, for example
		// "/media/clip.mp4" gives "clip".
		assertEquals(fileName, ((TextView) activity.findViewById(R.id.txtFileName)).getText().toString());
		return chooseDestination(activity, fileName, collection);
	}

	/**
	 * On the destination screen: names the file, names a new collection when asked, downloads, and
	 * returns the download's row id.
	 */
	private static long chooseDestination(final MainActivity activity, String fileName, String collection) {
		waitForTop(activity, DownloadDestinationState.class);
		((TextView) activity.findViewById(R.id.txtFileName)).setText(fileName);
		// The collection name is typed only when the field is visible; when it is hidden, the
		// collection argument, including null, is ignored.
		if (activity.findViewById(R.id.txtCollectionName).getVisibility() == View.VISIBLE) {
			((TextView) activity.findViewById(R.id.txtCollectionName)).setText(collection);
		}
		findViewWithText(activity.findViewById(R.id.actionbar), "Download").performClick();
		waitForTop(activity, BrowserFragment.class);
		// The row is written asynchronously, so this polls by file name for up to 5000 ms; names
		// must be unique within a test because the lookup matches on name alone. drainData lets
		// pending store work finish before the id is read.
		runUntil(() -> query("SELECT _id FROM downloads WHERE name = ?", fileName) != null, 5000);
		drainData();
		return Long.parseLong(query("SELECT _id FROM downloads WHERE name = ?", fileName));
	}

	/**
	 * Only attached children are scanned, so a row scrolled out of the RecyclerView is not found
	 * and an AssertionError is thrown.
	 */
	private static View rowShowing(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (showsText(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static long managerId(long downloadId) {
		// The manager id is read fresh each time because a retry replaces it with a new request's
		// id.
		return Long.parseLong(query("SELECT downloadmanager_id FROM downloads WHERE _id = ?", String.valueOf(downloadId)));
	}

	private static String status(long downloadId) {
		// Status is stored as the DownloadManager status constant and returned as text, so callers
		// compare it with String.valueOf of the constant.
		return query("SELECT status FROM downloads WHERE _id = ?", String.valueOf(downloadId));
	}

	private static Notification notification(Context context, String tag) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The tests use tag "3:<row id>" for a finished download, "1:" for running downloads and
		// "2:" for waiting ones, always with notification id 0.
		return shadowOf(nm).getNotification(tag, 0);
	}

	@Test
	public void foundVideoIsDownloadedIntoANewCollectionEncrypted() throws Exception {
		final MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);

		long id = downloadVideo(activity, base + "/media/clip.mp4", "clip", "Clips");
		// The video was probed by type only.
		assertTrue(methods.toString(), methods.contains("HEAD /media/clip.mp4"));
		assertEquals("mp4", query("SELECT extension FROM downloads WHERE _id = ?", String.valueOf(id)));
		assertEquals("video/mp4", query("SELECT mime_type FROM downloads WHERE _id = ?", String.valueOf(id)));
		DownloadManager.Request request = downloads(activity).getRequest(managerId(id));
		assertEquals(Uri.parse(base + "/media/clip.mp4"), shadowOf(request).getUri());

		finishDownload(activity, managerId(id), DownloadManager.STATUS_SUCCESSFUL);
		// A nonzero file_id is awaited together with the status, so runImports only starts after
		// the app has linked the finished download to a file.
		runUntil(() -> String.valueOf(DownloadManager.STATUS_SUCCESSFUL).equals(status(id))
				&& !"0".equals(query("SELECT file_id FROM downloads WHERE _id = ?", String.valueOf(id))), 10000);
		runImports();

		Folder clips = null;
		for (Folder f : CollectionStore.getInstance().getCollections()) {
			if ("Clips".equals(f.name)) {
				clips = f;
			}
		}
		assertNotNull(clips);
		List<MediaItem> files = CollectionStore.getInstance().getFiles(clips.id);
		assertEquals(1, files.size());
		MediaItem item = files.get(0);
		assertEquals("clip", item.name);
		assertEquals("mp4", item.extension);
		// The vault copy decrypts to exactly the served bytes, and the next check shows that the
		// download manager's destination file is removed after the import.
		assertArrayEquals(video, decryptVaultFile(item, CollectionStore.getInstance().getMediaFile(item)));
		assertFalse(new File(shadowOf(request).getDestination().getPath()).exists());

		// The finished download is announced.
		runUntil(() -> notification(activity, "3:" + id) != null, 5000);
		Notification done = notification(activity, "3:" + id);
		assertEquals("clip.mp4", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Download complete", done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void imageFromAnAddressWithoutExtensionIsSavedFromTheLongPressMenu() throws Exception {
		// A 16 by 12 JPEG is written, and its bytes are served from a URL that has no extension in
		// its path.
		final byte[] image = readBytes(writeJpeg("served/cat.jpg", 16, 12));
		server.createContext("/img", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		// As on the phone, the download manager reports the type the server sent.
		Application app = RuntimeEnvironment.getApplication();
		// This subclass answers the MIME type from servedTypes, which finishDownload fills, so the
		// type is known only after the fetch, as with the system download manager.
		shadowOf(app).setSystemService(Context.DOWNLOAD_SERVICE, new DownloadManager(app) {
			@Override public String getMimeTypeForDownloadedFile(long id) {
				return servedTypes.get(id);
			}
		});
		final MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		// HitTestResult has no public constructor or setters, so it is built and filled by
		// reflection to look like a long press on an image.
		WebView.HitTestResult hit = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
		ReflectionHelpers.callInstanceMethod(hit, "setType",
				ReflectionHelpers.ClassParameter.from(int.class, WebView.HitTestResult.IMAGE_TYPE));
		ReflectionHelpers.callInstanceMethod(hit, "setExtra",
				ReflectionHelpers.ClassParameter.from(String.class, base + "/img?id=3"));
		shadowOf(web(activity)).setHitTestResult(hit);
		shadowOf(web(activity)).getOnLongClickListener().onLongClick(web(activity));
		idle(100);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The menu is searched by label, so the test does not depend on the item order.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if ("Save image".equals(menu.getAdapter().getItem(i).toString())) {
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
			}
		}

		long id = chooseDestination(activity, "kitten", "Pictures");
		finishDownload(activity, managerId(id), DownloadManager.STATUS_SUCCESSFUL);
		runUntil(() -> String.valueOf(DownloadManager.STATUS_SUCCESSFUL).equals(status(id))
				&& !"0".equals(query("SELECT file_id FROM downloads WHERE _id = ?", String.valueOf(id))), 10000);
		runImports();
		// The URL "/img?id=3" has no extension, so "jpg" can only come from the "image/jpeg" type
		// served.
		assertEquals("jpg", query("SELECT extension FROM downloads WHERE _id = ?", String.valueOf(id)));
		long pictures = 0;
		for (Folder f : CollectionStore.getInstance().getCollections()) {
			// If several collections match, the last one wins; the value stays 0 when none
			// matches.
			pictures = "Pictures".equals(f.name) ? f.id : pictures;
		}
		MediaItem item = CollectionStore.getInstance().getFiles(pictures).get(0);
		assertEquals("kitten.jpg", item.name + "." + item.extension);
		assertArrayEquals(image, decryptVaultFile(item, CollectionStore.getInstance().getMediaFile(item)));
	}

	@Test
	public void videosAreOfferedOnceAndSomeSitesAreRefused() throws Exception {
		final MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);

		// A page that is no video gets no offer.
		videoPlays(activity, base + "/page.html");
		// Only the HEAD probe is awaited; the idle time that follows lets any dialog appear before
		// the assertion that none did.
		runUntil(() -> methods.contains("HEAD /page.html"), 5000);
		idle(300);
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

		// Cancel keeps the same video from being offered again.
		videoPlays(activity, base + "/a.mp4");
		waitForVideoDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
		idle(200);
		// The dialog that was just cancelled is kept, so the next assertSame proves that no new
		// offer was shown for the same source.
		Dialog cancelled = ShadowDialog.getLatestDialog();
		videoPlays(activity, base + "/a.mp4");
		idle(500);
		assertSame(cancelled, ShadowDialog.getLatestDialog());

		// Videos served from the blocked video host are not downloaded.
		videoPlays(activity, base + "/r1.googlevideo.com/v.mp4");
		waitForVideoDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(200);
		assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "cannot be downloaded"));
		assertTrue(topScreen(activity) instanceof BrowserFragment);
	}

	@Test
	public void downloadsListRetriesDeletesAndClears() throws Exception {
		// As on the phone, the download manager tells why a download is paused: here it waits for Wi-Fi.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setSystemService(Context.DOWNLOAD_SERVICE, new DownloadManager(app) {
			@Override public Cursor query(Query query) {
				// The wrapper changes getInt only for the reason column and only while the status
				// is STATUS_PAUSED, returning PAUSED_QUEUED_FOR_WIFI; every other read passes
				// through unchanged.
				return new CursorWrapper(super.query(query)) {
					@Override public int getInt(int column) {
						return column == getColumnIndex(COLUMN_REASON) && super.getInt(getColumnIndex(COLUMN_STATUS)) == STATUS_PAUSED
								? PAUSED_QUEUED_FOR_WIFI : super.getInt(column);
					}
				};
			}
		});
		final MainActivity activity = setupVault("1234", null, "hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		final long ok = downloadVideo(activity, base + "/ok.mp4", "ok", "Clips");
		// The collection is null here, so the destination screen must not be asking for a new
		// collection on the second download.
		final long bad = downloadVideo(activity, base + "/bad.mp4", "bad", null);
		finishDownload(activity, managerId(ok), DownloadManager.STATUS_SUCCESSFUL);
		finishDownload(activity, managerId(bad), DownloadManager.STATUS_FAILED);
		runUntil(() -> String.valueOf(DownloadManager.STATUS_SUCCESSFUL).equals(status(ok))
				&& String.valueOf(DownloadManager.STATUS_FAILED).equals(status(bad)), 10000);
		runImports();
		// The second download went into the collection picked on the destination screen.
		assertEquals(query("SELECT collection_id FROM downloads WHERE _id = ?", String.valueOf(ok)),
				query("SELECT collection_id FROM downloads WHERE _id = ?", String.valueOf(bad)));
		runUntil(() -> notification(activity, "3:" + bad) != null, 5000);
		assertEquals("Download failed",
				notification(activity, "3:" + bad).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Tapping the notification opens the list and hides the notification for good.
		activity.sendBroadcast(new Intent("it.ixnenex.kyms.action.DOWNLOAD_OPEN", Uri.parse("kyms-dl:///" + bad)));
		waitForTop(activity, DownloadsState.class);
		runUntil(() -> "1".equals(query("SELECT notification_dismissed FROM downloads WHERE _id = ?", String.valueOf(bad))), 5000);
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.downloads_list);
		// The wait is needed because rows are bound asynchronously after the screen opens.
		runUntil(() -> list.getChildCount() == 2, 5000);
		assertTrue(showsText(list, "ok.mp4"));
		assertTrue(showsText(list, "bad.mp4"));

		// A tap on the finished row shows the archive with its collections; Back returns to the list.
		idle(200);
		rowShowing(list, "ok.mp4").performClick();
		waitForTop(activity, ArchiveFragment.class);
		runUntil(() -> showsText(activity.findViewById(R.id.grid), "Clips"), 5000);
		activity.onBackPressed();
		waitForTop(activity, DownloadsState.class);
		idle(500);

		// A tap on the failed row starts it again with a new request; a quick second tap, before
		// the list is laid out again, does nothing.
		View badRow = rowShowing(list, "bad.mp4");
		long oldRequest = managerId(bad);
		// Two clicks in a row check that the second one, made before the list is laid out again,
		// starts no second request.
		badRow.performClick();
		badRow.performClick();
		runUntil(() -> managerId(bad) != oldRequest
				&& String.valueOf(DownloadManager.STATUS_RUNNING).equals(status(bad)), 5000);
		// Retrying removes the old request from the download manager and stores the new request's
		// id on the same row.
		assertNull(downloads(activity).getRequest(oldRequest));
		assertNotNull(downloads(activity).getRequest(managerId(bad)));

		// Progress reaches the row and the running-downloads notification, and imports nothing.
		ShadowDownloadManager.ShadowRequest running = shadowOf(downloads(activity).getRequest(managerId(bad)));
		running.setTotalSize(video.length);
		// PENDING is awaited first; then 20000 of 40000 bytes gives the 50 percent that both the
		// row's progress bar and the running notification must show.
		running.setStatus(DownloadManager.STATUS_PENDING);
		runUntil(() -> String.valueOf(DownloadManager.STATUS_PENDING).equals(status(bad)), 10000);
		running.setStatus(DownloadManager.STATUS_RUNNING);
		running.setBytesSoFar(video.length / 2);
		runUntil(() -> ((ProgressBar) rowShowing(list, "bad.mp4").findViewById(android.R.id.progress)).getProgress() == 50, 10000);
		runUntil(() -> notification(activity, "1:") != null, 5000);
		assertEquals(50, notification(activity, "1:").extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(String.valueOf(DownloadManager.STATUS_RUNNING), status(bad));

		// Paused for Wi-Fi, it moves to the waiting notification, then runs again.
		running.setStatus(DownloadManager.STATUS_PAUSED);
		// Pausing moves the download from the "1:" notification to the "2:" one; the reason text
		// comes from the wrapped cursor above.
		runUntil(() -> notification(activity, "2:") != null && notification(activity, "1:") == null, 10000);
		assertEquals("Waiting for Wi-Fi",
				notification(activity, "2:").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		running.setStatus(DownloadManager.STATUS_RUNNING);
		runUntil(() -> String.valueOf(DownloadManager.STATUS_RUNNING).equals(status(bad)), 10000);

		// Clearing finished rows keeps the running one.
		DownloadsState screen = (DownloadsState) topScreen(activity);
		clickMenuItem(screen, R.id.action_clear_downloads);
		// Only the running row is left, so COUNT(*) goes from 2 to 1.
		runUntil(() -> "1".equals(query("SELECT COUNT(*) FROM downloads")), 5000);
		assertEquals(1, list.getAdapter().getItemCount());

		// A long press selects the row, and delete removes it with its request.
		final long runningRequest = managerId(bad);
		idle(200);
		// The list now holds a single row, so child 0 is the running download, and the long press
		// puts the screen into selection mode before delete.
		list.getChildAt(0).performLongClick();
		idle(500);
		clickMenuItem(screen, R.id.action_delete);
		runUntil(() -> "0".equals(query("SELECT COUNT(*) FROM downloads")), 5000);
		drainData();
		// drainData makes sure the delete has also removed the running request from the download
		// manager.
		assertNull(downloads(activity).getRequest(runningRequest));
		idle(500);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty).getVisibility());
		activity.onBackPressed();
		waitForTop(activity, HomeState.class);
	}
}

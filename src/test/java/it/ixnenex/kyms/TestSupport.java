package it.ixnenex.kyms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.ixnenex.kyms.app.MainActivity;

/**
 * Shared helpers for tests that drive the app from MainActivity.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Lets the main looper (and animations) run in 50 ms steps until cond holds; background
	 * executors run meanwhile.
	 */
	public static void runUntil(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in " + timeoutMs + " ms");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Lets background work run for about ms of real time while the main looper keeps going.
	 */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(20);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Presses the calculator keys found under root: digits . + − × ÷ ^ ( ) and =.
	 */
	public static void typeOnCalculator(View root, String keys) {
		for (char c : keys.toCharArray()) {
			int id;
			switch (c) {
			case '=': id = R.id.calc_equal; break;
			case '.': id = R.id.calc_dot; break;
			case '+': id = R.id.calc_plus; break;
			case '\u2212': id = R.id.calc_minus; break;
			case '\u00d7': id = R.id.calc_mul; break;
			case '\u00f7': id = R.id.calc_div; break;
			case '^': id = R.id.calc_pow; break;
			case '(': id = R.id.calc_lparen; break;
			case ')': id = R.id.calc_rparen; break;
			default:
				id = root.getResources().getIdentifier("calc_" + c, "id", root.getContext().getPackageName());
			}
			View key = root.findViewById(id);
			if (key == null) {
				throw new AssertionError("no calculator key for " + c);
			}
			key.performClick();
		}
	}

	/**
	 * The showing dialog that holds the calculator lock screen, or null.
	 */
	public static Dialog lockScreen() {
		// The latest one: a closed activity's lock screen stays in the list.
		Dialog lock = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.calc_equal) != null) {
				lock = d;
			}
		}
		return lock;
	}

	/**
	 * True when a TextView under root shows text containing part.
	 */
	public static boolean showsText(View root, String part) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) {
			return true;
		}
		if (root instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (showsText(group.getChildAt(i), part)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String calculatorText(View root) {
		return ((TextView) root.findViewById(R.id.calc_input)).getText().toString();
	}

	/**
	 * Clicks a button of the latest dialog (DialogInterface.BUTTON_*).
	 */
	public static void clickLatestDialog(int which) {
		// The dialogs attach their button handlers when the show message has run.
		idle(10);
		Dialog d = ShadowDialog.getLatestDialog();
		((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
		// Button listeners of plain alerts run from the dialog's handler.
		idle(10);
	}

	public static void submit(EditText field, String text) {
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	/**
	 * Starts the app on a fresh install and runs the first-run setup to the home screen. A null
	 * password skips the password step.
	 */
	public static ActivityController<MainActivity> setupVault(String pin, String password, String hint) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		View root = activity.getWindow().getDecorView();
		typeOnCalculator(root, pin + "=");
		typeOnCalculator(root, pin + "=");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		runUntil(() -> activity.findViewById(R.id.proceed) != null, 5000);
		if (password == null) {
			activity.findViewById(R.id.skip).performClick();
		} else {
			activity.findViewById(R.id.proceed).performClick();
			((EditText) activity.findViewById(R.id.txt_pwd)).setText(password);
			submit((EditText) activity.findViewById(R.id.txt_pwd_confirm), password);
		}
		runUntil(() -> activity.findViewById(R.id.txt_hint) != null, 5000);
		submit((EditText) activity.findViewById(R.id.txt_hint), hint);
		runUntil(() -> activity.findViewById(R.id.btn_home_archive) != null
				&& activity.findViewById(R.id.txt_hint) == null, 10000);
		return controller;
	}

	/**
	 * Leaves and reopens the app: the activity stops (which locks) and comes back.
	 */
	public static void leaveAndReturn(ActivityController<MainActivity> controller) {
		controller.pause().stop();
		idle(100);
		controller.restart().resume();
		idle(100);
	}

	/**
	 * Types the code on the lock screen and waits until the calculator is gone.
	 */
	public static void unlock(String code) {
		final Dialog lock = lockScreen();
		typeOnCalculator(lock.getWindow().getDecorView(), code + "=");
		runUntil(() -> !lock.isShowing(), 10000);
	}

	/**
	 * Starts the test's app as a fresh install even when an earlier test left singletons behind:
	 * clears them and runs the Application's onCreate again. Call from @Before.
	 */
	public static void freshApp() {
		resetStatics();
		org.robolectric.RuntimeEnvironment.getApplication().onCreate();
	}

	/**
	 * Clears the process-wide singletons the app keeps across Application instances, so the next
	 * test starts as a fresh install. Call from @After.
	 */
	public static void resetStatics() {
		stopScreenWorkers();
		try {
			it.ixnenex.kyms.data.CollectionStore store = it.ixnenex.kyms.data.CollectionStore.getInstance();
			if (store != null && store.getDatabase() != null) {
				store.getDatabase().close();
			}
		} catch (RuntimeException ignored) {
		}
		String[][] nulls = {
				{ "it.ixnenex.kyms.data.SettingsManager", "instance" },
				{ "it.ixnenex.kyms.data.CollectionStore", "instance" },
				{ "it.ixnenex.kyms.data.DownloadStore", "instance" },
				{ "it.ixnenex.kyms.data.DownloadTracker", "instance" },
				{ "it.ixnenex.kyms.data.BookmarkStore", "instance" },
				{ "it.ixnenex.kyms.data.HistoryManager", "instance" },
				{ "it.ixnenex.kyms.data.ImportService", "instance" },
				{ "it.ixnenex.browser.SuggestionProvider", "instance" },
				{ "it.ixnenex.kyms.app.ActivationChecker", "pendingHandle" },
		};
		for (String[] n : nulls) {
			setStatic(n[0], n[1], null);
		}
		setStatic("it.ixnenex.kyms.app.ActivationChecker", "licenseStatus", -1);
		setStatic("it.ixnenex.kyms.app.MainActivity", "sPinChecking", false);
		try {
			Object runner = it.ixnenex.kyms.data.DelayedTaskRunner.getInstance();
			Field task = runner.getClass().getDeclaredField("pendingTask");
			task.setAccessible(true);
			task.set(runner, null);
			Field count = runner.getClass().getDeclaredField("pendingCount");
			count.setAccessible(true);
			((java.util.concurrent.atomic.AtomicInteger) count.get(runner)).set(0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Points the search suggestions at baseUrl through the browser's googleUrl setting and starts
	 * the app again, as that setting is read when the app starts. Call before setupVault.
	 */
	public static void useSuggestServer(String baseUrl) {
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("browser", android.content.Context.MODE_PRIVATE)
				.edit().putString("googleUrl", baseUrl).commit();
		freshApp();
	}

	private static void setStatic(String className, String field, Object value) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// ---- media (collections, import, batch operations) ----

	/**
	 * Stops the task workers of the last activity's screens. The worker threads are shared by the
	 * whole test run, so workers left waiting would starve the screens of later tests.
	 */
	public static void stopScreenWorkers() {
		try {
			Field instance = MainActivity.class.getDeclaredField("sInstance");
			instance.setAccessible(true);
			MainActivity activity = (MainActivity) instance.get(null);
			if (activity != null) {
				java.lang.reflect.Method current = MainActivity.class.getDeclaredMethod("getCurrentScreen");
				current.setAccessible(true);
				it.ixnenex.kyms.app.Screen screen = (it.ixnenex.kyms.app.Screen) current.invoke(activity);
				if (screen != null) {
					screen.notifyUnfocused();
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		} catch (RuntimeException ignored) {
			// the activity was already torn down
		}
	}

	/**
	 * Closes the app for good. Destroying the activity stops the screens' task workers, which
	 * otherwise keep the shared worker threads busy for the next test of the class.
	 */
	public static void closeApp(ActivityController<MainActivity> controller) {
		if (controller != null && !controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Runs everything queued so far on the store's data thread.
	 */
	public static void drainData() {
		try {
			it.ixnenex.kyms.util.ThreadPools.DATA_EXECUTOR.submit(new Runnable() {
				@Override
				public void run() {
				}
			}).get(10, java.util.concurrent.TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * All views of the given type under root, in layout order.
	 */
	public static <T extends View> java.util.List<T> findViews(View root, Class<T> type) {
		java.util.List<T> result = new java.util.ArrayList<T>();
		collectViews(root, type, result);
		return result;
	}

	private static <T extends View> void collectViews(View v, Class<T> type, java.util.List<T> out) {
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collectViews(g.getChildAt(i), type, out);
			}
		}
	}

	/**
	 * Clicks an item of a toolbar menu of the screen (primary or selection toolbar).
	 */
	public static void clickMenuItem(it.ixnenex.kyms.app.Screen screen, int id) {
		it.ixnenex.kyms.app.ActionBarContainer bar = screen.getToolbar();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			if (child instanceof android.support.v7.widget.Toolbar && child.getVisibility() == View.VISIBLE
					&& ((android.support.v7.widget.Toolbar) child).getMenu().findItem(id) != null) {
				((android.support.v7.widget.Toolbar) child).getMenu().performIdentifierAction(id, 0);
				idle(100);
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	/**
	 * From home or the archive: creates a collection through the archive's + menu and waits until
	 * it is open.
	 */
	public static it.ixnenex.kyms.app.CollectionFragment createCollection(final MainActivity activity, String name) {
		if (!(topScreen(activity) instanceof it.ixnenex.kyms.app.ArchiveFragment)) {
			activity.findViewById(R.id.btn_home_archive).performClick();
		}
		idle(500);
		clickMenuItem(waitForTop(activity, it.ixnenex.kyms.app.ArchiveFragment.class), R.id.action_add);
		it.ixnenex.kyms.ui.InputDialog dialog = (it.ixnenex.kyms.ui.InputDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(name);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		it.ixnenex.kyms.app.CollectionFragment collection = waitForTop(activity, it.ixnenex.kyms.app.CollectionFragment.class);
		idle(500);
		return collection;
	}

	/**
	 * Waits until a screen of the given class is on top and shown, and returns it.
	 */
	public static <T extends it.ixnenex.kyms.app.Screen> T waitForTop(final MainActivity activity, final Class<T> cls) {
		runUntil(() -> cls.isInstance(topScreen(activity)) && !topScreen(activity).isHidden(), 5000);
		return cls.cast(topScreen(activity));
	}

	/**
	 * Taps a button (e.g. one of Home's) and waits for the screen it opens.
	 */
	public static <T extends it.ixnenex.kyms.app.Screen> T openFromHome(MainActivity activity, int buttonId, Class<T> cls) {
		activity.findViewById(buttonId).performClick();
		return waitForTop(activity, cls);
	}

	public static it.ixnenex.kyms.app.Screen topScreen(MainActivity activity) {
		try {
			java.lang.reflect.Method current = MainActivity.class.getDeclaredMethod("getCurrentScreen");
			current.setAccessible(true);
			return ((it.ixnenex.kyms.app.Screen) current.invoke(activity)).getTopChild();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A MediaStore for the file picker holding the given device files (images, videos, .txt),
	 * grouped into buckets by their folder.
	 */
	public static void installMediaStore(final java.io.File... files) {
		// The phone's external storage has about 400 MB free (a shadow StatFs reports 0 otherwise).
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
				100000, 100000, 100000);
		final android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, mime_type TEXT,"
				+ " media_type INTEGER, bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER,"
				+ " duration INTEGER)");
		for (java.io.File f : files) {
			String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
			String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			int type = mime.startsWith("image") ? 1 : mime.startsWith("video") ? 3 : 0;
			android.content.ContentValues v = new android.content.ContentValues();
			v.put("_data", f.getAbsolutePath());
			v.put("_size", f.length());
			v.put("mime_type", mime);
			v.put("media_type", type);
			v.put("bucket_id", f.getParentFile().getAbsolutePath().toLowerCase().hashCode());
			v.put("bucket_display_name", f.getParentFile().getName());
			v.put("date_modified", f.lastModified() / 1000);
			db.insert("files", null, v);
		}
		android.content.ContentProvider provider = new android.content.ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
					String[] selectionArgs, String sortOrder) {
				if (!uri.getPathSegments().contains("file")) {
					return null;
				}
				android.database.sqlite.SQLiteQueryBuilder qb = new android.database.sqlite.SQLiteQueryBuilder();
				qb.setTables("files");
				return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
			}

			@Override
			public String getType(android.net.Uri uri) {
				return null;
			}

			@Override
			public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
				return null;
			}

			@Override
			public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
				return 0;
			}

			@Override
			public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
					String[] selectionArgs) {
				return 0;
			}
		};
		org.robolectric.shadows.ShadowContentResolver.registerProviderInternal("media", provider);
	}

	/**
	 * Writes a real JPEG of the given size to a device folder (path relative to external
	 * storage).
	 */
	public static java.io.File writeJpeg(String path, int width, int height) {
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x40);
			}
		}
		try {
			javax.imageio.ImageIO.write(image, "jpg", file);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	public static java.io.File writeText(String path, String text) {
		java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		try {
			java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return file;
	}

	/**
	 * From an open collection: add button, "local files" in the add sheet, a long press on the
	 * first bucket of each given picker page (0 photos, 1 videos, 2 documents), Import, the
	 * "delete files after import" box as given, OK. Waits until the picker has closed.
	 */
	public static void importWithFilePicker(final MainActivity activity, boolean deleteOriginals, int... pages) {
		importWithFilePicker(activity, deleteOriginals, false, pages);
	}

	/**
	 * As above; with openBuckets each bucket is tapped open instead and its files are tapped one
	 * by one.
	 */
	public static void importWithFilePicker(final MainActivity activity, boolean deleteOriginals, boolean openBuckets,
			int... pages) {
		final it.ixnenex.kyms.app.Screen collection = topScreen(activity);
		findViewWithText(collection.getDisplayView(), activity.getString(R.string.ADD_MEDIA)).performClick();
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof com.cocosw.bottomsheet.BottomSheet
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		Dialog sheet = ShadowDialog.getLatestDialog();
		android.widget.AdapterView<?> items = findViews(sheet.getWindow().getDecorView(), android.widget.GridView.class).get(0);
		for (int i = 0; i < items.getCount(); i++) {
			if (((android.view.MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.addmedia_localfiles) {
				items.performItemClick(items.getChildAt(i - items.getFirstVisiblePosition()), i, items.getItemIdAtPosition(i));
			}
		}
		final it.ixnenex.kyms.app.Screen picker = waitForTop(activity, it.ixnenex.kyms.app.FilePicker.class);
		for (final int page : pages) {
			// swipe to the page and pick its first bucket
			runUntil(() -> !findViews(picker.getDisplayView(), android.support.v4.view.ViewPager.class).isEmpty()
					&& findViews(picker.getDisplayView(), android.support.v4.view.ViewPager.class).get(0).isShown(), 5000);
			findViews(picker.getDisplayView(), android.support.v4.view.ViewPager.class).get(0).setCurrentItem(page, false);
			final android.widget.GridView[] grid = new android.widget.GridView[1];
			runUntil(() -> {
				for (android.widget.GridView g : findViews(picker.getDisplayView(), android.widget.GridView.class)) {
					if (g.getChildCount() > 0 && g.getItemAtPosition(0) instanceof it.ixnenex.kyms.data.MediaBucket
							&& ((it.ixnenex.kyms.data.MediaBucket) g.getItemAtPosition(0)).mediaType == page) {
						grid[0] = g;
					}
				}
				return grid[0] != null;
			}, 5000);
			if (!openBuckets) {
				grid[0].getOnItemLongClickListener().onItemLongClick(grid[0], grid[0].getChildAt(0), 0, grid[0].getItemIdAtPosition(0));
				continue;
			}
			grid[0].performItemClick(grid[0].getChildAt(0), 0, grid[0].getItemIdAtPosition(0));
			final android.widget.AbsListView[] files = new android.widget.AbsListView[1];
			runUntil(() -> {
				for (android.widget.AbsListView l : findViews(picker.getDisplayView(), android.widget.AbsListView.class)) {
					if (l.getAdapter() instanceof android.widget.CursorAdapter && l.getChildCount() > 0) {
						files[0] = l;
					}
				}
				return files[0] != null;
			}, 5000);
			for (int i = 0; i < files[0].getCount(); i++) {
				files[0].performItemClick(files[0].getChildAt(i - files[0].getFirstVisiblePosition()), i, files[0].getItemIdAtPosition(i));
			}
		}
		findViewWithText(picker.getDisplayView(), activity.getString(R.string.IMPORT)).performClick();
		idle(100);
		Dialog confirm = ShadowDialog.getLatestDialog();
		android.widget.CheckedTextView check = (android.widget.CheckedTextView) confirm.findViewById(R.id.chk);
		if (check.isChecked() != deleteOriginals) {
			check.performClick();
		}
		((android.support.v7.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> topScreen(activity) == collection && !collection.isHidden(), 10000);
		drainData();
		idle(300);
	}

	public static View findViewWithText(View root, String text) {
		for (TextView v : findViews(root, TextView.class)) {
			if (v.getText().toString().equalsIgnoreCase(text) && v.isShown()) {
				return v;
			}
		}
		throw new AssertionError("no view shows " + text);
	}

	/**
	 * Plays the phone's part for the import service: every start the app records is delivered to
	 * one service instance, until nothing is waiting for import.
	 */
	public static void runImports() {
		org.robolectric.shadows.ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
		org.robolectric.android.controller.ServiceController<it.ixnenex.kyms.data.ImportService> service = null;
		int startId = 0;
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			drainData();
			android.content.Intent start = app.getNextStartedService();
			if (start != null && start.getComponent().getClassName().equals(it.ixnenex.kyms.data.ImportService.class.getName())) {
				if (service == null) {
					service = Robolectric.buildService(it.ixnenex.kyms.data.ImportService.class, start).create();
				}
				service.startCommand(0, ++startId);
				continue;
			}
			if (start == null && !it.ixnenex.kyms.data.CollectionStore.getInstance().hasPendingImports()
					&& !it.ixnenex.kyms.data.ImportService.isRunning()) {
				break;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("imports did not finish");
			}
			idle(50);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		drainData();
		idle(300);
	}

	/**
	 * The plain bytes of a vault file, decrypted with the item's key.
	 */
	public static byte[] decryptVaultFile(it.ixnenex.kyms.data.MediaItem item, java.io.File encrypted) {
		try {
			java.io.File out = java.io.File.createTempFile("plain", ".bin");
			it.ixnenex.kyms.crypto.CryptoSession session = new it.ixnenex.kyms.crypto.CryptoSession();
			try {
				if (!session.decryptFile(item.encryptionKey, encrypted.getAbsolutePath(), out.getAbsolutePath())) {
					throw new AssertionError("decryption failed for " + encrypted);
				}
			} finally {
				session.destroy();
			}
			return java.nio.file.Files.readAllBytes(out.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static byte[] readBytes(java.io.File file) {
		try {
			return java.nio.file.Files.readAllBytes(file.toPath());
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	// ---- sync (web server, discovery, sync from another device) ----

	/**
	 * Gives the phone's WiFi the loopback address, so the web server shows it and jmDNS binds to
	 * it (never to a real network). Call before any web server or discovery starts.
	 */
	public static void useLoopbackWifi() {
		android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		try {
			shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
		} catch (java.net.UnknownHostException e) {
			throw new AssertionError(e);
		}
		shadowOf(wifi).setConnectionInfo(info);
	}

	/**
	 * A collection made through the store holding an imported photo, video and note (in that
	 * order).
	 */
	public static it.ixnenex.kyms.data.Folder createMixedCollection(String name) {
		it.ixnenex.kyms.data.CollectionStore store = it.ixnenex.kyms.data.CollectionStore.getInstance();
		it.ixnenex.kyms.data.Folder folder = store.createCollection(name);
		java.io.File video = writeText("Movies/clip.mp4", "not really a movie, but bytes to stream");
		java.io.File[] files = { writeJpeg("DCIM/photo.jpg", 64, 48), video, writeText("Documents/note.txt", "a note") };
		for (java.io.File f : files) {
			store.addFiles(folder.id, java.util.Arrays.asList(it.ixnenex.kyms.data.MediaItem.createFromFile(folder.id, f, false)));
		}
		runImports();
		return folder;
	}

	/**
	 * Sends a request and waits for the response status. headers are name, value pairs.
	 */
	public static java.net.HttpURLConnection http(String method, String url, byte[] body, String... headers) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
			c.setRequestMethod(method);
			c.setInstanceFollowRedirects(false);
			c.setReadTimeout(10000);
			for (int i = 0; i < headers.length; i += 2) {
				c.setRequestProperty(headers[i], headers[i + 1]);
			}
			if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body);
			}
			c.getResponseCode();
			return c;
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static byte[] httpBody(java.net.HttpURLConnection c) {
		try {
			java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
			return in == null ? new byte[0] : com.google.common.io.ByteStreams.toByteArray(in);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static String httpText(String url) {
		return new String(httpBody(http("GET", url, null)), java.nio.charset.StandardCharsets.UTF_8);
	}
}

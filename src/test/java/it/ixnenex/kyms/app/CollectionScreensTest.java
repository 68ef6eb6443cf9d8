/*
 * Drives the archive and collection screens of MainActivity under Robolectric through real clicks,
 * toolbar menu actions, dialogs and touch events, then checks the outcome in the CollectionStore
 * database, on disk and in the grid adapters. Helpers chain into each other: openArchive taps the
 * home button, openCollection finds a folder in the archive grid and clicks it, and documentGrid
 * digs out the notes grid of the opened collection. Tests share the store singleton, settings and
 * the latest-dialog record of ShadowDialog, and tearDown resets statics after every test. Store
 * writes, decryption and exports finish on the data executor, so steps wait with runUntil or idle,
 * and holdDataThread blocks that executor to force an order of events.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.cocosw.bottomsheet.BottomSheet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.BaseGridAdapter;
import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DocumentItem;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.ui.InputDialog;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;

@RunWith(RobolectricTestRunner.class)
public class CollectionScreensTest {

	/**
	 * JUnit runs this after every test, also a failing one, so one test's static state cannot
	 * reach the next.
	 */
	@After
	public void tearDown() {
		resetStatics();
	}

	/**
	 * Tests and the app read this one instance, so rows the app writes are visible to queryString
	 * and the tests' own inserts reach the screens.
	 */
	private static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	/**
	 * Needs the home screen on top; blocks until ArchiveFragment is the top screen and returns it.
	 */
	private static ArchiveFragment openArchive(MainActivity activity) {
		activity.findViewById(R.id.btn_home_archive).performClick();
		return waitForTop(activity, ArchiveFragment.class);
	}

	/**
	 * Taps the toolbar menu item of the screen (normal or selection toolbar).
	 */
	private static void clickMenu(Screen screen, int id) {
		// The bar can hold more than one Toolbar (the normal one and the selection one); only a
		// visible one whose menu has the id is used, so an item on a hidden toolbar is skipped.
		ActionBarContainer bar = screen.getToolbar();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			if (child instanceof Toolbar && child.getVisibility() == View.VISIBLE
					&& ((Toolbar) child).getMenu().findItem(id) != null) {
				assertTrue(((Toolbar) child).getMenu().performIdentifierAction(id, 0));
				return;
			}
		}
		// On failure the message lists every child with its class, visibility, X rotation
		// (non-zero while a toolbar is flipping) and menu size, showing which toolbar was up.
		StringBuilder state = new StringBuilder();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			state.append(child.getClass().getSimpleName()).append(" vis=").append(child.getVisibility())
					.append(" rot=").append(child.getRotationX());
			if (child instanceof Toolbar) {
				state.append(" items=").append(((Toolbar) child).getMenu().size());
			}
			state.append("; ");
		}
		throw new AssertionError("no menu item " + id + ": " + state);
	}

	/**
	 * Types text into the latest input dialog and taps OK.
	 */
	private static InputDialog enterInput(String text) {
		// The dialog hooks its OK button once its show message has run.
		idle(50);
		// Takes whatever dialog was shown last, so this must follow directly on the action that
		// opened the input dialog; the cast fails if another dialog came after it. The dialog is
		// returned so callers can check whether it closed.
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(text);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/**
	 * Grid children exist only for laid-out rows and are indexed from the first visible position;
	 * with first visible 0, position 1 needs more than one child. Waits up to three seconds for
	 * that child.
	 */
	private static View childForPosition(GridView grid, int position) {
		runUntil(() -> grid.getChildCount() > position - grid.getFirstVisiblePosition(), 3000);
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	/**
	 * Returns the first column of the first row as text, or null for no rows; counts therefore
	 * compare against "0". The cursor is closed even when reading throws.
	 */
	private static String queryString(String sql, String... args) {
		Cursor c = store().getDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static DynamicGridView archiveGrid(MainActivity activity) {
		return (DynamicGridView) activity.findViewById(R.id.grid);
	}

	/**
	 * Builds a single-pointer event whose down time and event time are both now, dispatches it
	 * with coordinates in the view's own space and recycles it afterwards.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}

	/**
	 * Creates a collection in the store and opens it from the archive grid.
	 */
	private static CollectionFragment openNewCollection(MainActivity activity, String name) {
		// The row is written before the archive opens, so the archive grid loads it with the rest.
		Folder folder = store().createCollection(name);
		openArchive(activity);
		return openCollection(activity, folder);
	}

	/**
	 * Opens a collection that holds files; its first-visit pager hint (which ends by opening the
	 * add sheet) was seen before.
	 */
	private static CollectionFragment openFilledCollection(MainActivity activity, Folder folder) {
		// Without this flag the hint would run and end by opening the add sheet, which would then
		// be the latest dialog.
		it.ixnenex.kyms.data.SettingsManager.getInstance().setCollectionHintShown(true);
		openArchive(activity);
		return openCollection(activity, folder);
	}

	/**
	 * The archive adapter may load after the screen appears, so this waits until the folder is in
	 * it, then clicks its cell with the folder id as row id and waits for CollectionFragment.
	 */
	private static CollectionFragment openCollection(MainActivity activity, Folder folder) {
		DynamicGridView grid = archiveGrid(activity);
		runUntil(() -> indexOf(grid, folder) >= 0, 3000);
		int pos = indexOf(grid, folder);
		grid.performItemClick(childForPosition(grid, pos), pos, folder.id);
		return waitForTop(activity, CollectionFragment.class);
	}

	/**
	 * Linear search by id; -1 while the grid has no adapter yet or the folder is not listed.
	 */
	private static int indexOf(DynamicGridView grid, Folder folder) {
		if (grid.getAdapter() == null) {
			return -1;
		}
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Folder) grid.getAdapter().getItem(i)).id == folder.id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Waits up to five seconds until the latest dialog is a BottomSheet that is showing.
	 */
	private static BottomSheet waitForAddSheet() {
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		return (BottomSheet) ShadowDialog.getLatestDialog();
	}

	/**
	 * Scans the sheet's grid adapter for a MenuItem with the id and clicks its child, offset by
	 * the first visible position; throws when no item matches.
	 */
	private static void pickFromSheet(BottomSheet sheet, int itemId) {
		GridView list = findGrid(sheet.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, itemId);
				return;
			}
		}
		throw new AssertionError("no sheet item " + itemId);
	}

	/**
	 * Depth-first search in child order; returns the first GridView met, or null when the tree has
	 * none.
	 */
	private static GridView findGrid(View root) {
		if (root instanceof GridView) {
			return (GridView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				GridView g = findGrid(((ViewGroup) root).getChildAt(i));
				if (g != null) {
					return g;
				}
			}
		}
		return null;
	}

	/**
	 * Reads the third page of the pager (index 2) and that page's first child as the notes grid;
	 * this depends on the pager keeping its pages as children in page order.
	 */
	private static DynamicGridView documentGrid(CollectionFragment screen) {
		return (DynamicGridView) ((ViewGroup) ((ViewGroup) screen.getContentFrame().findViewById(R.id.pager))
				.getChildAt(2)).getChildAt(0);
	}

	/**
	 * Stores an encrypted note the way the note editor does.
	 */
	private static DocumentItem storeNote(Folder folder, String name, String text) {
		// The row is added first so the store can give the media file its path; the collection
		// directory is created before encrypting because the file is written into it.
		DocumentItem note = DocumentItem.createDocument(folder.id, name);
		store().addFiles(folder.id, java.util.Arrays.asList((MediaItem) note));
		store().getCollectionDir(folder.id).mkdirs();
		CryptoSession session = new CryptoSession();
		try {
			// The text is encrypted with the note's own key; the session is destroyed in finally
			// even when encryption throws.
			session.encryptStringToFile(note.encryptionKey, text, store().getMediaFile(note).getAbsolutePath());
		} finally {
			session.destroy();
		}
		// Records text.length() as the size, which equals the byte count for the ASCII texts these
		// tests store.
		store().updateSize(note, text.length());
		return note;
	}


	/**
	 * Opens the collection holding one note and selects the note through the toolbar's select item.
	 */
	private static CollectionFragment selectFirstDocument(MainActivity activity, Folder folder) {
		// Only the first row is selected; callers wanting more click further rows afterwards.
		CollectionFragment screen = openFilledCollection(activity, folder);
		clickMenu(screen, R.id.action_select);
		DynamicGridView docs = documentGrid(screen);
		View row = childForPosition(docs, 0);
		docs.performItemClick(row, 0, docs.getAdapter().getItemId(0));
		assertTrue(((android.widget.Checkable) row).isChecked());
		// the selection toolbar flips in
		idle(500);
		return screen;
	}

	/**
	 * Holds the data thread (where notes are decrypted and saved) until the latch is counted down,
	 * ten seconds at most.
	 */
	private static java.util.concurrent.CountDownLatch holdDataThread() {
		// The task queued here blocks its executor thread on the latch; callers count it down to
		// let the queued work go on. If nobody does, the wait times out after ten seconds, and an
		// interrupt just ends the wait.
		java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
		it.ixnenex.kyms.util.ThreadPools.DATA_EXECUTOR.execute(() -> {
			try {
				hold.await(10, java.util.concurrent.TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
		});
		return hold;
	}

	/**
	 * Starts the archive's edit mode. Frames then wait for the clock, or the endless wobble of the
	 * folders would keep the looper busy.
	 */
	private static void startEditMode(ArchiveFragment archive) {
		// Stays paused until a test unpauses it, as the drag test does before navigating.
		ShadowChoreographer.setPaused(true);
		clickMenu(archive, R.id.action_edit);
	}

	// ─── Archive ────────────────────────────────────────────────────────────

	@Test
	public void newCollectionNeedsANameIsStoredOpenedAndListed() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		ArchiveFragment archive = openArchive(activity);
		// An empty vault shows the no-collections text, which contains "+".
		assertTrue(showsText(activity.findViewById(R.id.txtNoCollections), "+"));

		clickMenu(archive, R.id.action_add);
		// Empty input keeps the dialog open and creates nothing.
		InputDialog dialog = enterInput("");
		assertTrue(dialog.isShowing());
		assertEquals(0, store().getCollectionCount());
		// Blanks pass the check but leave no name: the dialog closes without a collection.
		enterInput("   ");
		assertFalse(dialog.isShowing());
		assertEquals(0, store().getCollectionCount());

		// The blank input closed the previous dialog, so a new one is opened.
		clickMenu(archive, R.id.action_add);

		enterInput("Holidays");
		waitForTop(activity, CollectionFragment.class);
		// No WHERE is needed: exactly one collection exists at this point.
		assertEquals("Holidays", queryString("SELECT name FROM collections"));

		// The new collection is empty: after the hint its add sheet opens on its own.
		waitForAddSheet().dismiss();
		activity.onBackPressed();
		waitForTop(activity, ArchiveFragment.class);

		// Back on the archive the grid must be shown and list the one new collection.
		DynamicGridView grid = archiveGrid(activity);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Holidays", ((Folder) grid.getAdapter().getItem(0)).name);
	}

	@Test
	public void collectionIsRenamedFromEditMode() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Old name");
		ArchiveFragment archive = openArchive(activity);

		startEditMode(archive);
		// Edit mode shows per-cell edit and delete buttons after its switch, hence the wait.
		View item = childForPosition(archiveGrid(activity), 0);
		runUntil(() -> item.findViewById(R.id.collection_edit_id).getVisibility() == View.VISIBLE, 3000);
		item.findViewById(R.id.collection_edit_id).performClick();

		// The rename dialog comes pre-filled with the current name.
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		assertEquals("Old name", ((EditText) dialog.findViewById(R.id.input)).getText().toString());
		enterInput("New name");

		// The rename is stored asynchronously, so the database is polled before the in-memory copy
		// is checked.
		runUntil(() -> "New name".equals(queryString("SELECT name FROM collections WHERE _id = ?",
				String.valueOf(folder.id))), 3000);
		assertEquals("New name", store().getCollection(folder.id).name);
	}

	@Test
	public void deletedCollectionLeavesDatabaseDiskAndGrid() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Gone");
		// A note row plus an empty media file make the delete reach both tables and the collection
		// directory.
		DocumentItem note = DocumentItem.createDocument(folder.id, "note");
		store().addFiles(folder.id, java.util.Arrays.asList((MediaItem) note));
		File dir = store().getCollectionDir(folder.id);
		dir.mkdirs();
		assertTrue(store().getMediaFile(note).createNewFile());
		ArchiveFragment archive = openArchive(activity);

		startEditMode(archive);
		View item = childForPosition(archiveGrid(activity), 0);
		runUntil(() -> item.findViewById(R.id.collection_delete_id).getVisibility() == View.VISIBLE, 3000);
		item.findViewById(R.id.collection_delete_id).performClick();
		clickLatestDialog(Dialog.BUTTON_POSITIVE);

		// All three must hold within five seconds: no collection rows, no file rows, no directory.
		runUntil(() -> queryString("SELECT COUNT(*) FROM collections").equals("0")
				&& queryString("SELECT COUNT(*) FROM files").equals("0") && !dir.exists(), 5000);
		assertEquals(0, archiveGrid(activity).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoCollections).getVisibility());
	}

	@Test
	public void collectionsDeletedOneAfterAnotherLeaveTheRestInOrder() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		store().createCollection("A");
		store().createCollection("B");
		Folder last = store().createCollection("C");
		startEditMode(openArchive(activity));
		// Deletes the cell at position 0 twice; left is the expected child count after each
		// delete, three cells becoming two, then one.
		for (int left : new int[] { 2, 1 }) {
			View item = childForPosition(archiveGrid(activity), 0);
			runUntil(() -> item.findViewById(R.id.collection_delete_id).getVisibility() == View.VISIBLE, 3000);
			item.findViewById(R.id.collection_delete_id).performClick();
			clickLatestDialog(Dialog.BUTTON_POSITIVE);
			runUntil(() -> archiveGrid(activity).getChildCount() == left, 5000);
		}
		drainData();
		// With A and B gone, C is the only collection left and its stored position must be 0.
		assertEquals("0", queryString("SELECT position FROM collections WHERE _id = ?", String.valueOf(last.id)));
	}

	@Test
	public void draggingACollectionStoresTheNewOrder() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder first = store().createCollection("First");
		Folder second = store().createCollection("Second");
		ArchiveFragment archive = openArchive(activity);

		startEditMode(archive);
		DynamicGridView grid = archiveGrid(activity);
		View from = childForPosition(grid, 0);
		View to = childForPosition(grid, 1);
		// Centres of the first and second cells in grid coordinates.
		float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
		float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
		touch(grid, MotionEvent.ACTION_DOWN, x0, y0);
		// Holding the press for 300 ms before moving lets the grid take it as the start of a drag.
		idle(300);
		// Five moves of one fifth each; the fifth lands on the target centre, where the finger
		// lifts.
		for (int i = 1; i <= 5; i++) {
			touch(grid, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
			idle(50);
		}
		touch(grid, MotionEvent.ACTION_UP, x1, y1);

		// The swap is stored as positions: Second becomes 0 and First becomes 1.
		runUntil(() -> "0".equals(queryString("SELECT position FROM collections WHERE _id = ?",
				String.valueOf(second.id))), 5000);
		assertEquals("1", queryString("SELECT position FROM collections WHERE _id = ?", String.valueOf(first.id)));
		assertEquals("Second", ((Folder) grid.getAdapter().getItem(0)).name);

		// Home and back to the Archive, without a lock: the new order stays.
		ShadowChoreographer.setPaused(false);
		activity.onBackPressed();
		idle(300);
		// Home is awaited only after the second back press; then the archive is reopened to check
		// the order is reloaded.
		activity.onBackPressed();
		waitForTop(activity, HomeState.class);
		openArchive(activity);
		assertEquals("Second", ((Folder) archiveGrid(activity).getAdapter().getItem(0)).name);
	}

	// ─── Collection ─────────────────────────────────────────────────────────

	@Test
	public void collectionShowsItsItemsOnThreePagesAndIgnoresOtherCollections() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Mixed");
		Folder other = store().createCollection("Other");
		// Three three-byte files in the cache dir, each added on its own; the three pages must
		// each show exactly one item.
		File src = activity.getCacheDir();
		String[] names = { "photo.jpg", "clip.mp4", "readme.txt" };
		for (String n : names) {
			File f = new File(src, n);
			java.nio.file.Files.write(f.toPath(), new byte[] { 1, 2, 3 });
			store().addFiles(folder.id, java.util.Arrays.asList(MediaItem.createFromFile(folder.id, f, false)));
		}
		openArchive(activity);
		CollectionFragment screen = openCollection(activity, folder);

		ViewGroup pager = (ViewGroup) screen.getContentFrame().findViewById(R.id.pager);
		assertEquals(3, pager.getChildCount());
		for (int i = 0; i < 3; i++) {
			DynamicGridView grid = (DynamicGridView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
			assertEquals(View.VISIBLE, grid.getVisibility());
			assertEquals(1, ((BaseGridAdapter) grid.getAdapter()).getItemCount());
		}

		// A file stored into another collection stays out of this grid; one stored here shows.
		File more = new File(src, "more.txt");
		java.nio.file.Files.write(more.toPath(), new byte[] { 4 });
		store().addFiles(other.id, java.util.Arrays.asList(MediaItem.createFromFile(other.id, more, false)));
		// A short idle lets any store change reach the open screen before the counts are read.
		idle(200);
		assertEquals(1, ((BaseGridAdapter) documentGrid(screen).getAdapter()).getItemCount());
		store().addFiles(folder.id, java.util.Arrays.asList(MediaItem.createFromFile(folder.id, more, false)));
		idle(200);
		assertEquals(2, ((BaseGridAdapter) documentGrid(screen).getAdapter()).getItemCount());
	}

	@Test
	public void textNoteIsWrittenEncryptedAndReadBack() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment screen = openNewCollection(activity, "Notes");
		// A new collection is empty, so its add sheet opens by itself; the text-file entry asks
		// for the note's name.
		pickFromSheet(waitForAddSheet(), R.id.addmedia_txtfile);
		enterInput("diary");

		CollectionTextEditorState editor = waitForTop(activity, CollectionTextEditorState.class);
		// The editor's scroll view shows only once the editor is ready for input.
		runUntil(() -> activity.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE, 5000);
		((EditText) activity.findViewById(R.id.editor)).setText("secret words");
		clickMenu(editor, R.id.action_save);
		// Saving asks for confirmation through a dialog.
		clickLatestDialog(Dialog.BUTTON_POSITIVE);

		List<MediaItem> files = store().getFiles(screen.collectionId);
		assertEquals(1, files.size());
		MediaItem note = files.get(0);
		File file = store().getMediaFile(note);
		// "secret words" has 12 characters, so a stored size of "12" shows the save finished along
		// with a non-empty file.
		runUntil(() -> file.length() > 0 && "12".equals(queryString("SELECT size FROM files WHERE _id = ?",
				String.valueOf(note.id))), 5000);
		// ISO-8859-1 maps every byte to one character, so any content decodes and the search sees
		// the raw bytes.
		assertFalse(new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("secret"));
		CryptoSession session = new CryptoSession();
		try {
			assertEquals("secret words", session.decryptFileToString(note.encryptionKey, file.getAbsolutePath()));
		} finally {
			session.destroy();
		}

		// Leaving and opening the note again shows the stored text.
		activity.onBackPressed();
		waitForTop(activity, CollectionFragment.class);
		DynamicGridView docs = documentGrid(screen);
		// Until the text has come the editor stays hidden, as text typed into it would be overwritten.
		java.util.concurrent.CountDownLatch hold = holdDataThread();
		docs.performItemClick(childForPosition(docs, 0), 0, note.id);
		waitForTop(activity, CollectionTextEditorState.class);
		// With the data thread held, half a second passes and the editor must still be hidden.
		idle(500);
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.scrollview).getVisibility());
		hold.countDown();
		runUntil(() -> activity.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE, 5000);
		assertEquals("secret words", ((EditText) activity.findViewById(R.id.editor)).getText().toString());
	}

	@Test
	public void noteSavedOrOpenedAsTheAppClosesLetsTheVaultClose() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "hint");
		MainActivity activity = controller.get();
		Folder folder = store().createCollection("Docs");
		DocumentItem note = storeNote(folder, "draft", "text");
		DynamicGridView docs = documentGrid(openFilledCollection(activity, folder));
		docs.performItemClick(childForPosition(docs, 0), 0, note.id);
		CollectionTextEditorState editor = waitForTop(activity, CollectionTextEditorState.class);
		runUntil(() -> activity.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE, 5000);
		((EditText) activity.findViewById(R.id.editor)).setText("more text");

		// The save ends after the app was closed.
		java.util.concurrent.CountDownLatch hold = holdDataThread();
		clickMenu(editor, R.id.action_save);
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		// The held save is released only after the app closed; the vault must still close, shown
		// by the database going null.
		closeApp(controller);
		hold.countDown();
		runUntil(() -> store().getDatabase() == null, 5000);

		// Likewise a note whose text comes after the app was closed.
		controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		unlock("1234");
		docs = documentGrid(openFilledCollection(controller.get(), folder));
		hold = holdDataThread();
		docs.performItemClick(childForPosition(docs, 0), 0, note.id);
		waitForTop(controller.get(), CollectionTextEditorState.class);
		closeApp(controller);
		hold.countDown();
		runUntil(() -> store().getDatabase() == null, 5000);
	}

	@Test
	public void documentIsRenamedFromItsRowButton() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Docs");
		DocumentItem note = storeNote(folder, "draft", "text");
		CollectionFragment screen = openFilledCollection(activity, folder);

		ViewGroup row = (ViewGroup) childForPosition(documentGrid(screen), 0);
		// The row's first child is the button that opens the item menu.
		row.getChildAt(0).performClick();
		android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		idle(50);
		// The first menu entry leads to the rename input dialog.
		menu.getListView().performItemClick(null, 0, 0);
		InputDialog dialog = enterInput("final");

		assertFalse(dialog.isShowing());
		runUntil(() -> "final".equals(queryString("SELECT name FROM files WHERE _id = ?", String.valueOf(note.id))), 3000);
	}

	@Test
	public void longPressSelectsAndDeleteRemovesTheItem() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Docs");
		DocumentItem note = storeNote(folder, "old", "bye");
		File file = store().getMediaFile(note);
		CollectionFragment screen = openFilledCollection(activity, folder);

		DynamicGridView docs = documentGrid(screen);
		View row = childForPosition(docs, 0);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		touch(docs, MotionEvent.ACTION_DOWN, x, y);
		// 800 ms is longer than the platform's default long-press timeout, so the press counts as
		// a long press.
		idle(800);
		touch(docs, MotionEvent.ACTION_UP, x, y);
		idle(500);
		assertTrue(((android.widget.Checkable) row).isChecked());
		// With no other collection there is nowhere to move or copy to.
		assertFalse(screen.getToolbar().findMenuItem(R.id.action_movecopymedia).isEnabled());

		clickMenu(screen, R.id.action_delete);
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		// Both the row and the encrypted file must be gone; the grid adapter empties afterwards.
		runUntil(() -> "0".equals(queryString("SELECT COUNT(*) FROM files")) && !file.exists(), 5000);
		runUntil(() -> ((BaseGridAdapter) docs.getAdapter()).getItemCount() == 0, 3000);
	}

	@Test
	public void failedImportIsRetriedAndCannotBeExportedMeanwhile() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Docs");
		DocumentItem note = storeNote(folder, "broken", "x");
		// The note is marked as a failed import before the screen opens.
		store().updateStatus(note, it.ixnenex.kyms.data.ImportStatus.ERROR);
		CollectionFragment screen = openFilledCollection(activity, folder);
		DynamicGridView docs = documentGrid(screen);

		// Clicking a failed item offers a retry; accepting it must set the status to 0.
		docs.performItemClick(childForPosition(docs, 0), 0, note.id);
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		runUntil(() -> "0".equals(queryString("SELECT status FROM files WHERE _id = ?", String.valueOf(note.id))), 3000);

		// An item that is not imported yet can be selected but not exported.
		clickMenu(screen, R.id.action_select);
		docs.performItemClick(childForPosition(docs, 0), 0, note.id);
		assertTrue(screen.getToolbar().findMenuItem(R.id.action_delete).isEnabled());
		assertFalse(screen.getToolbar().findMenuItem(R.id.action_export).isEnabled());
	}




	@Test
	public void exportNeedsFreeSpaceAndWritesThePlainFile() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Docs");
		storeNote(folder, "plan", "step one");
		CollectionFragment screen = selectFirstDocument(activity, folder);
		// No free space is registered for the target yet, so export must stop with a toast and
		// start no batch.
		File target = android.os.Environment.getExternalStorageDirectory();
		target.mkdirs();

		clickMenu(screen, R.id.action_export);
		idle(100);
		Dialog chooser = ((android.app.DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("CollectionExportDirectoryChooser")).getDialog();
		chooser.findViewById(R.id.btnConfirm).performClick();
		idle(100);
		assertEquals(activity.getString(R.string.not_enough_space_to_export),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertNull(store().getBatch());

		// Registers 100000 blocks in total, free and available for the target, enough room for the
		// small note.
		org.robolectric.shadows.ShadowStatFs.registerStats(target, 100000, 100000, 100000);
		clickMenu(screen, R.id.action_export);
		idle(100);
		chooser = ((android.app.DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("CollectionExportDirectoryChooser")).getDialog();
		chooser.findViewById(R.id.btnConfirm).performClick();
		// The export writes the decrypted text under the note's name plus ".txt"; no batch left
		// means the export ended.
		File out = new File(target, "plan.txt");
		runUntil(() -> out.exists() && store().getBatch() == null, 5000);
		assertEquals("step one", new String(java.nio.file.Files.readAllBytes(out.toPath()), "UTF-8"));
	}

	@Test
	public void exportCancelledDuringTheFirstFileWritesNoMoreFiles() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Docs");
		DocumentItem first = storeNote(folder, "plan", "step one");
		storeNote(folder, "list", "milk");
		File target = android.os.Environment.getExternalStorageDirectory();
		target.mkdirs();
		org.robolectric.shadows.ShadowStatFs.registerStats(target, 100000, 100000, 100000);
		CollectionFragment screen = selectFirstDocument(activity, folder);
		DynamicGridView docs = documentGrid(screen);
		// The second note is added to the selection, so the export has two files.
		docs.performItemClick(childForPosition(docs, 1), 1, docs.getAdapter().getItemId(1));
		// The data thread waits after the first file until the user has tapped cancel.
		java.util.concurrent.CountDownLatch cancelled = new java.util.concurrent.CountDownLatch(1);
		// The listener is called after each exported item; at 100 percent of the first note it
		// blocks until the cancel was tapped.
		store().addListener(new it.ixnenex.kyms.data.DataListenerAdapter() {
			@Override
			public void onItemRemovedAt(MediaItem item, int progress) {
				try {
					if (item.id == first.id && progress == 100) {
						cancelled.await(10, java.util.concurrent.TimeUnit.SECONDS);
					}
				} catch (InterruptedException ignored) {
				}
			}
		});

		clickMenu(screen, R.id.action_export);
		idle(100);
		((android.app.DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("CollectionExportDirectoryChooser")).getDialog()
				.findViewById(R.id.btnConfirm).performClick();
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof it.ixnenex.kyms.ui.ExportProgressDialog, 5000);
		// The progress dialog's negative button cancels; the listener is released only after that.
		clickLatestDialog(Dialog.BUTTON_NEGATIVE);
		cancelled.countDown();
		runUntil(() -> store().getBatch() == null, 5000);
		// The first file was written before the cancel, the second never.
		assertTrue(new File(target, "plan.txt").exists());
		assertFalse(new File(target, "list.txt").exists());
	}

	@Test
	public void sharedNoteIsReadThroughTheProviderUntilRevoked() throws Exception {
		ActivityController<MainActivity> controller = setupVault("1234", null, "hint");
		MainActivity activity = controller.get();
		Folder folder = store().createCollection("Docs");
		storeNote(folder, "card", "hello there");
		CollectionFragment screen = selectFirstDocument(activity, folder);
		// A made-up receiving app that accepts text/plain sends, so the share list has an entry to
		// pick.
		android.content.pm.ResolveInfo target = new android.content.pm.ResolveInfo();
		target.activityInfo = new android.content.pm.ActivityInfo();
		target.activityInfo.packageName = "com.example.reader";
		target.activityInfo.name = "com.example.reader.Receive";
		target.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		target.activityInfo.applicationInfo.packageName = "com.example.reader";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain"), target);

		clickMenu(screen, R.id.action_share);
		android.app.AlertDialog sheet = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		sheet.getListView().performItemClick(null, 0, 0);

		android.content.Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.reader", sent.getComponent().getPackageName());
		android.net.Uri uri = sent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
		// The shared stream must come through the app's own file provider, not as a plain file.
		assertEquals("it.ixnenex.kyms.fileprovider", uri.getAuthority());
		// Robolectric's pipe is a file the provider fills from its own thread: read until all came.
		// The read end is left open: closing it reflects into java.io, which JDK 17 keeps closed here.
		java.io.InputStream in = activity.getContentResolver().openInputStream(uri);
		java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[256];
		runUntil(() -> {
			try {
				for (int n; (n = in.read(buf)) > 0; ) {
					read.write(buf, 0, n);
				}
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			// "hello there" is 11 bytes, so reading stops once all of them arrived.
			return read.size() >= 11;
		}, 3000);
		assertEquals("hello there", read.toString("UTF-8"));
		// An item that is gone by the time it is opened does not hold the vault open.
		try {
			// Item id 999 was never stored in this collection, so opening it must fail with
			// FileNotFoundException.
			activity.getContentResolver().openInputStream(uri.buildUpon().path(folder.id + "/999").build());
			fail();
		} catch (java.io.FileNotFoundException expected) {
		}

		// The read grant is revoked once the provider has been idle for five minutes (counted from
		// the end of the copy on the provider's thread).
		it.ixnenex.kyms.data.DelayedTaskRunner runner = it.ixnenex.kyms.data.DelayedTaskRunner.getInstance();
		assertTrue(runner.hasPendingTask());
		// Advances the clock a minute at a time, for at most ten minutes, with short real sleeps
		// so the provider's thread can run; stops as soon as no task is pending.
		for (int minutes = 0; minutes < 10 && runner.hasPendingTask(); minutes++) {
			idle(60 * 1000);
			Thread.sleep(20);
		}
		assertFalse(runner.hasPendingTask());
		// The app locked meanwhile; with the share over, the vault closes.
		assertNotNull(lockScreen());
		runUntil(() -> store().getDatabase() == null, 5000);
	}

	/**
	 * The device's media store as far as the platform asks it when a file is handed to the camera:
	 * a scan hands the file back, and it knows no media.
	 */
	public static class EmptyMediaStore extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			// Answers every call with the arg path as a file Uri under EXTRA_STREAM; the other
			// methods return null or 0, so queries find no media.
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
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
		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoAndVideoLandEncryptedAfterTheUnlock() throws Exception {
		// Registered under the media store authority so the platform's calls during capture reach
		// EmptyMediaStore.
		org.robolectric.Robolectric.setupContentProvider(EmptyMediaStore.class, android.provider.MediaStore.AUTHORITY);
		ActivityController<MainActivity> controller = setupVault("1234", null, "hint");
		MainActivity activity = controller.get();
		CollectionFragment screen = openNewCollection(activity, "Camera");

		// On the free licence the app locks on the way to the camera; each capture is taken in at
		// the unlock that follows.
		File photo = capture(controller, waitForAddSheet(), R.id.addmedia_takephoto);
		runUntil(() -> store().getFiles(screen.collectionId).size() == 1, 5000);
		// The add button reopens the add sheet for the second capture.
		findViewWithText(screen.getDisplayView(), activity.getString(R.string.ADD_MEDIA)).performClick();
		File video = capture(controller, waitForAddSheet(), R.id.addmedia_recordvideo);
		runUntil(() -> store().getFiles(screen.collectionId).size() == 2, 5000);

		// First every row must reach status 0; after runImports every row must be at status 2 and
		// both plain captures must be deleted.
		runUntil(() -> "0".equals(queryString("SELECT MAX(status) FROM files")), 10000);
		runImports();
		assertEquals("2", queryString("SELECT MIN(status) FROM files"));
		assertFalse(photo.exists());
		assertFalse(video.exists());
	}

	@Test
	public void adFreeCaptureLandsAtOnceWithoutALock() throws Exception {
		org.robolectric.Robolectric.setupContentProvider(EmptyMediaStore.class, android.provider.MediaStore.AUTHORITY);
		// Test-only: store the paid status the way a verified purchase does; the next start reads it.
		ActivityController<MainActivity> first = setupVault("1234", null, "hint");
		// The paid status is stored in the first run and read by the second start below.
		first.get().sas(0);
		closeApp(first);
		ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		unlock("1234");
		// Waits until the licence status read at start is 0; the capture then needs no unlock.
		runUntil(() -> ActivationChecker.getLicenseStatus() == 0, 5000);
		CollectionFragment screen = openNewCollection(controller.get(), "Camera");

		capture(controller, waitForAddSheet(), R.id.addmedia_takephoto);
		runUntil(() -> store().getFiles(screen.collectionId).size() == 1, 5000);
	}

	/**
	 * Picks a camera item from the add sheet and plays the camera app: it writes the output file
	 * and answers while the app is stopped. Then unlocks, when the app locked.
	 */
	private static File capture(ActivityController<MainActivity> controller, BottomSheet sheet, int itemId) throws Exception {
		MainActivity activity = controller.get();
		pickFromSheet(sheet, itemId);
		// The camera request carries the output Uri where the captured file must be written.
		android.content.Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		android.net.Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		File shot = new File(output.getPath());
		// A 64 by 48 bitmap compressed as JPEG at quality 90 gives a real image file for both
		// photo and video entries.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
		try (java.io.FileOutputStream os = new java.io.FileOutputStream(shot)) {
			bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
		}
		// The activity is stopped before the result arrives and restarted after it, as when
		// returning from another app.
		controller.pause().stop();
		shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new android.content.Intent());
		controller.restart().resume();
		// Unlocks only when the app locked on the way out; otherwise the vault is still open.
		if (!KymsApp.getInstance().getActive()) {
			unlock("1234");
		}
		return shot;
	}
}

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

	@After
	public void tearDown() {
		resetStatics();
	}

	private static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	private static Screen top(MainActivity activity) {
		return activity.getCurrentScreen().getTopChild();
	}

	private static <T extends Screen> T waitForTop(final MainActivity activity, final Class<T> cls) {
		runUntil(() -> cls.isInstance(top(activity)) && !top(activity).isHidden(), 5000);
		return cls.cast(top(activity));
	}

	private static ArchiveFragment openArchive(MainActivity activity) {
		activity.findViewById(R.id.btn_home_archive).performClick();
		return waitForTop(activity, ArchiveFragment.class);
	}

	/**
	 * Taps the toolbar menu item of the screen (normal or selection toolbar).
	 */
	private static void clickMenu(Screen screen, int id) {
		ActionBarContainer bar = screen.getToolbar();
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			if (child instanceof Toolbar && child.getVisibility() == View.VISIBLE
					&& ((Toolbar) child).getMenu().findItem(id) != null) {
				assertTrue(((Toolbar) child).getMenu().performIdentifierAction(id, 0));
				return;
			}
		}
		throw new AssertionError("no menu item " + id);
	}

	/**
	 * Types text into the latest input dialog and taps OK.
	 */
	private static InputDialog enterInput(String text) {
		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input)).setText(text);
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private static View childForPosition(GridView grid, int position) {
		runUntil(() -> grid.getChildCount() > position - grid.getFirstVisiblePosition(), 3000);
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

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
		Folder folder = store().createCollection(name);
		openArchive(activity);
		return openCollection(activity, folder);
	}

	private static CollectionFragment openCollection(MainActivity activity, Folder folder) {
		DynamicGridView grid = archiveGrid(activity);
		int pos = grid.getAdapter() == null ? -1 : indexOf(grid, folder);
		runUntil(() -> indexOf(grid, folder) >= 0, 3000);
		pos = indexOf(grid, folder);
		grid.performItemClick(childForPosition(grid, pos), pos, folder.id);
		return waitForTop(activity, CollectionFragment.class);
	}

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

	private static BottomSheet waitForAddSheet() {
		runUntil(() -> ShadowDialog.getLatestDialog() instanceof BottomSheet
				&& ShadowDialog.getLatestDialog().isShowing(), 5000);
		return (BottomSheet) ShadowDialog.getLatestDialog();
	}

	private static void pickFromSheet(BottomSheet sheet, int itemId) {
		GridView list = findGrid(sheet.getWindow().getDecorView());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItemId(i) == itemId) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, itemId);
				return;
			}
		}
		throw new AssertionError("no sheet item " + itemId);
	}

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

	private static DynamicGridView documentGrid(CollectionFragment screen) {
		return (DynamicGridView) ((ViewGroup) ((ViewGroup) screen.getContentFrame().findViewById(R.id.pager))
				.getChildAt(2)).getChildAt(0);
	}

	// ─── Archive ────────────────────────────────────────────────────────────

	@Test
	public void newCollectionNeedsANameIsStoredOpenedAndListed() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		ArchiveFragment archive = openArchive(activity);
		assertTrue(showsText(activity.findViewById(R.id.txtNoCollections), "+"));

		clickMenu(archive, R.id.action_add);
		InputDialog dialog = enterInput("");
		assertTrue(dialog.isShowing());
		assertEquals(0, store().getCollectionCount());

		enterInput("Holidays");
		waitForTop(activity, CollectionFragment.class);
		assertEquals("Holidays", queryString("SELECT name FROM collections"));

		// The new collection is empty: after the hint its add sheet opens on its own.
		waitForAddSheet().dismiss();
		activity.onBackPressed();
		waitForTop(activity, ArchiveFragment.class);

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

		clickMenu(archive, R.id.action_edit);
		View item = childForPosition(archiveGrid(activity), 0);
		runUntil(() -> item.findViewById(R.id.collection_edit_id).getVisibility() == View.VISIBLE, 3000);
		item.findViewById(R.id.collection_edit_id).performClick();

		InputDialog dialog = (InputDialog) ShadowDialog.getLatestDialog();
		assertEquals("Old name", ((EditText) dialog.findViewById(R.id.input)).getText().toString());
		enterInput("New name");

		runUntil(() -> "New name".equals(queryString("SELECT name FROM collections WHERE _id = ?",
				String.valueOf(folder.id))), 3000);
		assertEquals("New name", store().getCollection(folder.id).name);
	}

	@Test
	public void deletedCollectionLeavesDatabaseDiskAndGrid() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Gone");
		DocumentItem note = DocumentItem.createDocument(folder.id, "note");
		store().addFiles(folder.id, java.util.Arrays.asList((MediaItem) note));
		File dir = store().getCollectionDir(folder.id);
		dir.mkdirs();
		assertTrue(store().getMediaFile(note).createNewFile());
		ArchiveFragment archive = openArchive(activity);

		clickMenu(archive, R.id.action_edit);
		View item = childForPosition(archiveGrid(activity), 0);
		runUntil(() -> item.findViewById(R.id.collection_delete_id).getVisibility() == View.VISIBLE, 3000);
		item.findViewById(R.id.collection_delete_id).performClick();
		clickLatestDialog(Dialog.BUTTON_POSITIVE);

		runUntil(() -> queryString("SELECT COUNT(*) FROM collections").equals("0")
				&& queryString("SELECT COUNT(*) FROM files").equals("0") && !dir.exists(), 5000);
		assertEquals(0, archiveGrid(activity).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.txtNoCollections).getVisibility());
	}

	@Test
	public void draggingACollectionStoresTheNewOrder() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder first = store().createCollection("First");
		Folder second = store().createCollection("Second");
		ArchiveFragment archive = openArchive(activity);

		clickMenu(archive, R.id.action_edit);
		DynamicGridView grid = archiveGrid(activity);
		View from = childForPosition(grid, 0);
		View to = childForPosition(grid, 1);
		float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
		float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
		touch(grid, MotionEvent.ACTION_DOWN, x0, y0);
		idle(300);
		for (int i = 1; i <= 5; i++) {
			touch(grid, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
			idle(50);
		}
		touch(grid, MotionEvent.ACTION_UP, x1, y1);

		runUntil(() -> "0".equals(queryString("SELECT position FROM collections WHERE _id = ?",
				String.valueOf(second.id))), 5000);
		assertEquals("1", queryString("SELECT position FROM collections WHERE _id = ?", String.valueOf(first.id)));
		assertEquals("Second", ((Folder) grid.getAdapter().getItem(0)).name);
	}

	// ─── Collection ─────────────────────────────────────────────────────────

	@Test
	public void collectionShowsItsItemsOnThreePagesAndIgnoresOtherCollections() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = store().createCollection("Mixed");
		Folder other = store().createCollection("Other");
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
		pickFromSheet(waitForAddSheet(), R.id.addmedia_txtfile);
		enterInput("diary");

		CollectionTextEditorState editor = waitForTop(activity, CollectionTextEditorState.class);
		runUntil(() -> activity.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE, 5000);
		((EditText) activity.findViewById(R.id.editor)).setText("secret words");
		clickMenu(editor, R.id.action_save);
		clickLatestDialog(Dialog.BUTTON_POSITIVE);

		List<MediaItem> files = store().getFiles(screen.collectionId);
		assertEquals(1, files.size());
		MediaItem note = files.get(0);
		File file = store().getMediaFile(note);
		runUntil(() -> file.length() > 0 && "12".equals(queryString("SELECT size FROM files WHERE _id = ?",
				String.valueOf(note.id))), 5000);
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
		docs.performItemClick(childForPosition(docs, 0), 0, note.id);
		waitForTop(activity, CollectionTextEditorState.class);
		runUntil(() -> activity.findViewById(R.id.scrollview).getVisibility() == View.VISIBLE, 5000);
		assertEquals("secret words", ((EditText) activity.findViewById(R.id.editor)).getText().toString());
	}
}

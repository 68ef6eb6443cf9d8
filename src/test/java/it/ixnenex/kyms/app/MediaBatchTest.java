/*
 * Robolectric tests of batch actions on a collection screen: selecting cells in the grids, copying
 * or moving the selection to another collection through the chooser, and reordering notes by
 * dragging. albumWithPhotoAndNote builds the shared state: device files published to the media
 * store, a PIN-only vault, an empty collection named Other, and an open collection named Album
 * whose imports have been run. The UI is driven through selectFirst, chooseTarget and touch. The
 * results are checked in the files table with raw SQL and by decrypting vault files. The app and
 * activity fields are set by that setup and closed in tearDown before the statics are reset.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.FilePickerAdapter;
import it.ixnenex.kyms.adapter.ImportAdapter;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.MediaType;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;

@RunWith(RobolectricTestRunner.class)
public class MediaBatchTest {

	/**
	 * Set by albumWithPhotoAndNote and closed by tearDown.
	 */
	private ActivityController<MainActivity> app;
	private MainActivity activity;
	/**
	 * The device originals, kept so that decrypted vault copies can be compared with them.
	 */
	private File photo;
	private File note;

	@After
	public void tearDown() {
		closeApp(app);
		resetStatics();
	}

	private static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	/**
	 * Vault with an empty collection "Other" and an open collection "Album" holding an imported
	 * photo and one or two text notes.
	 */
	private CollectionFragment albumWithPhotoAndNote(boolean secondNote) {
		photo = writeJpeg("DCIM/Camera/IMG_0100.jpg", 320, 240);
		note = writeText("Documents/plan.txt", "day 1: museum");
		if (secondNote) {
			installMediaStore(photo, note, writeText("Documents/packing.txt", "boots"));
		} else {
			installMediaStore(photo, note);
		}
		app = setupVault("1234", null, "hint");
		activity = app.get();
		createCollection(activity, "Other");
		// Going back to the archive first means Album is created from the archive like Other was.
		activity.onBackPressed();
		waitForTop(activity, ArchiveFragment.class);
		CollectionFragment album = createCollection(activity, "Album");
		importWithFilePicker(activity, false, 0, 2);
		// runImports lets the queued imports finish, so each item has its encrypted file before a
		// test selects it.
		runImports();
		return album;
	}

	/**
	 * A collection screen holds several grids. In these tests, the photo's cell is in the
	 * ImportAdapter grid and the notes are in the FilePickerAdapter grid.
	 */
	private static DynamicGridView grid(CollectionFragment screen, Class<?> adapterType) {
		for (DynamicGridView g : findViews(screen.getDisplayView(), DynamicGridView.class)) {
			if (adapterType.isInstance(g.getAdapter())) {
				return g;
			}
		}
		throw new AssertionError("no grid for " + adapterType);
	}

	/**
	 * Enters selection mode from the toolbar and taps the first cell of each given grid.
	 */
	private static void selectFirst(CollectionFragment screen, DynamicGridView... grids) {
		clickMenuItem(screen, R.id.action_select);
		for (final DynamicGridView g : grids) {
			// A grid gets its cells only after layout, so each grid is polled before its first
			// cell is clicked.
			runUntil(() -> g.getChildCount() > 0, 3000);
			g.performItemClick(g.getChildAt(0), 0, g.getItemIdAtPosition(0));
		}
		idle(100);
	}

	private static void waitForBatch() {
		// A null batch means no batch is running. After that, pending data work is drained and the
		// UI is given time to refresh.
		runUntil(() -> store().getBatch() == null, 10000);
		drainData();
		idle(300);
	}

	private static Folder collection(String name) {
		for (Folder f : store().getCollections()) {
			if (f.name.equals(name)) {
				return f;
			}
		}
		throw new AssertionError("no collection " + name);
	}

	private static long storedLong(String sql, long id) {
		Cursor c = store().getDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
		try {
			// -1 stands for no row, so a missing item fails the equality checks instead of
			// throwing.
			return c.moveToFirst() ? c.getLong(0) : -1;
		} finally {
			c.close();
		}
	}

	private static MediaItem ofType(List<MediaItem> items, MediaType type) {
		for (MediaItem item : items) {
			if (item.type == type) {
				return item;
			}
		}
		throw new AssertionError("no " + type);
	}

	/**
	 * Picks the target collection in the chooser, with the copy/move toggle as given.
	 */
	private void chooseTarget(CollectionFragment screen, String target, boolean copy) {
		clickMenuItem(screen, R.id.action_movecopymedia);
		CollectionChooserFragment chooser = waitForTop(activity, CollectionChooserFragment.class);
		View decor = activity.getWindow().getDecorView();
		// The copy/move toggle is found by its label text.
		findViewWithText(decor, activity.getString(copy ? R.string.COPY : R.string.MOVE)).performClick();
		final ListView list = (ListView) chooser.getDisplayView().findViewById(R.id.list);
		runUntil(() -> list.getChildCount() > 0, 3000);
		for (int i = 0; i < list.getCount(); i++) {
			if (((Folder) list.getItemAtPosition(i)).name.equals(target)) {
				// getChildAt counts only visible rows, so the adapter index is shifted by the
				// first visible position. For example, with the first visible position at 3, item
				// 5 is child 2.
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
			}
		}
		// The chooser closes back to the collection. The results are read only after the screen is
		// shown again and the batch has ended.
		runUntil(() -> topScreen(activity) == screen && !screen.isHidden(), 5000);
		waitForBatch();
	}

	@Test
	public void selectedPhotoAndNoteAreCopiedThenMovedToAnotherCollection() {
		CollectionFragment album = albumWithPhotoAndNote(false);
		long albumId = collection("Album").id;
		long otherId = collection("Other").id;
		selectFirst(album, grid(album, ImportAdapter.class), grid(album, FilePickerAdapter.class));

		chooseTarget(album, "Other", true);
		List<MediaItem> copies = store().getFiles(otherId);
		// Copying fills Other with two items and leaves both in Album.
		assertEquals(2, copies.size());
		assertEquals(2, store().getFiles(albumId).size());
		for (MediaItem copy : copies) {
			assertEquals(otherId, storedLong("SELECT collection_id FROM files WHERE _id = ?", copy.id));
			byte[] plain = copy.type == MediaType.IMAGE ? readBytes(photo) : readBytes(note);
			// Each copy is checked to point at Other in the database and to decrypt to its
			// original, with the type choosing which original.
			assertArrayEquals(plain, decryptVaultFile(copy, store().getMediaFile(copy)));
		}
		// The note has no screennail and is copied all the same.
		assertFalse(store().getScreenNail(ofType(copies, MediaType.DOCUMENT)).exists());
		assertTrue(store().getScreenNail(ofType(copies, MediaType.IMAGE)).exists());

		MediaItem movedPhoto = ofType(store().getFiles(albumId), MediaType.IMAGE);
		// The encrypted file is taken before the move, so its removal can be checked afterwards.
		File oldFile = store().getMediaFile(movedPhoto);
		selectFirst(album, grid(album, ImportAdapter.class), grid(album, FilePickerAdapter.class));
		chooseTarget(album, "Other", false);
		assertEquals(0, store().getFiles(albumId).size());
		// Moving empties Album, and Other then holds 4 items: the 2 copies and the 2 moved items.
		assertEquals(4, store().getFiles(otherId).size());
		assertEquals(otherId, storedLong("SELECT collection_id FROM files WHERE _id = ?", movedPhoto.id));
		// Positions in the target run on per type: the moved photo follows the copied one.
		assertEquals(1, storedLong("SELECT position FROM files WHERE _id = ?", movedPhoto.id));
		// The moved photo's old encrypted file is gone, and it decrypts from its new place.
		assertFalse(oldFile.exists());
		MediaItem moved = store().getFile(otherId, movedPhoto.id);
		assertArrayEquals(readBytes(photo), decryptVaultFile(moved, store().getMediaFile(moved)));
	}


	@Test
	public void draggedNoteChangesOnlyPositionsOfItsCollectionAndType() {
		CollectionFragment album = albumWithPhotoAndNote(true);
		long albumId = collection("Album").id;
		long otherId = collection("Other").id;
		// The other collection gets copies of both notes, at the same positions.
		findViews(album.getDisplayView(), ViewPager.class).get(0).setCurrentItem(2, false);
		idle(300);
		clickMenuItem(album, R.id.action_select);
		final DynamicGridView notes = grid(album, FilePickerAdapter.class);
		runUntil(() -> notes.getChildCount() == 2, 3000);
		notes.performItemClick(notes.getChildAt(0), 0, notes.getItemIdAtPosition(0));
		notes.performItemClick(notes.getChildAt(1), 1, notes.getItemIdAtPosition(1));
		// Both notes are copied to Other first, so the drag can be shown not to touch the copies'
		// positions.
		chooseTarget(album, "Other", true);
		// A snapshot of Other's items with their index values before the drag.
		List<MediaItem> otherBefore = store().getFiles(otherId);

		clickMenuItem(album, R.id.action_select);
		final DynamicGridView docs = grid(album, FilePickerAdapter.class);
		runUntil(() -> docs.getChildCount() == 2, 3000);
		// The first note is read before the drag, because the adapter order changes with it.
		MediaItem first = (MediaItem) docs.getItemAtPosition(0);
		View from = docs.getChildAt(0);
		View to = docs.getChildAt(1);
		// Cell centres are taken from getLeft and getTop, which are relative to the grid, matching
		// the coordinates dispatched to it.
		float x0 = from.getLeft() + from.getWidth() / 2f, y0 = from.getTop() + from.getHeight() / 2f;
		float x1 = to.getLeft() + to.getWidth() / 2f, y1 = to.getTop() + to.getHeight() / 2f;
		touch(docs, MotionEvent.ACTION_DOWN, x0, y0);
		idle(300);
		// The drag moves in five equal steps. Step i is i/5 of the way, so step 1 is 20% of the
		// distance.
		for (int i = 1; i <= 5; i++) {
			touch(docs, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
			idle(50);
		}
		touch(docs, MotionEvent.ACTION_UP, x1, y1);
		idle(1000);
		drainData();

		// The dragged note drops to position 1 and the other note takes 0. The photo in the same
		// collection keeps 0 because positions count per type, and Other's copies keep their
		// indexes.
		assertEquals(1, storedLong("SELECT position FROM files WHERE _id = ?", first.id));
		assertEquals(0, storedLong("SELECT position FROM files WHERE _id = ?",
				((MediaItem) docs.getItemAtPosition(0)).id));
		assertEquals(0, storedLong("SELECT position FROM files WHERE _id = ?",
				ofType(store().getFiles(albumId), MediaType.IMAGE).id));
		for (MediaItem item : otherBefore) {
			assertEquals(item.index, storedLong("SELECT position FROM files WHERE _id = ?", item.id));
		}
	}

	private static void touch(View view, int action, float x, float y) {
		long now = android.os.SystemClock.uptimeMillis();
		// Down time and event time are equal and metaState is 0. The event goes back to the pool
		// once dispatched.
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(ev);
		ev.recycle();
	}


}

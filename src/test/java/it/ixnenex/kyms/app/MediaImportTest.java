/*
 * Robolectric tests of importing device media into a collection. Files are written to device
 * storage and published with installMediaStore, picked with importWithFilePicker, and turned into
 * encrypted vault files by runImports. Results are checked through the MediaItem state, the status
 * column read by storedStatus, and by decrypting the stored media file and screennail. Other cases
 * cover deleting device originals after import, deleting a collection once an import service has
 * been created, and pending imports found at unlock that are either resumed or failed.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.List;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.ImportService;
import it.ixnenex.kyms.data.ImportStatus;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.ui.CheckableThumbView;

@RunWith(RobolectricTestRunner.class)
public class MediaImportTest {

	private ActivityController<MainActivity> app;

	@After
	public void tearDown() {
		closeApp(app);
		resetStatics();
	}

	private MainActivity startVault() {
		// The controller is kept for tearDown and for the lock and unlock in the pending-import
		// test.
		app = setupVault("1234", null, "hint");
		return app.get();
	}

	private static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	@Test
	public void photoImportedFromDeviceIsStoredEncryptedWithScreennail() throws Exception {
		File photo = writeJpeg("DCIM/Camera/IMG_0001.jpg", 800, 600);
		installMediaStore(photo);
		MainActivity activity = startVault();
		CollectionFragment collection = createCollection(activity, "Trip");

		importWithFilePicker(activity, false, 0);
		List<MediaItem> files = store().getFiles(collection.collectionId);
		assertEquals(1, files.size());
		// Right after picking, the item waits in TOIMPORT_SCREENNAIL. The same list entry reads
		// COMPLETED after runImports, so it is updated in place.
		assertEquals(ImportStatus.TOIMPORT_SCREENNAIL, files.get(0).state);
		runImports();

		MediaItem item = files.get(0);
		assertEquals(ImportStatus.COMPLETED, item.state);
		// The name drops the extension, and the width is the JPEG's 800 pixels.
		assertEquals("IMG_0001", item.name);
		assertEquals(800, item.width);
		assertArrayEquals(readBytes(photo), decryptVaultFile(item, store().getMediaFile(item)));
		byte[] screennail = decryptVaultFile(item, store().getScreenNail(item));
		// The screennail decrypts to a JPEG image.
		assertNotNull(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(screennail)));
		// With the delete flag false, the device original stays.
		assertTrue(photo.exists());

		// The grid shows the thumbnail decrypted from the screennail.
		final CheckableThumbView cell = findViews(collection.getDisplayView(), CheckableThumbView.class).get(0);
		runUntil(() -> cell.getBitmap() != null, 5000);
		// The cell holds the same MediaItem instance as the store's list.
		assertSame(item, cell.getKFile());
		assertEquals(ImportStatus.COMPLETED.getCode(), storedStatus(item));

		// A second import: the phone has just created the import service when the collection is deleted.
		importWithFilePicker(activity, false, 0);
		// The service is only created, not started, before the collection is deleted.
		Robolectric.buildService(ImportService.class).create();
		activity.onBackPressed();
		ShadowChoreographer.setPaused(true); // the edit mode's wobble would keep the looper busy
		clickMenuItem(waitForTop(activity, ArchiveFragment.class), R.id.action_edit);
		View delete = activity.findViewById(R.id.collection_delete_id);
		runUntil(() -> delete.getVisibility() == View.VISIBLE, 3000);
		delete.performClick();
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		drainData();
		// Deleting the collection removes its directory once data work has drained.
		assertFalse(store().getCollectionDir(collection.collectionId).exists());
	}

	private static int storedStatus(MediaItem item) {
		Cursor c = store().getDatabase().rawQuery("SELECT status FROM files WHERE _id = ?",
				new String[]{String.valueOf(item.id)});
		try {
			// A missing row fails here. The raw status code is returned for comparison with
			// getCode.
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void deleteAfterImportRemovesTheDeviceOriginal() {
		File photo = writeJpeg("DCIM/Camera/IMG_0002.jpg", 320, 240);
		File note = writeText("Documents/todo.txt", "milk, eggs");
		installMediaStore(photo, note);
		MainActivity activity = startVault();
		CollectionFragment collection = createCollection(activity, "Inbox");

		importWithFilePicker(activity, true, 0, 2);
		runImports();

		List<MediaItem> files = store().getFiles(collection.collectionId);
		assertEquals(2, files.size());
		for (MediaItem item : files) {
			assertEquals(ImportStatus.COMPLETED.getCode(), storedStatus(item));
		}
		// With the delete flag true, both device originals are removed after their import.
		assertFalse(photo.exists());
		assertFalse(note.exists());
		// The order of the two items is not fixed, so the note is found by its name.
		MediaItem doc = files.get(0).name.equals("todo") ? files.get(0) : files.get(1);
		assertArrayEquals("milk, eggs".getBytes(), decryptVaultFile(doc, store().getMediaFile(doc)));
		// Documents get no screennail.
		assertFalse(store().getScreenNail(doc).exists());
	}


	@Test
	public void importsLeftPendingAtUnlockAreResumedOrFailedOnRequest() {
		File first = writeJpeg("DCIM/Camera/IMG_0004.jpg", 320, 240);
		File second = writeJpeg("DCIM/Camera/IMG_0005.jpg", 320, 240);
		installMediaStore(first);
		MainActivity activity = startVault();
		CollectionFragment collection = createCollection(activity, "Later");
		long collectionId = collection.collectionId;

		// The import is queued, but the phone never runs the service before the vault locks.
		importWithFilePicker(activity, false, 0);
		// Locking here leaves the picked item pending, to be reported by the dialog at the next
		// unlock.
		lockUntilClosed(app);
		unlock("1234");
		runUntil(() -> pendingDialogShown(activity), 5000);
		// The positive answer resumes the pending import, which then completes.
		clickLatestDialog(android.app.Dialog.BUTTON_POSITIVE);
		runImports();
		MediaItem resumed = store().getFiles(collectionId).get(0);
		assertEquals(ImportStatus.COMPLETED.getCode(), storedStatus(resumed));

		installMediaStore(second);
		importWithFilePicker(activity, false, 0);
		lockUntilClosed(app);
		unlock("1234");
		runUntil(() -> pendingDialogShown(activity), 5000);
		// The negative answer marks the new pending item ERROR, while the item completed earlier
		// keeps its status.
		clickLatestDialog(android.app.Dialog.BUTTON_NEGATIVE);
		drainData();
		for (MediaItem item : store().getFiles(collectionId)) {
			int expected = item.id == resumed.id ? ImportStatus.COMPLETED.getCode() : ImportStatus.ERROR.getCode();
			assertEquals(expected, storedStatus(item));
		}
	}

	private static void lockUntilClosed(org.robolectric.android.controller.ActivityController<MainActivity> controller) {
		// Started-service records are cleared first, so the queued import is not run before the
		// lock. The method then waits until the store reports it is no longer loaded.
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).clearStartedServices();
		leaveAndReturn(controller);
		runUntil(() -> !store().isLoaded(), 5000);
	}

	private static boolean pendingDialogShown(MainActivity activity) {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// True only when the latest dialog is showing and contains the pending-import message.
		return d != null && d.isShowing() && showsText(d.getWindow().getDecorView(), activity.getString(it.ixnenex.kyms.R.string.import_pending_msg));
	}
}

/*
 * Exercises the photo viewer opened from a collection grid: what it draws, swiping between photos,
 * rotating, deleting and sharing. Helpers build a collection of two imported JPEGs of different
 * sizes and tap a grid cell. They read what the viewer draws by handing its view a Canvas that
 * records the drawBitmap call. Menu actions go through the toolbar that the viewer puts in a
 * window of its own, found through Robolectric's window manager shadow. Rotations are checked both
 * in the files table's exif_rotation column and as the angle of the drawn matrix.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DelayedTaskRunner;
import it.ixnenex.kyms.data.FileProvider;
import it.ixnenex.kyms.data.ImageItem;
import it.ixnenex.kyms.data.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class ViewerPhotoTest {

	@After
	public void tearDown() {
		resetStatics();
	}

	private static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	/**
	 * A vault with a collection holding two imported photos, open in its grid.
	 */
	private static CollectionFragment collectionWithTwoPhotos(MainActivity activity) {
		// Two sizes, 800x600 and 300x500, so the two photos cannot be mistaken for each other.
		File a = writeJpeg("DCIM/Camera/A.jpg", 800, 600);
		File b = writeJpeg("DCIM/Camera/B.jpg", 300, 500);
		CollectionFragment collection = createCollection(activity, "Photos");
		store().addFiles(collection.collectionId, Arrays.asList(
				MediaItem.createFromFile(collection.collectionId, a, false),
				MediaItem.createFromFile(collection.collectionId, b, false)));
		// The items are added first, and runImports completes their import into the vault.
		runImports();
		// The empty collection opened its add sheet.
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		idle(300);
		return collection;
	}

	/**
	 * Taps the photo in the collection grid and waits until the viewer is shown.
	 */
	private static CollectionGalleryFragment openPhoto(final MainActivity activity, CollectionFragment collection, final int position) {
		// Page 0 of the pager holds the photo grid, and the grid is the first child of that page's
		// first child.
		final GridView grid = (GridView) ((ViewGroup) ((ViewGroup) collection.getContentFrame().findViewById(R.id.pager))
				.getChildAt(0)).getChildAt(0);
		// The grid lays out asynchronously, so the cell at the position must exist before it can
		// be clicked.
		runUntil(() -> grid.getChildCount() > position, 5000);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		waitForTop(activity, CollectionGalleryFragment.class);
		idle(300);
		return (CollectionGalleryFragment) topScreen(activity);
	}

	private static View photoView(MainActivity activity) {
		return activity.findViewById(R.id.gl_root_view);
	}

	/**
	 * The bitmap and matrix the photo view draws.
	 */
	private static Object[] drawn(View view) {
		// Only the drawBitmap(Bitmap, Matrix, Paint) overload is captured. Later calls overwrite
		// earlier ones, so the result is the last bitmap drawn, and the matrix is copied in case
		// the view reuses its own. All other drawing goes to a real bitmap the size of the view.
		final Object[] drawn = new Object[2];
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
				drawn[0] = bitmap;
				drawn[1] = new Matrix(matrix);
			}
		});
		return drawn;
	}

	private static float drawnRotation(View view) {
		float[] v = new float[9];
		((Matrix) drawn(view)[1]).getValues(v);
		// For a rotation by angle a, the matrix holds cos a at MSCALE_X and sin a at MSKEW_Y, so
		// atan2 returns a. At 90° that is atan2(1, 0) = 90, and at -90° it is atan2(-1, 0) = -90.
		return (float) Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
	}

	/**
	 * A down and an up event 100 ms apart at mid-height, with no moves in between. Going from 0.8
	 * to 0.2 of the width is a leftward swipe, toward the next photo.
	 */
	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
		idle(100);
	}

	/**
	 * The viewer's toolbar, which it shows in a window of its own.
	 */
	private static Toolbar viewerToolbar(MainActivity activity) {
		// The shadow lists the root views of every window. The one that is an ActionBarContainer
		// holds the viewer's toolbar.
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		for (View root : windows.getViews()) {
			if (root instanceof ActionBarContainer) {
				return findViews(root, Toolbar.class).get(0);
			}
		}
		throw new AssertionError("no viewer toolbar window");
	}

	private static void clickViewerMenu(MainActivity activity, int id) {
		// performIdentifierAction returns true only when the menu handled the id, so a missing
		// action fails here.
		assertTrue(viewerToolbar(activity).getMenu().performIdentifierAction(id, 0));
		idle(100);
	}

	private static int storedRotation(long id) {
		// drainData comes first so that pending writes have reached the database before the row is
		// read. A missing row fails the test.
		drainData();
		Cursor c = store().getDatabase().rawQuery("SELECT exif_rotation FROM files WHERE _id = ?",
				new String[]{String.valueOf(id)});
		try {
			assertTrue(c.moveToFirst());
			return c.getInt(0);
		} finally {
			c.close();
		}
	}

	@Test
	public void openedPhotoShowsItsDecryptedScreenNail() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = collectionWithTwoPhotos(activity);
		ImageItem first = store().getImages(collection.collectionId).get(0);

		openPhoto(activity, collection, 0);
		// The grid screen is covered once the photo is up.
		assertTrue(collection.isHidden());

		// The expected picture is the screen nail file, decrypted and decoded. sameAs compares
		// pixels with what the view drew.
		byte[] nail = decryptVaultFile(first, store().getScreenNail(first));
		Bitmap expected = BitmapFactory.decodeByteArray(nail, 0, nail.length);
		Bitmap shown = (Bitmap) drawn(photoView(activity))[0];
		assertNotNull(shown);
		assertTrue(shown.sameAs(expected));
	}

	@Test
	public void swipeTurnsToTheNextPhotoWhoseRotationIsStored() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = collectionWithTwoPhotos(activity);
		List<ImageItem> images = store().getImages(collection.collectionId);
		openPhoto(activity, collection, 0);
		View view = photoView(activity);

		// The swipe moves to the second photo, so rotating right stores 90 for that photo only and
		// leaves the first at 0.
		swipe(view, view.getWidth() * 0.8f, view.getWidth() * 0.2f);
		clickViewerMenu(activity, R.id.action_rotate_right);

		assertEquals(90, storedRotation(images.get(1).id));
		assertEquals(0, storedRotation(images.get(0).id));
		assertEquals(90f, drawnRotation(view), 0.01f);

		// Back to the first photo, which is drawn upright; turned left it is stored as 270.
		swipe(view, view.getWidth() * 0.2f, view.getWidth() * 0.8f);
		// Returning shows the first photo upright. Turning it left is stored as 270 but measured
		// from the matrix as -90, because atan2 returns angles between -180 and 180.
		assertEquals(0f, drawnRotation(view), 0.01f);
		clickViewerMenu(activity, R.id.action_rotate_left);
		assertEquals(270, storedRotation(images.get(0).id));
		assertEquals(-90f, drawnRotation(view), 0.01f);
	}

	@Test
	public void deletedPhotoLeavesVaultAndLastDeleteClosesViewer() {
		final MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = collectionWithTwoPhotos(activity);
		List<ImageItem> images = store().getImages(collection.collectionId);
		final ImageItem first = images.get(0);
		ImageItem second = images.get(1);
		final File firstFile = store().getMediaFile(first);
		assertTrue(firstFile.exists());
		openPhoto(activity, collection, 0);

		// The delete runs in a batch. The wait ends when no batch is pending and the first photo's
		// vault file is gone, and then only the second photo's row remains.
		clickViewerMenu(activity, R.id.action_delete);
		runUntil(() -> store().getBatch() == null && !firstFile.exists(), 5000);
		Cursor c = store().getDatabase().rawQuery("SELECT _id FROM files", null);
		assertEquals(1, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(second.id, c.getLong(0));
		c.close();
		// The viewer stays open on the photo that is left.
		assertSame(CollectionGalleryFragment.class, topScreen(activity).getClass());
		assertNotNull(drawn(photoView(activity))[0]);

		// Deleting the only photo left closes the viewer and shows the collection grid again.
		clickViewerMenu(activity, R.id.action_delete);
		runUntil(() -> topScreen(activity) == collection && !collection.isHidden(), 5000);
		runUntil(() -> store().getBatch() == null, 5000);
		assertEquals(0, store().getImages(collection.collectionId).size());
	}

	@Test
	public void shareHandsTheShownPhotoToTheChosenApp() {
		MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = collectionWithTwoPhotos(activity);
		ImageItem second = store().getImages(collection.collectionId).get(1);
		// Registers an app that resolves ACTION_SEND for the photo's MIME type, so the share
		// submenu has a target to offer.
		Intent send = new Intent(Intent.ACTION_SEND).setType(second.getMimeType());
		ResolveInfo target = new ResolveInfo();
		target.activityInfo = new ActivityInfo();
		target.activityInfo.packageName = "com.example.mail";
		target.activityInfo.name = "com.example.mail.Compose";
		target.activityInfo.applicationInfo = new ApplicationInfo();
		target.activityInfo.applicationInfo.packageName = "com.example.mail";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(send, target);
		openPhoto(activity, collection, 1);

		// The share item is looked up before the click, and the click fills its submenu, whose
		// first entry is then chosen.
		MenuItem share = viewerToolbar(activity).getMenu().findItem(R.id.action_share);
		clickViewerMenu(activity, R.id.action_share);
		Menu targets = share.getSubMenu();
		assertTrue(targets.size() > 0);
		targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
		idle(100);

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("com.example.mail", started.getComponent().getPackageName());
		Uri uri = started.getParcelableExtra(Intent.EXTRA_STREAM);
		// The viewer was opened at position 1, so the shared URI must be the one built for the
		// second image.
		assertEquals(FileProvider.buildUri(second), uri);
		// The read grant is revoked later; until then the vault stays open.
		assertTrue(DelayedTaskRunner.getInstance().hasPendingTask());
	}
}

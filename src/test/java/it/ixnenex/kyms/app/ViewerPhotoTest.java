package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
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

	/** Imports the photos into a new collection and returns it open. */
	private static CollectionFragment collectionWithPhotos(MainActivity activity, File... photos) {
		CollectionFragment collection = createCollection(activity, "Photos");
		for (File photo : photos) {
			store().addFiles(collection.collectionId,
					Arrays.asList(MediaItem.createFromFile(collection.collectionId, photo, false)));
		}
		runImports();
		return collection;
	}

	private static GalleryShown openPhoto(MainActivity activity, CollectionFragment collection, int position) {
		GridView grid = (GridView) ((ViewGroup) ((ViewGroup) collection.getContentFrame().findViewById(R.id.pager))
				.getChildAt(0)).getChildAt(0);
		runUntil(() -> grid.getChildCount() > position, 5000);
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		runUntil(() -> topScreen(activity) instanceof CollectionGalleryFragment && !topScreen(activity).isHidden(), 5000);
		idle(500);
		return new GalleryShown(activity.findViewById(R.id.gl_root_view));
	}

	/** What the gallery's root view draws. */
	static class GalleryShown {
		final View view;

		GalleryShown(View view) {
			this.view = view;
		}

		Bitmap bitmap() {
			final Bitmap[] drawn = new Bitmap[1];
			Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
					drawn[0] = bitmap;
				}
			};
			view.draw(canvas);
			return drawn[0];
		}
	}

	@Test
	public void explore() {
		File a = writeJpeg("DCIM/Camera/A.jpg", 800, 600);
		File b = writeJpeg("DCIM/Camera/B.jpg", 300, 500);
		MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = collectionWithPhotos(activity, a, b);
		List<ImageItem> images = store().getImages(collection.collectionId);
		System.out.println("EXPL images=" + images.size());
		GalleryShown shown = openPhoto(activity, collection, 0);
		System.out.println("EXPL view=" + shown.view + " size=" + shown.view.getWidth() + "x" + shown.view.getHeight());
		Bitmap bm = shown.bitmap();
		System.out.println("EXPL bitmap=" + bm + (bm != null ? " " + bm.getWidth() + "x" + bm.getHeight() + " px=" + Integer.toHexString(bm.getPixel(bm.getWidth() - 5, 5)) : ""));
		byte[] nail = decryptVaultFile(images.get(0), store().getScreenNail(images.get(0)));
		Bitmap exp = BitmapFactory.decodeByteArray(nail, 0, nail.length);
		System.out.println("EXPL expected=" + exp.getWidth() + "x" + exp.getHeight() + " px=" + Integer.toHexString(exp.getPixel(exp.getWidth() - 5, 5)) + " same=" + (bm != null && bm.sameAs(exp)));
	}
}

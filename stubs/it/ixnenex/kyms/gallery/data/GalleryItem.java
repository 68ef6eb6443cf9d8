// Stands in for the absent GL gallery engine: an item a gallery page can show.
package it.ixnenex.kyms.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;

import it.ixnenex.kyms.gallery.util.SelectionManager;

public interface GalleryItem {
	long getId();

	int getWidth();

	int getHeight();

	int getOrientation();

	boolean canDecodeRegion();

	boolean isJpeg();

	Bitmap loadScreenNail(SelectionManager.LoadCallback callback);

	BitmapRegionDecoder loadLargeBitmap(SelectionManager.LoadCallback callback);
}

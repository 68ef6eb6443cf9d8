// Stands in for the absent GL gallery engine's photo page: shows one item's bitmap at a time, swipes, rotates, deletes.
package it.ixnenex.kyms.gallery.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.gallery.data.GalleryItem;
import it.ixnenex.kyms.gallery.data.ItemChangeListener;
import it.ixnenex.kyms.gallery.data.ItemProvider;
import it.ixnenex.kyms.gallery.ui.ItemView;
import it.ixnenex.kyms.gallery.util.SelectionManager;

public class GalleryPageState extends GalleryBaseState implements ItemChangeListener, ItemView.Listener {
	private static final int MAX_FALLBACK_SIZE = 1024;

	private final ItemView itemView = new ItemView();
	private ItemProvider provider;
	private int index;
	private GalleryItem shownItem;
	private boolean barsHidden;

	@Override
	protected void onCreate(Bundle data) {
		provider = host.getItemProvider();
		index = data != null ? data.getInt("index-hint") : 0;
		itemView.setListener(this);
		provider.setListener2(this);
	}

	@Override
	protected void onResume() {
		host.getGlRootView().setContentPane(itemView);
		showCurrent();
	}

	@Override
	protected void onDestroy() {
		provider.setListener2(null);
		itemView.setBitmap(null, 0);
		shownItem = null;
	}

	@Override
	protected void onSaveState(Bundle outState) {
		outState.putInt("index-hint", index);
	}

	public GalleryItem getCurrentItem() {
		return index < provider.getCount() ? provider.getItem(index) : null;
	}

	public void onMenuItemSelected(int id) {
		GalleryItem item = getCurrentItem();
		if (item == null) return;
		if (id == R.id.action_rotate_left) {
			provider.rotateItem(item, -90);
		} else if (id == R.id.action_rotate_right) {
			provider.rotateItem(item, 90);
		} else if (id == R.id.action_delete) {
			provider.deleteItem(item);
		}
	}

	@Override
	public void onDataChanged() {
		showCurrent();
	}

	@Override
	public void onSwipe(int direction) {
		int next = index + direction;
		if (next >= 0 && next < provider.getCount()) {
			index = next;
			showCurrent();
		}
	}

	@Override
	public void onSingleTap() {
		barsHidden = !barsHidden;
		if (barsHidden) {
			host.getToolbarListener().hideToolbar();
		} else {
			host.getToolbarListener().showToolbar();
		}
		host.getGlRootView().setLightsOutMode(barsHidden);
	}

	private void showCurrent() {
		int count = provider.getCount();
		if (count == 0) {
			shownItem = null;
			itemView.setBitmap(null, 0);
			return;
		}
		index = Math.max(0, Math.min(index, count - 1));
		GalleryItem item = provider.getItem(index);
		if (item == shownItem) {
			itemView.setRotation(item.getOrientation());
			return;
		}
		shownItem = item;
		itemView.setBitmap(load(item), item.getOrientation());
		provider.onItemChanged(item);
	}

	/**
	 * The screen nail, or for an item without one a whole-image decode no larger than
	 * MAX_FALLBACK_SIZE.
	 */
	private static Bitmap load(GalleryItem item) {
		SelectionManager.LoadCallback callback = new SelectionManager.LoadCallback();
		Bitmap bitmap = item.loadScreenNail(callback);
		if (bitmap == null && item.canDecodeRegion()) {
			BitmapRegionDecoder decoder = item.loadLargeBitmap(callback);
			if (decoder != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				int size = Math.max(decoder.getWidth(), decoder.getHeight());
				options.inSampleSize = 1;
				while (size / options.inSampleSize > MAX_FALLBACK_SIZE) options.inSampleSize *= 2;
				bitmap = decoder.decodeRegion(new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), options);
				decoder.recycle();
			}
		}
		return bitmap;
	}
}

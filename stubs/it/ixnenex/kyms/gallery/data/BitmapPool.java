// Stands in for the absent GL gallery engine's bitmap pool: keeps a few mutable bitmaps for reuse by size.
package it.ixnenex.kyms.gallery.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapPool {
	private static final int CAPACITY = 16;
	private static final BitmapPool instance = new BitmapPool();

	private final ArrayList<Bitmap> pool = new ArrayList<>(CAPACITY);

	public static BitmapPool getInstance() {
		return instance;
	}

	public synchronized Bitmap getBitmap(int width, int height) {
		for (int i = pool.size() - 1; i >= 0; i--) {
			Bitmap b = pool.get(i);
			if (b.getWidth() == width && b.getHeight() == height) {
				return pool.remove(i);
			}
		}
		return null;
	}

	public synchronized void put(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) return;
		if (pool.size() >= CAPACITY) pool.remove(0);
		pool.add(bitmap);
	}

	public synchronized void clear() {
		pool.clear();
	}
}

// Stands in for the absent GL gallery engine's bitmap texture: holds the bitmap and hands drawing to the canvas.
package it.ixnenex.kyms.gallery.glrenderer;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class BitmapTexture {
	Bitmap bitmap;

	public BitmapTexture(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isLoaded() {
		return bitmap != null && !bitmap.isRecycled();
	}

	/** The bitmap belongs to its owner (see BitmapTile.recycle); only the reference is dropped. */
	public void recycle() {
		bitmap = null;
	}

	public void draw(GLCanvas canvas, int x, int y, int w, int h) {
		canvas.drawTexture(this, x, y, w, h);
	}

	public void draw(GLCanvas canvas, RectF source, RectF target) {
		canvas.drawTexture(this, source, target);
	}

	public void drawMixed(GLCanvas canvas, int toColor, float ratio, int x, int y, int w, int h) {
		canvas.drawMixed(this, toColor, ratio, x, y, w, h);
	}
}

// Stands in for the absent GL gallery engine's renderer canvas (tile drawing); nothing renders through it without GL.
package it.ixnenex.kyms.gallery.glrenderer;

import android.graphics.RectF;

public interface GLCanvas {
	void fillRect(float x, float y, float width, float height, int color);

	void drawTexture(BitmapTexture texture, int x, int y, int width, int height);

	void drawTexture(BitmapTexture texture, RectF source, RectF target);

	void drawMixed(BitmapTexture texture, int toColor, float ratio, int x, int y, int width, int height);
}

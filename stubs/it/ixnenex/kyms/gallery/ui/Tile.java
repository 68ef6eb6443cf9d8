// Stands in for the absent GL gallery engine: a drawable image tile.
package it.ixnenex.kyms.gallery.ui;

import android.graphics.RectF;

import it.ixnenex.kyms.gallery.glrenderer.GLCanvas;

public interface Tile {
	int getWidth();

	int getHeight();

	void noDraw();

	void recycle();

	void draw(GLCanvas canvas, int x, int y, int w, int h);

	void draw(GLCanvas canvas, RectF source, RectF target);
}

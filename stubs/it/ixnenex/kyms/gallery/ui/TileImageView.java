// Stands in for the absent GL gallery engine's tiled image view; only its tile source contract is used.
package it.ixnenex.kyms.gallery.ui;

import android.graphics.Bitmap;

public class TileImageView {
	public interface TileSource {
		Bitmap getTile(int level, int x, int y, int tileSize);

		Tile getSource();

		int getImageHeight();

		int getImageWidth();

		int getLevelCount();
	}
}

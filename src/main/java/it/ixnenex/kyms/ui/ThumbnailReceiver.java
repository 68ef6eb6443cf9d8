package it.ixnenex.kyms.ui;

import android.graphics.Bitmap;

/**
 * Defines an interface for receiving loaded thumbnails
 */
public interface ThumbnailReceiver {

	/**
	 * Delivers a loaded thumbnail for the item at the given position
	 * 
	 * @param pos the position
	 * @param thumb the thumbnail
	 */
	void onThumbLoaded(int pos, Bitmap thumb);

	/**
	 * Sets a thumbnail without specifying any position
	 * 
	 * @param thumb the thumbnail
	 */
	void setThumb(Bitmap thumb);
}

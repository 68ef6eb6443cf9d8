/*
 * Fetches a MediaStore thumbnail for an image or video by its id, passing the kind and decode
 * options unchanged to the platform's deprecated Thumbnails.getThumbnail calls, whose deprecation
 * warnings are suppressed here.
 */
package it.ixnenex.kyms.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

/**
 * Thumbnails of the device's media from the MediaStore.
 */
public class ThumbnailLoader {

	@SuppressWarnings("deprecation")
	public static Bitmap getImageThumbnail(ContentResolver resolver, long id, int kind, BitmapFactory.Options options) {
		return MediaStore.Images.Thumbnails.getThumbnail(resolver, id, kind, options);
	}

	@SuppressWarnings("deprecation")
	public static Bitmap getVideoThumbnail(ContentResolver resolver, long id, int kind, BitmapFactory.Options options) {
		return MediaStore.Video.Thumbnails.getThumbnail(resolver, id, kind, options);
	}
}

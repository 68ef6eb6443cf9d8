// Stands in for the absent GL gallery engine's platform flags.
package it.ixnenex.kyms.gallery.common;

import android.os.Build;

public class GalleryConfig {
	/** BitmapFactory.Options.inBitmap for region decodes exists from API 11. */
	public static final boolean SUPPORTS_BITMAP_REUSE = Build.VERSION.SDK_INT >= 11;
}

// Stands in for the absent GL gallery engine's one-time setup; without GL there is nothing to set up.
package it.ixnenex.kyms.gallery.util;

import android.content.Context;

public class GalleryInitializer {
	public static void initialize(Context context) {
	}
}

// Stands in for the absent GL gallery engine's activity lifecycle helper; without a GL thread there is nothing to follow.
package it.ixnenex.kyms.gallery.app;

import android.app.Activity;

public class GalleryLifecycle {
	public GalleryLifecycle(Activity activity) {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}

// Stands in for the absent GL gallery engine: base of the states a StateManager stacks.
package it.ixnenex.kyms.gallery.app;

import android.os.Bundle;

public abstract class GalleryBaseState {
	protected GalleryHost host;

	protected void onCreate(Bundle data) {
	}

	protected void onResume() {
	}

	protected void onPause() {
	}

	protected void onDestroy() {
	}

	protected void onSaveState(Bundle outState) {
	}
}

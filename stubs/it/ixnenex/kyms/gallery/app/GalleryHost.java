// Stands in for the absent GL gallery engine: what a gallery state reads from the screen hosting it.
package it.ixnenex.kyms.gallery.app;

import android.content.Context;
import android.content.res.Resources;
import android.view.Window;

import it.ixnenex.kyms.gallery.data.ItemProvider;
import it.ixnenex.kyms.gallery.ui.GalleryView;
import it.ixnenex.kyms.gallery.util.SelectionManager;

public interface GalleryHost {
	ItemProvider getItemProvider();

	Context getContext();

	Resources getResources();

	Window getWindow();

	GalleryView getGlRootView();

	SelectionManager getSelectionManager();

	StateManager getStateManager();

	GalleryLifecycle getLifecycle();

	GalleryController getModeController();

	ToolbarListener getToolbarListener();
}

// Stands in for the absent GL gallery engine: the toolbar calls a gallery state makes on its host.
package it.ixnenex.kyms.gallery.app;

import android.app.ActionBar;

public interface ToolbarListener {
	void hideToolbar();

	void showToolbar();

	void addMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener);

	void removeMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener);

	void setItemEnabled(int id, boolean enabled);

	void onVisibilityChanged(boolean isVisible, boolean fromAnimation);
}

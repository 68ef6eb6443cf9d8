// Stands in for the absent GL gallery engine: the root view a gallery state puts its content on.
package it.ixnenex.kyms.gallery.ui;

public interface GalleryView {
	void lock();

	void unlock();

	void setContentPane(ItemView content);

	void setLightsOutMode(boolean enabled);
}

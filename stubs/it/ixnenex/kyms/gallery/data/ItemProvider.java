// Stands in for the absent GL gallery engine: the list of items a gallery page browses.
package it.ixnenex.kyms.gallery.data;

public interface ItemProvider {
	void setListener2(ItemChangeListener listener);

	GalleryItem getItem(int index);

	int getCount();

	void rotateItem(GalleryItem item, int delta);

	void deleteItem(GalleryItem item);

	void onItemChanged(GalleryItem item);

	boolean isFirstShow();
}

// Stands in for the absent GL gallery engine: told when an ItemProvider's items change.
package it.ixnenex.kyms.gallery.data;

public interface ItemChangeListener {
	void onDataChanged();
}

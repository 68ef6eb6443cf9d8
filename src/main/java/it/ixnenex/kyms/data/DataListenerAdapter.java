/*
 * Gives every DataListener callback an empty body, so a subclass overrides only the events it
 * needs and silently ignores the rest.
 */
package it.ixnenex.kyms.data;

import java.util.List;

/**
 * Abstract only so that it must be subclassed; it declares no abstract methods of its own.
 */
public abstract class DataListenerAdapter implements DataListener {
    @Override
    public void onDataReset() {

    }

    @Override
    public void onItemsLoaded(List<MediaItem> items) {

    }

    @Override
    public void onItemAdded(MediaItem item) {

    }

    @Override
    public void onItemAddedAt(MediaItem item, int index) {
    }

    @Override
    public void onItemRemovedAt(MediaItem item, int index) {
    }

    @Override
    public void onFolderChanged(Folder folder) {
    }

    @Override
    public void onItemRemoved(MediaItem item) {

    }

    @Override
    public void onAlbumChanged(CollectionOperation operation) {

    }

    @Override
    public void onAlbumRemoved(CollectionOperation operation) {

    }
}

/*
 * Callback contract for collection changes: data resets, bulk loads, items added or removed with
 * or without a list position, album changes or removals, and folder changes.
 */
package it.ixnenex.kyms.data;

import java.util.List;

public interface DataListener {
    void onDataReset();
    void onItemAdded(MediaItem item);
    void onItemRemoved(MediaItem item);
    void onAlbumRemoved(CollectionOperation operation);
    void onAlbumChanged(CollectionOperation operation);
    void onItemsLoaded(List<MediaItem> items);
    void onFolderChanged(Folder folder);
    void onItemAddedAt(MediaItem item, int index);
    void onItemRemovedAt(MediaItem item, int index);
}

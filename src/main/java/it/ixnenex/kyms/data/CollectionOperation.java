package it.ixnenex.kyms.data;

import it.ixnenex.kyms.util.CancelSignal;
import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Base class to operate in batch on one or more items of a collection.
 */
public abstract class CollectionOperation implements Runnable {

    /**
     * Set at the start of run(), so open, processItem and close can rely on them.
     */
    CollectionStore store;
    SQLiteDatabase database;

    /**
     * Provides a way for the process to be canceled.
     */
    public final CancelSignal cancelToken = new CancelSignal();

    public int progress;
    /**
     * Number of processed items.
     */
    public int processedCount;
    /**
     * Total number of items to process.
     */
    public final int itemCount;
    /**
     * Currently processed media item.
     */
    public MediaItem currentItem;
    /**
     * Indicates whether an error occurred.
     */
    public boolean failed;
    /**
     * Indicates whether the process is running.
     */
    public boolean running = true;

    final long collectionId;
    private final ParcelableLongSparseIntArray itemIds;

    /**
     * Constructor.
     *
     * @param collectionId the id of the collection to operate on
     * @param itemIds      the ids of the media items to operate on.
     */
    public CollectionOperation(final long collectionId, final ParcelableLongSparseIntArray itemIds) {
        super();

        this.collectionId = collectionId;
        this.itemIds = itemIds;

        // Fixed at construction; processedCount counts only the ids still found in the collection.
        itemCount = this.itemIds.size();
    }

    @Override
    public final void run() {
        try {
            store = CollectionStore.getInstance();
            database = store.getDatabase();

            open();

            // Subclasses may remove entries from this list, so each position is looked up again
            // per id instead of being kept.
            List<MediaItem> items = store.getFiles(collectionId);

            for (int i = 0; i < itemCount && !cancelToken.isCancelled(); i++) {
                long itemId = itemIds.keyAt(i);
                int position = indexOfItem(itemId, items);
                if (position != -1) {
                    MediaItem item = items.get(position);
                    processedCount++;
                    progress = 0;
                    currentItem = item;

                    store.notifyBatchStarted(this);
                    processItem(items, item, position);
                }
            }
        } finally {
            close();
            store.notifyBatchFinished(this);
        }
    }

    abstract void open();

    abstract void close();

    abstract void processItem(List<MediaItem> items, MediaItem item, int position);

    /**
     * Decreases by one the position of the items of the same type placed at or after the given item.
     *
     * @param items the items to operate on.
     * @param item  the item whose followers move up.
     */
    static void shiftPositions(List<MediaItem> items, MediaItem item) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            MediaItem mediaItem = items.get(i);
            if (mediaItem.type == item.type && mediaItem.index >= item.index) {
                mediaItem.index--;
            }
        }
    }

    /**
     * A linear scan; -1 means the id is no longer in the collection and the id is skipped.
     */
    private static int indexOfItem(long id, List<? extends MediaItem> items) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (id == items.get(i).id) {
                return i;
            }
        }
        return -1;
    }
}

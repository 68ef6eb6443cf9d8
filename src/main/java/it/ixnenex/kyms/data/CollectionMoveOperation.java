/*
 * Moves media items to another collection. For each fully imported item it updates the record's
 * collection and position, shifts the positions left behind in the source collection, and renames
 * the item's file and any screen nail into the target directories, all inside one database
 * transaction. Items that are not completed only set failed. The target list and positions loaded
 * in open are shared by every item of the batch.
 */
package it.ixnenex.kyms.data;

import android.util.Log;

import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

/**
 * Utility to move media items from one collection to another.
 */
public class CollectionMoveOperation extends CollectionOperation {

    private final long targetCollectionId;
    /**
     * Items already in the target collection, loaded in open; each moved copy is appended to this
     * list.
     */
    private List<MediaItem> items;
    /**
     * Loaded for the target collection in open and handed to assignPosition for every moved item.
     */
    private int[] positions;
    private SQLiteStatement updateStatement;
    private SQLiteStatement positionStatement;

    public CollectionMoveOperation(final long collectionId, final ParcelableLongSparseIntArray itemIds, final long targetCollectionId) {
        super(collectionId, itemIds);

        this.targetCollectionId = targetCollectionId;
    }

    @Override
    void open() {
        this.updateStatement = store.compileMoveStatement();
        this.positionStatement = store.compilePositionShiftStatement();
        this.items = store.getFiles(targetCollectionId);
        this.positions = store.queryMaxPositions(targetCollectionId);
        store.getCollectionDir(targetCollectionId).mkdirs();
        store.getScreenNailDir(targetCollectionId).mkdirs();
    }

    @Override
    void close() {
        // close runs from run's finally block even if open stopped partway, hence the null checks;
        // clearing the fields makes a second call harmless.
        if (updateStatement != null) {
            updateStatement.close();
            updateStatement = null;
        }
        if (positionStatement != null) {
            positionStatement.close();
            positionStatement = null;
        }
    }

    @Override
    void processItem(final List<MediaItem> items, final MediaItem item, final int position) {
        if (item.state != ImportStatus.COMPLETED) {
            failed = true;
        } else {
            final MediaItem copy = item.copy();
            copy.id = item.id;
            copy.uuid = item.uuid;
            copy.albumId = targetCollectionId;
            boolean success = true;
            database.beginTransaction();
            try {
                // move the record to the target collection
                CollectionStore.assignPosition(copy, positions);
                updateStatement.bindLong(1, targetCollectionId);
                updateStatement.bindLong(2, copy.index);
                updateStatement.bindLong(3, copy.id);
                updateStatement.executeUpdateDelete();
                // shift positions for types
                positionStatement.bindLong(1, collectionId);
                positionStatement.bindLong(2, item.index);
                positionStatement.bindLong(3, item.type.getCode());
                positionStatement.executeUpdateDelete();
                // move file
                try {
                    final File screenNailFile = store.getScreenNailFile(collectionId, item.id);
                    boolean screenNailMoved = false;
                    if (screenNailFile.exists()) {
                        screenNailMoved = screenNailFile.renameTo(store.getScreenNailFile(targetCollectionId, item.id));
                        // A screen nail that exists but fails to move makes the move fail, and the
                        // && below then skips renaming the main file.
                        success &= screenNailMoved;
                    }
                    success = success && store.getCollectionFile(collectionId, item.id).renameTo(store.getCollectionFile(targetCollectionId, item.id));
                    if (!success) {
                        // Puts the screen nail back; because setTransactionSuccessful is never
                        // reached, the database updates roll back when the transaction ends.
                        if (screenNailMoved) {
                            store.getScreenNailFile(targetCollectionId, item.id).renameTo(screenNailFile);
                        }
                        throw new IOException("move failed");
                    }
                    // run looks up each item by id rather than by index, so removing it from its
                    // list here doesn't make later items be skipped.
                    items.remove(position);
                    this.items.add(copy);
                    database.setTransactionSuccessful();
                } catch (IOException e) {
                    success = false;
                    failed = true;
                    Log.e("KCollectionMoveOperation", "move failed", e);
                }
            } finally {
                database.endTransaction();
            }
            if (success) {
                // Runs only after a commit; for example, moving an item at index 3 turns same-type
                // items at 4 and 5 into 3 and 4.
                shiftPositions(items, item);
                store.notifyFileUpdated(item);
            }
        }
    }
}

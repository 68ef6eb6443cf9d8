/*
 * Removes selected items from a collection. For each item, one transaction deletes its file row,
 * runs the position-shift statement and deletes its download row. After that, the item leaves the
 * in-memory list and the download store, any unfinished import is cancelled, and its stored files
 * are deleted. The remaining positions are then shifted and a file update is announced. open
 * compiles the three statements that processItem rebinds for each item, and close releases them,
 * so processItem is valid only between the two.
 */
package it.ixnenex.kyms.data;

import it.ixnenex.kyms.app.KymsApp;
import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;

import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

public class CollectionDeleteOperation extends CollectionOperation
{
  
  private SQLiteStatement deleteDownloadStatement;
  private SQLiteStatement deleteCollectionStatement;
  private SQLiteStatement deleteFilesStatement;
  
  public CollectionDeleteOperation(long collectionId,
                                   ParcelableLongSparseIntArray positions)
  {
    super(collectionId, positions);
  }

  @Override
  /*package*/ void open()
  {
    deleteFilesStatement = store.compileDeleteStatement();
    // Bound below with the collection id, the item's index and its type code.
    deleteCollectionStatement = store.compilePositionShiftStatement();
    deleteDownloadStatement = database.compileStatement("DELETE FROM downloads" +
                                                        " WHERE file_id = ?");
  }

  @Override
  /*package*/ void close()
  {
    // Null checks let close run even if open stopped part way; nulling the fields keeps a second
    // close from closing them again.
    if (deleteFilesStatement != null)
    {
      deleteFilesStatement.close();
      deleteFilesStatement = null;
    }
    if (deleteCollectionStatement != null)
    {
      deleteCollectionStatement.close();
      deleteCollectionStatement = null;
    }
    if (deleteDownloadStatement != null)
    {
      deleteDownloadStatement.close();
      deleteDownloadStatement = null;
    }
  }

  @Override
  /*package*/ void processItem(List<MediaItem> source, MediaItem item, int position)
  {
    database.beginTransaction();
    try
    {
      deleteFilesStatement.bindLong(1, item.id);
      deleteFilesStatement.executeUpdateDelete();

      deleteCollectionStatement.bindLong(1, collectionId);
      deleteCollectionStatement.bindLong(2, item.index);
      deleteCollectionStatement.bindLong(3, item.type.getCode());
      deleteCollectionStatement.executeUpdateDelete();

      deleteDownloadStatement.bindLong(1, item.id);
      deleteDownloadStatement.executeUpdateDelete();
      
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
    }
    // Runs after the commit, so the list changes only when the rows are gone; an exception in the
    // transaction skips everything below.
    source.remove(position);
    
    DownloadStore.getInstance(KymsApp.getInstance()).removeById(item.id);
    if (item.state != ImportStatus.COMPLETED)
    {
      // be sure that we aren't importing this file anymore
      ImportService.cancelById(item.id);
    }
    
    // Files are deleted after the database work; File.delete returns false if a file is missing.
    store.getScreenNailFile(collectionId, item.id).delete();
    store.getCollectionFile(collectionId, item.id).delete();
    
    // Runs after source.remove, so only the items still listed get new positions.
    shiftPositions(source, item);
    store.notifyFileUpdated(item);
  }

}

/*
 * Copies fully imported media items from one collection into a second one. open must run first: it
 * sets up the copy buffer, loads the target's file list and position indexes, and creates the
 * target's file and screennail directories. processItem inserts a row for the copy and copies the
 * stored file and any screennail inside a database transaction. That transaction commits only when
 * the file copies succeed. Items not yet imported, or whose copy fails, mark the operation failed;
 * close drops the buffer.
 */
package it.ixnenex.kyms.data;

import android.util.Log;

import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class CollectionCopyOperation extends CollectionOperation
{
  
  private int[] itemIndexes;
  private List<MediaItem> copiedItems;
  private byte[] copyBuffer;
  private final long collectionId2;

  public CollectionCopyOperation(long collectionId1, ParcelableLongSparseIntArray positions,
                               long collectionId2)
  {
    super(collectionId1, positions);
    this.collectionId2 = collectionId2;
  }

  @Override
  /*package*/ void open()
  {
    // One 16 KiB buffer is shared by every copyFile call until close.
    copyBuffer = new byte[16 * 1024];
    copiedItems = store.getFiles(collectionId2);
    // Shared by every insertFile call of this operation.
    itemIndexes = store.queryMaxPositions(collectionId2);
    store.getCollectionDir(collectionId2).mkdirs();
    store.getScreenNailDir(collectionId2).mkdirs();
  }

  @Override
  /*package*/ void close()
  {
    copyBuffer = null;
  }

  @Override
  /*package*/ void processItem(List<MediaItem> source, MediaItem item, int position)
  {
    if (item.state != ImportStatus.COMPLETED)
    {
      failed = true;
    }
    else
    {
      // The copy gets the target collection id before insertion; the source item is left as is.
      MediaItem copy = item.copy();
      copy.albumId = collectionId2;
      
      database.beginTransaction();
      
      try
      {
        store.insertFile(copy, itemIndexes);
        
        try
        {
          // Documents, and videos without an extracted frame, have no screennail.
          File screenNail = store.getScreenNailFile(collectionId, item.id);
          if (screenNail.exists())
          {
            copyFile(screenNail,
                     store.getScreenNailFile(collectionId2, copy.id),
                     copyBuffer);
          }

          copyFile(store.getCollectionFile(collectionId, item.id), 
                   store.getCollectionFile(collectionId2, copy.id),
                   copyBuffer);
          // Marked successful only after both files are copied, so an IOException ends the
          // transaction without committing the inserted row.
          database.setTransactionSuccessful();
          // Added to the target list only on success.
          copiedItems.add(copy);
        }
        catch (IOException e)
        {
          Log.e("KCollectionCopyOperation", "copy failed", e);
          failed = true;
          // Removes partial output; the screennail delete also runs when none was copied, and
          // File.delete then just returns false.
          store.getScreenNailFile(collectionId2, copy.id).delete();
          store.getCollectionFile(collectionId2, copy.id).delete();
        }
      }
      finally
      {
        database.endTransaction();
      }
    }
  }
  
  private static void copyFile(File sourceFile, File destFile, byte[] buffer) throws IOException
  {
    InputStream source = new FileInputStream(sourceFile);
    try
    {
      OutputStream dest = new FileOutputStream(destFile);
      try
      {
        int bytes;
        // read returns -1 at end of stream, which ends the loop.
        while ((bytes = source.read(buffer)) > 0)
        {
          dest.write(buffer, 0, bytes);
        }
      }
      finally
      {
        // The nested finally blocks close the output before the input, and still close the input
        // if opening the output throws.
        dest.close();
      }
    }
    finally
    {
      source.close();
    }
  }

}

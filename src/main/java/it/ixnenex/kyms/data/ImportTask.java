/*
 * Imports one media file into a collection. run reads metadata, builds a screennail and stores it
 * encrypted, then encrypts the source file into the collection directory, reporting status changes
 * to CollectionStore. A task is reused: it starts COMPLETED, prepare loads an item and resets it
 * to NEW, and run moves it to RUNNING and back to COMPLETED in its finally. cancelAndWait blocks
 * until that last step. One CancelSignal is pointed in turn at the decode options and the crypto
 * session, so a cancel reaches the active step. Each run ends by calling
 * CollectionStore.startImport.
 */
package it.ixnenex.kyms.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import it.ixnenex.kyms.app.Logger;
import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.crypto.SessionCancelListener;
import it.ixnenex.kyms.util.BitmapOptionsHolder;
import it.ixnenex.kyms.util.BitmapScaler;
import it.ixnenex.kyms.util.CancelSignal;
import it.ixnenex.kyms.util.Closer;
import it.ixnenex.kyms.util.GrowableByteStream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

class ImportTask implements CryptoSession.ProgressListener, Runnable
{
  private static final String TAG = "ImportTask";
  
  // task states
  private static final int STATE_NEW = 0;
  private static final int STATE_RUNNING = 1;
  private static final int STATE_COMPLETED = 2;
  
  /**
   * Decode options, their holder and the scaler are made once and reused by every import this task
   * runs.
   */
  public ImportTask()
  {
    decodeOptions = new BitmapFactory.Options();
    optionsHolder = new BitmapOptionsHolder(decodeOptions);
    bitmapScaler = new BitmapScaler();
  }

  public synchronized void prepare(MediaItem item)
  {
    // Stops a task that is new or running from being prepared again; the initial COMPLETED state
    // lets a fresh task be prepared for its first run.
    if (state != STATE_COMPLETED)
    {
      throw new IllegalStateException("to reuse an ImportTask status must be COMPLETED");
    }
    
    this.item = item;
    // item.uri is read as a local file path.
    this.sourcePath = new File(this.item.uri).getAbsolutePath();
    
    state = STATE_NEW;
    progress = 0;
    // Reset so a cancel of the previous item does not stop this one.
    cancelSignal.reset();
  }
  
  public synchronized MediaItem getItem()
  {
    return item;
  }
  
  public synchronized int getState()
  {
    return state;
  }
  
  /**
   * Not synchronized; progress is volatile, so this reads the latest value onProgress wrote.
   */
  public int getProgress()
  {
    return progress;
  }
  
  /**
   * Cancels first so the running steps can stop, then waits for the notifyAll in run's finally.
   * Returns at once if the task is not running; an interrupt is kept for the caller.
   */
  public void cancelAndWait()
  {
    cancelSignal.cancel();

    synchronized (this)
    {
      boolean interrupted = false;
      // The loop waits until run's finally sets COMPLETED, also across spurious wakeups; an
      // interrupt is remembered instead of ending the wait.
      while (state == STATE_RUNNING)
      {
        try
        {
          this.wait();
        } 
        catch (InterruptedException e)
        {
          interrupted = true;
        }
      }
      if (interrupted)
      {
        Thread.currentThread().interrupt();
      }
    }
  }
  
  private static void logMessage(String message)
  {
    Logger.log("ImportTask - " + message);
  }
  
  @Override
  public void run()
  {
    try
    {
      synchronized (this)
      {
        // Only a freshly prepared task may run; this exception still goes through the finally,
        // which sets COMPLETED and calls startImport.
        if (state != STATE_NEW)
        {
          throw new IllegalStateException("ImportTask when runned must have NEW status");
        }
        state = STATE_RUNNING;
      }
      
      // Every early return passes through the finally; on cancel the item's status is not updated
      // here.
      if (cancelSignal.isCancelled()) return;
      
      if (!new File(sourcePath).exists())
      {
        // this means the import source file doesn't exist anymore
        CollectionStore.getInstance().updateStatusAsync(item, 
                                                       ImportStatus.ERROR);
        return;
      }
      
      logMessage("Importing file with type " + item.type 
                 + " size " + item.size + " ext " + item.extension);
      
      // 1) read metadata and create a screennail
      boolean metadataImported = false;
      try
      {
        logMessage("before fillMetadataAndImportScreenNail");
        // Any exception leaves metadataImported false; only images treat that as fatal, so videos
        // and documents without a screennail are still encrypted.
        metadataImported = fillMetadataAndImportScreenNail();
        logMessage("after fillMetadataAndImportScreenNail");
      }
      catch (Exception e)
      {
        // failure is handled below
      }
      
      if (cancelSignal.isCancelled()) return;
      
      // if this is an image we must assure that the metadata were imported
      if (!metadataImported && item.type == MediaType.IMAGE)
      {
        CollectionStore.getInstance().updateStatusAsync(item, 
                                                       ImportStatus.ERROR);
        return;
      }
      
      // 2) encrypt the file
      boolean encryptSuccessful = false;
      
      try
      {
        // Stores the metadata gathered in step 1 with status TOIMPORT_FILE before encryption
        // starts.
        CollectionStore.getInstance().updateStatusAndMetadataAsync(item, 
                                            ImportStatus.TOIMPORT_FILE);
        File dir = CollectionStore.getInstance().getCollectionDir(item.albumId);
        dir.mkdirs();
        File outFile = new File(dir, String.valueOf(item.id));
        String outPath = outFile.getAbsolutePath();
        
        // Points cancellation at the crypto session while encryptFile runs.
        cancelSignal.setListener(cryptoListener);
        cryptoSession.setProgressListener(this);
        encryptSuccessful = cryptoSession.encryptFile(item.encryptionKey, sourcePath, outPath);
        cryptoSession.setProgressListener(null);
        
        // A cancel seen after encryption returns without a final status, leaving the TOIMPORT_FILE
        // set above.
        if (cancelSignal.isCancelled()) return;
      }
      catch (Exception e)
      {
        // reported as ERROR below
      }
      
      // An exception in step 2 leaves encryptSuccessful false, so the item becomes ERROR.
      CollectionStore.getInstance().updateStatusAsync(item,
                                                     encryptSuccessful ? ImportStatus.COMPLETED : ImportStatus.ERROR);
    }
    finally
    {
      synchronized(this)
      {
        // notifyAll wakes callers blocked in cancelAndWait on this monitor.
        state = STATE_COMPLETED;
        this.notifyAll();
      }
      // try always to continue importing, even after a failure
      CollectionStore.getInstance().startImport();
    }
    
  }
  
  
  @Override
  public void onProgress(int progress)
  {
    // Called by the crypto session while encrypting; kept for getProgress and passed on to
    // CollectionStore.
    this.progress = progress;
    CollectionStore.getInstance().notifyFileProgress(item, this.progress);
  }
  
  
  /**
   * Returns true if nothing is needed (documents, or items no longer in TOIMPORT_SCREENNAIL), if
   * the screennail was stored, or if a cancel was seen; false means a needed screennail could not
   * be made or stored, and other types return false.
   */
  private boolean fillMetadataAndImportScreenNail() throws IOException
  {
    boolean screennailImported = true;

    if (item.type != MediaType.DOCUMENT)
    {
      Bitmap screenNailBitmap = null;
      // Items past TOIMPORT_SCREENNAIL keep their screennail and metadata and fall through to
      // true.
      if (item.state == ImportStatus.TOIMPORT_SCREENNAIL)
      {
        switch (item.type)
        {
        case IMAGE:
          // EXIF orientation is read only for JPEG-extension images.
          if (((ImageItem)item).isJpegExtension())
          {
            fillExifData();
            if (cancelSignal.isCancelled())
            {
              return true;
            }
          }
          
          // Clears a cancel flag left in the shared options by an earlier decode before the signal
          // may set it again.
          decodeOptions.mCancel = false;
          cancelSignal.setListener(optionsHolder);

          logMessage("before decodeImageScreenNailAndFillMetadata");
          screenNailBitmap = decodeImageScreenNail();
          logMessage("after decodeImageScreenNailAndFillMetadata");
          
          break;
          
        case VIDEO:
          logMessage("before decodeVideoScreenNailAndFillMetadata");
          screenNailBitmap = decodeVideoScreenNail();
          logMessage("after decodeVideoScreenNailAndFillMetadata");
          break;
          
        default:
          return false;
        }
        
          
          if (screenNailBitmap == null)
          {
            screennailImported = false;
          }
          else
          {
            // always recycle!
            try
            {
              if (cancelSignal.isCancelled()) return true;
              
              logMessage("fullWidth " + item.width + " fullHeight " + item.height
                        + "\nscreenNail width " + screenNailBitmap.getWidth()
                        + " height " + screenNailBitmap.getHeight()
                        + " byte size " + screenNailBitmap.getByteCount());
              outputBuffer.reset();
              Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
              logMessage("before compress with format " + format);
              // Quality 70 JPEG into the reused buffer, reset above so earlier bytes are dropped.
              if (screenNailBitmap.compress(format, 70, outputBuffer))
              {
                logMessage("after compress");
                
                if (cancelSignal.isCancelled()) return true;
                
                screenNailBitmap.recycle();
                File dir = CollectionStore.getInstance().getScreenNailDir(item.albumId);
                dir.mkdirs();
                File outFile = new File(dir, String.valueOf(item.id));
                String outPath = outFile.getAbsolutePath();
                
                cancelSignal.setListener(cryptoListener);
                
                logMessage("before encryptBytesToFile with buf.length " + outputBuffer.buf.length
                          + " and real count " + outputBuffer.count);
                
                // Only the first count bytes are valid; buf can be longer because the stream grows
                // its array.
                screennailImported = cryptoSession.encryptBytesToFile(item.encryptionKey, outputBuffer.buf, 
                                                                      outputBuffer.count, outPath);
              }
              else
              {
                screennailImported = false;
                screenNailBitmap.recycle();
              }
            }
            finally
            {
              screenNailBitmap.recycle();
            }
          }
      }
    }
    
    return screennailImported;
  }
  
  private Bitmap decodeImageScreenNail()
  {
    // Maximum screennail width in pixels.
    final int TARGET_SIZE = 640;
    
    Bitmap result = null;
    decodeOptions.inScaled = false; // no built-in image resampler
    
    FileInputStream is = null;
    try
    {
      is = new FileInputStream(sourcePath);
      
      FileDescriptor fd = is.getFD();
      
      decodeOptions.inSampleSize = 1;
      decodeOptions.inPurgeable = false;
      decodeOptions.inInputShareable = false;
      // First pass reads only the dimensions into outWidth and outHeight; they also become the
      // item's width and height.
      decodeOptions.inJustDecodeBounds = true;
      BitmapFactory.decodeFileDescriptor(fd, null, decodeOptions);
      
      if (cancelSignal.isCancelled()) return null;
      
      int fullWidth = decodeOptions.outWidth;
      int fullHeight = decodeOptions.outHeight;
      item.width = fullWidth;
      item.height = fullHeight;
      
      // inSampleSize doubles while half the width divided by it exceeds 640, so the sampled width
      // stays above 640. E.g. width 4000: 2000/1 and 2000/2 exceed 640, 2000/4 = 500 does not, so
      // sample 4 decodes at 1000 px.
      if (fullWidth > TARGET_SIZE)
      {
        int halfWidth = fullWidth / 2;
        while ((halfWidth / decodeOptions.inSampleSize) > TARGET_SIZE)
        {
          decodeOptions.inSampleSize *= 2;
        }
      }

      decodeOptions.inPurgeable = true;
      decodeOptions.inInputShareable = true;
      decodeOptions.inJustDecodeBounds = false;
      
      Bitmap fullSampledBitmap = BitmapFactory.decodeFileDescriptor(fd,
          null, decodeOptions);
      
      if (cancelSignal.isCancelled()) 
      {
        fullSampledBitmap.recycle();
        return null;
      }
      
      if (fullSampledBitmap.getWidth() > TARGET_SIZE)
      {
        // E.g. 1000 px gives ratio 0.64, scaling to 640 px wide; the one ratio keeps the aspect
        // ratio.
        float ratio = TARGET_SIZE / (float)fullSampledBitmap.getWidth();
        result = bitmapScaler.scale(fullSampledBitmap, null, ratio, true); 
      }
      else
      {
        result = fullSampledBitmap;
      }
      
    }
    catch (Exception e)
    {
      // Any failure returns null, which the caller counts as no screennail.
      Log.w(TAG, e);
    }
    finally
    {
      Closer.closeQuietly(is);
    }
    
    return result;
  }
  
  private Bitmap decodeVideoScreenNail() throws IOException
  {
    Bitmap result = null;
    
    VideoItem videoItem = (VideoItem)item;

    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try
    {
      retriever.setDataSource(sourcePath);
      
      try
      {
        // Each key is parsed separately, so a missing or non-numeric value leaves only that field
        // unchanged; parseInt throws NumberFormatException on null too.
        videoItem.width = Integer.parseInt(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
      }
      catch(NumberFormatException e)
      {
        // width not available
      }
      
      try
      {
        videoItem.height = Integer.parseInt(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
      }
      catch(NumberFormatException e)
      {
        // height not available
      }
      try
      {
        // the value is MILLISECONDS
        videoItem.duration = Integer.parseInt(
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
      }
      catch(NumberFormatException e)
      {
        // duration not available
      }

      // The frame may be null, which leads to no screennail.
      result = retriever.getFrameAtTime();
    }
    catch (IllegalArgumentException e)
    {
      // Assume this is a corrupt video file
    }
    catch (RuntimeException e)
    {
      // Assume this is a corrupt video file.
    }
    finally
    {
      try
      {
        retriever.release();
      }
      catch(RuntimeException e)
      {
        // Ignore failures while cleaning up.
      }
    }
    
    if (result == null || cancelSignal.isCancelled())
    {
      return null;
    }
    
    final int TARGET_SIZE = 640;
    
    if (result.getWidth() > TARGET_SIZE)
    {
      // Same 640 px width limit and ratio as for images.
      float ratio = TARGET_SIZE / (float)result.getWidth();
      result = bitmapScaler.scale(result, null, ratio, true);
    }
    
    return result;
  }
  
  private void fillExifData()
  {
    ImageItem imageItem = (ImageItem)item;
    
    try
    {
      ExifInterface newExif = new ExifInterface(sourcePath);
      
      // -1 marks a missing tag and leaves orientation untouched.
      int orientValue = newExif.getAttributeInt(
          ExifInterface.TAG_ORIENTATION, -1);
      
      if (orientValue != -1)
      {
        int orientationDeg = 0;
        // Any other value, including normal and mirrored ones, gives 0 degrees.
        switch (orientValue)
        {
        case ExifInterface.ORIENTATION_ROTATE_90:
          orientationDeg = 90;
          break;
          
        case ExifInterface.ORIENTATION_ROTATE_180:
          orientationDeg = 180;
          break;
          
        case ExifInterface.ORIENTATION_ROTATE_270:
          orientationDeg = 270;
          break;
        }
        imageItem.orientation = orientationDeg;
      }
    }
    catch (IOException e)
    {
      Log.e(TAG, "fillExifData for " + sourcePath, e);
    }
  }

  /**
   * Stops crypto session.
   */
  public void stopCrypto()
  {
    // Destroys the session shared by every run of this task.
    cryptoSession.destroy();
  }
  
  
  /**
   * Starts at 131072 bytes and is reused for each screennail.
   */
  private final GrowableByteStream outputBuffer = new GrowableByteStream(131072);
  private final CancelSignal cancelSignal = new CancelSignal();
  
  private final CryptoSession cryptoSession = new CryptoSession();
  private final SessionCancelListener cryptoListener = 
      new SessionCancelListener(cryptoSession);
  
  private final BitmapFactory.Options decodeOptions;
  private final BitmapOptionsHolder optionsHolder;
  private final BitmapScaler bitmapScaler;
  
  private MediaItem item;
  private String sourcePath;
  /**
   * Starts COMPLETED so a new task must be prepared before it runs.
   */
  private int state = STATE_COMPLETED;
  private volatile int progress;

}

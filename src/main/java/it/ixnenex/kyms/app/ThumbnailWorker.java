/*
 * Queue worker that turns capture results into thumbnail bitmaps. process handles PooledObjects
 * whose kind is taskType and passes every other kind to ImageDecodeWorker. Images are decoded with
 * subsampling toward data.length. Other media types take one frame from MediaMetadataRetriever and
 * enlarge it when its shorter side is below data.length. The bitmap, or null on failure, is left
 * in data.source.
 */
package it.ixnenex.kyms.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import it.ixnenex.kyms.util.BitmapScaler;
import it.ixnenex.kyms.util.CaptureHelper;
import it.ixnenex.kyms.util.Closer;
import it.ixnenex.kyms.util.PooledObject;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

public class ThumbnailWorker extends ImageDecodeWorker {
    /**
     * The kind that showImportDialog sets to route a request to this worker.
     */
    public static final int taskType = nextId();

    public ThumbnailWorker(BlockingQueue<PooledObject> queue) {
        super(queue);
    }

    @Override
    public void process(PooledObject data) {
        if (data.kind == taskType) {
            int requestedLength = data.length;
            // tag must hold a CaptureResult with a non-null file, since both branches read its
            // path.
            CaptureHelper.CaptureResult cr = (CaptureHelper.CaptureResult) data.tag;

            // When the request is cancelled, nothing is decoded and data.source is left as it was.
            if (data.cancelSignal.isCancelled() != true) {
                if (cr.mediaType == CaptureHelper.TYPE_IMAGE) {
                    data.source = decodeThumbnail(cr.file, requestedLength);
                } else {
                    Bitmap src = extractVideoFrame(cr.file.getAbsolutePath());   
                    if (src != null) {
                        // Based on the shorter side. With a length of 200, a 160x120 frame gives
                        // about 1.67 and is enlarged, while a 1920x1080 frame gives about 0.19 and
                        // is kept at full size; frames are never reduced here.
                        float scaleFactor = (float) requestedLength / (float) Math.min(src.getWidth(), src.getHeight());
                        if (scaleFactor > 1) {
                            BitmapScaler scaler = new BitmapScaler();
                            data.source = scaler.scale(src, null, scaleFactor, true);
                        } else {
                            data.source = src;
                        }
                    } else {
                        data.source = null;
                    }
                }
            }
        } else {
            super.process(data); // process in ImageDecodeWorker
        }
    }

    /**
     * Returns null when the source cannot be set or no frame comes back; a failure in release is
     * swallowed so it cannot replace the frame.
     */
    private static Bitmap extractVideoFrame(String videoFile) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap frame = null;
        
        try {
            retriever.setDataSource(videoFile);
            frame = retriever.getFrameAtTime();
        } catch (IllegalArgumentException ex) {
            // leave frame to null
        } catch (RuntimeException ex) {
            // leave frame to null
        } finally {
            try {
                retriever.release();
            } catch (RuntimeException | IOException ex) {
                // swallow
            }
        }
        return frame;
    }
    
    private static Bitmap decodeThumbnail(File cachedFile, int requestedScreennailWidth) {
        FileInputStream fis = null;
        Bitmap b = null;

        try {
            fis = new FileInputStream(cachedFile.getAbsolutePath());
            FileDescriptor fd = fis.getFD();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            opts.inSampleSize = 1;
            // This pass reads only the dimensions; -1 for either one means the header could not be
            // read, and null is returned.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fd, null, opts);

            if (opts.outWidth == -1 || opts.outHeight == -1) {
                Log.e("CollectionStateWorker", "failed decode bounds");
                return b;
            }

            // Integer division of the shorter side by the request: a 4000x3000 image with 200
            // gives 15, which Closer.sampleSizeFor turns into the sample size, while a result of 1
            // or less keeps full size. A request of 0 throws an ArithmeticException that is not
            // caught here.
            int sampleSize = Math.min(opts.outWidth, opts.outHeight) / requestedScreennailWidth;
            if (sampleSize > 1) {
                opts.inSampleSize = Closer.sampleSizeFor(sampleSize);
            }

            opts.inJustDecodeBounds = false;
            b = BitmapFactory.decodeFileDescriptor(fd, null, opts);
        } catch (FileNotFoundException ex) {
            Log.e("CollectionStateWorker", "filenotfoundex", ex);
        } catch(IOException ex) {
            Log.e("CollectionStateWorker", "ioex", ex);
        } finally {
            // Runs on every path, including the early return after a failed bounds decode.
            Closer.closeQuietly(fis);
        }

        return b;
    }
}

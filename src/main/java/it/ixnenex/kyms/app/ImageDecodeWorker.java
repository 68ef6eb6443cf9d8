/*
 * Decodes the thumbnail for one media item per pooled request and caches it. The worker decrypts
 * the item's screen-nail file into a reusable byte buffer, decodes a down-sampled bitmap from
 * those bytes, then scales and rotates it into a bitmap taken from the BitmapCache pool. The
 * result is stored in the cache under the item id and set on msg.source. The request's cancel
 * signal is pointed first at the crypto session and then at the decode options, so a cancel
 * reaches whichever step is running. The session, options and buffer belong to this worker and are
 * reused across requests until cancel() releases them.
 */
package it.ixnenex.kyms.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.crypto.SessionCancelListener;
import it.ixnenex.kyms.data.BitmapCache;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.ImageItem;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.util.BitmapOptionsHolder;
import it.ixnenex.kyms.util.BitmapScaler;
import it.ixnenex.kyms.util.CancelSignal;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.util.concurrent.BlockingQueue;

public class ImageDecodeWorker extends TaskWorker {
    /**
     * Shared by both request ids; the static initializers below run in order, so imageRequestId is
     * 1 and videoRequestId is 2.
     */
    private static int idCounter;
    protected static int nextId() {
        return ++idCounter;
    }
    public static final int imageRequestId = nextId();
    public static final int videoRequestId = nextId();

    private final CryptoSession cryptoSession = new CryptoSession();
    private final SessionCancelListener cryptoInput = new SessionCancelListener(cryptoSession);
    private final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
    private final BitmapOptionsHolder decodeOptionsHolder = new BitmapOptionsHolder(decodeOptions);
    private final BitmapScaler bitmapMerger = new BitmapScaler();

    /**
     * Starts at 128 KB (131072 bytes) and is grown in process() when a file is larger.
     */
    private byte[] buffer = CollectionStore.getInstance().getCache().obtain(128 * 1024);

    public ImageDecodeWorker(BlockingQueue<PooledObject> workQueue) {
        super(workQueue);
    }

    @Override
    public void cancel() {
        super.cancel();
        cryptoSession.destroy();
        CollectionStore.getInstance().getCache().recycle(buffer);
    }

    @Override
    public void process(PooledObject msg) {

        final CancelSignal cancelSignal = msg.cancelSignal;
        // Any other kind is ignored rather than failed, and msg.source is left untouched.
        if (msg.kind != imageRequestId && msg.kind != videoRequestId) {
            return; // do not fail
        }
        final int size = msg.length;
        final MediaItem item = (MediaItem) msg.tag;

        // Check abort
        if (cancelSignal.isCancelled()) {
            return;
        }

        // Source image
        final CollectionStore store = CollectionStore.getInstance();
        final File file = store.getScreenNail(item);
        if (!file.exists()) {
            return; // do not fail
        }

        // Decrypt, growing the buffer until the file fits
        while (file.length() > buffer.length) {
            buffer = new byte[buffer.length * 2];
        }
        cancelSignal.setListener(cryptoInput);
        final byte[] t = buffer;
        // Only the first getDecryptedSize() bytes of t are decrypted data; the rest of the buffer
        // is left over from earlier requests.
        if (!cryptoSession.decryptFileToBytes(item.encryptionKey, file.getAbsolutePath(), t) || cancelSignal.isCancelled()) {
            return; // do not fail
        }

        // Further settings
        final int newWidth;
        final int newHeight;
        final int degrees;
        switch (item.type) {
        case IMAGE:
            // Images get a square size by size target and are rotated by their stored orientation.
            newHeight = newWidth = size;
            degrees = ((ImageItem) item).orientation;
            break;

        case VIDEO:
            if (msg.kind == videoRequestId) {
                newHeight = newWidth = size;
            } else {
                // A video thumbnail requested as an image gets a 16:9 frame of height size,
                // rounded, e.g. size 90 gives width 160 and size 100 gives 177.78 + 0.5, which is
                // 178.
                newWidth = (int)(size / 9f * 16f + .5f);
                newHeight = size;
            }
            degrees = 0;
            break;

        default:
            return;
        }

        // Decode
        Bitmap decodedImage = null;
        Bitmap destImage = null;
        cancelSignal.setListener(decodeOptionsHolder);
        try {
            try {
                decodedImage = UiUtils.decodeSampledBitmap(cancelSignal, newWidth,
                        newHeight, t, cryptoSession.getDecryptedSize(), decodeOptions);
            } catch (Exception ex) {
                Log.w("CollectionWorker", "decodePurgeableSampledByShorterSide failed", ex);
            } finally {
                // Reset in finally so a cancel flag left from this request cannot abort the next
                // decode that reuses decodeOptions.
                cancelSignal.setListener(null);
                decodeOptions.mCancel = false;
            }

            // Check abort
            if (cancelSignal.isCancelled()) {
                return;
            }

            if (decodedImage != null) {
                // bitmap size in KB
                BitmapCache.getInstance().trimCache((newWidth * newHeight * 4) / 1024);
                destImage = BitmapCache.getInstance().takeFromPool(newWidth, newHeight);
                destImage = bitmapMerger.scale(decodedImage, destImage, newWidth, newHeight, degrees, true, false);
            }
        } finally {
            // The intermediate bitmap is recycled on every path, including the early return on
            // cancel.
            if (decodedImage != null) {
                decodedImage.recycle();
            }
        }

        if (destImage != null) {
            BitmapCache.getInstance().putBitmap(item.id, destImage);
        }
        // Stays null when decoding failed or returned nothing.
        msg.source = destImage;
    }
}

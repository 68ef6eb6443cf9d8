/*
 * Image entry in the collection that also serves the gallery viewer. It decodes an encrypted
 * screen nail into a Bitmap for quick display and opens the encrypted full image as a region
 * decoder for zoomed tiles. Both loaders find their file through the CollectionStore singleton by
 * album id and item id, and decrypt it with the item's own key. Both also check a gallery load
 * callback that can cancel the work. Each instance carries a process-wide sequence id, separate
 * from the database id, which getId reports to the gallery.
 */
package it.ixnenex.kyms.data;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.util.Log;

import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.crypto.DecryptInputStream;
import it.ixnenex.kyms.gallery.data.GalleryItem;
import it.ixnenex.kyms.gallery.util.SelectionManager;
import it.ixnenex.kyms.util.BytePool;
import it.ixnenex.kyms.util.Closer;

import java.io.File;

public class ImageItem extends MediaItem implements GalleryItem {
    /**
     * Shared by all instances; nextId is synchronized, so items built on different threads never
     * get the same value, counting 1, 2, 3 and so on.
     */
    private static long nextIdCounter = 0;

    private static synchronized long nextId() {
        return ++nextIdCounter;
    }

    /**
     * Differs from the database id field: each constructor call and each refreshId call takes a
     * fresh value.
     */
    private long uniqueId;
    /**
     * One-shot cache: loadScreenNail hands this bitmap out once and then clears the field.
     */
    public Bitmap screenNail;
    public int orientation;

    public ImageItem() {
        this.uniqueId = nextId();
    }

    @Override
    protected void readFromCursor(Cursor cursor) {
        // Column 13 holds the orientation; the shared columns have already been set by
        // MediaItem.fromCursor.
        this.orientation = cursor.getInt(13);
    }

    @Override
    public MediaItem copy() {
        // The constructor gives the copy its own uniqueId, so it never matches this item's.
        ImageItem result = new ImageItem();
        copyTo(result);
        result.orientation = this.orientation;
        return result;
    }

    @Override
    public long getId() {
        return this.uniqueId;
    }

    public void refreshId() {
        this.uniqueId = nextId();
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getOrientation() {
        return this.orientation;
    }

    @Override
    public boolean canDecodeRegion() {
        // GIF and BMP images are excluded from region decoding; extension must be non-null here.
        return !this.extension.equals("gif") && !this.extension.equals("bmp");
    }

    @Override
    public boolean isJpeg() {
        return isJpegExtension();
    }

    public boolean isJpegExtension() {
        return this.extension.equals("jpg") || this.extension.equals("jpeg");
    }

    @Override
    public Bitmap loadScreenNail(SelectionManager.LoadCallback callback) {
        Bitmap result;
        // Use and clear screen nail cache.
        if (this.screenNail != null && !this.screenNail.isRecycled()) {
            result = this.screenNail;
            this.screenNail = null;
            return result;
        }

        // A missing screen nail file means nothing can be shown, so null is returned before any
        // buffer is taken.
        File screenNailFile = CollectionStore.getInstance().getScreenNailFile(this.albumId, this.id);
        if (!screenNailFile.exists()) return null;

        BytePool pool = CollectionStore.getInstance().getCache();
        // The pooled buffer is sized from the encrypted file length and is handed back in the
        // finally block on every exit, including the cancelled returns.
        byte[] buffer = pool.obtain((int) screenNailFile.length());

        try {
            CryptoSession session = new CryptoSession();
            session.decryptFileToBytes(this.encryptionKey, screenNailFile.getAbsolutePath(), buffer);
            session.destroy();

            // Skip decoding if the load was abandoned while decryption ran.
            if (callback != null && callback.isCancelled()) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            if (callback != null) {
                // Lets a cancel request reach BitmapFactory mid-decode through
                // requestCancelDecode.
                callback.setCancelListener(new OptionsCanceller(options));
            }

            // Only the decrypted byte count is decoded, so any bytes after it in the buffer are
            // ignored.
            result = BitmapFactory.decodeByteArray(buffer, 0, session.getDecryptedSize(), options);

            // A cancel that arrives during decoding discards the result.
            if (callback != null && callback.isCancelled()) {
                return null;
            }
        } finally {
            pool.recycle(buffer);
        }

        if (result == null) {
            Log.w("KymsImage", "screenNail null for " + this.id);
        }

        return result;
    }

    @Override
    public BitmapRegionDecoder loadLargeBitmap(SelectionManager.LoadCallback callback) {
        BitmapRegionDecoder regionDecoder = null;

        File imageFile = CollectionStore.getInstance().getCollectionFile(this.albumId, this.id);

        if (imageFile.exists()) {
            try {
                DecryptInputStream inputStream = new DecryptInputStream(this.encryptionKey, imageFile.getAbsolutePath());

                BitmapRegionDecoder decoded;
                try {
                    // The stream is closed as soon as newInstance returns or throws.
                    decoded = BitmapRegionDecoder.newInstance(inputStream, false);
                } finally {
                    Closer.closeQuietly(inputStream);
                }

                // On cancellation the decoder is recycled and null is returned, so the caller
                // never receives a decoder it no longer wants.
                if (callback.isCancelled() && decoded != null) {
                    decoded.recycle();
                } else {
                    regionDecoder = decoded;
                }
            } catch (Exception e) {
                Log.e("KymsImage", "getLargeBitmap error", e);
            }
        }

        return regionDecoder;
    }


    /**
     * Adapts the gallery's cancel hook to BitmapFactory.Options, so a running decodeByteArray
     * stops early and returns null.
     */
    private static class OptionsCanceller implements SelectionManager.DecodeCancelListener {
        BitmapFactory.Options options;

        public OptionsCanceller(BitmapFactory.Options options) {
            this.options = options;
        }

        @Override
        public void cancel() {
            options.requestCancelDecode();
        }
    }
}

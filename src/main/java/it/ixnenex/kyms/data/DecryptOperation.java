/*
 * Decrypts selected items of a collection into a cache directory as name.extension files,
 * reporting progress for each item and letting a cancel stop the decryption in progress. Items not
 * fully imported only set the failed flag. A decrypted file is handed to the media scanner unless
 * the batch was cancelled.
 */
package it.ixnenex.kyms.data;

import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.util.CancelSignal;
import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.util.List;

import net.sqlcipher.database.SQLiteStatement;

/**
 * Utility to decrypt a media file from a collection.
 */
public class DecryptOperation extends CollectionOperation {

    private SQLiteStatement readStatement;
    private SQLiteStatement writeStatement;
    /**
     * Directory that receives the decrypted copies; an item named beach with extension jpg is
     * written to cacheDir/beach.jpg.
     */
    private final String cacheDir;

    public DecryptOperation(final long collectionId, final ParcelableLongSparseIntArray itemIds, final String cacheDir) {
        super(collectionId, itemIds);
        this.cacheDir = cacheDir;
    }

    @Override
    void open() {
        this.readStatement = store.compileDeleteStatement();
        this.writeStatement = store.compilePositionShiftStatement();
    }

    @Override
    void close() {
        // Called from run's finally block even when open didn't finish, so each statement is
        // checked for null.
        if (readStatement != null) {
            readStatement.close();
            readStatement = null;
        }
        if (writeStatement != null) {
            writeStatement.close();
            writeStatement = null;
        }
    }

    @Override
    void processItem(final List<MediaItem> items, final MediaItem item, final int position) {
        if (item.state != ImportStatus.COMPLETED) {
            failed = true;
        } else {
            final CryptoSession session = new CryptoSession();
            session.setProgressListener(new CryptoSession.ProgressListener() {
                @Override
                public void onProgress(int progress) {
                    // Mirrors session progress into the public progress field, which run reset to
                    // zero for this item.
                    DecryptOperation.this.progress = progress;
                    store.notifyFileStatus(item, progress);
                }
            });
            final String targetPath = new File(cacheDir, item.name + "." + item.extension).getAbsolutePath();
            // Each item replaces the listener, so a cancel stops the session of the item in
            // progress; the batch loop then ends.
            cancelToken.setListener(new CancelSignal.CancelListener() {
                @Override
                public void onCancel() {
                    session.cancel();
                }
            });
            session.decryptFile(item.encryptionKey, store.getCollectionFile(collectionId, item.id).getAbsolutePath(), targetPath);
            // The session is destroyed right after decryptFile returns, whether or not the item
            // was cancelled.
            session.destroy();
            // A cancelled item gets neither the media scan nor the final 100 status.
            if (!cancelToken.isCancelled()) {
                UiUtils.scanMediaFile(targetPath);
                store.notifyFileStatus(item, 100);
            }
        }
    }
}

/*
 * Background worker that serves pooled media tasks by kind: 1 lists the buckets, 2 finds a
 * bucket's preview thumbnail, 3 opens a cursor over a bucket's files, and 4 loads the thumbnail of
 * one file. Each result is stored in task.source. The task's cancel signal is checked between
 * steps, and when a task is cancelled, any bitmap it made is recycled and any cursor it opened is
 * closed instead of being handed back. The bucket's media type decides which thumbnail call is
 * used.
 */
package it.ixnenex.kyms.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.util.concurrent.BlockingQueue;

import it.ixnenex.kyms.data.FilePickerBucketHelper;
import it.ixnenex.kyms.data.MediaBucket;
import it.ixnenex.kyms.util.CancelSignal;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.ThumbnailLoader;

public class MediaLoader extends TaskWorker {

    // ═════════════════════════════════════════════════════════════════════════
    //
    //      FIELDS
    //
    // ═════════════════════════════════════════════════════════════════════════

    private final ContentResolver resolver;

    // ═════════════════════════════════════════════════════════════════════════
    //
    //      CONSTRUCTION
    //
    // ═════════════════════════════════════════════════════════════════════════

    public MediaLoader(final ContentResolver resolver, final BlockingQueue<PooledObject> queue) {
        super(queue);
        this.resolver = resolver;
    }

    // ═════════════════════════════════════════════════════════════════════════
    //
    //      OPERATIONS
    //
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void process(final PooledObject task) {
        final CancelSignal sig = task.cancelSignal;
        Cursor cursor;
        Bitmap bmp;

        switch (task.kind) {
            case 1:

                // loads the bucket list
                task.source = FilePickerBucketHelper.listBuckets(resolver);
                break;

            case 2:

                // loads the bucket preview, falling back to the next files of the bucket
                final MediaBucket bucket = (MediaBucket) task.tag;
                // bucket.previewFileId is the file id of the preview. A value of 0 marks
                // a bucket already found to have no preview, so it is skipped.
                if (sig.isCancelled() || bucket.previewFileId == 0) break;

                // Tries the stored preview id first and goes to the file query only when that id
                // gives no thumbnail.
                bmp = loadThumbnail(bucket, bucket.previewFileId);
                if (bmp == null) {
                    cursor = FilePickerBucketHelper.queryBucketFiles(resolver, bucket);
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                // Column 0 is taken as the file id. Each tried id is written back
                                // to previewFileId, so the first file that yields a thumbnail
                                // becomes the bucket's preview for later tasks.
                                bucket.previewFileId = cursor.getLong(0);
                                bmp = loadThumbnail(bucket, bucket.previewFileId);
                                if (bmp != null) break;
                                if (sig.isCancelled()) break;
                            }
                        }
                        finally {cursor.close();}
                    }
                    // no thumbnail found: mark the bucket as without preview
                    if (bmp == null && !sig.isCancelled()) bucket.previewFileId = 0;
                }
                if (sig.isCancelled()) {
                    // When cancelled, the bitmap is recycled and task.source is left unset.
                    if (bmp != null) bmp.recycle();
                }
                else task.source = bmp;

                break;

            case 3:

                // loads the files of a bucket
                final MediaBucket bkt = (MediaBucket) task.tag;
                if (sig.isCancelled()) break;

                cursor = FilePickerBucketHelper.queryBucketFiles(resolver, bkt);
                if (cursor != null) {
                    // runs the query on this thread
                    cursor.getCount();
                    // A cursor whose task was cancelled after the query ran is closed here,
                    // because no consumer will receive it.
                    if (sig.isCancelled()) {
                        cursor.close();
                    }
                    else task.source = cursor;
                }
                break;

            case 4:

                final MediaBucket extBucket = (MediaBucket) task.tag;
                // The offset field carries the file id here. Ids of zero or below are skipped
                // without a query.
                final long fileId = task.offset;
                if (sig.isCancelled() || fileId <= 0) break;

                bmp = loadThumbnail(extBucket, fileId);
                if (task.cancelSignal.isCancelled()) {
                    if (bmp != null) bmp.recycle();
                }
                else {
                    task.source = bmp;
                }
                break;
        }
    }

    /**
     * Load the thumbnail of the given file id, according to the bucket's media type
     */
    private Bitmap loadThumbnail(final MediaBucket bucket, final long id) {
        Bitmap bmp = null;

        // Type 0 uses image thumbnails and 1 uses video thumbnails. Any other type returns null,
        // so in kind 2 the fallback loop tries every file and, unless cancelled, marks the bucket
        // with previewFileId 0.
        if (bucket.mediaType == 0) {
            bmp = ThumbnailLoader.getImageThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }
        else if (bucket.mediaType == 1) {
            bmp = ThumbnailLoader.getVideoThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
        }
        return bmp;
    }

}

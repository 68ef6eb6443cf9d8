/*
 * Lists MediaStore folders (buckets) of images, videos and text files, and queries the files of
 * one chosen bucket. listBuckets runs one grouped query and sorts each row into one of three lists
 * by media type. It merges rows of the same bucket by adding their counts, skips text files in
 * hidden or .nomedia folders, and moves the camera and download buckets to the front.
 * queryBucketFiles then uses a bucket's id and type to fetch its files, newest first.
 */
package it.ixnenex.kyms.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class FilePickerBucketHelper {
    private static final String[] BUCKET_PROJECTION = new String[] {
            "bucket_id",
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            "bucket_display_name",
            MediaStore.Files.FileColumns.DATA,
            "COUNT(*)",
            MediaStore.Files.FileColumns._ID};

    /**
     * Built for text-file buckets: bucket id and media type placeholders, followed by an OR of the
     * text mime types, each quoted inline.
     */
    private static final String BUCKET_SELECTION;

    static {
        StringBuilder sb = new StringBuilder()
                .append("bucket_id").append(" = ? AND ")
                .append(MediaStore.Files.FileColumns.MEDIA_TYPE).append(" = ?");
        sb.append(" AND (");
        Iterator<String> i = MediaItem.TEXT_MIME_TYPES.iterator();
        while (i.hasNext()){
            String mimeType = i.next();
            sb.append(MediaStore.Files.FileColumns.MIME_TYPE).append(" = '").append(mimeType).append("'");
            if (i.hasNext()){
                sb.append(" OR ");
            }
        }
        sb.append(")");
        BUCKET_SELECTION = sb.toString();
    }
    private static final String[] FILE_PROJECTION = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            "duration"};
    /**
     * Computed from the lower-cased folder path by computeBucketId and compared with the bucket_id
     * values the query returns.
     */
    public static final int CAMERA_BUCKET_ID =
            computeBucketId(Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera");

    public static final int DOWNLOAD_BUCKET_ID =
            computeBucketId(Environment.getExternalStorageDirectory().toString() + "/download");

    private static Uri getFilesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    public static MediaBucket[][] listBuckets(ContentResolver resolver) {
        Uri baseUri = getFilesUri();
        // the selection closes the WHERE clause early to group the rows by bucket, media type and mime type
        Cursor cursor = resolver.query(baseUri, BUCKET_PROJECTION,
                "1) GROUP BY 1,2,(3",
                null, "media_type, MAX(date_modified) DESC");

        // A null cursor yields three empty arrays, so callers can still index images, videos and
        // files.
        if (cursor == null) {
            Log.w("FilePickerBucketHelper", "cannot open local database: " + baseUri);
            MediaBucket[][] result = new MediaBucket[][] {
                    new MediaBucket[0],
                    new MediaBucket[0],
                    new MediaBucket[0]
            };

            return result;
        }

        ArrayList<MediaBucket> images = new ArrayList<MediaBucket>();
        ArrayList<MediaBucket> videos = new ArrayList<MediaBucket>();
        ArrayList<MediaBucket> files = new ArrayList<MediaBucket>();

        try {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(1);
                // keep only media types none (0), image (1) and video (3)
                if ((1 << cursor.getInt(1) & 0xb) == 0) {
                    continue;
                }
                final String mime = cursor.getString(2);
                // Media type none passes only with a text mime type.
                if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE && !MediaItem.isTextMimeType(mime)){
                    continue;
                }

                ArrayList<MediaBucket> list;
                int bucketType;
                if (type == FileColumns.MEDIA_TYPE_IMAGE){
                    bucketType = 0;
                    list = images;
                } else if (type == FileColumns.MEDIA_TYPE_VIDEO){
                    bucketType = 1;
                    list = videos;
                } else {
                    // Only text-file rows get the hidden-path check, which touches the disk; image
                    // and video rows skip it.
                    if (isHiddenPath(cursor.getString(4))){
                        continue;
                    }

                    bucketType = 2;
                    list = files;
                }
                // The grouping also splits by mime type, so one folder can give several rows;
                // these merge into one bucket by adding counts, so rows of 3 and 5 give 8.
                boolean duplicate = false;
                int bucketId = cursor.getInt(0);
                for (int i = 0, n = list.size(); i < n; ++i) {
                    MediaBucket item = list.get(i);
                    if (item.bucketId == bucketId) {
                        item.itemCount += cursor.getInt(5);
                        duplicate = true;
                        break;
                    }
                }

                if (!duplicate) {
                    MediaBucket bucket = new MediaBucket();
                    bucket.bucketId = cursor.getInt(0);
                    bucket.displayName = cursor.getString(3);
                    // The preview, name and mime type come from the bucket's first row, which the
                    // sort makes its most recently modified group.
                    bucket.previewFileId = cursor.getLong(6);
                    bucket.mimeType = cursor.getString(2);
                    bucket.itemCount = cursor.getInt(5);
                    bucket.mediaType = bucketType;
                    list.add(bucket);
                }
            }
        } finally {
            cursor.close();
        }

        MediaBucket[][] result = new MediaBucket[][] {
                images.toArray(new MediaBucket[images.size()]),
                videos.toArray(new MediaBucket[videos.size()]),
                files.toArray(new MediaBucket[files.size()])
        };

        // Camera goes first, then download: if both exist, camera sits at 0 and download at 1, and
        // the rest keep their order.
        for (int j = 0; j < 3; j++) {
            int front = 0;
            int index = indexOfBucket(result[j], CAMERA_BUCKET_ID);
            if (index != -1) {
                moveToFront(result[j], front++, index);
            }
            index = indexOfBucket(result[j], DOWNLOAD_BUCKET_ID);
            if (index != -1) {
                moveToFront(result[j], front++, index);
            }
        }

        return result;
    }

    public static Cursor queryBucketFiles(ContentResolver resolver, MediaBucket bucket) {
        Uri baseUri = getFilesUri();
        String selection, selectionArgs[];
        // Used as-is for images and videos; the second argument picks the media type.
        selection = "bucket_id = ? AND " +
                FileColumns.MEDIA_TYPE + " = ?";
        selectionArgs = new String[] {
                String.valueOf(bucket.bucketId),
                null,
        };

        switch (bucket.mediaType){
            case 0:
                selectionArgs[1] = String.valueOf(FileColumns.MEDIA_TYPE_IMAGE);
                break;
            case 1:
                selectionArgs[1] = String.valueOf(FileColumns.MEDIA_TYPE_VIDEO);
                break;
            case 2:
                // Text buckets switch to BUCKET_SELECTION, whose two placeholders take the same
                // two arguments.
                selection = BUCKET_SELECTION;
                selectionArgs[1] = String.valueOf(FileColumns.MEDIA_TYPE_NONE);
                break;
        }

        Cursor cursor = resolver.query(baseUri, FILE_PROJECTION, selection, selectionArgs,
                FileColumns.DATE_MODIFIED + " DESC");

        if (cursor == null) {
            Log.w("FilePickerBucketHelper", "cannot open local database: " + baseUri);
        }

        return cursor;
    }

    private static int computeBucketId(String path) {
        // Uses String.hashCode of the path after toLowerCase, which follows the default locale.
        return path.toLowerCase().hashCode();
    }

    /**
     * Shifts the elements from front up to index-1 one step right and puts the element at index in
     * front; for example, [A,B,C,D] with front 0 and index 2 gives [C,A,B,D].
     */
    static private <T> void moveToFront(T[] array, int front, int index) {
        T temp = array[index];
        for (int i = index; i > front; --i) {
            array[i] = array[i - 1];
        }
        array[front] = temp;
    }

    private static int indexOfBucket(MediaBucket[] buckets, int bucketId) {
        for (int i = 0, n = buckets.length; i < n; ++i) {
            if (buckets[i].bucketId == bucketId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A path is hidden if any component starts with a dot, or if any ancestor folder below the
     * root holds a .nomedia file.
     */
    private static boolean isHiddenPath(String path){
        if (path == null){
            return false;
        } else if (path.indexOf("/.") >= 0){
            return true;
        } else {
            int slash = 1, nextSlash;
            // Checks each prefix ending in a slash, starting after the leading one; for example,
            // /a/b/c.txt checks /a/.nomedia, then /a/b/.nomedia.
            while ((nextSlash = path.indexOf('/', slash)) >= slash){
                if (new File(path.substring(0, nextSlash+1) + ".nomedia").exists()){
                    return true;
                }
                slash = nextSlash + 1;
            }
        }
        return false;
    }
}

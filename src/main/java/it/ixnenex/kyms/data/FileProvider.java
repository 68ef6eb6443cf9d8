/*
 * Serves stored media items to other apps through content URIs whose path is an album id followed
 * by an item id. Every entry point resolves the URI through findFile against CollectionStore.
 * query answers with a one-row cursor of display name and size, getType with the item's MIME type,
 * and openFile streams the decrypted file through a pipe filled by a background thread. Insert,
 * update and delete always throw. query and getType restart the DelayedTaskRunner idle timer,
 * while openFile acquires it and the copy thread releases it when the stream ends.
 */
package it.ixnenex.kyms.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Log;

import it.ixnenex.kyms.crypto.DecryptInputStream;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileProvider extends ContentProvider {
    private static final String AUTHORITY = "it.ixnenex.kyms.fileprovider";

    private static final String[] DEFAULT_PROJECTION = {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
    };
    public static final Uri CONTENT_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .build();
    public static final Uri ALL_FILES_URI = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .encodedPath("*")
            .build();

    /**
     * The two segments are the ones findFile parses back, e.g. album 3 and item 42 give the path
     * /3/42 under the provider authority.
     */
    public static Uri buildUri(MediaItem file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendEncodedPath(String.valueOf(file.albumId))
                .appendEncodedPath(String.valueOf(file.id))
                .build();
    }

    /**
     * Returns null unless the path has exactly two segments that both parse as longs; the final
     * lookup is left to CollectionStore.getFile.
     */
    private static MediaItem findFile(Uri uri) {
        MediaItem file = null;
        if (uri.getPathSegments().size() == 2) {
            long parentFolderId;
            long fileId;
            try {
                parentFolderId = Long.parseLong(uri.getPathSegments().get(0));
                fileId = Long.parseLong(uri.getPathSegments().get(1));
            } catch (NumberFormatException e) {
                return null;
            }
            file = CollectionStore.getInstance().getFile(parentFolderId, fileId);
        }
        return file;
    }

    /**
     * Shared by all provider instances; the cached pool gives each open pipe its own thread,
     * reusing idle ones.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final DelayedTaskRunner accessTracker = DelayedTaskRunner.getInstance();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, final String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        accessTracker.restartIdleTimer();

        MediaItem file = findFile(uri);
        Cursor c = null;

        if (file == null) {
            Log.w("FileProvider", "query kFile not found for uri " + uri);
            return null;
        }

        // A null projection means the default name and size columns. Unrecognised columns are
        // skipped and i counts only matches, so the arrays are trimmed to i; e.g. projection
        // {"_data", SIZE} yields one SIZE column. If nothing matches, the cursor has no columns.
        final String[] projectionColumns = projection != null ? projection : DEFAULT_PROJECTION;
        String[] cols = new String[projectionColumns.length];
        Object[] values = new Object[projectionColumns.length];
        {
            int i = 0;
            for (String col : projectionColumns) {
                if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                    cols[i] = OpenableColumns.DISPLAY_NAME;
                    // The display name is rebuilt as name, a dot, then extension.
                    values[i++] = file.name + "." + file.extension;
                } else if (OpenableColumns.SIZE.equals(col)) {
                    cols[i] = OpenableColumns.SIZE;
                    values[i++] = file.size;
                }
            }
            cols = copyStrings(cols, i);
            values = copyObjects(values, i);
        }
        c = new MatrixCursor(cols, 1);
        ((MatrixCursor) c).addRow(values);

        return c;
    }

    @Override
    public String getType(Uri uri) {
        accessTracker.restartIdleTimer();

        MediaItem file = findFile(uri);
        if (file == null) {
            Log.w("FileProvider", "getType kFile not found for uri " + uri);
            return null;
        }

        return file.getMimeType();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external delete");
    }

    @Override
    public int update(Uri uri, ContentValues values,
                      String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external update");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final MediaItem file = findFile(uri);
        if (file == null) throw new FileNotFoundException("KymsFile not found");

        // Acquired before the copy is scheduled; the copy thread releases it in its finally block,
        // and a failed createPipe releases it in the catch below.
        accessTracker.acquire();

        try {
            // pipeFds[0] is the read end handed to the caller. The write end is wrapped in
            // AutoCloseOutputStream so closing the stream closes the descriptor, which the reader
            // sees as end of file.
            final ParcelFileDescriptor[] pipeFds = ParcelFileDescriptor.createPipe();
            final ParcelFileDescriptor writeEnd = pipeFds[1];
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        final DecryptInputStream decryptStream = new DecryptInputStream(file.encryptionKey,
                                CollectionStore.getInstance().getMediaFile(file).getAbsolutePath());
                        copyStream(decryptStream, new ParcelFileDescriptor.AutoCloseOutputStream(writeEnd));
                    } finally {
                        accessTracker.release();
                    }
                }
            });
            // Returns while decryption is still running; the caller reads data as the background
            // thread writes it.
            return pipeFds[0];
        } catch (IOException e) {
            accessTracker.release();
            Log.e("FileProvider", "createPipe failed for " + uri.toString(), e);
            throw new FileNotFoundException("createPipe failed");
        }
    }

    /**
     * Copies in 4096-byte chunks until read returns a negative value. An IOException, such as the
     * reader closing its end, just ends the copy. Both streams are closed in the finally block
     * either way, which also frees the decrypt stream's native handle.
     */
    private static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            // copy aborted; both streams are closed below
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Returns the first length elements; used to trim the projection arrays to the columns
     * actually filled.
     */
    private static String[] copyStrings(String[] src, int length) {
        String[] result = new String[length];
        System.arraycopy(src, 0, result, 0, length);
        return result;
    }

    private static Object[] copyObjects(Object[] src, int length) {
        Object[] result = new Object[length];
        System.arraycopy(src, 0, result, 0, length);
        return result;
    }
}

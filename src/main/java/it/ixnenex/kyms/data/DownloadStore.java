/*
 * Tracks browser downloads across three places: rows in the downloads table, an in-memory list
 * guarded by downloadsLock, and a DownloadTracker that polls Android's DownloadManager. add
 * inserts a row, enqueues a request into a temp file named after the row id, and starts tracking.
 * Tracker callbacks then update the row; when a supported media download succeeds, they rename the
 * temp file and add it to its collection through CollectionStore. Notifications are redrawn on
 * each change and on app state changes, and DownloadListener2 listeners get status, percent and
 * speed updates. load must run before add or delete, which use the list without a null check.
 */
package it.ixnenex.kyms.data;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;

import it.ixnenex.kyms.app.FileNameUtils;
import it.ixnenex.kyms.app.KymsApp;
import it.ixnenex.kyms.util.ThreadPools;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Manages persistence of {@link TransferItem}s stored, and adds a cache layer on top of
 * {@link DownloadTracker}.
 */
public class DownloadStore {

    /**
     * Shared store, created lazily by getInstance.
     */
    private static DownloadStore instance;

    private static final Object LOCK = new Object();

    /**
     * Holding LOCK during creation keeps concurrent first calls to one instance, which is built
     * with the application context.
     */
    public static DownloadStore getInstance(Context context) {
        synchronized (LOCK) {
            // Create a new instance if necessary.
            if (instance == null) {
                instance = new DownloadStore(context.getApplicationContext());
            }
            return instance;
        }
    }

    private final Context context;

    private final DownloadNotifier notifier;

    private final DownloadTracker tracker;

    /**
     * Registered UI listeners; the list itself serves as the lock for adding, removing and
     * iterating.
     */
    private final List<DownloadListener2> listeners = new ArrayList<>();

    /**
     * Guards downloads and the notifier calls made from notifyUpdate.
     */
    private final Object downloadsLock = new Object();

    /**
     * Null before load and after unload; otherwise ordered newest first.
     */
    private List<TransferItem> downloads;

    /**
     * System service that performs the transfers; the ids it returns are stored in each item's
     * downloadManagerId.
     */
    private final DownloadManager downloadManager;

    /**
     * App-specific external directory. getExternalFilesDir returns null when shared storage is
     * unavailable, and hasSpaceFor then reports no space.
     */
    private final File downloadDir;

    private DownloadStore(Context context) {
        this.context = context;
        tracker = DownloadTracker.getInstance(context);
        notifier = new DownloadNotifier(context);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadDir = context.getExternalFilesDir("downloads");

        // The tracker reports status, progress, speed, missing downloads and finished polls to
        // trackerListener below.
        tracker.addListener(trackerListener);
        // Every change in active or foreground state refreshes notifications, because notifyUpdate
        // shows them only while the app is active and the main screen is resumed.
        KymsApp.getInstance().addStateListener(new KymsApp.StateListener() {
            @Override
            public void onActive() {
                notifyUpdate();
            }

            @Override
            public void onInactive() {
                notifyUpdate();
            }
        });
        KymsApp.getInstance().addForegroundListener(new KymsApp.ForegroundListener() {

            @Override
            public void onForeground() {
                notifyUpdate();
            }

            @Override
            public void onBackground() {
                notifyUpdate();
            }
        });
    }

    /**
     * Requires more than 20 MB left after reserving twice the estimated size. For 100 MB usable
     * and a 30 MB estimate, 100 - 60 = 40 MB passes; a 45 MB estimate leaves 10 MB and fails.
     */
    public boolean hasSpaceFor(long estimatedSize) {
        if (downloadDir == null) {
            return false;
        }

        long available = downloadDir.getUsableSpace();
        if (available - (estimatedSize * 2) > 20971520) {
            // There's more than 20MB left, we're good to proceed.
            return true;
        }

        return false;
    }

    /**
     * Temp target that the DownloadManager writes into; for id 42 this is "42.download".
     */
    private File getTempFile(TransferItem item) {
        return new File(downloadDir, String.valueOf(item.id) + ".download");
    }

    /**
     * Name after a successful download: id 42 becomes "42", and that file is handed to
     * MediaItem.createFromFile.
     */
    private File getFinalFile(TransferItem item) {
        return new File(downloadDir, String.valueOf(item.id));
    }

    /**
     * Reads the table only once; later calls return at once until unload clears the list. It reads
     * every row, hands the whole list to the tracker, then refreshes notifications.
     */
    void load() {
        synchronized (downloadsLock) {
            if (downloads != null) {
                return;
            }

            // No null check here, so the database must already be open when load is called.
            SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
            Cursor cursor = database.rawQuery("SELECT * FROM downloads ORDER BY insert_date DESC ", null);
            try {
                downloads = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Columns are read by position: 1 uri, 2 name, 3 extension, 4 mime_type, 5
                    // size, 6 status, 7 reason, 8 collection_id, 9 file_id, 10 insert_date, 12
                    // downloadmanager_id, 13 notification_dismissed.
                    TransferItem item = new TransferItem();
                    item.id = cursor.getLong(0);
                    item.uri = Uri.parse(cursor.getString(1));
                    item.title = cursor.getString(2);
                    // "" is stored for an extension not known yet (see add); in memory that is null.
                    item.extension = TextUtils.isEmpty(cursor.getString(3)) ? null : cursor.getString(3);
                    item.mimeType = cursor.getString(4);
                    item.totalBytes = cursor.getLong(5);
                    item.state = cursor.getInt(6);
                    item.reason = cursor.getInt(7);
                    item.collectionId = cursor.getLong(8);
                    item.fileId = cursor.getLong(9);
                    item.downloadManagerId = cursor.getLong(12);
                    item.startTime = new Date(cursor.getLong(10));
                    item.notificationDismissed = cursor.getInt(13) > 0;
                    downloads.add(item);
                }

                // Every loaded item, finished or not, is handed to the tracker.
                tracker.trackAll(downloads);
            } finally {
                cursor.close();
            }

            // notifyUpdate takes downloadsLock again; Java monitors are reentrant, so this does
            // not block.
            notifyUpdate();
        }

        // onLoaded runs outside downloadsLock, after the list is in place.
        synchronized (listeners) {
            for (DownloadListener2 listener : listeners) {
                listener.onLoaded();
            }
        }
    }

    /**
     * Afterwards isLoaded returns false and the next load reads the table again. Tracker entries
     * are cleared along with the list.
     */
    void unload() {
        synchronized (downloadsLock) {
            tracker.clearEntries();
            downloads = null;
        }
    }

    /**
     * fileId is matched against item.fileId, the imported file's id. Only the first
     * match is removed.
     */
    void removeById(long fileId) {
        synchronized (downloadsLock) {
            if (downloads == null) {
                return;
            }

            // When no item matches, nothing changes and notifications are not refreshed.
            int size = downloads.size();
            for (int i = 0; i < size; i++) {
                TransferItem item = downloads.get(i);
                if (item.fileId == fileId) {
                    downloads.remove(i);
                    notifyUpdate();
                    break;
                }
            }
        }
    }

    /**
     * Needs either an item.collectionId of 1 or more, or an album name to
     * create one. Otherwise nothing is queued.
     */
    public void add(final TransferItem item, final String newCollectionName) {

        // Checked on the caller's thread, so such items are dropped without touching the database.
        if (item.collectionId < 1 && TextUtils.isEmpty(newCollectionName)) {
            return;
        }

        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {

                // A new album name takes priority over any collectionId already set; the album is
                // created on the executor thread.
                if (!TextUtils.isEmpty(newCollectionName)) {
                    item.collectionId =
                            CollectionStore.getInstance().createCollection(newCollectionName).id;
                }

                // Saved as running, so a reload before the first poll still shows the download in
                // progress.
                item.state = DownloadManager.STATUS_RUNNING;

                ContentValues values = new ContentValues();
                values.put("uri", item.uri.toString());
                values.put("name", item.title);
                // "" until the tracker learns the type of an "image/*" save from an extension-less URL.
                values.put("extension", item.extension == null ? "" : item.extension);
                values.put("mime_type", item.mimeType);
                values.put("size", item.totalBytes);
                values.put("status", item.state);
                values.put("reason", item.reason);
                values.put("collection_id", item.collectionId);

                SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
                // The row id must exist before enqueueing, because getTempFile builds the file
                // name from item.id.
                item.id = database.insert("downloads", null, values);

                synchronized (downloadsLock) {
                    // Index 0 keeps the newest-first order that load's ORDER BY produces.
                    downloads.add(0, item);
                }

                // downloadmanager_id needs a second update, since the DownloadManager id is known
                // only after enqueue.
                item.downloadManagerId = enqueueWithManager(item);
                values.clear();
                values.put("downloadmanager_id", item.downloadManagerId);
                database.update("downloads", values, "_id = ?",
                        new String[]{String.valueOf(item.id)});

                // Tracking starts only after downloadManagerId holds the DownloadManager id.
                tracker.track(item);
            }
        });
    }

    /**
     * Items leave the in-memory list at once, on the caller's thread. Temp files, rows and
     * DownloadManager entries are removed later on the executor.
     */
    public void delete(final List<TransferItem> items) {
        synchronized (downloadsLock) {
            downloads.removeAll(items);
        }

        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                long[] ids = new long[items.size()];
                for (int i = 0, stop = items.size(); i < stop; i++) {
                    TransferItem item = items.get(i);
                    File tempFile = getTempFile(item);
                    tempFile.delete();
                    // Collected so that all DownloadManager entries are removed in one call after
                    // the loop.
                    ids[i] = item.downloadManagerId;
                    CollectionStore.getInstance().getDatabase().delete("downloads", "_id = ?",
                            new String[]{String.valueOf(item.id)});
                }
                downloadManager.remove(ids);
            }
        });
    }

    public boolean isLoaded() {
        synchronized (downloadsLock) {
            return downloads != null;
        }
    }

    public List<TransferItem> getDownloads() {
        synchronized (downloadsLock) {
            // Returns a copy, so callers can iterate while the store changes the list; null means
            // not loaded.
            return downloads == null ? null : new ArrayList<>(downloads);
        }
    }

    /**
     * The request writes into the temp file, stays out of the system Downloads app and its
     * notifications, and carries the browser cookies for the URL plus any item headers. Returns
     * the DownloadManager id.
     */
    private long enqueueWithManager(TransferItem item) {
        DownloadManager.Request request = new DownloadManager.Request(item.uri);
        Uri destinationUri = Uri.fromFile(getTempFile(item));
        request.setDestinationUri(destinationUri);

        // Sends the cookies that the in-app WebView holds for this URL.
        String cookie = CookieManager.getInstance().getCookie(item.uri.toString());
        if (cookie != null) {
            request.addRequestHeader("Cookie", cookie);
        }

        // Update the DownloadManager's visibility into the app's downloads
        request.setVisibleInDownloadsUi(false);

        // Update the DownloadManager's notification behavior
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        request.setDescription("KYMS_20");

        // Null headers add nothing beyond the cookie.
        if (item.headers != null) {
            for (Pair<String, String> header : item.headers) {
                request.addRequestHeader(header.first, header.second);
            }
        }

        return downloadManager.enqueue(request);
    }

    /**
     * Only success and failure count as finished; pending, running and paused do not.
     */
    public static boolean isFinished(int status) {
        return status == DownloadManager.STATUS_SUCCESSFUL ||
                status == DownloadManager.STATUS_FAILED;
    }

    /**
     * Shows notifications for the whole list while the app is active and its main screen resumed,
     * and cancels them all otherwise. A store that is not loaded passes an empty list.
     */
    private void notifyUpdate() {
        synchronized (downloadsLock) {
            if (KymsApp.getInstance().getActive() && KymsApp.getInstance().isMainResumed()) {
                notifier.showNotifications(downloads == null ? emptyDownloads : downloads);
            } else {
                notifier.cancelAll();
            }
        }
    }

    /**
     * Called only after a status change has been written to the database.
     */
    private void notifyListeners(TransferItem item) {
        synchronized (listeners) {
            for (DownloadListener2 listener : listeners) {
                listener.onUpdated(item);
            }
        }
    }

    /**
     * The flag is set in memory at once and written to the row on the executor. An id that is not
     * in the list does nothing.
     */
    public void dismissNotification(long downloadId) {
        TransferItem item = findById(downloadId);
        if (item != null) {
            item.notificationDismissed = true;

            // Move off UI thread
            ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
                    if (database == null) {
                        return;
                    }

                    ContentValues values = new ContentValues(2);
                    values.put("notification_dismissed", item.notificationDismissed);
                    database.update("downloads", values, "_id = ?",
                            new String[]{String.valueOf(item.id)});
                }
            });
        }
    }

    /**
     * Linear search by row id, not by DownloadManager id; returns null when nothing is loaded or
     * no item matches.
     */
    private TransferItem findById(long downloadId) {
        synchronized (downloadsLock) {
            if (downloads == null) {
                return null;
            }

            for (TransferItem item : downloads) {
                if (item.id == downloadId) {
                    return item;
                }
            }

            return null;
        }
    }

    /**
     * Restarts a download under a fresh DownloadManager id. The state is set to running on the
     * caller's thread. The executor then deletes the partial temp file, removes the old
     * DownloadManager entry, enqueues again, tracks the item and stores the status and the new id.
     */
    public void retry(final TransferItem item) {
        item.state = DownloadManager.STATUS_RUNNING;

        // Move off UI thread
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                getTempFile(item).delete();
                downloadManager.remove(item.downloadManagerId);
                item.downloadManagerId = enqueueWithManager(item);
                // item.downloadManagerId already holds the new id here, as tracking needs.
                tracker.track(item);

                SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
                ContentValues values = new ContentValues(2);
                values.put("status", item.state);
                values.put("downloadmanager_id", item.downloadManagerId);
                database.update("downloads", values, "_id = ?",
                        new String[]{String.valueOf(item.id)});
            }
        });
    }

    /**
     * Returns 0 when the tracker has no entry for the item, such as before tracking starts or
     * after unload.
     */
    public int getPercent(TransferItem item) {
        DownloadTracker.DownloadEntry entry = tracker.getEntry(item.id);
        return entry == null ? 0 : entry.percent;
    }

    public long getSpeed(TransferItem item) {
        DownloadTracker.DownloadEntry entry = tracker.getEntry(item.id);
        return entry == null ? 0 : entry.speed;
    }

    /**
     * Raw tracker entry; null when the item is not tracked.
     */
    DownloadTracker.DownloadEntry getTrackerEntry(TransferItem item) {
        return tracker.getEntry(item.id);
    }

    /**
     * A listener already present is not added twice and triggers no extra poll. A new one forces
     * an immediate poll so it gets fresh values.
     */
    public void addListener(DownloadListener2 listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);

                // Poll immediately when a listener is added
                tracker.scheduleNextPoll(true);
            }
        }
    }

    public void removeListener(DownloadListener2 listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Receives tracker events. Status changes go to the executor to update memory, files and the
     * row, while progress and speed are forwarded to listeners directly.
     */
    private final DownloadTracker.DownloadListener2 trackerListener = new DownloadTracker.DownloadListener2() {
        @Override
        public void onStatusChanged(final DownloadTracker.DownloadEntry entry) {
            // Status and reason are taken at call time, while totalBytes is read later on the
            // executor.
            final int status = entry.status;
            final int reason = entry.reason;

            // The update is done moving off UI thread.
            ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
                    if (database == null) {
                        return;
                    }

                    ContentValues values = new ContentValues(3);

                    final TransferItem item = (TransferItem) entry.source;
                    if (item.mimeType.endsWith("/*")) {
                        String mime = downloadManager.getMimeTypeForDownloadedFile(item.downloadManagerId);
                        if (mime != null) {
                            item.mimeType = mime;
                            values.put("mime_type", item.mimeType);
                            if (item.extension == null) {
                                item.extension = FileNameUtils.getExtensionFromMimeType(item.mimeType, true);
                                values.put("extension", item.extension);
                            }
                        }
                    }

                    // size is written only when the tracker reports a different total.
                    if (item.totalBytes != entry.totalBytes) {
                        item.totalBytes = entry.totalBytes;
                        values.put("size", item.totalBytes);
                    }
                    item.state = status;
                    item.reason = reason;

                    // Notifications are refreshed with the tracker's status, before the import
                    // below can turn a success into a failure.
                    notifyUpdate();

                    // A successful download whose temp file exists is imported into the collection
                    // in collectionId only if its type and extension are supported media; if
                    // not, it is marked failed. Failed downloads lose their temp file. In every
                    // finished case the DownloadManager entry is removed.
                    if (isFinished(item.state)) {
                        File temp = getTempFile(item);
                        // A success whose temp file is gone is not imported and keeps its
                        // successful status.
                        if (item.state == DownloadManager.STATUS_SUCCESSFUL && temp.exists()) {
                            if (MediaItem.isMediaMimeType(item.mimeType) &&
                                    MediaItem.isSupportedExtension(item.extension)) {
                                File renamed = getFinalFile(item);
                                temp.renameTo(renamed);

                                // The display name is the title plus the extension; "photo" and
                                // "jpg" give "photo.jpg".
                                MediaItem media = MediaItem.createFromFile(item.collectionId,
                                        renamed, item.title + "." + item.extension, true);
                                // addFiles takes the album id from the created MediaItem.
                                CollectionStore.getInstance().addFiles(media.albumId,
                                        Arrays.asList(media));
                                item.fileId = media.id;
                                values.put("file_id", item.fileId);
                            } else {
                                // Unsupported media is downgraded to failed, so the next step
                                // deletes its temp file.
                                item.state = DownloadManager.STATUS_FAILED;
                            }
                        }

                        if (item.state == DownloadManager.STATUS_FAILED) {
                            temp.delete();
                        }

                        // DownloadManager.remove also deletes the file at the request's
                        // destination, so the rename or delete above has to come first.
                        downloadManager.remove(item.downloadManagerId);
                    }

                    // status and reason are always written, together with any mime type,
                    // extension, size and file id changes gathered above, in one update.
                    values.put("status", item.state);
                    values.put("reason", item.reason);
                    database.update("downloads", values, "_id = ?",
                            new String[]{String.valueOf(item.id)});
                    // Listeners hear of the change only after the row is saved.
                    notifyListeners((TransferItem) entry.source);
                }
            });
        }

        @Override
        public void onProgressChanged(DownloadTracker.DownloadEntry entry) {
            // Forwarded directly on the thread the tracker reports from, with no database write.
            synchronized (listeners) {
                for (DownloadListener2 listener : listeners) {
                    listener.onPercentChanged((TransferItem) entry.source, entry.percent);
                }
            }
        }

        @Override
        public void onSpeedChanged(DownloadTracker.DownloadEntry entry) {
            synchronized (listeners) {
                for (DownloadListener2 listener : listeners) {
                    listener.onSpeedChanged((TransferItem) entry.source, entry.speed);
                }
            }
        }

        @Override
        public void onDownloadMissing(DownloadTracker.DownloadEntry entry) {
            // An entry that disappeared from the tracker is treated as a failure with reason 0 and
            // goes through the same path. onStatusChanged only queues that work, so untrack runs
            // before it.
            entry.status = DownloadManager.STATUS_FAILED;
            entry.reason = 0;
            onStatusChanged(entry);
            tracker.untrack(entry.source);
        }

        // Each finished poll refreshes notifications.
        @Override
        public void onPollFinished() {
            notifyUpdate();
        }
    };

    /**
     * Handed to the notifier when nothing is loaded. Field initializers run before the constructor
     * body, so it exists even though it is declared last.
     */
    private final List<TransferItem> emptyDownloads = new ArrayList<>();

}

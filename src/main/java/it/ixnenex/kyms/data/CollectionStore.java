/*
 * Keeps the encrypted SQLCipher database of folders and their media items open while unlocked,
 * mirrors both tables in memory, and builds the file-system paths where each item's data and
 * screennail live. Unlocking, or openDatabaseAsync, opens the database on the shared data
 * executor, loads every folder and its items in position order, deletes archive entries that have
 * no matching row, and then tells registered listeners to reset. Most writes change the row and
 * the in-memory MediaItem together and then notify listeners; adding items also starts the import
 * service, which pulls its work through fillImportQueue. An idle task on the same executor closes
 * the database and drops the in-memory data, but only once a close callback is set, the app is
 * inactive and no delayed task or import is running.
 */
package it.ixnenex.kyms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;

import it.ixnenex.kyms.app.KymsApp;
import it.ixnenex.kyms.crypto.CryptoUtils;
import it.ixnenex.kyms.util.BytePool;
import it.ixnenex.kyms.util.Closer;
import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;
import it.ixnenex.kyms.util.ThreadPools;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class CollectionStore {
    /**
     * Single process-wide instance, built once by init; getInstance returns null until init has
     * run.
     */
    private static CollectionStore instance;

    /**
     * Folders in ascending position order as loaded; insertCollection appends to it and
     * moveCollection reorders it in place.
     */
    private List<Folder> collections; // null if not loaded
    // Mapping from Folder ID to List<MediaItem> of its contents. null if database is not open
    private LongSparseArray<List<MediaItem>> filesByCollection;
    /**
     * Null while locked; set by openDatabase and cleared by the idle task. addFiles, the update
     * methods and the compile helpers use it directly, so they need an open database.
     */
    private SQLiteDatabase database;
    // Last collection requested through getFilesByType; its files are queued for import first
    private long currentCollectionId;
    // Run once the idle task has closed the database
    private Runnable closeCallback;
    // Pending idle close task, if any
    private IdleCloseTask idleTask;
    // Running batch operation, if any
    private CollectionOperation batchTask;
    /**
     * Every add, remove and notification loop synchronizes on this set. Listeners are called on
     * whichever thread made the change, while that lock is held.
     */
    private final Set<DataListener> listeners = new HashSet<>();
    /**
     * The app's private files directory; all stored data sits below its "archive/" subfolder, in
     * one directory per folder id.
     */
    private final File archiveDir;
    /* A pool of 128KB byte arrays: one per worker thread, plus one */
    private final BytePool thumbnailCache = new BytePool(
            (ThreadPools.WORKER_POOL_SIZE + 1) * 131072, 131072);

    /**
     * IdleCloseTask casts this to KymsApp, so init must be given the application object.
     */
    private Context context;

    /**
     * unlock calls one of these on the data executor thread, not on the caller's thread.
     */
    public static interface UnlockListener {

        void onUnlocked();

        void onUnlockFailed(InvalidKeyException e);

        void onLocked();
    }

    /**
     * Synchronized so that two first calls build only one instance; every later call ignores its
     * context argument.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CollectionStore(context);
        }
    }

    public static CollectionStore getInstance() {
        return instance;
    }

    private CollectionStore(Context context) {
        this.context = context;
        this.archiveDir = context.getFilesDir();
    }

    /**
     * Does nothing if a database is already open, so repeated unlocks are harmless.
     * loadCollections runs before the download store loads, so by then folders and items are in
     * memory and listeners have had onDataReset.
     */
    protected void openDatabase(String password) {
        if (database == null) {
            database = new DatabaseHelper(context).getWritableDatabase(password);
            loadCollections();
            DownloadStore.getInstance(context).load();
        }
    }

    /**
     * Gets the database password from settings and calls openDatabase with it.
     *
     * @param key      the key entered by the user to unlock the database
     * @param listener the UnlockListener instance in order to be able to call the relative callbacks
     */
    public void unlock(final String key, final UnlockListener listener) {
        // Both the key check and the database open run on the data executor, off the caller's
        // thread.
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String password = SettingsManager.getInstance().authenticate(key);
                    if (password != null) {
                        // Clearing the callback first stops an idle task that is already queued
                        // from closing the database this unlock is about to open, because that
                        // task closes only when closeCallback is non-null.
                        closeCallback = null;
                        // onUnlocked fires before openDatabase runs, so at that moment collections
                        // may still be null; listeners learn the data is ready through
                        // onDataReset.
                        listener.onUnlocked();
                        openDatabase(password);
                    } else {
                        // the entered key has not matched
                        listener.onLocked();
                    }
                } catch (InvalidKeyException e) {
                    listener.onUnlockFailed(e);
                }
            }
        });
    }

    public void openDatabaseAsync(final String password) {
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // As in unlock, clears any pending close request before opening.
                closeCallback = null;
                openDatabase(password);
            }
        });
    }

    /**
     * Setting a callback is what arms closing. The idle task only closes when closeCallback is
     * non-null, and it runs the callback after closing.
     */
    public void setCloseCallback(Runnable callback) {
        closeCallback = callback;

        scheduleIdleTask();
    }

    /**
     * The queued task is not removed from the executor. It is only flagged, and when it runs it
     * sees the volatile flag and does nothing.
     */
    private synchronized void cancelIdleTask() {
        if (idleTask != null) {
            idleTask.cancelled = true;
            idleTask = null;
        }
    }

    /**
     * Keeps at most one live idle task by cancelling the previous one before queuing a new one.
     * The task is queued without any delay, so it checks its conditions as soon as the executor
     * reaches it.
     */
    private synchronized void scheduleIdleTask() {
        cancelIdleTask();

        final IdleCloseTask idleTask = new IdleCloseTask();
        this.idleTask = idleTask;
        ThreadPools.DATA_EXECUTOR.execute(idleTask);
    }

    /**
     * Both timer methods simply replace the pending idle task with a new one.
     */
    public void resetIdleTimer() {
        scheduleIdleTask();
    }

    public void restartIdleTimer() {
        scheduleIdleTask();
    }

    public void addListener(DataListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(DataListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Reads into local variables inside one transaction, prunes orphaned archive entries, and only
     * then publishes to the fields. If anything throws before that point, the previous fields and
     * isLoaded stay unchanged.
     */
    private void loadCollections() {
        List<Folder> collections;
        LongSparseArray<List<MediaItem>> filesByCollection;
        android.database.Cursor cursor;
        database.beginTransaction();
        try {
            cursor = database.rawQuery("SELECT * FROM collections ORDER BY position", null);
            collections = new ArrayList<>(cursor.getCount());
            filesByCollection = new LongSparseArray<>(cursor.getCount());
            // A single one-element args array is reused for every folder's item query, with the
            // folder id overwritten each time.
            String[] argsBuilder = new String[1];
            while (cursor.moveToNext()) {
                Folder collection = Folder.fromCursor(cursor);
                argsBuilder[0] = String.valueOf(collection.id);
                android.database.Cursor filesCursor = database.rawQuery("SELECT * FROM files WHERE collection_id = ? ORDER BY position", argsBuilder);
                List<MediaItem> files = new ArrayList<>(filesCursor.getCount());
                while (filesCursor.moveToNext()) {
                    MediaItem file = MediaItem.fromCursor(filesCursor);
                    files.add(file);
                }
                filesCursor.close();
                filesByCollection.put(collection.id, files);

                collections.add(collection);
            }
            cursor.close();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Find orphaned files and remove them
        final File[] albumDirs = getArchiveDir().listFiles();
        if (albumDirs != null) {
            for (File albumDir : albumDirs) {
                // Each entry name directly under the archive directory is parsed as a folder id. A
                // directory whose id is absent from the map is deleted together with its contents.
                final long albumId = Long.parseLong(albumDir.getName());
                final List<MediaItem> albumItems = filesByCollection.get(albumId);

                // if the album does not exist, delete it
                if (albumItems == null) {
                    Closer.deleteRecursively(albumDir);
                } else {
                    final File[] albumContents = albumDir.listFiles();
                    // Subdirectories such as screen_nails are skipped. Every plain file is named
                    // by an item id, and a file whose id is not in that folder's list is removed.
                    for (File albumContent : albumContents) {
                        if (!albumContent.isDirectory()) {
                            final long id = Long.parseLong(albumContent.getName());
                            if (findFileById(albumItems, id) == null) {
                                // Delete the file along with its screennail
                                albumContent.delete();
                                // The screennail file has the same name as the item id, under the
                                // folder's screen_nails directory.
                                getScreenNailFile(albumId, id).delete();
                            }
                        }
                    }
                }
            }
        }
        // Now that the list is populated without errors, assign it to the member
        this.collections = collections;
        this.filesByCollection = filesByCollection;

        // Listeners are told only after both fields are assigned, so onDataReset handlers see the
        // new data.
        synchronized (listeners) {
            for (DataListener listener : listeners) {
                listener.onDataReset();
            }
        }
    }

    /**
     * Returns true at the first item in either TOIMPORT state in any folder. Returns false when
     * nothing is loaded or no item is waiting.
     */
    public boolean hasPendingImports() {
        if (filesByCollection != null) {
            int size = filesByCollection.size();
            for (int i = 0; i < size; i++) {
                final List<MediaItem> files = filesByCollection.valueAt(i);
                final int sizeFiles = files.size();
                for (int j = 0; j < sizeFiles; j++) {
                    if (files.get(j).state == ImportStatus.TOIMPORT_SCREENNAIL ||
                            files.get(j).state == ImportStatus.TOIMPORT_FILE) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }

    }

    /* Marks the files still waiting for import as failed when the import service is not running */
    public void failPendingImports() {

        // The check on ImportService.isRunning is made when the task runs on the executor, not
        // when this method is called.
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                if (filesByCollection != null && !ImportService.isRunning()) {
                    int size = filesByCollection.size();
                    for (int i = 0; i < size; i++) {
                        final List<MediaItem> files = filesByCollection.valueAt(i);
                        final int sizeFiles = files.size();
                        for (int j = 0; j < sizeFiles; j++) {
                            final MediaItem file = files.get(j);
                            if (file.state == ImportStatus.TOIMPORT_SCREENNAIL ||
                                    file.state == ImportStatus.TOIMPORT_FILE) {
                                // Each waiting item is written as ERROR and its listeners are
                                // notified one item at a time through updateStatus.
                                updateStatus(file, ImportStatus.ERROR);
                            }
                        }
                    }
                }
            }
        });
    }

    public List<Folder> getCollections() {
        return collections;
    }

    public boolean isLoaded() {
        return collections != null;
    }

    /**
     * Requires loaded collections; collections is null while the database is closed.
     */
    public int getCollectionCount() {
        return collections.size();
    }

    /**
     * Returns null for a folder id that is not in the map.
     */
    public List<MediaItem> getFiles(long collectionId) {
        return filesByCollection.get(collectionId);
    }

    /**
     * Also records collectionId as the current folder, which makes fillImportQueue serve its items
     * first. Returns null while the database is closed.
     */
    public List<List<? extends MediaItem>> getFilesByType(long collectionId) {
        currentCollectionId = collectionId;

        List<List<? extends MediaItem>> result = null;
        if (filesByCollection != null) {
            // collectionId must be a loaded folder, since its list is used without a null check.
            final List<MediaItem> files = filesByCollection.get(collectionId);

            List<ImageItem> images = new ArrayList<>();
            List<VideoItem> videos = new ArrayList<>();
            List<DocumentItem> documents = new ArrayList<>();

            final int length = files.size();
            for (int i = 0; i < length; i++) {
                MediaItem item = files.get(i);
                // Items of any other type land in none of the three lists.
                switch (item.type) {
                    case IMAGE:
                        images.add((ImageItem) item);
                        break;
                    case VIDEO:
                        videos.add((VideoItem) item);
                        break;
                    case DOCUMENT:
                        documents.add((DocumentItem) item);
                }
            }
            Collections.sort(images);
            Collections.sort(videos);
            Collections.sort(documents);

            // The fixed order is images, videos, documents, which matches the slots used by
            // countFilesByType and the maxPositions array.
            result = Arrays.asList(images, videos, documents);
        }

        return result;
    }

    /* Counts how many files of each type are in a certain collection and stores them in an array */
    public void countFilesByType(long collectionId, final int[] result) {
        result[0] = 0; // images
        result[1] = 0; // videos

        result[2] = 0; // documents

        final List<MediaItem> items = filesByCollection.get(collectionId);
        final int length = items.size();
        for (int i = 0; i < length; i++) {
            final MediaItem item = items.get(i);
            switch (item.type) {
                case IMAGE:
                    result[0]++;
                    break;
                case VIDEO:
                    result[1]++;
                    break;
                case DOCUMENT:
                    result[2]++;
            }
        }
    }

    /**
     * Returns -1 when the database is closed, which is distinct from 0 for an empty folder.
     */
    public int getFileCount(long collectionId) {
        return filesByCollection != null ?
                filesByCollection.get(collectionId).size() : -1;
    }

    /**
     * Unlike getFilesByType, this keeps only images whose import is COMPLETED, sorted by their
     * natural order. Returns null while the database is closed.
     */
    public List<ImageItem> getImages(long collectionId) {
        List<ImageItem> images = null;
        if (filesByCollection != null) {
            final List<MediaItem> files = filesByCollection.get(collectionId);
            images = new ArrayList<>();
            final int count = files.size();
            for (int i = 0; i < count; i++) {
                MediaItem item = files.get(i);
                if (item.type == MediaType.IMAGE && item.state == ImportStatus.COMPLETED) {
                    images.add((ImageItem) item);
                }
            }
            Collections.sort(images);
        }

        return images;
    }

    public BytePool getCache() {
        return thumbnailCache;
    }

    /**
     * Returns null if the database is closed, because insertCollection does.
     */
    public Folder createCollection(String name) {
        return insertCollection(new Folder(name));
    }

    /* Inserts and returns a new Folder */
    public Folder insertCollection(Folder collection) {
        if (database == null)
            return null;

        // Place the collection after the last one
        final Cursor c = database.rawQuery("SELECT COALESCE(MAX(position), -1) FROM collections", null);
        try {
            if (c.moveToFirst()) {
                collection.sortOrder = 1 + c.getInt(0);
            }
        } finally {
            c.close();
        }
        final ContentValues values = new ContentValues();
        values.put("name", collection.name);
        values.put("uuid", collection.uuid);
        values.put("position", collection.sortOrder);
        values.put("creation_date", collection.dateCreated.getTime());

        // The new row id becomes the folder id, which also names the folder's archive directory.
        collection.id = database.insert("collections", null, values);

        // Memory is updated only after the insert. An empty list is registered right away so
        // getFiles and getFilesByType work on the new folder immediately.
        collections.add(collection);
        filesByCollection.put(collection.id, new ArrayList<MediaItem>());

        synchronized (listeners) {
            for (final DataListener listener : listeners) {
                listener.onFolderChanged(collection);
            }
        }

        return collection;
    }

    /* Inserts a list of files into a folder and notifies the listeners */
    public void addFilesAsync(final long collectionId, final List<MediaItem> files) {
        // The caller's list is used as given on the executor thread: it is appended to the
        // folder's list and passed to listeners.
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                addFiles(collectionId, files);
            }
        });
    }

    /* Inserts a file into a folder and notifies the listeners */
    public void addFileAsync(final long collectionId, final MediaItem file) {
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Arrays.asList returns a fixed-size one-element list, which addFiles only reads.
                addFiles(collectionId, Arrays.asList(file));
            }
        });
    }

    /**
     * Inserts all rows in one transaction, taking positions from a single max query, so each media
     * type gets consecutive positions. For example, with images at 0 to 2 and no videos, adding
     * two images and a video gives images 3 and 4 and video 0. Memory and listeners are updated
     * after the commit, then importing starts.
     */
    public void addFiles(long collectionId, List<MediaItem> files) {
        database.beginTransaction();
        try {
            final int[] positions = queryMaxPositions(collectionId);
            for (MediaItem file : files) {
                insertFile(file, positions);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Items go into the list for collectionId, while each row stores the item's own albumId.
        // Callers therefore pass items whose albumId equals collectionId.
        filesByCollection.get(collectionId).addAll(files);
        synchronized (listeners) {
            for (DataListener listener : listeners) {
                listener.onItemsLoaded(files);
            }
        }

        startImport();
    }

    /**
     * Changes the item in place: it sets index, sets encryptionKey when it is missing, and sets id
     * from the new row. maxPositions is advanced in place, so the next call in the same batch gets
     * the next slot.
     */
    void insertFile(MediaItem file, int[] maxPositions) {
        // Set file sort order uniquely within its media type
        assignPosition(file, maxPositions);

        ContentValues values = new ContentValues();
        values.put("name", file.name);
        values.put("uuid", file.uuid);
        if (file.uri == null) {
            values.putNull("source_uri");
        } else {
            values.put("source_uri", file.uri.toString());
        }
        values.put("extension", file.extension);
        values.put("size", file.size);
        if (file.type != null) {
            values.put("file_type", file.type.getCode());
        }
        values.put("position", file.index);
        values.put("collection_id", file.albumId);
        values.put("status", file.state.getCode()); // might have been set prior to insert!
        values.put("delete_after_import",file.isImported);
        if (file.encryptionKey == null) {
            // No IV yet: generate a new one
            file.encryptionKey = CryptoUtils.generateRandomIV();
        }

        values.put("iv", file.encryptionKey); // covers both a generated or an existing IV
        values.put("width", file.width);
        values.put("height", file.height);
        // Only the column for the item's own type is written; the other type-specific column is
        // left unset.
        if (file.type == MediaType.IMAGE)
            values.put("exif_rotation", ((ImageItem) file).orientation);
        else if (file.type == MediaType.VIDEO)
            values.put("video_duration", ((VideoItem) file).duration);

        // The row id becomes the item id, which also names its data file and its screennail file.
        file.id = database.insert("files", null, values);
    }

    /**
     * Pre-increments the counter for the item's type, so a counter at -1 gives 0. For example, {2,
     * -1, 5} and a video give index 0 and leave {2, 0, 5}. Any other type leaves index unchanged.
     */
    static void assignPosition(MediaItem file, int[] maxPositions) {
        switch (file.type) {
            case IMAGE:
                file.index = ++maxPositions[0];
                break;
            case VIDEO:
                file.index = ++maxPositions[1];
                break;
            case DOCUMENT:
                file.index = ++maxPositions[2];
        }
    }

    int[] queryMaxPositions(long collectionId) {
        // The -1 defaults mean that types with no items yet start at position 0 after
        // assignPosition.
        final int[] maxPos = new int[]{-1, -1, -1};

        final String id = String.valueOf(collectionId);
        final String[] args = new String[]{id, id, id};
        // Builds one row with three scalar subqueries, each bound to the same folder id. The type
        // codes are constants joined directly into the SQL.
        final String query = "SELECT (SELECT COALESCE(MAX(position), -1) FROM files"
                + " WHERE collection_id = ? AND file_type = " + MediaType.IMAGE.getCode()
                + "),(SELECT COALESCE(MAX(position), -1) FROM files"
                + " WHERE collection_id = ? AND file_type = " + MediaType.VIDEO.getCode()
                + "),(SELECT COALESCE(MAX(position), -1) FROM files"
                + " WHERE collection_id = ? AND file_type = " + MediaType.DOCUMENT.getCode()
                + ")";
        final Cursor c = database.rawQuery(query, args);
        try {
            c.moveToFirst();
            maxPos[0] = c.getInt(0);
            maxPos[1] = c.getInt(1);
            maxPos[2] = c.getInt(2);
        } finally {
            c.close();
        }

        return maxPos;
    }

    /**
     * Cancels any pending idle close. This does not re-arm the timer, so closing later needs
     * another call to a scheduling method.
     */
    public void startImport() {
        cancelIdleTask();

        ImportService.start(context);
    }

    protected void notifyFileProgress(MediaItem file, int progress) {
        synchronized (listeners) {
            for (DataListener listener : listeners) {
                listener.onItemAddedAt(file, progress);
            }
        }
    }

    /**
     * matchIndex is forwarded to listeners unchanged.
     */
    protected void notifyFileStatus(MediaItem file, int matchIndex) {
        synchronized (listeners) {
            for (DataListener listener : listeners) {
                listener.onItemRemovedAt(file, matchIndex);
            }
        }
    }

    protected void notifyBatchStarted(CollectionOperation op) {
        synchronized (listeners) {
            for (DataListener listener : listeners) {
                listener.onAlbumChanged(op);
            }
        }
    }

    /**
     * Stops the batch service and clears batchTask before listeners run, so startBatch will accept
     * a new task even from within a listener callback.
     */
    protected void notifyBatchFinished(CollectionOperation op) {
        BatchService.stop(context);
        batchTask = null;

        synchronized (listeners) {
            for (DataListener listener : listeners) {
                listener.onAlbumRemoved(op);
            }
        }
    }

    protected void notifyFileUpdated(MediaItem file) {
        synchronized (listeners) {
            for (DataListener listener : listeners) {
                listener.onItemRemoved(file);
            }
        }
    }

    /**
     * Fills destination from slot 0 and returns how many slots were used; the value is 0 while the
     * database is closed. Items in pending are skipped, so work already in flight is not queued
     * twice. For example, with capacity 4, one waiting item in the current folder and five in
     * another folder, the result is 4: one item from the current folder and three from the other.
     */
    protected int fillImportQueue(MediaItem[] destination, MediaItem[] pending) {
        int destinationId = 0;
        final int capacity = destination.length;
        final int collectionCount = filesByCollection == null ? 0 : filesByCollection.size();
        if (collectionCount > 0) {
            // The current collection goes first
            List<MediaItem> files = filesByCollection.get(currentCollectionId);
            if (files != null) {
                destinationId = collectImportable(files, destination, destinationId, pending);
            }

            // If there is room left, add files from the other collections
            if (destinationId < capacity) {
                for (int i = 0; i < collectionCount; i++) {
                    // The current folder was already scanned above, so it is skipped here.
                    if (filesByCollection.keyAt(i) == currentCollectionId)
                        continue;

                    files = filesByCollection.valueAt(i);
                    destinationId = collectImportable(files, destination, destinationId, pending);

                    if (destinationId == destination.length)
                        break;
                }
            }
        }

        return destinationId;
    }

    /**
     * Appends each item in either TOIMPORT state that is not in notInSet, compared by reference
     * with ==. Each item is checked with a linear scan of notInSet. Stops once out is full and
     * returns the next free index.
     */
    private static int collectImportable(List<MediaItem> files, MediaItem[] out, int destinationId, MediaItem[] notInSet) {
        final int capacity = out.length;
        final int size = notInSet.length;
        final int count = files.size();
        for (int i = 0; i < count; i++) {
            final MediaItem file = files.get(i);
            if (file.state == ImportStatus.TOIMPORT_SCREENNAIL || file.state == ImportStatus.TOIMPORT_FILE) {
                boolean actionInSet = false;
                for (int j = 0; j < size && !actionInSet; j++) {
                    if (file == notInSet[j]) {
                        actionInSet = true;
                    }
                }

                if (!actionInSet) {
                    out[destinationId++] = file;
                    if (destinationId == capacity)
                        break;
                }
            }
        }
        return destinationId;
    }

    public void updateStatusAsync(final MediaItem file, final ImportStatus newStatus) {
        // The in-memory state changes at once on the caller's thread. The database write and
        // listener calls follow on the executor.
        file.state = newStatus;
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                updateStatus(file, newStatus);
            }
        });

    }

    // Stores the new status and notifies the listeners
    public void updateStatus(MediaItem file, ImportStatus newStatus) {
        // Memory is updated before the row write, so listeners called below see the new state.
        file.state = newStatus;
        SQLiteStatement update = database.compileStatement("UPDATE files SET status = ? WHERE _id = ?");
        try {
            update.bindLong(1, newStatus.getCode());
            update.bindLong(2, file.id);
            update.execute();
            synchronized (listeners) {
                for (DataListener listener : listeners) {
                    listener.onItemAdded(file);
                }
            }

            // A return to TOIMPORT_SCREENNAIL restarts the import service so the item is picked up
            // again.
            if (newStatus == ImportStatus.TOIMPORT_SCREENNAIL) {
                startImport();
            } else if (newStatus == ImportStatus.COMPLETED) {
                // When an item flagged isImported (stored as delete_after_import) completes, its
                // source is removed: first through UiUtils, then the file itself. new File(URI)
                // accepts only a file: URI.
                if (file.isImported) {
                    final File fileToDelete = new File(file.uri);
                    UiUtils.deleteMediaFile(fileToDelete.getAbsolutePath());
                    fileToDelete.delete();
                }
            }
        } finally {
            // The statement is compiled on every call and closed in finally, even if a listener
            // throws.
            update.close();
        }
    }

    // Stores status, source, size and name of a file and notifies the listeners
    public void updateFileDetails(MediaItem file) {
        // Writes only the values the item already holds, so callers set status, uri, size and name
        // first. After notifying listeners, it restarts the import service.
        SQLiteStatement update = database.compileStatement("UPDATE files SET status = ?, source_uri = ?, size = ?, name = ? WHERE _id = ?");
        try {
            update.bindLong(1, file.state.getCode());
            update.bindString(2, file.uri.toString());
            update.bindLong(3, file.size);
            update.bindString(4, file.name);
            update.bindLong(5,file.id);
            update.execute();

            synchronized (listeners) {
                for (DataListener listener : listeners) {
                    listener.onItemAdded(file);
                }
            }

            startImport();
        } finally {
            update.close();
        }
    }

    void updateStatusAndMetadataAsync(final MediaItem file, final ImportStatus newStatus) {
        // As in updateStatusAsync, memory changes on the caller's thread before the queued write.
        file.state = newStatus;

        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteStatement update = database.compileStatement("UPDATE files SET status = ?, width = ?, height = ?, exif_rotation = ?, video_duration = ? WHERE _id = ?");
                try {
                    update.bindLong(1, newStatus.getCode());
                    update.bindLong(2, file.width);
                    update.bindLong(3, file.height);
                    // For types other than image and video, the type-specific columns are written
                    // as NULL rather than left as they were.
                    if (file.type == MediaType.IMAGE) {
                        update.bindLong(4, ((ImageItem)file).orientation);
                    } else {
                        update.bindNull(4);
                    }
                    if (file.type == MediaType.VIDEO) {
                        update.bindLong(5, ((VideoItem) file).duration);
                    } else {
                        update.bindNull(5);
                    }
                    update.bindLong(6, file.id);
                    update.execute();
                } finally {
                    update.close();
                }
                synchronized (listeners) {
                    for (DataListener listener : listeners) {
                        listener.onItemAdded(file);
                    }
                }
            }
        });
    }

    /**
     * Only the column is written; unlike the other update methods, no listener is notified.
     */
    public void updateExifRotationAsync(final ImageItem file) {
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteStatement update = database.compileStatement("UPDATE files SET exif_rotation = ? WHERE _id = ?");
                try {
                    update.bindLong(1, file.orientation);
                    update.bindLong(2, file.id);
                    update.execute();
                } finally {
                    update.close();
                }
            }
        });
    }

    /**
     * Runs synchronously on the caller's thread, updating both the field and the row without
     * notifying listeners.
     */
    public void updateSize(MediaItem file, long size) {
        file.size = size;
        SQLiteStatement update = database.compileStatement("UPDATE files SET size = ? WHERE _id = ?");
        try {
            update.bindLong(1, file.size);
            update.bindLong(2, file.id);
            update.execute();
        } finally {
            update.close();
        }
    }


    /**
     * Returns the first COMPLETED item after pivot, in list order, that can be shown: a document,
     * or an image or video whose screennail exists. If none follows, it searches again from the
     * start. For example, with A, B, C, pivot B and C not ready, it returns A if A is ready. If
     * pivot is the only ready item, the second pass returns pivot itself. Returns null when
     * nothing is ready.
     */
    public MediaItem findNextCompleted(long collectionId, MediaItem pivot) {
        MediaItem result = null;
        if (filesByCollection != null) {
            final List<MediaItem> files = filesByCollection.get(collectionId);

            int count = files.size();
            int pivotIndex = pivot == null ? -1 : files.indexOf(pivot);

            for (int i = 0; i < count; i++) {
                final MediaItem item = files.get(i);
                if (item != pivot && item.state == ImportStatus.COMPLETED && i > pivotIndex) {
                    // check if there is a screennail
                    if (item.type == MediaType.DOCUMENT || getScreenNail(item).exists()) {
                        result = item;
                        break;
                    }
                }
            }

            if (result == null && pivot != null) {
                result = findNextCompleted(collectionId, null);
            }

        }

        return result;
    }

    /**
     * Linear search by id; returns null when the folder is missing or not loaded.
     */
    public Folder getCollection(long id) {
        Folder result = null;
        if (collections != null) {
            for (Folder album : collections) {
                if (album.id == id) {
                    result = album;
                    break;
                }
            }
        }

        return result;
    }

    public MediaItem getFile(long collectionId, long fileId) {
        if (filesByCollection == null)
            return null;
        
        return findFileById(filesByCollection.get(collectionId), fileId);
    }

    /**
     * Returns the first item with the matching id, or null. files must be non-null.
     */
    static MediaItem findFileById(List<MediaItem> files, long fileId) {
        MediaItem result = null;
        for (long i = 0, size = files.size(); i < size; i++) {
            if (files.get((int) i).id == fileId) {
                result = files.get((int) i);
                break;
            }
        }
        return result;
    }

    /**
     * Searches every folder in key order and requires an open database.
     */
    public MediaItem findFileByUuid(String uuid) {
        for (int i = 0, count = filesByCollection.size(); i < count; i++) {
            final List<MediaItem> files = filesByCollection.get(filesByCollection.keyAt(i));
            for (int j = 0, numFiles = files.size(); j < numFiles; j++) {
                final MediaItem item = files.get(j);
                if (item.uuid.equals(uuid)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Requires loaded collections; returns null when no uuid matches.
     */
    public Folder findCollectionByUuid(String uuid) {
        Folder result = null;
        for (Folder collection : collections) {
            if (collection.uuid.equals(uuid)) {
                result = collection;
                break;
            }
        }
        return result;
    }

    /**
     * Checks each folder through getFile and returns the first match.
     */
    public MediaItem findFileInAnyCollection(long fileId) {
        MediaItem result = null;
        if (filesByCollection != null) {
            for (int i = 0, count = filesByCollection.size(); i < count; i++) {
                MediaItem item = getFile(filesByCollection.keyAt(i), fileId);
                if (item != null) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Each compile helper returns a new statement that the caller must close. This one binds only
     * _id.
     */
    SQLiteStatement compileDeleteStatement() {
        return database.compileStatement("DELETE FROM files WHERE _id = ?");
    }

    /**
     * Binds collection_id, the removed position and file_type, in that order. It closes the gap
     * left by a removed item within the same folder and type.
     */
    SQLiteStatement compilePositionShiftStatement() {
        return database.compileStatement(
                "UPDATE files SET position = position - 1 WHERE collection_id = ? AND position > ?" +
                        " AND file_type = ?");
    }

    /**
     * Binds the target collection_id, the new position and the item _id, in that order.
     */
    SQLiteStatement compileMoveStatement() {
        return database.compileStatement("UPDATE files SET " +
                "collection_id = ?, position = ? WHERE _id = ?");
    }

    /**
     * Allows only one batch at a time; a call while one is running is ignored with no notice.
     * notifyBatchFinished frees the slot again.
     */
    public void startBatch(CollectionOperation task) {
        if (batchTask == null) {
            batchTask = task;
            BatchService.start(context);

            ThreadPools.DATA_EXECUTOR.execute(task);
        }
    }

    public CollectionOperation getBatch() {
        return batchTask;
    }

    /* Sets the new name in the database */
    public void renameCollectionAsync(final long id, final String name) {

        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // The name and id are passed as bind arguments, not joined into the SQL.
                database.execSQL("UPDATE collections SET name = ? WHERE _id = ?", new String[]{name, Long.toString(id)});
            }
        });
    }

    /* Removes a folder and its files from the tables, drops it from memory, cancels its
      imports and recursively deletes its file system directory */
    public void deleteCollectionAsync(final Folder folder) {

        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // The order matters: the shift's subquery reads this folder's position, so the
                // folder row must still exist when it runs. For example, with folders at 0, 1, 2,
                // 3, deleting the one at 1 leaves the others at 0, 1, 2.
                database.beginTransaction();
                try {
                    database.execSQL(buildDeleteSql("files", "collection_id = " + folder.id));
                    database.execSQL(buildUpdateSql("collections", "position = position - 1",
                            "position > (SELECT position FROM collections WHERE _id = "
                                    + folder.id + ")"));
                    database.execSQL(buildDeleteSql("collections", "_id = " + folder.id));
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                // Memory and disk are changed only after the transaction ends.
                collections.remove(folder);
                filesByCollection.remove(folder.id);

                // Imports belonging to this folder are cancelled before its directory is deleted.
                ImportService.cancelByParent(folder.id);
                Closer.deleteRecursively(getCollectionDir(folder.id));
            }
        });
    }

    /* Updates the name of a File record in the database.
     * Does not affect the file system entity */
    public void renameFileAsync(final MediaItem file, String newName) {
        // The new name is visible in memory at once; the row is updated later on the executor.
        file.name = newName;
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                SQLiteStatement statement = database.compileStatement("UPDATE files " +
                        "SET name = ? WHERE _id = ?");
                try {
                    statement.bindString(1, file.name);
                    statement.bindLong(2, file.id);
                    statement.executeUpdateDelete();
                } finally {
                    statement.close();
                }
            }
        });
    }

    /**
     * Both conditions are inserted as given, with no binding; deleteCollectionAsync passes only
     * numeric ids and fixed expressions.
     */
    private String buildUpdateSql(String tableName, String setCondition,
                                  String whereCondition) {
        // UPDATE
        final StringBuilder sb = new StringBuilder("UPDATE ");
        sb.append(tableName);
        sb.append(" SET ");
        // OPTIONS
        sb.append(setCondition);
        // FILTER
        sb.append(" WHERE ");
        sb.append(whereCondition);

        return sb.toString();
    }

    private String buildDeleteSql(String tableName, String whereCondition) {
        // DELETE FROM table_name
        final StringBuilder sb = new StringBuilder("DELETE FROM ");
        sb.append(tableName);
        // WHERE filter_condition
        sb.append(" WHERE ");
        sb.append(whereCondition);

        return sb.toString();

    }

    /**
     * Positions here are per folder and type. The in-memory list is not reordered by this method.
     */
    public void moveFile(MediaItem file, int oldPos, int newPos) {
        // File positions are counted per folder and media type, so only those rows shift.
        shiftPositions(file.id, oldPos, newPos, "files",
                "position", new long[]{file.albumId, file.type.getCode()});
    }

    public void moveCollection(Folder folder, int oldPos, int newPos) {
        // The in-memory list follows the move, so a reopened Archive shows the new order.
        collections.remove(folder);
        // newPos is used as a list index, so folder positions must match list indexes from 0 to
        // size - 1.
        collections.add(newPos, folder);
        shiftPositions(folder.id, oldPos, newPos, "collections",
                "position", null);
    }

    /**
     * Runs on the data executor and touches only the table; in-memory order is not changed here.
     * scope, if given, holds the collection_id and file_type the shift is limited to.
     */
    private void shiftPositions(final long id, final int oldPos, final int newPos,
                                final String tableName, final String positionColumn,
                                final long[] scope) {

        // Moving up, say from 5 to 2, adds 1 to rows with 2 <= position < 5. Moving down, say from
        // 1 to 4, subtracts 1 from rows with 1 < position <= 4. The moved row is matched by
        // neither range, because the bounds exclude oldPos. Equal positions shift nothing.
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                final StringBuilder sql = new StringBuilder(120);
                sql.append("UPDATE ");
                sql.append(tableName);
                sql.append(" SET ");
                sql.append(positionColumn);
                sql.append(" = ");
                sql.append(positionColumn);
                if (oldPos > newPos) {
                    sql.append(" + 1 WHERE ");
                    sql.append(positionColumn);
                    sql.append(" < ? AND ");
                    sql.append(positionColumn);
                    sql.append(" >= ?");
                } else {
                    sql.append(" - 1 WHERE ");
                    sql.append(positionColumn);
                    sql.append(" > ? AND ");
                    sql.append(positionColumn);
                    sql.append(" <= ?");
                }
                if (scope != null) {
                    sql.append(" AND collection_id = ? AND file_type = ?");
                }

                database.beginTransaction();
                try {
                    SQLiteStatement statement = database.compileStatement(sql.toString());
                    try {
                        // Placeholder 1 is always oldPos and placeholder 2 is newPos, which
                        // matches the order of both WHERE clauses built above.
                        statement.bindLong(1, oldPos);
                        statement.bindLong(2, newPos);
                        if (scope != null) {
                            statement.bindLong(3, scope[0]);
                            statement.bindLong(4, scope[1]);
                        }
                        statement.executeUpdateDelete();
                    } finally {
                        statement.close();
                    }
                    // Both statements run in one transaction, so the shift and the final placement
                    // commit together or not at all.
                    statement = database.compileStatement("UPDATE " + tableName + " SET " +
                            positionColumn + " = ? WHERE _id = ?");
                    try {
                        statement.bindLong(1, newPos);
                        statement.bindLong(2, id);
                        statement.executeUpdateDelete();
                    } finally {
                        statement.close();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        });
    }

    /**
     * The path helpers only build paths and never create anything. Item 7 in folder 3 maps to
     * archive/3/7, and its screennail to archive/3/screen_nails/7.
     */
    public File getCollectionFile(long collectionId, long fileId) {
        return new File(getCollectionDir(collectionId), String.valueOf(fileId));
    }

    public File getMediaFile(MediaItem file) {
        return getCollectionFile(file.albumId, file.id);
    }

    public File getScreenNailFile(long collectionId, long fileId) {
        return new File(getScreenNailDir(collectionId), String.valueOf(fileId));
    }

    public File getScreenNail(MediaItem file) {
        return new File(getScreenNailDir(file.albumId), String.valueOf(file.id));
    }

    public File getScreenNailDir(long collectionId) {
        return new File(getCollectionDir(collectionId), "screen_nails");
    }

    public File getCollectionDir(long collectionId) {
        return new File(archiveDir, "archive/" + collectionId);
    }

    public File getArchiveDir() {
        return new File(archiveDir, "archive/");
    }

    /**
     * Sums the sizes of the items whose ids are the keys of selection; the values are ignored.
     * Every key must be an item in the folder.
     */
    public long sumFileSizes(long collectionId, ParcelableLongSparseIntArray selection) {
        long sum = 0;
        int size = selection.size();

        for (int i = 0; i < size; i++) {
            sum += getFile(collectionId, selection.keyAt(i)).size;
        }

        return sum;
    }

    /**
     * Checks its conditions when it runs. If the app is active, it drops the callback, so later
     * idle tasks do nothing until setCloseCallback is called again. If any other condition fails,
     * the callback is kept and the next scheduled task tries again.
     */
    private class IdleCloseTask implements Runnable {

        /**
         * Volatile so that a cancel made on another thread is seen when the task runs.
         */
        volatile boolean cancelled;

        @Override
        public void run() {
            if (!cancelled) {
                if (((KymsApp) context).getActive()) {
                    closeCallback = null;
                } else {
                    if (closeCallback != null
                            && !DelayedTaskRunner.getInstance().hasPendingTask()
                            && !ImportService.isRunning()
                            && database != null) {
                        // Teardown order: close the database, clear the bitmap cache and in-memory
                        // data, unload downloads, clear the key, and only then run the callback.
                        database.close();
                        database = null;
                        BitmapCache.getInstance().clear();
                        // Drop the in-memory data of the closed database
                        collections = null;
                        filesByCollection = null;
                        DownloadStore.getInstance(context).unload();
                        SettingsManager.getInstance().clearKey();
                        closeCallback.run();
                        closeCallback = null;
                    }
                }
            }
        }
    }

}

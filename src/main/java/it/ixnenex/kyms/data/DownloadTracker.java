/*
 * Watches system DownloadManager downloads and reports their status, progress and speed to
 * registered listeners. Callers add sources with track or trackAll, and only sources in a running
 * status (neither successful nor failed) get an entry, keyed by the source key. Once any entry
 * exists, a background HandlerThread polls the download manager for all tracked download ids,
 * first after 100 ms and then every 2 s. Each poll updates the entries, drops finished ones, and
 * notifies listeners of changes and of ids the manager no longer returns. It then schedules the
 * next poll while entries remain.
 */
package it.ixnenex.kyms.data;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class DownloadTracker {
    /**
     * Lazily created singleton guarded by lock, built from the application context so no Activity
     * context is kept.
     */
    private static DownloadTracker instance;
    private static final Object lock = new Object();

    public static DownloadTracker getInstance(Context context){
        DownloadTracker i = null;
        synchronized (lock) {
            if (instance == null) {
                instance = new DownloadTracker(context.getApplicationContext());
            }
            i = instance;
        }
        return i;
    }

    private final List<DownloadListener2> listeners = new ArrayList<DownloadListener2>();
    private final Context context;
    private final DownloadManager downloadManager;
    /**
     * Reused array of download ids for the current poll, filled only on the polling thread.
     */
    private long[] activeIds;
    /**
     * Entries keyed by source key; every access, and the creation of the polling thread, happens
     * while this array is locked.
     */
    private final android.support.v4.util.LongSparseArray<DownloadEntry> entries = new android.support.v4.util.LongSparseArray<DownloadEntry>();
    private Handler pollHandler;
    private HandlerThread pollingThread;

    private static boolean isRunningStatus(int status){
        // Paused and pending statuses count as running, so those downloads stay tracked.
        return status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED;
    }

    public void addListener(DownloadListener2 listener){
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    DownloadTracker(Context context){
        this.context = context;
        this.downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    void trackAll(List<? extends DownloadSource> sources){
        synchronized (entries){
            for (DownloadSource source : sources){
                upsertEntry(source);
            }

            if (entries.size() > 0){
                ensurePollingThread();
                // Asks for a poll after 100 ms; a poll already queued is left in place instead.
                scheduleNextPoll(true);
            }
        }
    }
    void track(DownloadSource source){
        synchronized (entries){
            upsertEntry(source);

            if (entries.size() > 0){
                ensurePollingThread();
                scheduleNextPoll(true);
            }
        }
    }
    void untrack(DownloadSource source){
        synchronized (entries){
            // Removing the last entry stops polling: the next poll returns early and schedules
            // nothing more.
            entries.remove(source.getKey());
        }
    }
    void clearEntries(){
        synchronized (entries) {
            entries.clear();
        }
    }

    DownloadEntry getEntry(long key){
        synchronized (entries){
            return entries.get(key);
        }
    }

    private void upsertEntry(DownloadSource source){
        DownloadEntry oldEntry = entries.get(source.getKey());
        // A running source creates or refreshes its entry, and refreshing keeps its byte counts
        // and speed samples; a finished source removes any entry and never adds one.
        if (isRunningStatus(source.getStatus())){
            if (oldEntry != null){
                oldEntry.status = source.getStatus();
                oldEntry.reason = source.getReason();
            } else {
                entries.put(source.getKey(), new DownloadEntry(source));
            }
        } else {
            if (oldEntry != null){
                entries.remove(source.getKey());
            }
        }
    }

    private void ensurePollingThread(){
        // Created on the first tracked entry; later calls reuse the same thread and handler.
        if (pollingThread == null) {
            pollingThread = new HandlerThread("DownloadTracker", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            pollingThread.start();
            pollHandler = new Handler(pollingThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Each message runs one poll on the background thread.
                    pollDownloads();
                }
            };
        }
    }

    void scheduleNextPoll(boolean immediate) {
        // we only poll when we have an entry to track
        if (pollHandler != null) {
            synchronized (entries) {
                if (entries.size() == 0) {
                    // With nothing left to track, any queued poll is cancelled.
                    pollHandler.removeMessages(0);
                } else if (!pollHandler.hasMessages(0)) {
                    // The hasMessages check keeps at most one poll queued, so repeated track calls
                    // don't stack polls.
                    pollHandler.sendEmptyMessageDelayed(0, immediate ? 100 : 2 * 1000);
                }
            }
        }
    }


    private void collectActiveIds(){
        final int N = entries.size();
        // Reallocated only when the entry count changes; the values are overwritten on every poll.
        if (activeIds == null || activeIds.length != N){
            activeIds = new long[N];
        }
        for (int i=0;i<N;i++){
            activeIds[i] = entries.valueAt(i).source.getDownloadId();
        }
    }

    private DownloadEntry findEntryById(long id){
        synchronized (entries) {
            final int N = entries.size();
            for (int i = 0; i < N; i++) {
                final DownloadEntry entry = entries.valueAt(i);
                if (entry.source.getDownloadId() == id) {
                    return entry;
                }
            }
            return null;
        }
    }

    private void pollDownloads(){
        synchronized (entries){
            if (entries.size() == 0){
                return;
            }
            collectActiveIds();
        }

        DownloadManager.Query downloadQuery = new DownloadManager.Query();
        // activeIds is read outside the lock after being filled, which holds because only this
        // polling thread writes it.
        downloadQuery.setFilterById(activeIds);

        // Starts with every queried id, and each id the cursor returns is removed; what is left
        // was not found by the manager.
        List<Long> missingDownloadIds = com.google.common.collect.Lists.newArrayList(com.google.common.primitives.Longs.asList(activeIds));

        Cursor cursor = downloadManager.query(downloadQuery);
        try {
            if (cursor != null && cursor.getCount() != 0){
                final int idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                final int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                final int reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                final int totalColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                final int currentBytesColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                while (cursor.moveToNext()){
                    final long downloadId = cursor.getLong(idColumn);
                    // The long is boxed, so this calls remove(Object) and removes the id value,
                    // not an index.
                    missingDownloadIds.remove(downloadId);

                    final DownloadEntry entry = findEntryById(downloadId);
                    if (entry != null){
                        final int status = cursor.getInt(statusColumn);
                        final int reason = cursor.getInt(reasonColumn);
                        final long total = cursor.getLong(totalColumn);
                        final long currentBytes = cursor.getLong(currentBytesColumn);
                        // An unknown total (-1) gives 0 and overshoot is capped at 100; for
                        // example, 250 of 1000 bytes gives 25.
                        final int percent = total < 0 ? 0 : currentBytes >= total ? 100 : (int)(100*currentBytes/total);

                        boolean statusChanged = false;
                        boolean progressChanged = false;
                        boolean speedChanged = false;

                        // A status or reason change outranks a percent change, so listeners get
                        // onStatusChanged instead of onProgressChanged.
                        if (entry.status == status && entry.reason == reason){
                            if (entry.percent != percent){
                                progressChanged = true;
                            }
                        } else {
                            statusChanged = true;
                            if (!isRunningStatus(status)){
                                synchronized (entries) {
                                    // Finished downloads leave the table now, but the entry object
                                    // is still updated and reported below.
                                    entries.remove(entry.source.getKey());
                                }
                            }
                        }

                        // The fields are written under the entry's own lock, so readers who lock
                        // the entry see one consistent set.
                        synchronized (entry){
                            entry.status = status;
                            entry.reason = reason;
                            entry.percent = percent;
                            entry.totalBytes = total;

                            if (entry.bytesSoFar != currentBytes){
                                entry.bytesSoFar = currentBytes;
                                // Speed is recomputed only when the byte count moved since the
                                // last poll.
                                speedChanged = updateSpeed(entry);
                            }
                        }

                        if (statusChanged || progressChanged || speedChanged){
                            synchronized (listeners) {
                                for (DownloadListener2 l : listeners) {
                                    if (statusChanged) {
                                        l.onStatusChanged(entry);
                                    } else if (progressChanged) {
                                        l.onProgressChanged(entry);
                                    }
                                    if (speedChanged) {
                                        l.onSpeedChanged(entry);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (cursor != null){
                cursor.close();
            }

            // This runs after the cursor closes, even on failure; ids untracked in the meantime
            // find no entry and are skipped.
            if (missingDownloadIds.size() > 0){
                synchronized (entries){
                    for (Long id : missingDownloadIds){
                        final DownloadEntry entry = findEntryById(id);
                        if (entry != null){
                            synchronized (listeners){
                                for (DownloadListener2 l : listeners){
                                    l.onDownloadMissing(entry);
                                }
                            }
                        }
                    }
                }
            }

            synchronized (listeners){
                for (DownloadListener2 l : listeners){
                    l.onPollFinished();
                }
            }

            // Inside finally, so the poll loop goes on after a failed query while entries remain,
            // now with the 2 s delay.
            scheduleNextPoll(false);
        }
    }

    private boolean updateSpeed(DownloadEntry entry) {
        // A download that isn't running reports zero speed, which always counts as a speed change.
        if (entry.status != DownloadManager.STATUS_RUNNING) {
            entry.speed = 0;
            return true;
        }

        final long now = SystemClock.elapsedRealtime();
        final long currentBytes = entry.bytesSoFar;
        // The first byte change only records a baseline and reports no speed yet.
        if (entry.lastSampleTime == 0) {
            entry.lastSampleTime = now;
            entry.lastSampleBytes = currentBytes;
            return false;
        }
        final long diffTime = now - entry.lastSampleTime;
        // Resample the speed at most every 500 ms
        if (diffTime > 500) {
            final long diffBytes = (currentBytes - entry.lastSampleBytes);
            // Gives bytes per second; for example, 600,000 bytes over 600 ms gives 1,000,000.
            final long currentSpeed = ((diffBytes * 1000) / diffTime);
            if (entry.speed == 0) {
                // First sample; initial speed is average speed
                entry.speed = currentSpeed;
            } else {
                // Subsequent speed estimates are weighted average
                entry.speed = ((3 * entry.speed) + currentSpeed) / 4;
            }
            // Smoothing example: an old 1,000,000 and a new 2,000,000 B/s give (3,000,000 +
            // 2,000,000) / 4 = 1,250,000. The baseline then moves to this sample.
            entry.lastSampleTime = now;
            entry.lastSampleBytes = currentBytes;
            return true;
        }
        return false;
    }

    /**
     * Callbacks run on the polling thread while the listener list is locked, so addListener waits
     * until a dispatch finishes.
     */
    public interface DownloadListener2 {
        void onPollFinished();
        void onStatusChanged(DownloadEntry entry);
        void onProgressChanged(DownloadEntry e);
        void onSpeedChanged(DownloadEntry e);
        void onDownloadMissing(DownloadEntry e);
    }

    /**
     * The key identifies the tracker entry, and the download id is the DownloadManager id used in
     * queries.
     */
    public interface DownloadSource{
        long getKey();
        long getDownloadId();
        int getStatus();
        int getReason();
    }

    public static class DownloadEntry {
        DownloadSource source;
        int status;
        int reason;
        int percent;
        long totalBytes;
        long bytesSoFar;
        long lastSampleTime;
        long lastSampleBytes;
        /**
         * Bytes per second, volatile so readers outside the entry lock see the latest value.
         */
        volatile long speed;

        /**
         * Status and reason are copied from the source, and the byte counters and sample fields
         * start at zero.
         */
        DownloadEntry(DownloadSource source){
            this.source = source;
            this.status = source.getStatus();
            this.reason = source.getReason();
        }
    }
}

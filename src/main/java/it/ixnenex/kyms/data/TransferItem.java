/*
 * Record of one download that ties a local id to the system DownloadManager id and exposes both to
 * DownloadTracker as a DownloadSource. state and reason hold the DownloadManager status and reason
 * codes, and the status helpers read state only.
 */
package it.ixnenex.kyms.data;

import android.app.DownloadManager;
import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TransferItem implements DownloadTracker.DownloadSource {
    public long id;
    public long downloadManagerId;
    public String title;
    public String extension;
    public String mimeType;
    public int state;
    public Uri uri;
    public boolean notificationDismissed;
    public List<Pair<String, String>> headers = new ArrayList<>();
    public Date startTime;
    public long totalBytes;
    public long collectionId;
    public long fileId;
    public int reason;

    @Override
    public long getKey() {
        return id;
    }

    @Override
    public long getDownloadId() {
        return downloadManagerId;
    }

    @Override
    public int getStatus() {
        return state;
    }

    @Override
    public int getReason() {
        return reason;
    }

    public boolean isSuccessful() {
        return state == DownloadManager.STATUS_SUCCESSFUL;
    }

    public boolean isFailed() {
        return state == DownloadManager.STATUS_FAILED;
    }

    /**
     * Pending, running and paused states all count as unfinished; only the successful and failed
     * statuses end a transfer.
     */
    public boolean isFinished() {
        return state == DownloadManager.STATUS_SUCCESSFUL ||
                state == DownloadManager.STATUS_FAILED;
    }
}

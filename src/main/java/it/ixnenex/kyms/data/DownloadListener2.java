package it.ixnenex.kyms.data;

/**
 * DownloadStore passes the tracker's percent and its speed.
 */
public interface DownloadListener2 {
    void onUpdated(TransferItem item);

    void onSpeedChanged(TransferItem item, long speed);

    void onPercentChanged(TransferItem item, int percent);

    void onLoaded();
}

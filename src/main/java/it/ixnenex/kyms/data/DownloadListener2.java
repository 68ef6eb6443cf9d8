package it.ixnenex.kyms.data;

/**
 * DownloadStore passes the tracker's percent as status and its speed as bytes.
 */
public interface DownloadListener2 {
    void onUpdated(TransferItem item);

    void onBytesChanged(TransferItem item, long bytes);

    void onStatusChanged(TransferItem item, int status);

    void attachView();
}

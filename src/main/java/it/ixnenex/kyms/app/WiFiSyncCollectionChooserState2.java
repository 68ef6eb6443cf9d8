/*
 * Screen that imports the media of one remote collection over HTTP: a FetchMediaTask fragment
 * supplies the JSON item list, which is filtered into MediaItem rows, then thumbnails are fetched
 * and files downloaded into app storage and added to CollectionStore. Worker threads never touch
 * views; they post messages to the handler, where what 1 counts a finished thumbnail and what 2
 * reports download progress or completion. The fields mediaItems, completedCount and cancelToken
 * are shared between these steps, and handler messages are dropped once mediaItems or cancelToken
 * is cleared or the token is cancelled. Pausing the view cancels all work and calls finish(false);
 * a full import calls finish(true).
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.GridView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.CollectionAdapter;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaType;
import it.ixnenex.kyms.task.FetchMediaTask;
import it.ixnenex.kyms.task.TaskOutput;
import it.ixnenex.kyms.ui.GridColumnFitter;
import it.ixnenex.kyms.ui.ProgressWheel;
import it.ixnenex.kyms.util.CancelSignal;
import it.ixnenex.kyms.util.ThreadPools;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiFiSyncCollectionChooserState2 extends Screen {

    /**
     * Raw item array from the fetch task; while null, onResumed keeps adding a fetch fragment.
     */
    private JSONArray itemsJson;

    /**
     * Files are saved here under their guid, which is why buildItemList checks that each guid
     * resolves inside this folder.
     */
    private File downloadDir;
    private String url;
    private long collectionId;
    private String collectionName;
    private String collectionGuid;
    private GridView mediaGrid;
    private ProgressWheel progressWheel;

    /**
     * Only items that passed the filters in buildItemList; null before the list is built and after
     * a pause, which makes the handler ignore late messages.
     */
    private List<MediaItem> mediaItems;
    /**
     * Counts finished thumbnail fetches plus document items, which never get a thumbnail; reaching
     * mediaItems.size() starts the download phase.
     */
    private int completedCount;

    /**
     * Replaced by startDownloads, so thumbnail tasks and download tasks each hold their own token;
     * onPauseView cancels whichever one this field holds.
     */
    private CancelSignal cancelToken;
    /**
     * Private pool for file downloads so onPauseView can shut it down without touching the shared
     * ThreadPools.WORKER_EXECUTOR used for thumbnails.
     */
    private ExecutorService downloadExecutor;

    /**
     * Local folder that downloaded files are added to; set by startDownloads before any
     * MediaDownloadTask runs, since those tasks read collection.id.
     */
    private Folder collection;

    @Override
    protected String getStateName() {
        return "WiFiSyncCollectionChooserState";
    }

    @Override
    public void onBuild(Bundle savedStateRequest, Bundle savedState) {
        // The request bundle must carry the URL and the remote collection id, name and guid under
        // the keys read below.
        downloadDir = new File(activity.getFilesDir(), "wifisync_downloads");

        url = savedStateRequest.getString("dataUrl");
        collectionId = savedStateRequest.getLong("dataRemoteKCollectionId");
        collectionName = savedStateRequest.getString("dataRemoteKCollectionName");
        collectionGuid = savedStateRequest.getString("dataRemoteKCollectionGuid");

        inflate2(R.layout.state_wifisyncimport);
        mediaGrid = (GridView) findView(R.id.gvw_media);
        progressWheel = (ProgressWheel) findView(R.id.progress);

        int targetSize = getActivityResources().getDimensionPixelSize(R.dimen.grid_image_size);
        int dimen = getActivityResources().getDimensionPixelSize(R.dimen.abslist_items_spacing);
        ViewTreeObserver vto = mediaGrid.getViewTreeObserver();
        // The fitter is attached as a global layout listener with the target image size and item
        // spacing so it runs whenever the grid is laid out.
        vto.addOnGlobalLayoutListener(new GridColumnFitter(mediaGrid, targetSize, dimen));

        // Passing null is allowed here because the override below ignores its argument.
        onConfigurationChanged2(null);
    }

    @Override
    public void onVisibilityChanged(boolean returned, boolean animated) {
    }

    @Override
    public void onShow() {
        // Without a loaded store, the duplicate check and the inserts done later could not work,
        // so the screen closes at once.
        if (!CollectionStore.getInstance().isLoaded()) {
            finish(false);
            return;
        }

        getToolbar().setNavigationIconRes(R.drawable.ic_chevron_left_big_white_24dp);
    }

    @Override
    protected void onResumed() {
        // The wheel is only spun while visible; once crossFade has shown the grid it is skipped.
        if (progressWheel.getVisibility() != View.GONE) progressWheel.startSpinning();

        // The fetch fragment reports back through onEvent; once itemsJson is set, resuming does
        // not fetch again.
        if (itemsJson == null) {
            activity.getFragmentManager().beginTransaction().add(FetchMediaTask.create(url,
                    collectionId), "WiFiSyncMediaLoadTask").commit();
        }
    }

    @Override
    protected void onPauseView(boolean phoneReboot) {
        super.onPauseView(phoneReboot);

        // Every piece of running work is stopped here and the screen closes, so an import never
        // continues after the view is paused.
        progressWheel.stopSpinning();

        if (cancelToken != null) {
            cancelToken.cancel();
            cancelToken = null;
        }

        if (downloadExecutor != null) {
            downloadExecutor.shutdownNow();
            downloadExecutor = null;
        }

        // Clearing the list makes handleMessage return early for any message still queued.
        mediaItems = null;

        finish(false);
    }

    @Override
    protected void onConfigurationChanged2(Configuration newConfig) { }

    @Override
    protected void onEvent(TaskOutput event) {
        if (event instanceof FetchMediaTask) {
            final FetchMediaTask task = (FetchMediaTask) event;

            // A result with null media is ignored, which leaves the wheel spinning.
            if (task.media != null) {
                itemsJson = task.media;
                buildItemList();
                return;
            }
        }
    }

    /**
     * Builds the list of items to import and starts the thumbnail phase, or finishes the screen
     * when nothing is left to import.
     */
    private void buildItemList() {
        int length = itemsJson.length();

        List<MediaItem> items = new ArrayList<MediaItem>(length);

        for (int i = 0; i < length; ++i) {
            // A missing or mistyped key throws JSONException, which skips only that item.
            try {
                JSONObject o = itemsJson.getJSONObject(i);

                String guid = o.getString("guid");
                String ext = o.getString("extension");

                if (!it.ixnenex.kyms.data.MediaItem.isSupportedExtension(ext)) continue;

                // A guid such as "../x" would make the saved file escape downloadDir, so such
                // items are dropped.
                if (!isInDownloadDir(guid)) continue;

                //Skip existing files
                if (CollectionStore.getInstance().findFileByUuid(guid) != null) continue;

                MediaItem item = new MediaItem();
                item.collectionId = collectionId;
                item.guid = guid;
                item.remoteId = o.getLong("i_id");
                item.fileName = o.getString("fileName");
                item.extension = ext;
                item.type = o.getInt("type");

                items.add(item);

            } catch (JSONException e) { }
        }

        // When nothing remains, "100%" is shown for 500 ms before finish(true).
        if (items.size() == 0) {
            progressWheel.setText("100%");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish(true);
                }
            }, 500);
            return;
        }

        // Two phases follow: thumbnails are fetched first, counted through completedCount, and
        // only when every item is counted does startDownloads download the files.
        mediaItems = items;
        completedCount = 0;
        cancelToken = new CancelSignal();

        for (MediaItem item : items) {
            // Documents get no thumbnail task and count as complete at once.
            if (item.type != MediaType.DOCUMENT.getCode()) {
                ThreadPools.WORKER_EXECUTOR.execute(new ThumbnailDownloadTask(item, cancelToken));
            } else {
                completedCount++;
            }
        }

        // When every item is a document, no message 1 will ever arrive, so the grid is shown and
        // downloads started here; for example 3 documents give completedCount 3 == size 3.
        if (completedCount == mediaItems.size()) {
            progressWheel.setText("100%");

            CollectionAdapter adapter = new CollectionAdapter(activity);
            adapter.setItems(mediaItems);
            mediaGrid.setAdapter(adapter);
            UiUtils.crossFade(mediaGrid, progressWheel, true);

            startDownloads();
        }
    }

    /**
     * Compares canonical paths so ".." segments and links are resolved first; the appended
     * separator keeps a sibling folder such as "wifisync_downloads2" from matching.
     */
    private boolean isInDownloadDir(String name) {
        try {
            String base = downloadDir.getCanonicalPath();
            String target = new File(downloadDir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Finds the local folder with the remote guid, or creates one with the remote name and guid,
     * then queues one download per item.
     */
    private void startDownloads() {
        Folder remoteCollection = CollectionStore.getInstance().findCollectionByUuid(collectionGuid);

        if (remoteCollection == null) {
            remoteCollection = new Folder(collectionName);
            remoteCollection.uuid = collectionGuid;
            CollectionStore.getInstance().insertCollection(remoteCollection);
        }

        collection = remoteCollection;

        // Two threads, so at most two files download at the same time.
        downloadExecutor = Executors.newFixedThreadPool(2);
        cancelToken = new CancelSignal();

        for (MediaItem item : mediaItems) {
            downloadExecutor.execute(new MediaDownloadTask(item, cancelToken));
        }
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages from tasks that outlived a pause or a token swap are dropped by this guard.
            if (mediaItems == null || cancelToken == null || cancelToken.isCancelled()) return;

            switch (msg.what) {
                case 1: {
                    completedCount++;

                    // Example: 4 items with completedCount 3 gives 100 / 4 * 3 = 75, shown as
                    // "75%".
                    float progress = 100.0f / mediaItems.size() * completedCount;
                    progressWheel.setText((int) progress + "%");

                    // Same transition as in buildItemList, reached here when the last thumbnail
                    // message arrives.
                    if (completedCount == mediaItems.size()) {
                        CollectionAdapter adapter = new CollectionAdapter(activity);
                        adapter.setItems(mediaItems);
                        mediaGrid.setAdapter(adapter);
                        UiUtils.crossFade(mediaGrid, progressWheel, true);

                        startDownloads();
                    }

                    break;
                }

                case 2: {
                    MediaItem item = (MediaItem) msg.obj;
                    CollectionAdapter adapter = (CollectionAdapter) mediaGrid.getAdapter();
                    // The adapter set in case 1 or in buildItemList must already be on the grid
                    // before any what 2 message arrives.
                    adapter.refreshItem(mediaGrid, item);

                    // Counts every done item instead of keeping a counter, so each completion
                    // message rechecks the whole list; the screen finishes with true when all are
                    // done.
                    if (item.done) {
                        int done = 0;
                        for (int i = 0; i < mediaItems.size(); ++i) {
                            if (mediaItems.get(i).done) done++;
                        }

                        if (done == mediaItems.size()) {
                            finish(true);
                        }
                    }

                    break;
                }
            }
        }
    };

    /**
     * One row of the import grid; thumbnail and done are written by worker threads and read on the
     * handler's thread.
     */
    public static class MediaItem {
        public long collectionId;
        public String guid;
        public long remoteId;
        public String fileName, extension;
        public Bitmap thumbnail;
        public int type;
        /**
         * Written on each read chunk by a download thread and read when the row is refreshed.
         */
        public volatile int progress;
        /**
         * Set only after the store step, even when createFromFile returned null.
         */
        public boolean done;
    }

    /**
     * Fetches one thumbnail and always reports back through message 1 unless cancelled, so a
     * failed fetch still advances completedCount.
     */
    private class ThumbnailDownloadTask implements Runnable {
        CancelSignal cancelToken;
        MediaItem item;

        public ThumbnailDownloadTask(MediaItem item, CancelSignal cancelToken) {
            this.cancelToken = cancelToken;
            this.item = item;
        }

        @Override
        public void run() {
            if (cancelToken.isCancelled()) return;

            try {
                URI thumbUri = new URI(url);
                thumbUri = thumbUri.resolve("/.collections/" + item.collectionId + "/.thumbs/"
                        + item.remoteId + ".thumb.jpg");

                HttpURLConnection conn = (HttpURLConnection) thumbUri.toURL().openConnection();
                InputStream in = null;

                try {
                    conn.setReadTimeout(30000);
                    conn.setConnectTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    in = conn.getInputStream();

                    // Only 200 and 304 decode a bitmap; other codes leave thumbnail null.
                    switch (conn.getResponseCode()) {
                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                        case HttpURLConnection.HTTP_OK: {
                            if (cancelToken.isCancelled()) return;

                            // decodeStream returns null for data it cannot decode, which also
                            // leaves the row without a thumbnail.
                            item.thumbnail = BitmapFactory.decodeStream(in);

                            break;
                        }
                    }

                } finally {
                    try {
                        if (in != null) in.close();
                    } finally {
                        conn.disconnect();
                    }
                }

            } catch (IOException e) {
                Log.e("WiFiSyncCollectionChooserState", "IOEX", e);

            } catch (URISyntaxException e) {
                Log.e("WiFiSyncCollectionChooserState", "URISyntaxException", e);
            }

            if (!cancelToken.isCancelled()) {
                handler.obtainMessage(1, this.item).sendToTarget();
            }
        }
    }

    /**
     * Downloads one file into downloadDir under its guid, sends progress through message 2 and
     * adds the file to the local folder when it succeeds.
     */
    private class MediaDownloadTask implements Runnable {
        CancelSignal cancelToken;
        MediaItem item;

        public MediaDownloadTask(MediaItem item, CancelSignal cancelToken) {
            this.cancelToken = cancelToken;
            this.item = item;
        }

        @Override
        public void run() {
            if (cancelToken.isCancelled()) return;

            // Created lazily here because several tasks may run first on the pool; mkdirs is
            // harmless when the folder exists.
            downloadDir.mkdirs();

            File file = new File(downloadDir, item.guid);
            boolean status = false;

            try {
                URI mediaUri = new URI(url);
                mediaUri = mediaUri.resolve("/.collections/" + item.collectionId + "/" + item.remoteId + "." + item.extension);

                HttpURLConnection conn = (HttpURLConnection) mediaUri.toURL().openConnection();
                InputStream in = null;

                try {
                    conn.setReadTimeout(30000);
                    conn.setConnectTimeout(30000);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    in = conn.getInputStream();

                    switch (conn.getResponseCode()) {
                        case HttpURLConnection.HTTP_NOT_MODIFIED:
                        case HttpURLConnection.HTTP_OK: {
                            if (cancelToken.isCancelled()) return;

                            // A missing header makes parseLong throw NumberFormatException, so
                            // totalSize stays -1 and progress is reported as 0.
                            long totalSize = -1;
                            try {
                                totalSize = Long.parseLong(conn.getHeaderField("Content-Length"));
                            } catch (NumberFormatException e) { }
                            long totalBytesRead = 0;

                            byte[] buffer = new byte[8192];
                            int bytesRead;

                            long lastProgress = 0;
                            long now;

                            OutputStream output = new FileOutputStream(file);

                            try {
                                while ((bytesRead = in.read(buffer, 0, buffer.length)) > -1) {
                                    output.write(buffer, 0, bytesRead);
                                    totalBytesRead += bytesRead;

                                    now = System.currentTimeMillis();
                                    // Example: 250 of 1000 bytes gives 25.
                                    int progress = totalSize > 0
                                            ? (int) (100.0f * totalBytesRead / totalSize) : 0;
                                    item.progress = progress;
                                    // Updates are limited to one per 200 ms except near the start
                                    // and end; progress 0 from an unknown size satisfies progress
                                    // <= 1, so then every chunk posts a message.
                                    if ((now - lastProgress) >= 200
                                            || progress <= 1 || progress >= 99) {
                                        lastProgress = now;

                                        handler.obtainMessage(2, item).sendToTarget();
                                    }
                                }

                            } finally {
                                output.close();
                            }

                            status = true;

                            break;
                        }

                        default: {
                            // Other response codes are also treated as success, so the item still
                            // goes through the store step below.
                            status = true;
                            break;
                        }
                    }

                } finally {
                    try {
                        if (in != null) in.close();
                    } finally {
                        conn.disconnect();
                    }
                }

            } catch (IOException e) {
                Log.e("WiFiSyncCollectionChooserState", "IOException", e);
                status = false;

            } catch (URISyntaxException e) {
                Log.e("WiFiSyncCollectionChooserState", "URISyntaxException", e);
                status = false;

            } finally {
                // Runs on every exit, including the early return on cancel, so a partial file is
                // removed whenever the token is cancelled.
                if (cancelToken.isCancelled()) {
                    file.delete();
                }
            }

            if (status && !cancelToken.isCancelled()) {
                it.ixnenex.kyms.data.MediaItem mediaFile = it.ixnenex.kyms.data.MediaItem.createFromFile(collection.id, file,
                        item.fileName + "." + item.extension, true);
                // A file the store cannot turn into a media entry is deleted, but the item is
                // still marked done so the screen can finish.
                if (mediaFile == null) {
                    file.delete();

                } else {
                    mediaFile.uuid = item.guid;

                    CollectionStore.getInstance().addFileAsync(collection.id, mediaFile);
                }

                item.done = true;
                item.progress = 100;

                handler.obtainMessage(2, item).sendToTarget();
            }
        }
    }

    @Override
    public boolean showsToolbar() {
        return true;
    }

    @Override
    public void onShowStart(final boolean show) {
        int width = getActivityRoot().getWidth();
        // Showing slides the content in from the right edge; hiding slides it out to the right.
        final float startX = show ? width : 0, endX = show ? 0 : width;

        setTouchDisabled2(true);

        contentFrame.setTranslationX(startX);
        // Touch stays disabled for the whole animation; at its end the translation is reset to 0
        // so the frame sits in place for the next transition.
        contentFrame.animate().translationX(endX).setListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                setTouchDisabled2(false);
                dismissChild(false, show);
                contentFrame.setTranslationX(0);
            }
        });
    }

    @Override
    public void onShowEnd(boolean show) {
        super.onShowEnd(show);
    }
}

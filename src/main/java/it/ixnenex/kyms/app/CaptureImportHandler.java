/*
 * Turns finished camera captures into media items of the host collection. The base class calls
 * onCaptureFinished. The result is handled at once when the host is ad-free; otherwise it waits in
 * pendingResult until cancelPending runs. Results not from the media store are imported directly.
 * When usesGoogleCamera is false, a data-executor task also waits five seconds, asks queryLatest
 * for a result and either updates the imported item or posts message 2 to the main-thread handler.
 * Media-store results get a confirmation dialog instead, whose thumbnail ThumbnailWorker makes
 * through the host's task queue and resultListener shows.
 */
package it.ixnenex.kyms.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.io.FilenameUtils;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.ImportStatus;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.util.CaptureHelper;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.ThreadPools;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

class CaptureImportHandler extends CaptureHelper {

    /**
     * Request code for image captures; requestCodeFor returns videoLimit for every other media
     * type.
     */
    private static final int imageLimit = MainActivity.nextSequence();

    private static final int videoLimit = MainActivity.nextSequence();
    
    /**
     * Bound to the main looper so saveResult, which runs on a data-executor thread, can open the
     * import dialog on the UI thread; only what == 2 is acted on and other messages are ignored.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    showImportDialog((CaptureResult) msg.obj);
                    break;
            }
        }
    };
    
    /**
     * Receives the PooledObject queued by showImportDialog, with the dialog view as target and the
     * decoded thumbnail as source, and cross-fades the thumbnail in over the progress container.
     */
    private PooledObject.Callback resultListener = new PooledObject.Callback() {
        @Override
        public void accept(PooledObject data) {
            View mediaView = (View) data.target;
            Bitmap thumb = (Bitmap) data.source;
            
            ImageView imgView = (ImageView) mediaView.findViewById(R.id.thumb);
            imgView.setImageBitmap(thumb);
            imgView.setVisibility(View.VISIBLE);
        
            UiUtils.crossFade(imgView, mediaView.findViewById(R.id.progressContainer), true);
        }
    };
    
    private CollectionFragment host;

    /**
     * Set by onCaptureFinished while the host is not ad-free, and handled and cleared by
     * cancelPending; a newer capture overwrites an unhandled one.
     */
    private CaptureResult pendingResult;
    
    public CaptureImportHandler(CollectionFragment host) {
        this.host = host;
    }

    @Override
    public Activity getActivity() {
        return host.getActivity();
    }

    /**
     * Returns null when the TempCaptureMedia folder under the external cache is missing and cannot
     * be created (a toast is shown), or when mediaType is neither TYPE_IMAGE nor TYPE_VIDEO.
     */
    @Override
    public File createOutputFile(int mediaType) {
        File outputFile = null;
        File mediaDir = new File(getActivity().getExternalCacheDir(), "TempCaptureMedia");

        if (!(mediaDir.exists()) && !mediaDir.mkdirs()) {
            Toast.makeText(getActivity(), R.string.no_external_storage, Toast.LENGTH_SHORT).show();

        } else {
            // The timestamp goes to the second, so two captures of the same type within one second
            // get the same path.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            if (mediaType == TYPE_IMAGE) {
                outputFile = new File(mediaDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");

            } else if (mediaType == TYPE_VIDEO) {
                outputFile = new File(mediaDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
            }
        }
        return outputFile;
    }

    @Override
    public int requestCodeFor(int mediaType) {
        return mediaType == TYPE_IMAGE ? imageLimit : videoLimit;
    }

    @Override
    public int intentFlagsFor(int mediaType) {
        return Intent.FLAG_ACTIVITY_NO_HISTORY;
    }
    
    /**
     * With a result and no item, the result goes to the main handler for the dialog. With both,
     * the provisional file behind importedMedia.uri is deleted, and the item takes the result
     * file's URI, length and base name (extension dropped) before being marked TOIMPORT_SCREENNAIL
     * and persisted. With only the item, just its status moves to TOIMPORT_SCREENNAIL. With
     * neither, nothing happens.
     */
    private void saveResult(int mediaType, long startTime, MediaItem importedMedia) {
        CaptureResult result = queryLatest(mediaType, startTime);
        if (result != null) {
            if (importedMedia == null) {
                handler.obtainMessage(2, result).sendToTarget();
            } else {
                new File(importedMedia.uri).delete();
                importedMedia.uri = result.file.toURI();
                importedMedia.size = result.file.length();
                importedMedia.name = FilenameUtils.getBaseName(result.file.getAbsolutePath());
                importedMedia.state = ImportStatus.TOIMPORT_SCREENNAIL;
                CollectionStore.getInstance().updateFileDetails(importedMedia);
            }
        } else if (importedMedia != null) {
            CollectionStore.getInstance().updateStatus(importedMedia, ImportStatus.TOIMPORT_SCREENNAIL);
        }
    }

    /**
     * Handles the held capture and clears it, so a second call does nothing.
     */
    public void cancelPending() {
        if (pendingResult != null) {
            handleCaptured(pendingResult);
            pendingResult = null;
        }
    }
    
    @Override
    public void onCaptureFinished(CaptureResult result) {
        if (host.isAdFree()) {
            handleCaptured(result);
            pendingResult = null;
        } else {
            pendingResult = result;
        }
    }
    
    private void saveAfterDelay(final int mediaType, final long startTime, final MediaItem importedMedia) {
        ThreadPools.DATA_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only shortens the wait; saveResult still runs.
                    Thread.sleep(5000);
                } catch (InterruptedException ex) {
                }
                saveResult(mediaType, startTime, importedMedia);
            }
        });
    }
    
    /**
     * Results outside the media store with a file are imported at once, and left PENDING when
     * usesGoogleCamera is false so the delayed saveResult can settle them. Without a file,
     * saveResult gets a null item and can only post the dialog. startTime is the inherited field,
     * read when the capture is handled.
     */
    private void handleCaptured(CaptureResult result) {
        if (result.fromMediaStore != true) {
            MediaItem importedMedia = null;
            if (result.file != null) {
                importedMedia = importFile(result.file, !result.usesGoogleCamera);
            }
            
            if (!result.usesGoogleCamera) {
                saveAfterDelay(result.mediaType, startTime, importedMedia);
            }
        } else {
            showImportDialog(result);    
        }
    }
    
    /**
     * Builds and shows a dialog, so it must run on the UI thread. OK imports the file without the
     * PENDING state; Cancel only shows a toast.
     */
    private void showImportDialog(final CaptureResult result) {
        ContextThemeWrapper ctxWrapper = new ContextThemeWrapper(host.getActivity(), SettingsManager.getInstance().getDialogStyle());
        LayoutInflater inf = LayoutInflater.from(ctxWrapper);

        View dialogView = inf.inflate(R.layout.dlg_mediacapture_import, null);
        ((TextView) dialogView.findViewById(R.id.name)).setText(result.file.getName());
        ((TextView) dialogView.findViewById(R.id.descr)).setText(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(result.dateTaken)));

        new AlertDialog.Builder(ctxWrapper, SettingsManager.getInstance().getDialogStyle())
                .setTitle(R.string.new_capture_media_title)
                .setMessage(R.string.new_capture_media_msg)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        importFile(result.file, false);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(host.getActivity(), R.string.new_capture_media_cancelled_toast, Toast.LENGTH_SHORT).show();
                    }
                }).create().show();

        // kind routes the request to ThumbnailWorker's branch, length is the wanted thumbnail size
        // in pixels, tag is the capture to decode, and target plus callback let resultListener
        // fill this dialog's view.
        PooledObject obtained = PooledObject.obtain();
        obtained.kind = ThumbnailWorker.taskType;
        obtained.length = host.getActivityResources().getDimensionPixelSize(R.dimen.mediacapture_thumb_size);
        obtained.tag = result;
        obtained.target = dialogView;
        obtained.callback = resultListener;

        // If put is interrupted, the object is not queued and the dialog's thumbnail is never
        // filled in.
        try {
            // transfer ownership of the object to the queue
            host.taskQueue.put(obtained);
        } catch (InterruptedException ex) {
            
        }
    }

    /**
     * Returns the same instance passed to addFilesAsync, so a later saveResult edits that item.
     */
    private MediaItem importFile(File file, boolean needsDetailsUpdate) {
        MediaItem media = MediaItem.createFromFile(host.collectionId, file, true);
        if (needsDetailsUpdate) {
            media.state = ImportStatus.PENDING;
        } 
        CollectionStore.getInstance().addFilesAsync(host.collectionId, Arrays.asList(media));
        return media;
    }

}

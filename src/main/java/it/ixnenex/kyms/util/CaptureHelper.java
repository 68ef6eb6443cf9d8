package it.ixnenex.kyms.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Launches the camera app for a photo or a video into a file of our choice and hands the captured
 * media to onCaptureFinished. A camera that ignores the output file is covered by the newest
 * MediaStore entry taken since the launch.
 */
public abstract class CaptureHelper {
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_VIDEO = 1;

    private static final String GOOGLE_CAMERA_PACKAGE = "com.google.android.GoogleCamera";

    /**
     * Time of the last launch in ms; MediaStore entries taken before it are ignored.
     */
    protected long startTime;
    private File outputFile;
    private boolean usesGoogleCamera;

    public static class CaptureResult {
        public File file;
        public int mediaType;
        public boolean fromMediaStore;
        public boolean usesGoogleCamera;
        public long dateTaken;
    }

    public abstract Activity getActivity();

    public abstract File createOutputFile(int mediaType);

    public abstract int requestCodeFor(int mediaType);

    public abstract int intentFlagsFor(int mediaType);

    public abstract void onCaptureFinished(CaptureResult result);

    public void launchCapture(int mediaType) {
        startTime = System.currentTimeMillis();
        outputFile = createOutputFile(mediaType);
        if (outputFile == null) {
            return;
        }

        Intent intent = new Intent(mediaType == TYPE_IMAGE ? MediaStore.ACTION_IMAGE_CAPTURE
                : MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
        intent.addFlags(intentFlagsFor(mediaType));
        ComponentName camera = intent.resolveActivity(getActivity().getPackageManager());
        usesGoogleCamera = camera != null && GOOGLE_CAMERA_PACKAGE.equals(camera.getPackageName());
        getActivity().startActivityForResult(intent, requestCodeFor(mediaType));
    }

    /**
     * Results for other request codes are ignored. A cancelled capture deletes the output file.
     */
    public void handleResult(int requestCode, int resultCode, Intent data) {
        int mediaType;
        if (requestCode == requestCodeFor(TYPE_IMAGE)) {
            mediaType = TYPE_IMAGE;
        } else if (requestCode == requestCodeFor(TYPE_VIDEO)) {
            mediaType = TYPE_VIDEO;
        } else {
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            if (outputFile != null) {
                outputFile.delete();
            }
            return;
        }

        CaptureResult result;
        if (outputFile != null && outputFile.length() > 0) {
            result = new CaptureResult();
            result.file = outputFile;
            result.mediaType = mediaType;
            result.usesGoogleCamera = usesGoogleCamera;
            result.dateTaken = outputFile.lastModified();
        } else {
            // the camera app did not write our file: take what it stored in the MediaStore
            result = queryLatest(mediaType, startTime);
        }
        outputFile = null;

        if (result != null) {
            onCaptureFinished(result);
        }
    }

    /**
     * Returns the newest image or video taken since the given time in ms, or null.
     */
    protected CaptureResult queryLatest(int mediaType, long since) {
        Uri uri;
        String dataColumn;
        String dateColumn;
        if (mediaType == TYPE_IMAGE) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            dataColumn = MediaStore.Images.Media.DATA;
            dateColumn = MediaStore.Images.Media.DATE_TAKEN;
        } else {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            dataColumn = MediaStore.Video.Media.DATA;
            dateColumn = MediaStore.Video.Media.DATE_TAKEN;
        }

        CaptureResult result = null;
        Cursor cursor = getActivity().getContentResolver().query(uri,
                new String[]{dataColumn, dateColumn}, dateColumn + " >= ?",
                new String[]{String.valueOf(since)}, dateColumn + " DESC");
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getString(0) != null) {
                    result = new CaptureResult();
                    result.file = new File(cursor.getString(0));
                    result.mediaType = mediaType;
                    result.fromMediaStore = true;
                    result.usesGoogleCamera = usesGoogleCamera;
                    result.dateTaken = cursor.getLong(1);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
}

/*
 * Supplies thumbnail bitmaps for media cells: cached or queued decodes of media items, plus
 * generated placeholders for empty folders, documents and errors. loadThumbnail returns a matching
 * bitmap from BitmapCache at once. Otherwise it queues a decode request and records it in the
 * target view's tag. When a decode finishes, ThumbnailCallback delivers the result only if the
 * view's tag still holds that same request. That way a recycled view never shows a thumbnail meant
 * for an item it no longer displays. The warning icon and empty color are loaded once and then
 * kept in static fields.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.ImageDecodeWorker;
import it.ixnenex.kyms.data.BitmapCache;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.ui.ThumbnailReceiver;
import it.ixnenex.kyms.util.PooledObject;

import java.util.concurrent.BlockingQueue;

public final class ThumbnailFactory {
    /**
     * Holds 0 until first loaded, and 0 is also the "not loaded yet" marker.
     */
    private static int emptyColor;

    /**
     * One stateless callback instance is shared by every request.
     */
    private static final ThumbnailCallback thumbCallback = new ThumbnailCallback();

    private static Bitmap warningIcon;

    public static <TV extends View & ThumbnailReceiver>Bitmap loadThumbnail(
            BlockingQueue<PooledObject> queue,
            MediaItem file, TV target, int width, int height, boolean video) {
        Bitmap thumb = null;
        if (file != null) {
            thumb = BitmapCache.getInstance().getBitmap(file.id);
            if (thumb != null
                    && (thumb.getWidth() != width || thumb.getHeight() != height)) {
                thumb = null;
            }
            if (thumb == null) {
                PooledObject previous = (PooledObject) target.getTag(R.id.kyms_message);
                // A request is queued unless the view already has one pending for this file, view
                // and height. In that case a new request is queued only if the pending one was
                // cancelled.
                if (previous == null || previous.tag != file || previous.target != target
                        || previous.length != height || previous.cancelSignal.isCancelled()) {

                    PooledObject task = PooledObject.obtain();
                    // Which decode path runs depends on the video flag; the requested height
                    // travels in length.
                    task.kind = video ? ImageDecodeWorker.videoRequestId
                            : ImageDecodeWorker.imageRequestId;
                    task.length = height;
                    task.tag = file;
                    task.target = target;
                    task.callback = thumbCallback;
                    target.setTag(R.id.kyms_message, task);
                    queue.offer(task);
                }
            } else {
                // A cached bitmap is shown at once, so a request still pending for an earlier
                // file must not replace it.
                target.setTag(R.id.kyms_message, null);
            }
        }

        // Null means either no file or a decode still pending, and the pending result arrives
        // later through setThumb.
        return thumb;
    }

    public static Bitmap createEmptyThumbnail(Context context, int size) {
        Resources res = context.getResources();
        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumb);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(res.getColor(R.color.default_text_normal));
        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.txt_medium_fixed));
        textPaint.setTypeface(com.devspark.robototextview.RobotoTypefaces.obtainTypeface(context, 2));
        float textHeight = Math.abs(textPaint.ascent()) + textPaint.descent();
        String emptyText = res.getString(R.string.thumb_no_media);
        // Text is centered horizontally: for size 200 and text width 80, textX = (200 − 80) / 2 +
        // 0.5 → 60.
        int textX = (int) ((size - textPaint.measureText(emptyText)) / 2 + 0.5f);
        // The text block is centered vertically, and |ascent| is added to reach the baseline. For
        // example, ascent −30 and descent 8 give height 38, so textY = (200 − 38) / 2 + 30 = 111.
        int textY = (int) ((size - textHeight) / 2 + Math.abs(textPaint.ascent()) + 0.5f);
        int color = res.getColor(R.color.thumb_empty);
        canvas.drawARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        canvas.drawText(emptyText, textX, textY, textPaint);
        return thumb;
    }

    private static class ThumbnailCallback<TV extends View & ThumbnailReceiver> implements PooledObject.Callback {
        @Override
        public void accept(PooledObject msg) {
            TV target = (TV) msg.target;
            Bitmap thumb = (Bitmap) msg.source;

            // A mismatched tag means the view was rebound or asked for another file after this
            // request, so the stale result is dropped.
            if (target != null && target.getTag(R.id.kyms_message) == msg) {
                target.setTag(R.id.kyms_message, null);
                target.setThumb(thumb);
            }
        }
    }

    public static Bitmap createDocumentThumbnail(Context context, int size) {
        Resources res = context.getResources();
        Bitmap iconBmp = BitmapFactory.decodeResource(res, R.drawable.ic_cover_doc);
        Bitmap thumb = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(thumb);
        float centerX = size / 2f;
        float centerY = size / 2f;
        // The icon is centered and rounded to the nearest pixel. For example, a 96-pixel icon in a
        // 200-pixel square goes at x = 100 − 48 = 52.
        int x = (int) (centerX - iconBmp.getWidth() / 2f + 0.5f);
        int y = (int) (centerY - iconBmp.getHeight() / 2f + 0.5f);
        int color = res.getColor(R.color.thumb_empty);

        canvas.drawColor(color);
        canvas.drawBitmap(iconBmp, x, y, null);

        return thumb;
    }

    /**
     * Errors are shown as the empty-thumbnail color with the shared warning icon on top.
     */
    public static void setErrorThumb(Context context, ThumbnailReceiver target) {
        target.onThumbLoaded(getEmptyColor(context), getWarningIcon(context));
    }

    public static Bitmap getWarningIcon(Context context) {
        // Decoded once on first use and reused afterwards.
        if (warningIcon == null) {
            warningIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_warning_white_48dp);
        }
        return warningIcon;
    }

    public static int getEmptyColor(Context context) {
        if (emptyColor == 0) {
            emptyColor = context.getResources().getColor(R.color.thumb_empty);
        }
        return emptyColor;
    }
}

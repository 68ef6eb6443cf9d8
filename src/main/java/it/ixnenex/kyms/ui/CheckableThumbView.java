/*
 * A grid thumbnail that adds Checkable state to the progress-circle image view. When checked,
 * onDraw paints the style's overlay bitmap at the top-left corner over the image and the progress
 * circle. Thumbnails arrive through setThumb, the bound MediaItem is kept for callers, and titles
 * are ignored.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Checkable;

import it.ixnenex.kyms.data.MediaItem;

public class CheckableThumbView extends ProgressCircleView
    implements Checkable, ThumbnailReceiver, ThumbListener
{
    public static class CheckedProgressStyle extends ProgressStyle {
        public Bitmap overlay;
    }

    private boolean checked;

    @Override
    public void setKFile(final MediaItem kFile) {
        this.kFile = kFile;
    }

    @Override
    public MediaItem getKFile() {
        return kFile;
    }

    @Override
    public void setTitle(final String name) { }

    private MediaItem kFile;

    public CheckableThumbView(Context context, CheckedProgressStyle style) {
        super(context, style);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (checked) {
            // The cast holds because the only constructor takes a CheckedProgressStyle and passes
            // it up as the style.
            canvas.drawBitmap(((CheckedProgressStyle) style).overlay, 0, 0, null);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only when the state really changes, so repeated calls with the same value do
        // nothing.
        if (this.checked != checked) {
            this.checked = checked;
            invalidate();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public void setThumb(Bitmap thumb) { setBitmap(thumb); }
}

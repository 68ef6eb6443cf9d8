/*
 * Draws a folder cell by hand on a canvas. The thumbnail is either scaled by an AspectFit matrix
 * to fill the view or centred at its own size over a flat background. Then comes a label bar
 * across the bottom, with an optional icon at the left, the count aligned right and the name
 * ellipsized into the space between, and last the checked overlay. A BucketStyle, passed in and so
 * shareable by many cells, supplies sizes and paints. bind updates every field but swaps the
 * thumbnail only when the position changes.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;

import it.ixnenex.kyms.util.AspectFit;

/**
 * Grid cell of a device folder: a thumbnail, a label bar with icon, name and item count, and the
 * checked overlay on top while checked.
 */
public class BucketView extends View implements Checkable {

    /**
     * Sizes used as pixels when drawing, and paints for the label bar; emptyColor fills the cell
     * behind a missing or centred bitmap.
     */
    public static class BucketStyle {
        public int labelHeight;
        public int iconSize;
        public int spacing;
        public int emptyColor;
        public final Paint labelBackgroundPaint = new Paint();
        public final TextPaint labelTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        public final Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    private final BucketStyle style;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Matrix matrix = new Matrix();
    private final Rect iconBounds = new Rect();
    /**
     * -1 marks a view never bound, so the first bind to any other position counts as a rebind.
     */
    private int position = -1;
    private Bitmap icon;
    private String label;
    private String count;
    private Bitmap checkedOverlay;
    private Bitmap bitmap;
    private boolean centered;
    private boolean checked;

    public BucketView(Context context, BucketStyle style) {
        super(context);
        this.style = style;
    }

    /**
     * Returns true when the view now shows another position than before; only then is the
     * thumbnail replaced by the given one.
     */
    public boolean bind(int position, Bitmap icon, String label, String count, Bitmap thumbnail,
                        Bitmap checkedOverlay, boolean checked) {
        // A bitmap set later for the same position survives a repeat bind, because the thumbnail
        // argument is ignored unless the position changed.
        boolean rebound = this.position != position;
        this.position = position;
        this.icon = icon;
        this.label = label;
        this.count = count;
        this.checkedOverlay = checkedOverlay;
        this.checked = checked;
        if (rebound) {
            setThumbnail(thumbnail, false);
        }
        invalidate();
        return rebound;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        setThumbnail(bitmap, false);
    }

    /**
     * With centered the bitmap is drawn at its own size in the middle, otherwise it fills the
     * view.
     */
    public void setThumbnail(Bitmap bitmap, boolean centered) {
        // Compared by identity: setting the same bitmap and mode again skips the matrix update and
        // the redraw.
        if (this.bitmap != bitmap || this.centered != centered) {
            this.bitmap = bitmap;
            this.centered = centered;
            updateMatrix();
            invalidate();
        }
    }

    private void updateMatrix() {
        // Before layout the width is 0, so the matrix waits for onSizeChanged; centred bitmaps are
        // drawn by offset and need no matrix.
        if (bitmap != null && !centered && getWidth() > 0) {
            AspectFit.fitMatrix(matrix, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int w = getWidth();
        final int h = getHeight();
        if (bitmap == null || centered) {
            canvas.drawColor(style.emptyColor);
        }
        if (bitmap != null) {
            if (centered) {
                // Centred in the area above the label bar: a 48 px bitmap in a 200 by 240 cell
                // with a 40 px bar is drawn at (76, 76).
                canvas.drawBitmap(bitmap, (w - bitmap.getWidth()) / 2, (h - style.labelHeight - bitmap.getHeight()) / 2, null);
            } else {
                canvas.drawBitmap(bitmap, matrix, bitmapPaint);
            }
        }

        // Label bar along the bottom: icon, name, and the count on the right.
        final int top = h - style.labelHeight;
        canvas.drawRect(0, top, w, h, style.labelBackgroundPaint);
        int x = style.spacing;
        if (icon != null) {
            int iconTop = top + (style.labelHeight - style.iconSize) / 2;
            iconBounds.set(x, iconTop, x + style.iconSize, iconTop + style.iconSize);
            canvas.drawBitmap(icon, null, iconBounds, bitmapPaint);
            x += style.iconSize + style.spacing;
        }
        // The count is measured first, so the name can be given the space to its left.
        float countWidth = count != null ? style.countPaint.measureText(count) : 0;
        if (count != null) {
            canvas.drawText(count, w - style.spacing - countWidth,
                    baseline(style.countPaint, top), style.countPaint);
        }
        if (label != null) {
            // Room for the name: width 200, spacing 8, an icon of 24 (x = 40) and a count 30 wide
            // leave 200 - 40 - 30 - 16 = 114 px; with no room, the name is not drawn.
            float available = w - x - countWidth - 2 * style.spacing;
            if (available > 0) {
                CharSequence text = TextUtils.ellipsize(label, style.labelTextPaint, available, TextUtils.TruncateAt.END);
                canvas.drawText(text, 0, text.length(), x, baseline(style.labelTextPaint, top), style.labelTextPaint);
            }
        }

        if (checked && checkedOverlay != null) {
            // Drawn last at the top-left corner at its own size, over both the thumbnail and the
            // label.
            canvas.drawBitmap(checkedOverlay, 0, 0, null);
        }
    }

    private float baseline(Paint paint, int top) {
        // Centres the text's ascent-to-descent box vertically in the bar; ascent is negative, so
        // labelHeight 40, ascent -30 and descent 8 give top + 31.
        return top + (style.labelHeight - paint.descent() - paint.ascent()) / 2f;
    }

    @Override
    public void setChecked(boolean checked) {
        // Redraws only when the state actually changes.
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
}

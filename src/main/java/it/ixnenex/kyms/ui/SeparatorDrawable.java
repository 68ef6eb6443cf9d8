/*
 * Draws a white horizontal line through the vertical center of its bounds. The line grows outward
 * from the middle when shown and shrinks back when hidden. An ObjectAnimator drives the
 * separatorWidth property through its setter, which recomputes the end points and invalidates.
 * Requests made while the bounds are empty wait for onBoundsChange.
 */
package it.ixnenex.kyms.ui;

import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SeparatorDrawable extends Drawable {
    private final Paint paint = new Paint();
    private final ObjectAnimator animator;
    private float startX, endX;
    private float separatorWidth;
    /**
     * Set when a request arrives while the bounds are empty. Only a show request is replayed
     * later.
     */
    private boolean pendingShow;

    public SeparatorDrawable(int separatorHeight) {
        paint.setColor(-1);
        // The separator height becomes the stroke width. The stroke is centered on the line, so it
        // spans half above and half below centerY.
        paint.setStrokeWidth(separatorHeight);
        animator = new ObjectAnimator();
        animator.setTarget(this);
        // The animator finds setSeparatorWidth and getSeparatorWidth through this property name.
        animator.setPropertyName("separatorWidth");
        animator.setDuration(150);
    }

    public void animateSeparator(boolean show) {
        if (getBounds().isEmpty()) {
            pendingShow = show;
            return;
        }

        int width = getBounds().width();
        // Nothing to do when the line is already fully shown or fully hidden.
        if (show && separatorWidth == width || !show && separatorWidth == 0)
            return;

        // Cancelling first lets a new request replace a running animation. The new animation
        // starts from the full end value, not from the current width.
        animator.cancel();
        if (show)
            animator.setFloatValues(0, width);
        else
            animator.setFloatValues(width, 0);
        animator.start();
    }

    /* property accessor */
    public void setSeparatorWidth(float width) {
        // Centers the line. In bounds 300 wide, a width of 100 spans x 100 to 200.
        this.startX = (getBounds().width() - width) / 2;
        this.endX = startX + width;
        this.separatorWidth = width;
        invalidateSelf();
    }

    /* property accessor */
    public float getSeparatorWidth() {
        return separatorWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        int centerY = getBounds().centerY();
        canvas.drawLine(startX, centerY, endX, centerY, paint);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter cf) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // An earlier show request made with empty bounds starts its animation now. Otherwise a
        // visible line snaps to the new full width without animating.
        if (pendingShow) {
            pendingShow = false;
            animateSeparator(true);
        } else if (separatorWidth > 0)
            setSeparatorWidth(bounds.width());
    }
}

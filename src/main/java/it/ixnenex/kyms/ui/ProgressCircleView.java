/*
 * Overlays an import-progress pie on an image. While importing is on, onDraw fills the view with a
 * background color, draws a filled circle, and sweeps a wedge from the top in proportion to
 * progress. setItemSelected turns the display on and sets or animates progress. setImporting
 * cancels any animation and resets progress to 0. onSizeChanged computes the circle geometry into
 * the shared ProgressStyle.
 */
package it.ixnenex.kyms.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Property;

import it.ixnenex.kyms.util.IntProperty;

public class ProgressCircleView extends OverlayImageView implements ItemImportListener
{
    /**
     * The animator writes through this property, so each animated frame stores progress and
     * redraws.
     */
    private static final Property<ProgressCircleView, Integer> progressProperty = new IntProperty<ProgressCircleView>("progress") {
        public void setIntValue(ProgressCircleView object, int value) {
            object.progress = value;
            object.invalidate();
        }

        @Override
        public Integer get(ProgressCircleView object) {
            return object.progress;
        }
    };

    public static class ProgressStyle {
        public Paint fillPaint;
        public Paint arcPaint;
        public float strokeRatio;
        public int backgroundColor;

        private float innerRadius;
        private float centerY;
        private float radius;
        private final RectF arcBounds = new RectF();
    }

    /**
     * Starts with 0 to 0; setItemSelected sets the real start and end values before each start.
     */
    private final ObjectAnimator animator = ObjectAnimator.ofInt(this, progressProperty, 0, 0);
    private boolean importing;
    private int progress;
    protected final ProgressStyle style;

    public ProgressCircleView(Context context, ProgressStyle style) {
        super(context);
        this.style = style;
    }

    @Override
    public void setImporting(boolean value) {
        animator.cancel();
        // Redraws only when the import flag or the progress actually changes.
        if (importing != value || progress != 0) {
            importing = value;
            progress = 0;
            invalidate();
        }
    }

    @Override
    public void setItemSelected(int progress, boolean animate) {
        animator.cancel();
        if (!importing) {
            importing = true;
            invalidate();
        }
        if (this.progress != progress) {
            if (animate) {
                animator.setIntValues(this.progress, progress);
                animator.start();
            }
            else {
                this.progress = progress;
                invalidate();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // innerRadius holds half the width and is used as the circle's x center. For example, a
        // 100 by 100 view with strokeRatio 0.3 gets radius 30 and arcBounds from 20,20 to 80,80.
        style.innerRadius = ((float) w) / 2;
        style.centerY = ((float) h) / 2;
        style.radius = Math.min(w, h) * style.strokeRatio;
        style.arcBounds.set(style.innerRadius - style.radius, style.centerY - style.radius, style.innerRadius + style.radius, style.centerY + style.radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (importing) {
            canvas.drawColor(style.backgroundColor);
            canvas.drawCircle(style.innerRadius, style.centerY, style.radius, style.fillPaint);
            if (progress > 0) {
                // Each progress unit is 3.6 degrees starting from -90 (the top). So 25 sweeps a
                // quarter wedge and 100 a full disc.
                canvas.drawArc(style.arcBounds, -90, progress * 3.6f, true, style.arcPaint);
            }
        }
        if (isActivated()) {
        }
    }


}

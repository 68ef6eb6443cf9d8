/*
 * Draws a faint full circle, a 90-degree white arc and centred text, all fitted into the largest
 * square centred in the view. Spinning is driven by onDraw itself: while spinning, each frame
 * advances the arc by 6 degrees and schedules the next frame. Stopping just ends that chain and
 * leaves the arc where it was.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.ixnenex.kyms.util.UiUtils;

/**
 * A spinning arc with a text in its centre, spinning between startSpinning() and stopSpinning().
 */
public class ProgressWheel extends View {

    /**
     * Arc span and per-frame advance, both in degrees; a full turn takes 360 / 6 = 60 frames,
     * about one second at 60 frames per second.
     */
    private static final int ARC_LENGTH = 90;
    private static final int STEP = 6;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private String text = "";
    private int angle;
    private boolean spinning;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = UiUtils.dpToPx(4);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(stroke);
        rimPaint.setColor(0x44FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(UiUtils.dpToPx(18));
    }

    public void setText(String text) {
        this.text = text != null ? text : "";
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = rimPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // The square is inset by one stroke width on each side so the stroke stays inside the
        // view; a 200 by 100 view with a 4 px stroke gives bounds from 54,4 to 146,96.
        float left = (getWidth() - size) / 2 + inset;
        float top = (getHeight() - size) / 2 + inset;
        bounds.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Subtracting 90 starts the arc at the top, because Canvas angles begin at three o'clock
        // and grow clockwise.
        canvas.drawArc(bounds, angle - 90, ARC_LENGTH, false, arcPaint);
        // Shifts the baseline so the glyphs' ascent-to-descent box is centred on the circle.
        float textY = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, bounds.centerX(), textY, textPaint);
        if (spinning) {
            // Wraps at 360, so 354 + 6 gives 0.
            angle = (angle + STEP) % 360;
            postInvalidateOnAnimation();
        }
    }
}

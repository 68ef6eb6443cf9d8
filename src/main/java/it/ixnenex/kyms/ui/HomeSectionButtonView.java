/*
 * Replaces the button's top compound drawable, after inflation, with a RingDrawable that strokes a
 * circle and then draws the original drawable centered inside it. Sizes are converted from
 * density-independent units in onFinishInflate. The pressed state sets the ring paint's color
 * through dispatchSetPressed, which relies on the ring field set in onFinishInflate.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import common.ui.widget.SectionButtonView;

/**
 * Button that draws a circular ring around its top compound drawable. The ring turns opaque white
 * while the button is pressed.
 */
public class HomeSectionButtonView extends SectionButtonView {
    /**
     * Half-transparent white, used while the button is not pressed.
     */
    private static final int ringColor = Color.argb(0x7f, 0xff, 0xff, 0xff);
    private int strokeWidth;
    private int ringRadius;
    private RingDrawable ring;

    public HomeSectionButtonView(Context context) {
        super(context);
    }

    public HomeSectionButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Converts dp to px with rounding. At density 2 the stroke is 2 px and the ring radius 80
        // px, which gives a drawable 160 px square.
        strokeWidth = (int) (1 * dm.density + 0.5f);
        ringRadius = (int) (40 * dm.density + 0.5f);

        // Index 1 of the compound drawables is the top one, and it becomes the ring's content.
        Drawable old = getCompoundDrawables()[1];
        ring = new RingDrawable(old);
        ring.setBounds(0, 0, ringRadius * 2, ringRadius * 2);
        setCompoundDrawables(null, ring, null, null);

        // The stroke is centered on the circle path. Shrinking the radius by half the stroke (1 px
        // at density 2, giving 79) keeps the ring inside the 160 px bounds.
        ringRadius -= (int) (0.5f * strokeWidth + 0.5f);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        // -1 is opaque white.
        ring.paint.setColor(pressed ? -1 : ringColor);
        ring.invalidateSelf();
    }

    private class RingDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int radius;
        private Drawable content;

        public RingDrawable(Drawable content) {
            this.content = content;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(ringColor);
        }

        @Override
        public void draw(Canvas canvas) {
            // The circle is centered at (radius, radius) in the drawable's own coordinates, and
            // the content is drawn over the ring.
            canvas.drawCircle(radius, radius, ringRadius, paint);
            content.draw(canvas);
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Scratch rect reused by setBounds to reposition the content.
         */
        final Rect bounds = new Rect();

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            int width = right - left;
            // Half the width, rounded. Bounds 160 px wide give a radius of 80.
            radius = (int) (0.5f * width + 0.5f);

            // Center the wrapped drawable inside the ring
            content.copyBounds(bounds);
            int contentWidth = bounds.width();
            int height = bounds.height();
            // The wrapped drawable keeps the size from its current bounds and is only moved.
            // Content 48 by 48 inside 160 px bounds gets left and top of 56.
            bounds.left = (int) (0.5f * (width - contentWidth) + 0.5f);
            bounds.top = (int) (0.5f * (bottom - top - height) + 0.5f);
            bounds.right = bounds.left + contentWidth;
            bounds.bottom = bounds.top + height;
            content.setBounds(bounds);
        }
    }
}

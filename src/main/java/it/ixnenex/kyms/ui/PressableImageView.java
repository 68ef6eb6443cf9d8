/*
 * Sets opacity to 30 % when the view is disabled or pressed, and to full otherwise. From Jelly
 * Bean on, only setEnabled and the pressed-state callback change the alpha. On older releases the
 * touch listener also dims on finger down and restores opacity once the finger leaves the view. It
 * returns false so normal touch handling still runs.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView that shows its pressed and disabled states by dimming its alpha. Below Jelly Bean a
 * touch listener also drives the press feedback.
 */
public class PressableImageView extends ImageView {
    public PressableImageView(Context context, ScaleType scaleType) {
        super(context);
        setScaleType(scaleType);
        setupPressFeedback();
    }

    public PressableImageView(Context context) {
        super(context);
        setupPressFeedback();
    }

    public PressableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPressFeedback();
    }

    public PressableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPressFeedback();
    }

    private void setupPressFeedback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            return;

        setOnTouchListener(new OnTouchListener() {
            private final Rect hitRect = new Rect();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disabled views get no touch feedback, so they keep the dimmed alpha set by
                // setEnabled.
                if (isEnabled()) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setAlpha(0.3f);
                            break;
                        default:
                            // getHitRect is in parent coordinates, so the event's local point is
                            // shifted by the view position. A view at x 100 touched at local x 20
                            // is tested at 120.
                            getHitRect(hitRect);
                            // Move, up and cancel events restore full opacity only when the point
                            // lies outside the view.
                            if (!hitRect.contains(Math.round(getX() + event.getX()), Math.round(getY() + event.getY())))
                                setAlpha(1f);
                            break;
                    }
                }

                return false;
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The alpha is set before delegating, whatever the current pressed state.
        setAlpha(enabled ? 1f : 0.3f);
        super.setEnabled(enabled);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Maps the pressed state straight to alpha instead of calling the default dispatch.
        setAlpha(pressed ? 0.3f : 1f);
    }
}

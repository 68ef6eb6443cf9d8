/*
 * A FrameLayout that can swallow touches and suspend redraw and layout requests. With
 * touchDisabled, it intercepts every event and reports it consumed, so children see no touches.
 * With skipInvalidate, every invalidate variant, requestLayout and the upward propagation of child
 * invalidation are dropped.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class ContentFrameLayout extends FrameLayout implements SkipInvalidatable {

    private boolean touchDisabled;
    private boolean skipInvalidate;

    public ContentFrameLayout(Context context) {
        super(context);
    }

    public ContentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTouchDisabled(boolean disabled) {
        if (touchDisabled != disabled) {
            touchDisabled = disabled;
        }
    }

    public boolean isTouchDisabled() {
        return touchDisabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When disabled, returns true without calling super, so the event is consumed and
        // otherwise ignored.
        return touchDisabled || super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return touchDisabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setSkipInvalidate(boolean skip) {
        if (skipInvalidate != skip) {
            skipInvalidate = skip;
            // The flag is cleared before this call, so the request passes through and catches up
            // on the layout and redraw skipped meanwhile.
            if (!skip) {
                requestLayout();
            }
        }
    }

    @Override
    public void invalidate(Rect dirty) {
        if (!skipInvalidate) {
            super.invalidate(dirty);
        }
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!skipInvalidate) {
            super.invalidate(l, t, r, b);
        }
    }

    @Override
    public void invalidate() {
        if (!skipInvalidate) {
            super.invalidate();
        }
    }

    @Override
    public void requestLayout() {
        if (!skipInvalidate) {
            super.requestLayout();
        }
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Returning null stops the walk up the parent chain, so a child's invalidation goes no
        // higher than this view.
        return skipInvalidate ? null : super.invalidateChildInParent(location, dirty);
    }

}

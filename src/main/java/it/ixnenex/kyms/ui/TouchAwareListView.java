/*
 * A ListView that can swallow touches and suppress redraws. While touch is disabled, it claims
 * every event, so neither it nor its children react. While skipInvalidate is set, invalidate and
 * requestLayout calls are dropped.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;

public class TouchAwareListView extends ListView implements SkipInvalidatable
{
    private boolean skipInvalidate;
    private boolean touchDisabled;

    public TouchAwareListView(Context context) { super(context); }

    public void setTouchDisabled(boolean disabled) { touchDisabled = disabled; }

    @Override
    public void setSkipInvalidate(boolean skip) {
        skipInvalidate = skip;
    }

    /**
     * Returning true consumes the event without passing it to ListView, so no scrolling or item
     * clicks happen.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) { return touchDisabled || super.onTouchEvent(ev); }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) { return touchDisabled || super.onInterceptTouchEvent(ev); }

    @Override
    public void invalidate(Rect dirty) {
        if (!skipInvalidate)
            super.invalidate(dirty);
    }

    @Override
    public void invalidate(int l, int t, int r, int b) {
        if (!skipInvalidate)
            super.invalidate(l, t, r, b);
    }

    @Override
    public void invalidate() {
        if (!skipInvalidate)
            super.invalidate();
    }

    @Override
    public void requestLayout() {
        if (!skipInvalidate)
            super.requestLayout();
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        // Returning null ends the walk up the parents, so child invalidations go no further while
        // skipping.
        return skipInvalidate ? null : super.invalidateChildInParent(location, dirty);
    }
}

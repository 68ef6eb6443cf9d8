/*
 * A GridView that can swallow touches and suppress redraws. While touch is disabled, both touch
 * methods return true, so the grid claims every event and children get none. While skipInvalidate
 * is set, its own invalidate and requestLayout calls are dropped, and child invalidations stop
 * here instead of travelling up the view tree.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.GridView;

public class TouchAwareGridView extends GridView implements SkipInvalidatable
{
    private boolean skipInvalidate;
    private boolean touchDisabled;

    public TouchAwareGridView(Context context) { super(context); }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        super.onRestoreInstanceState(state);
        // Restored state is applied now and again after the next global layout, so it is reapplied
        // once the grid has laid out. The listener removes itself first, so it runs only once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeGlobalOnLayoutListener(this);
                TouchAwareGridView.super.onRestoreInstanceState(state);
            }
        });
    }

    public void setTouchDisabled(boolean disabled) { touchDisabled = disabled; }

    @Override
    public void setSkipInvalidate(boolean skip) {
        skipInvalidate = skip;
    }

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
        return skipInvalidate ? null : super.invalidateChildInParent(location, dirty);
    }
}

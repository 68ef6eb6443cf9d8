/*
 * A ViewPager whose swiping can be turned off. While paging is disabled, its own touch handling
 * reports events as unconsumed.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

public class LockablePager extends ViewPager
{
    private boolean pagingEnabled = true;
    /**
     * A single reused ACTION_CANCEL event. Passing it to the superclass makes it drop any drag and
     * decline to intercept, so children still receive touches.
     */
    private final MotionEvent blockedEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);

    public LockablePager(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(pagingEnabled ? ev : blockedEvent);
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public boolean isPagingEnabled() { return  pagingEnabled; }
}

/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, touch handling and
 * interception both return false, so the pager neither scrolls nor claims touches. It starts
 * enabled.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CollectionViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CollectionViewPager(Context context) {
        super(context);
    }

    public CollectionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

}

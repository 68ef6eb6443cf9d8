/*
 * A ScrollView that reports each scroll offset change to a single optional listener, passing the
 * new and old offsets, before the normal ScrollView handling runs.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class CstScrollView extends ScrollView {

    private OnScrollViewListener scrollListener;

    public CstScrollView(Context context) {
        super(context);
    }

    public CstScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CstScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public static interface OnScrollViewListener {
        public void onScrolled(CstScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    public void setOnScrollViewListener(OnScrollViewListener listener) {
        // Replaces any earlier listener. Passing null stops the reports.
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        if (scrollListener != null) {
            scrollListener.onScrolled(this, x, y, oldX, oldY);
        }
        super.onScrollChanged(x, y, oldX, oldY);
    }

}

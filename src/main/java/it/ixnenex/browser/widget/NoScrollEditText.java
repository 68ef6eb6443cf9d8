/*
 * Keeps an EditText from changing its vertical scroll except while bringPointIntoView runs;
 * horizontal scrolling always passes through.
 */
package it.ixnenex.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class NoScrollEditText extends EditText {

    private boolean inBringIntoView = false;

    public NoScrollEditText(Context context) {
        super(context);
    }

    public NoScrollEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoScrollEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean bringPointIntoView(int offset) {
        try {
            // The flag lasts only for the super call, and finally clears it even if that call
            // throws.
            inBringIntoView = true;
            return super.bringPointIntoView(offset);
        } finally {
            inBringIntoView = false;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Any other call keeps the current vertical offset. For example, scrollTo(0, 300) at
        // scrollY 40 becomes scrollTo(0, 40).
        y = inBringIntoView ? y : getScrollY();
        super.scrollTo(x, y);
    }
}

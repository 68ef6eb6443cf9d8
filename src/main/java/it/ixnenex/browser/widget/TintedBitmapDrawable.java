/*
 * A bitmap drawable that recolors itself through an SRC_IN color filter whenever its state
 * changes. The filter color is picked from a ColorStateList, which starts as the dark-mode tint
 * resource and can be replaced with setTint.
 */
package it.ixnenex.browser.widget;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;

import it.ixnenex.kyms.R;

public class TintedBitmapDrawable extends BitmapDrawable {
    protected ColorStateList tint;

    public TintedBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
        tint = res.getColorStateList(R.color.dark_mode_tint);
    }

    /**
     * The tint is applied before super handles the state. The return value reports whether a
     * filter was set, which tells the caller the drawable changed.
     */
    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean tinted = applyTint();
        super.onStateChange(stateSet);
        return tinted;
    }

    /**
     * Always reporting stateful makes the hosting view pass its state sets in, so onStateChange
     * runs at all.
     */
    @Override
    public boolean isStateful() {
        return true;
    }

    public void setTint(ColorStateList list) {
        if (tint != list) {
            tint = list;
            applyTint();
        }
    }

    private boolean applyTint() {
        if (tint != null) {
            // When no entry matches the state, color 0 is used, and SRC_IN with a transparent
            // color draws the bitmap fully transparent.
            setColorFilter(tint.getColorForState(getState(), 0), PorterDuff.Mode.SRC_IN);
            return true;
        }
        return false;
    }
}

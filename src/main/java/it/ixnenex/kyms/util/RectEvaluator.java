/*
 * Linearly interpolates each edge of a Rect for property animations, writing into one shared Rect.
 */
package it.ixnenex.kyms.util;

import android.animation.TypeEvaluator;
import android.graphics.Rect;

public class RectEvaluator implements TypeEvaluator {

    private final Rect tmpRect = new Rect();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        return interpolate(fraction, (Rect) startValue, (Rect) endValue);
    }

    public Rect interpolate(float fraction, Rect startRect, Rect endRect) {
        // The same tmpRect is returned on every call, so a caller must copy it before the next
        // evaluation. Each edge truncates toward zero: left going from 0 to 10 at fraction 0.25
        // gives 0 + (int) 2.5 = 2.
        final Rect r = tmpRect;
        r.set(
                startRect.left + (int) ((endRect.left - startRect.left) * fraction),
                startRect.top + (int) ((endRect.top - startRect.top) * fraction),
                startRect.right + (int) ((endRect.right - startRect.right) * fraction),
                startRect.bottom + (int) ((endRect.bottom - startRect.bottom) * fraction)
        );
        return r;
    }

}

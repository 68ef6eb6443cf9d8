/*
 * An ImageButton that tints its image with an SRC_IN color filter taken from a ColorStateList. The
 * list comes from the imgTint styleable attribute or from setTint. Each drawable state change
 * reapplies the filter, so the color follows pressed, focused and other states.
 */
package it.ixnenex.browser.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import it.ixnenex.kyms.R;

public class TintedImageButton extends ImageButton {
    private ColorStateList tint;

    /**
     * Built from code alone, the button has no tint until setTint is called.
     */
    public TintedImageButton(Context context) {
        super(context);
    }

    public TintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyledTint(context, attrs, 0);
    }

    public TintedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyStyledTint(context, attrs, defStyleAttr);
    }

    private void applyStyledTint(Context context, AttributeSet attrs, int defStyleAttr) {
        // The tint resolves from the layout attributes first, then from defStyleAttr's theme
        // style. The TypedArray is recycled right after the single read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TintedImage, defStyleAttr, 0);
        setTintInternal(a.getColorStateList(R.styleable.TintedImage_imgTint));
        a.recycle();
    }
    /**
     * super runs first so getDrawableState already holds the new state when the color is looked
     * up. If this runs during construction while tint is still null, nothing is applied.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    public void setTint(ColorStateList list) {
        // Passing the same list reference again does nothing. Passing null stores it, but the
        // filter already set stays in place because applyTint skips null.
        if (tint != list) {
            setTintInternal(list);
            applyTint();
        }
    }

    private void setTintInternal(ColorStateList list) {
        tint = list;
    }

    private void applyTint() {
        if (tint != null) {
            // A state with no matching entry yields color 0, which under SRC_IN hides the image.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), PorterDuff.Mode.SRC_IN);
        }
    }
}

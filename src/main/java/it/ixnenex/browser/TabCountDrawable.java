/*
 * Draws the tab-switcher button bitmap with the open-tab count centered on it, coloring both the
 * bitmap and the text from the same light or dark tint list. setCount stores the count and flag,
 * picks a text size and invalidates. draw() then turns the stored values into a label and centers
 * it. onStateChange keeps the text color in step with the bitmap tint when the drawable state
 * changes.
 */
package it.ixnenex.browser;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.util.Locale;

import it.ixnenex.browser.widget.TintedBitmapDrawable;
import it.ixnenex.kyms.R;

public class TabCountDrawable extends TintedBitmapDrawable {
    private final TextPaint textPaint;
    private final float     smallTextSize;
    private final float     largeTextSize;
    private final Rect      textBounds = new Rect();

    private boolean useSmiley;
    private int count;

    /**
     * Private so that instances come from create(), which decodes the button bitmap. The paint
     * color is set last because applyTint() reads the tint set on the first line.
     */
    private TabCountDrawable(Resources resources, boolean light, Bitmap bitmap) {
        super(resources, bitmap);
        setTint(resources.getColorStateList(light ? R.color.light_mode_tint : R.color.dark_mode_tint));

        smallTextSize = resources.getDimension(R.dimen.toolbar_tab_count_text_size_1_digit);
        largeTextSize = resources.getDimension(R.dimen.toolbar_tab_count_text_size_2_digit);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        textPaint.setColor(applyTint());
    }

    public static TabCountDrawable create(Resources resources, boolean light) {
        return new TabCountDrawable(resources, light, BitmapFactory.decodeResource(resources, R.drawable.btn_tabswitcher));
    }

    /**
     * Resolves the tint for the current drawable state, falling back to fully transparent text
     * when the tint list has no matching entry.
     */
    private int applyTint() {
        return tint.getColorForState(getState(), Color.TRANSPARENT);
    }

    /**
     * Counts of zero or below draw nothing, and counts above 99 become a two-character face so the
     * label never needs three digits. For example, 7 gives "7" and 150 gives ":D", or ";)" when
     * useSmiley is set.
     */
    private String getCountText() {
        if (count <= 0)
            return "";
        if (count > 99)
            return useSmiley ? ";)" : ":D";
        return String.format(Locale.getDefault(), "%d", count);
    }

    @Override public void draw(Canvas canvas) {
        super.draw(canvas);
        final String text = getCountText();
        if (!text.isEmpty()) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            final Rect bounds = getBounds();
            final int x = bounds.width()  / 2;
            // Text bounds are measured from the baseline, so top is negative. With a height of 48
            // and text bounds from -20 to 0, y = 24 + 10 - 0 = 34, so the glyphs span 14 to 34 and
            // are centered on 24.
            final int y = bounds.height() / 2 + (textBounds.bottom - textBounds.top) / 2 - textBounds.bottom;
            canvas.drawText(text, x, y, textPaint);
        }
    }

    @Override protected boolean onStateChange(int[] stateSet) {
        // The text is recolored only when the superclass reports that the state change altered its
        // appearance, so the text color never drifts from the bitmap tint.
        final boolean update = super.onStateChange(stateSet);
        if (update) textPaint.setColor(applyTint());
        return update;
    }

    public void setCount(int count, boolean useSmiley) {
        // Skips work and invalidation when nothing changed.
        if (count != this.count || useSmiley != this.useSmiley) {
            this.count = count;
            this.useSmiley = useSmiley;
            // The size is picked from the numeric count, so any count above 9, including the faces
            // shown above 99, uses the two-digit size.
            final float textSize = this.count > 9 ? largeTextSize : smallTextSize;
            textPaint.setTextSize(textSize);
            invalidateSelf();
        }
    }
}

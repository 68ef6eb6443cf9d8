/*
 * Renders a grid tile: a rounded card with up to two lines of ellipsized title, a check badge near
 * the top right and a thumbnail bitmap. It implements Checkable. The title is a child view, while
 * the card, badge and thumbnail are painted in onDraw. The card rectangle and badge position are
 * computed on each size change into the TileStyle. The thumbnail position comes from fields the
 * caller sets on that style.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;

public class CheckableTileView extends ViewGroup implements Checkable {
    private String title;
    private Bitmap thumbnail;
    private boolean checked;
    private final TextView titleView;

    private final TileStyle style;

    public CheckableTileView(Context context, final TileStyle style) {
        super(context);
        setWillNotDraw(false);

        this.style = style;

        titleView = new RobotoTextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
        titleView.setMaxLines(2);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(titleView);
    }

    /**
     * Check state is always applied. A title equal to the bound one returns early and leaves the
     * earlier thumbnail in place. Title must be non-null.
     */
    public void bind(String title, Bitmap thumbnail, boolean checked) {
        setChecked(checked);

        if (title.equals(this.title))
            return;

        this.title = title;
        titleView.setText(title);
        this.thumbnail = thumbnail;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // The title may use the width minus paddingX on both sides and the height minus paddingY.
        // A tile 200 px wide with paddingX 12 allows a title up to 176 px wide.
        titleView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec) - Math.round(style.paddingX * 2), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec) - Math.round(style.paddingY), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Card and badge geometry live in the style object, so views given the same TileStyle
        // instance see the values from the latest size change.
        style.cardBounds.set(0, 0, w, h);

        // The badge origin is margin plus padding in from the right edge and padding down from the
        // top.
        style.badgeX = w - style.margin - style.padding;
        style.badgeY = style.padding;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title is offset by the padding, and the incoming bounds are ignored.
        l = Math.round(style.paddingX);
        t = Math.round(style.paddingY);
        titleView.layout(l, t,
                l + titleView.getMeasuredWidth(), t + titleView.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRoundRect(style.cardBounds, style.cornerRadius, style.cornerRadius, style.backgroundPaint);
        if (checked)
            canvas.drawBitmap(style.checkedBadge, style.badgeX, style.badgeY, null);
        else
            canvas.drawBitmap(style.uncheckedBadge, style.badgeX, style.badgeY, null);
        // The thumbnail is the last layer painted here, but dispatchDraw still draws the title
        // child over it.
        canvas.drawBitmap(thumbnail, style.thumbnailX, style.thumbnailY, null);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked)
            return;

        this.checked = checked;
        // Redraws only the square of side margin at the badge origin.
        invalidate((int) style.badgeX, (int) style.badgeY, (int) Math.ceil(style.badgeX) + style.margin, (int) Math.ceil(style.badgeY) + style.margin);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Caller-filled appearance values, plus the card bounds and badge position that the view
     * computes.
     */
    public static class TileStyle {
        public Typeface typeface;

        public Bitmap checkedBadge;
        public Bitmap uncheckedBadge;
        public float thumbnailY;
        public float thumbnailX;
        public int padding;
        public int margin;
        public int spacing;
        public int cornerRadius;
        public int textSize;
        public float paddingX;
        public float paddingY;
        public TextPaint textPaint;
        public Paint backgroundPaint;

        private final RectF cardBounds = new RectF();

        private float badgeX, badgeY;
    }
}

/*
 * Renders a list row with a check icon, a bordered thumbnail, a scrolling title, an ellipsized
 * subtitle and a rounded badge, and implements Checkable so a list can toggle it. Only the title
 * and thumbnail are child views. The icon, border, subtitle and badge are painted in onDraw.
 * Geometry is computed in onSizeChanged and stored in the RowStyle, then read by onLayout, onDraw
 * and setChecked. A layout pass must therefore run before the row is drawn, and bind must supply
 * the badge text before the first size change.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;

public class CheckableRowView extends ViewGroup implements Checkable {
    private String title;
    private String subtitle;
    /**
     * Subtitle cut to fit between textX and the right margin. It is recomputed on bind and on
     * every size change because it depends on the view width.
     */
    private String ellipsizedSubtitle;
    private String badgeText;
    /**
     * Left edge that centers badgeText in the badge rectangle. It depends on both the text and the
     * badge bounds, so both bind and onSizeChanged set it.
     */
    private float badgeTextX;
    private boolean checked;

    private final OverlayImageView thumbnailView;
    private final TextView titleView;

    private final RowStyle style;

    public CheckableRowView(Context context, RowStyle style) {
        super(context);
        setWillNotDraw(false);

        this.style = style;

        // A repeat limit of -1 makes the marquee scroll forever. setSelected(true) starts the
        // scrolling, since TextView only runs a marquee on selected or focused text.
        titleView = new RobotoTextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.titleTextSize);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        titleView.setMarqueeRepeatLimit(-1);
        titleView.setSelected(true);
        addView(titleView);

        thumbnailView = new OverlayImageView(context);
        addView(thumbnailView);
    }

    /**
     * Check state and thumbnail are applied on every call. When the title equals the one already
     * bound, the method returns before touching subtitle, badge or title, so those keep their
     * earlier values. Title must be non-null because equals is called on it. Before the first
     * layout getWidth() is 0, so the subtitle width used here is not yet meaningful; onSizeChanged
     * fits it again once the real width is known.
     */
    public void bind(String title, String subtitle, String badgeText, Bitmap thumbnail, boolean checked) {
        setChecked(checked);
        thumbnailView.setBitmap(thumbnail);

        if (title.equals(this.title))
            return;

        this.title = title;
        titleView.setText(title);
        this.subtitle = subtitle;
        this.ellipsizedSubtitle = TextUtils.ellipsize(this.subtitle, style.titlePaint, getWidth() - style.textX - style.margin, TextUtils.TruncateAt.END).toString();
        this.badgeText = badgeText;
        badgeTextX = style.badgeBounds.centerX() - style.badgeTextPaint.measureText(badgeText) / 2;
        invalidate();
    }

    public void setThumbBitmap(Bitmap bitmap) {
        thumbnailView.setBitmap(bitmap);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // Top offset of the title. The thumbnail is centered vertically and the title starts
        // paddingY below its top. With height 100, thumbnailSize 60 and paddingY 8 this is round(8
        // + 20) = 28, which leaves the title at most 72 px tall.
        int marginTop = Math.round(style.paddingY + (MeasureSpec.getSize(heightSpec) - style.thumbnailSize) / 2.f);
        // The title gets exactly the width to the right of textX, while the row keeps the size
        // chosen by super.onMeasure.
        titleView.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthSpec) - Math.round(style.textX), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec) - marginTop, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Every position below is written into the style object, so any view built with the same
        // RowStyle instance reads the values from the latest size change.
        style.iconX = style.margin;
        // Centers the check icon vertically at the left margin.
        style.iconY = h / 2.f - style.checkedIcon.getHeight() / 2.f;

        style.thumbnailBounds.top = (h - style.thumbnailSize) / 2.f;
        style.thumbnailBounds.bottom = style.thumbnailBounds.top + style.thumbnailSize;
        // The thumbnail starts after two margins and the inset reserved for the icon. With margin
        // 10 and inset 24 its left edge is 44.
        style.thumbnailBounds.left = style.margin + style.inset + style.margin;
        style.thumbnailBounds.right = style.thumbnailBounds.left + style.thumbnailWidth;
        style.thumbnailBounds.round(style.thumbnailRect);
        // The integer rect for the thumbnail child is pulled in by half the border width, for
        // example round(1.5) = 2 px per side for a 3 px border. This keeps the image inside the
        // border drawn around thumbnailBounds.
        int inset = Math.round(style.borderWidth / 2.f);
        style.thumbnailRect.inset(inset, inset);

        // The badge sits to the right of the thumbnail and is bottom-aligned with it, paddingY
        // above its lower edge.
        style.badgeBounds.left = style.thumbnailBounds.right + style.margin * 1.1f;
        style.badgeBounds.right = style.badgeBounds.left + style.badgeWidth;
        style.badgeBounds.top = style.thumbnailBounds.bottom - style.badgeHeight - style.paddingY;
        style.badgeBounds.bottom = style.badgeBounds.top + style.badgeHeight;
        // badgeText must be non-null here. Its x is computed on a size change and on bind.
        badgeTextX = style.badgeBounds.centerX() - style.badgeTextPaint.measureText(badgeText) / 2;
        // Baseline that centers the badge text vertically. Ascent is negative, so subtracting half
        // of descent + ascent moves the baseline below the box center.
        style.badgeTextY = style.badgeBounds.centerY() - (style.badgeTextPaint.descent() + style.badgeTextPaint.ascent()) / 2;

        // onSizeChanged runs during layout after measure, so the title's measured height is
        // available here. The subtitle baseline is placed one ascent below the bottom of the
        // title.
        style.titleY = Math.round(style.thumbnailBounds.top + style.paddingY);
        style.subtitleY = style.titleY + titleView.getMeasuredHeight() + Math.abs(style.titlePaint.ascent());
        // The subtitle is null until the first bind. Otherwise it is fitted again to the new
        // width.
        if (subtitle != null)
            ellipsizedSubtitle = TextUtils.ellipsize(this.subtitle, style.titlePaint, w - style.textX - style.margin, TextUtils.TruncateAt.END).toString();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed from the style values set in onSizeChanged, and the incoming bounds
        // are ignored.
        l = Math.round(style.textX);
        titleView.layout(l, style.titleY,
                l + titleView.getMeasuredWidth(), style.titleY + titleView.getMeasuredHeight());
        thumbnailView.layout(style.thumbnailRect.left, style.thumbnailRect.top, style.thumbnailRect.right, style.thumbnailRect.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // ViewGroup draws its children after onDraw, so the title and thumbnail appear on top of
        // everything painted here.
        canvas.drawColor(style.backgroundColor);
        if (checked)
            canvas.drawBitmap(style.checkedIcon, style.iconX, style.iconY, null);
        else
            canvas.drawBitmap(style.uncheckedIcon, style.iconX, style.iconY, null);
        canvas.drawRect(style.thumbnailBounds, style.thumbnailBorderPaint);
        canvas.drawText(ellipsizedSubtitle, style.textX, style.subtitleY, style.titlePaint);
        canvas.drawRoundRect(style.badgeBounds, style.badgeRadius, style.badgeRadius, style.badgePaint);
        canvas.drawText(badgeText, badgeTextX, style.badgeTextY, style.badgeTextPaint);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked == checked)
            return;

        this.checked = checked;
        // Only the icon area is redrawn: a square of side inset starting at the icon origin, with
        // its right and bottom edges rounded up.
        invalidate((int) style.iconX, (int) style.iconY, (int) Math.ceil(style.iconX) + style.inset, (int) Math.ceil(style.iconY) + style.inset);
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
     * Holds appearance values filled in by the caller, plus private geometry that CheckableRowView
     * computes in onSizeChanged and reads back through the enclosing class.
     */
    public static class RowStyle {
        public int backgroundColor;

        public Bitmap checkedIcon;
        public Bitmap uncheckedIcon;
        public Paint thumbnailBorderPaint;
        public Paint badgePaint;
        public Paint badgeTextPaint;
        public TextPaint titlePaint;
        public Typeface typeface;
        /**
         * Horizontal space reserved for the check icon. It is also the side of the square that is
         * redrawn when the check state changes.
         */
        public int inset;
        public int margin;
        public int borderWidth;
        public float paddingY;

        public int thumbnailSize;
        public float thumbnailWidth;
        public int titleTextSize;

        private float iconX, iconY;
        /**
         * Left edge of the title and subtitle. The caller sets it; this class never computes it.
         */
        public float textX;
        private int titleY;
        private float subtitleY;
        private final RectF thumbnailBounds = new RectF();

        public int badgeWidth;
        public int badgeHeight;
        public int badgeRadius;
        private final RectF badgeBounds = new RectF();
        private float badgeTextY;

        private final Rect thumbnailRect = new Rect();
    }
}

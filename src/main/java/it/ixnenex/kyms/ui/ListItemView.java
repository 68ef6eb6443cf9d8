/*
 * Draws one list row. It has a bordered thumbnail band holding a ProgressCircleView, a marquee
 * title TextView, a painted ellipsized name, and a rounded badge with a centered subtitle. At the
 * right sits either an edit-arrow button or a checked/unchecked bitmap. onMeasure, onSizeChanged
 * and onLayout compute the row geometry into the shared ItemStyle, and onDraw and setChecked read
 * it back. Thumbnail and import-progress calls are forwarded to the inner thumb view.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.MediaItem;

public class ListItemView extends ViewGroup implements Checkable, ThumbnailReceiver, ThumbListener
{
    private final ItemStyle style;
    private final PressableImageView checkMark;
    private final TextView nameView;
    private final ProgressCircleView thumbView;
    private final int padding;

    /**
     * The public fields are paints, bitmaps and sizes set by the caller. The private fields below
     * are geometry written by each layout pass, so all views sharing one instance must have the
     * same size.
     */
    public static class ItemStyle {
        public Paint subtitlePaint;
        public TextPaint nameTextPaint;
        public Paint borderPaint;
        public Paint badgePaint;
        public Bitmap checkedBitmap;
        public Bitmap uncheckedBitmap;
        public int labelHeight;
        public int labelWidth;
        public float thumbWidth;
        public int borderWidth;
        public int cornerRadius;
        public int thumbSize;
        public int margin;
        public int backgroundColor;
        public int rowHeight;
        public float inset;
        public int textSize;
        public Typeface typeface;
        public ProgressCircleView.ProgressStyle thumbStyle;

        private int checkY;
        private int checkX;
        private int titleTop;
        private float textBaseline;
        private float nameX;
        private float subtitleBaseline;
        private final RectF thumbBounds = new RectF();
        private final RectF labelBounds = new RectF();
        private final Rect thumbRect = new Rect();
    }

    private String displayedName;
    private String name;
    private String subtitle;
    private float subtitleX;
    private boolean checked;

    private String title;
    private MediaItem kFile;

    public ListItemView(Context context, ItemStyle style, final View.OnClickListener listener) {
        super(context);
        setWillNotDraw(false);
        this.style = style;
        padding = getResources().getDimensionPixelSize(R.dimen.btn_edit_item_padding);
        checkMark = new PressableImageView(context, ImageView.ScaleType.CENTER);
        checkMark.setImageResource(R.drawable.ic_action_edit_arrow);
        checkMark.setOnClickListener(listener);
        addView(checkMark);
        nameView = new RobotoTextView(context);
        nameView.setTextColor(Color.WHITE);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        nameView.setMarqueeRepeatLimit(-1);
        // Selecting the TextView is what starts its marquee; setNameMarqueeEnabled toggles it
        // later.
        nameView.setSelected(true);
        addView(nameView);
        thumbView = new ProgressCircleView(context, style.thumbStyle);
        addView(thumbView);
    }

    /**
     * Title and name must not be null, since equals is called on them. The check state is always
     * applied. The text, the ellipsized name and the subtitle position are rebuilt only when title
     * or name differs from the bound values, so a new subtitle alone is not picked up.
     */
    public void bind(String title, String name, String subtitle, final Bitmap thumb, boolean checked) {

        setChecked(checked);
        if (!title.equals(this.title) || !name.equals(this.name)) {

            this.title = title;
            nameView.setText(title);

            this.name = name;
            // Before the first layout getWidth() is 0. onLayout then recomputes displayedName once
            // the real width is known.
            displayedName = TextUtils.ellipsize(this.name, style.nameTextPaint, getWidth() - style.nameX - style.margin, TextUtils.TruncateAt.END).toString();
            this.subtitle = subtitle;
            subtitleX = style.labelBounds.centerX() - style.subtitlePaint.measureText(subtitle) / 2;

            invalidate();
        }
    }

    @Override
    public void setKFile(final MediaItem kFile) {
        this.kFile = kFile;
    }

    @Override
    public MediaItem getKFile() {
        return kFile;
    }

    @Override
    public void setTitle(final String name) {
        title = name;
        nameView.setText(name);
    }

    /**
     * Passing true hides the edit-arrow button, which makes onDraw paint the checked or unchecked
     * bitmap in its place. Passing false shows the button again.
     */
    public void setCheckVisible(boolean visible) {
        checkMark.setVisibility(visible ? GONE : VISIBLE);
        invalidate();
    }

    @Override
    public void setThumb(Bitmap thumb) {thumbView.setBitmap(thumb);}

    @Override
    public void onThumbLoaded(int token, Bitmap thumb) { thumbView.onThumbLoaded(token, thumb); }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The check bitmap sits thumbSize plus margin from the right edge and is centered
        // vertically. For example, w=720, thumbSize=48 and margin=16 give checkX 656; h=96 with a
        // 48px bitmap gives checkY 24. onSizeChanged runs before onLayout in the same pass, so
        // these values are ready when the button is placed.
        style.checkX = (int) (w - style.thumbSize - style.margin + 0.5f);
        style.checkY = Math.round((h / 2f) - (style.checkedBitmap.getHeight() / 2f));
    }

    public void setNameMarqueeEnabled(boolean enabled) {
        nameView.setSelected(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The edit button is measured as an exact square of thumbSize plus padding. The title gets
        // the width left between nameX and that square, and at most the height below nameTop.
        int measureSpec = MeasureSpec.makeMeasureSpec(style.thumbSize + padding, MeasureSpec.EXACTLY);
        checkMark.measure(measureSpec, measureSpec);
        style.nameX = style.margin + style.thumbWidth + style.margin;
        final int nameTop = Math.round(((float) MeasureSpec.getSize(heightMeasureSpec) - style.rowHeight) / 2 + style.inset);
        nameView.measure(
            MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec) - Math.round(style.nameX) - (style.thumbSize + padding),
                MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(heightMeasureSpec) - nameTop,
                MeasureSpec.AT_MOST)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        style.thumbBounds.top = (height - style.rowHeight) / 2f;
        style.thumbBounds.bottom = style.thumbBounds.top + style.rowHeight;
        style.thumbBounds.left = style.margin;
        style.thumbBounds.right = style.thumbBounds.left + style.thumbWidth;

        style.thumbBounds.round(style.thumbRect);
        // Shrinking by half the border width keeps the inner thumb view inside the stroke drawn
        // around thumbBounds.
        int insetBorder = Math.round(style.borderWidth / 2f);
        style.thumbRect.inset(insetBorder, insetBorder);

        style.labelBounds.left = style.thumbBounds.right + style.margin * 1.1f;
        style.labelBounds.right = style.labelBounds.left + style.labelWidth;

        style.labelBounds.top = style.thumbBounds.bottom - style.labelHeight - style.inset;
        style.labelBounds.bottom = style.labelBounds.top + style.labelHeight;

        subtitleX = style.labelBounds.centerX() - style.subtitlePaint.measureText(subtitle) / 2;
        // This centers the text vertically in the badge. Ascent is negative, so subtracting half
        // of descent plus ascent moves the baseline below centerY: ascent -20 and descent 5 give
        // centerY + 7.5.
        style.subtitleBaseline = style.labelBounds.centerY() - (style.subtitlePaint.descent() + style.subtitlePaint.ascent()) / 2;

        style.titleTop = Math.round(style.thumbBounds.top + style.inset);
        // The painted name's baseline sits one ascent below the bottom of the title view, so the
        // name line appears under the title.
        style.textBaseline = (style.titleTop + nameView.getMeasuredHeight()) + Math.abs(style.nameTextPaint.ascent());

        if (name != null) {
            displayedName = TextUtils.ellipsize(name, style.nameTextPaint, width - style.nameX - style.margin, TextUtils.TruncateAt.END).toString();
        }
        int left1 = Math.round(style.nameX);
        nameView.layout(left1, style.titleTop, left1 + nameView.getMeasuredWidth(), style.titleTop + nameView.getMeasuredHeight());
        thumbView.layout(style.thumbRect.left, style.thumbRect.top, style.thumbRect.right, style.thumbRect.bottom);
        // The button is larger than the bitmap by padding, so shifting it up and left by half the
        // padding centers it on the bitmap. With padding 16 and the numbers above, a 64px button
        // lands at 648,16 around the 48px bitmap at 656,24.
        int measureOffset = (int) (padding / 2f + 0.5f);
        left1 = style.checkX - measureOffset;
        top = style.checkY - measureOffset;
        checkMark.layout(left1, top, left1 + checkMark.getMeasuredWidth(), top + checkMark.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(style.backgroundColor);
        canvas.drawRect(style.thumbBounds, style.borderPaint);
        canvas.drawText(displayedName, style.nameX, style.textBaseline, style.nameTextPaint);
        canvas.drawRoundRect(style.labelBounds, style.cornerRadius, style.cornerRadius, style.badgePaint);
        canvas.drawText(subtitle, subtitleX, style.subtitleBaseline, style.subtitlePaint);

        // The bitmap is drawn whenever the edit button is not VISIBLE, whether it is INVISIBLE or
        // GONE.
        if (checkMark.getVisibility() != VISIBLE) {
            canvas.drawBitmap(checked ? style.checkedBitmap : style.uncheckedBitmap, style.checkX, style.checkY, null);
        }
    }

    @Override
    public void setChecked(boolean checked) {

        if (this.checked != checked) {

            this.checked = checked;

            // Only a thumbSize square starting at the check position is redrawn.
            invalidate(style.checkX,
                       style.checkY,
                       ((int) Math.ceil(style.checkX)) + style.thumbSize,
                       ((int) Math.ceil(style.checkY)) + style.thumbSize);
        }
    }

    public void setThumbEmptyColor(int color) {
        thumbView.setEmptyColor(color);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() { setChecked(!checked); }

    @Override
    public void setImporting(boolean value) {
        thumbView.setImporting(value);
    }

    @Override
    public void setItemSelected(int progress, boolean animate) {
        thumbView.setItemSelected(progress, animate);
    }
}

/*
 * Draws one collection row by hand: a thumbnail child (CrossFadeView) inside a stroked border, an
 * ellipsized title, and a row of three icon-and-count pairs below it, with an optional chevron
 * child at the right edge. onMeasure computes all positions and stores them in the ItemStyle.
 * onLayout then places the children, and onDraw paints the text and icons at those cached
 * positions. bind supplies the strings. Thumbnails arrive through setThumb or setThumbImage. A
 * style passed to several views is written by each of them during setup and measure, so it holds
 * the positions of whichever view was measured last.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.util.UiUtils;

public class CollectionChooserItemView extends ViewGroup implements ThumbnailReceiver {

    /**
     * Holds the resource-based configuration and, after onMeasure, the layout results that onDraw
     * reads.
     */
    private final ItemStyle style;

    private CrossFadeView thumbView;
    private String truncatedTitle;
    private ImageView chevron;

    /**
     * Starts at 0, so a first bind with collectionId 0 on a new view is skipped and the title
     * stays null.
     */
    private long itemId;
    private String title, firstStat, secondStat, thirdStat;

    public CollectionChooserItemView(Context context, ItemStyle style) {
        super(context);
        this.style = style;

        setUpViews();
    }

    public CollectionChooserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        style = createStyle(context);

        setUpViews();
    }

    private void setUpViews() {
        setWillNotDraw(false);

        // densityDpi / 160 gives pixels per dp. For example, 320 dpi gives 2, so the icon offset
        // is 4 px and the vertical padding and gap are 8 px each.
        final float density = getResources().getDisplayMetrics().densityDpi / 160f;
        style.iconOffsetX = 2 * density;
        style.verticalPadding = 4 * density;
        style.horizontalGap = 4 * density;

        Rect bounds = new Rect();
        // The text height is taken from the bounds of "0" and the digit width from "4".
        // statSpacing reserves room for an icon, the gap and four digits. With a 24 px icon, an 8
        // px gap and 10 px digits it is 72 px.
        style.statPaint.getTextBounds("0", 0, 1, bounds);
        style.textHeight = bounds.height();
        style.statPaint.getTextBounds("4", 0, 1, bounds);
        style.digitWidth = bounds.width();
        style.statSpacing = style.fileIconSize + style.horizontalGap + 4 * style.digitWidth;

        thumbView = new CrossFadeView(getContext());
        addView(thumbView);

        // Only horizontal padding is set. Vertical placement is computed from the measured height
        // in onMeasure.
        setPadding(style.edgeSpacing, 0, style.edgeSpacing, 0);
    }

    public void setThumbEmptyColor(int color) {
        thumbView.setEmptyColor(color);
    }

    /**
     * The strings are replaced, the title re-ellipsized and the view redrawn only when the id
     * differs from the last bound one. Rebinding the same id with new counts keeps the old ones.
     */
    public void bind(long collectionId, String title, int photoCount, int videoCount, int documentCount) {
        if (itemId != collectionId) {
            itemId = collectionId;
            this.title = title;
            this.firstStat = String.valueOf(photoCount);
            this.secondStat = String.valueOf(videoCount);
            this.thirdStat = String.valueOf(documentCount);

            // Uses the current measured width. onMeasure repeats this once the real width is
            // known.
            ellipsizeTitle();

            invalidate();
        }
    }

    @Override
    public void setThumb(Bitmap thumb) {
        thumbView.setBitmapAnimated(thumb, true);
    }

    @Override
    public void onThumbLoaded(int path, Bitmap thumb) {
    }

    public void setThumbImage(Bitmap bitmap, boolean animated) {
        thumbView.setBitmapAnimated(bitmap, animated);
    }

    private void ellipsizeTitle() {
        if (title != null) {
            // The available width is the measured width minus the title start and the right
            // padding, plus the chevron width if there is one. For example, 400 − 100 − 16 − 24 =
            // 260 px before the end is replaced by an ellipsis.
            int pr = getPaddingRight();
            if (chevron != null) {
                pr += chevron.getMeasuredWidth();
            }
            truncatedTitle = TextUtils.ellipsize(title, style.titlePaint,
                    getMeasuredWidth() - style.titleEndX - pr, TextUtils.TruncateAt.END).toString();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int h = getMeasuredHeight();
        // The thumbnail is a square of thumbHeight, starting after the left padding and one border
        // width, centred vertically with rounding. A height of 80 and a thumb of 64 give a top of
        // 8.
        style.thumbRect.left = getPaddingLeft() + style.thumbBorderSize;
        style.thumbRect.right = style.thumbRect.left + style.thumbHeight;
        style.thumbRect.top = (int) ((h - style.thumbHeight) / 2f + 0.5f);
        style.thumbRect.bottom = style.thumbRect.top + style.thumbHeight;

        // The negative inset grows the border rectangle outward by half the stroke, rounded, so
        // the centred stroke lies around the thumbnail rather than over it. A 3 px border gives
        // −2.
        final int inset = (int) (-(style.thumbBorderSize * 0.5f + 0.5f));
        style.borderRect.set(style.thumbRect);
        style.borderRect.inset(inset, inset);

        style.titleEndX = (int) (style.borderRect.right + style.innerSpacing + 0.5f);

        // Centres the block made of the title line plus the icon row. With h 80, ascent 20,
        // descent 5, icon 24 and padding 8, the total is 57, giving title baseline 32, iconTop 45
        // and, for textHeight 14, statBaseline 64.
        float bottomRowHeight = style.fileIconSize + style.verticalPadding;
        float totalHeight = Math.abs(style.titlePaint.ascent()) + style.titlePaint.descent() + bottomRowHeight;
        style.titleBaseline = (int) ((h - totalHeight) / 2 + Math.abs(style.titlePaint.ascent()) + 0.5f);
        style.iconTop = (int) (style.titleBaseline + style.titlePaint.descent() + style.verticalPadding + 0.5f);
        style.statBaseline = (int) (style.iconTop + style.fileIconSize / 2f + style.textHeight / 2 + 0.5f);

        if (chevron != null) {
            // Measured unspecified so the chevron takes its drawable's natural size. This must
            // happen before ellipsizeTitle, which subtracts that width.
            int unspecifiedMeasure = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            chevron.measure(unspecifiedMeasure, unspecifiedMeasure);
        }

        ellipsizeTitle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        thumbView.layout(style.thumbRect.left, style.thumbRect.top, style.thumbRect.right, style.thumbRect.bottom);
        if (chevron != null) {
            // Right-aligned inside the padding and centred vertically.
            final int sl = getWidth() - chevron.getMeasuredWidth() - getPaddingRight();
            final int st = (int) (0.5 * getHeight() - 0.5f * chevron.getMeasuredHeight() + 0.5);
            chevron.layout(sl, st, sl + chevron.getMeasuredWidth(), st + chevron.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each of the three pairs starts statSpacing + innerSpacing after the previous one. With
        // titleEndX 100, offset 4, spacing 72 and inner 8, the icons sit at 104, 184 and 264.
        canvas.drawColor(style.backgroundColor);
        canvas.drawRect(style.borderRect, style.borderPaint);

        canvas.drawText(truncatedTitle, style.titleEndX, style.titleBaseline, style.titlePaint);

        float iconLeft = style.titleEndX + style.iconOffsetX;
        // Icons are drawn at their bitmap size. fileIconSize is used only for spacing and text
        // placement.
        canvas.drawBitmap(style.imageIcon, (int) (iconLeft + 0.5f), style.iconTop, null);
        canvas.drawText(firstStat, (int) (iconLeft + style.fileIconSize + style.horizontalGap + 0.5f),
                style.statBaseline, style.statPaint);

        iconLeft += style.statSpacing + style.innerSpacing;
        canvas.drawBitmap(style.videoIcon, (int) (iconLeft + 0.5f), style.iconTop, null);
        canvas.drawText(secondStat, (int) (iconLeft + style.fileIconSize + style.horizontalGap + 0.5f),
                style.statBaseline, style.statPaint);

        iconLeft += style.statSpacing + style.innerSpacing;
        canvas.drawBitmap(style.docIcon, (int) (iconLeft + 0.5f), style.iconTop, null);
        canvas.drawText(thirdStat, (int) (iconLeft + style.fileIconSize + style.horizontalGap + 0.5f),
                style.statBaseline, style.statPaint);
    }

    /**
     * Fills only the resource-derived fields. The density-based fields and text metrics are added
     * by setUpViews.
     */
    public static ItemStyle createStyle(Context context) {
        Resources resources = context.getResources();
        Typeface brItalic = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(context, 2);

        ItemStyle style = new ItemStyle();

        style.edgeSpacing = resources.getDimensionPixelSize(R.dimen.list_collection_edge_spacing);
        style.innerSpacing = resources.getDimensionPixelSize(R.dimen.list_collection_inner_spacing);
        style.thumbHeight = resources.getDimensionPixelSize(R.dimen.list_collection_thumb_height);
        style.thumbBorderSize = resources.getDimensionPixelSize(R.dimen.list_collection_thumb_border_size);
        style.backgroundColor = resources.getColor(R.color.list_collection_background);

        style.borderPaint = new Paint();
        style.borderPaint.setStyle(Paint.Style.STROKE);
        style.borderPaint.setColor(resources.getColor(R.color.list_video_thumb_border));
        style.borderPaint.setStrokeWidth(style.thumbBorderSize);

        style.titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        style.titlePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.txt_medium_fixed));
        style.titlePaint.setColor(resources.getColor(R.color.default_text_normal));

        style.statPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        style.statPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.txt_medium_fixed));
        style.statPaint.setColor(resources.getColor(R.color.default_text_normal));
        style.statPaint.setTypeface(brItalic);

        style.fileIconSize = resources.getDimensionPixelSize(R.dimen.list_collection_fileicon_size);
        style.imageIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_image);
        style.videoIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_video);
        style.docIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_doc);

        return style;
    }

    public void showChevron() {
        if (chevron == null) {
            // Acts only on the first call. It trims the right padding by 4 dp to make room for the
            // chevron's built-in margin.
            setPadding(getPaddingLeft(), 0, getPaddingRight() - UiUtils.dpToPx(4), 0);

            chevron = new ImageView(getContext());
            chevron.setScaleType(ImageView.ScaleType.CENTER);
            chevron.setImageResource(R.drawable.ic_chevron_right_white_24dp);
            addView(chevron);
        }
    }

    /**
     * The public fields are set by createStyle. The private ones are computed by the view during
     * setup and measure.
     */
    public static class ItemStyle {
        public int edgeSpacing, innerSpacing, thumbHeight, thumbBorderSize, backgroundColor;
        public Paint borderPaint;
        public TextPaint titlePaint;
        public Paint statPaint;
        private float textHeight, digitWidth;
        public int fileIconSize;
        public Bitmap imageIcon, videoIcon, docIcon;
        private float iconOffsetX, verticalPadding, horizontalGap, statSpacing;
        private int titleEndX, titleBaseline, iconTop, statBaseline;

        private final Rect borderRect = new Rect(), thumbRect = new Rect();
    }

    /**
     * The thumbnail is square, so this is both its width and its height.
     */
    public int getThumbSize() {
        return style.thumbHeight;
    }

}

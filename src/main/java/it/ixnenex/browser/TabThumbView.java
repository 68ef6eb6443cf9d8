/*
 * Shows one tab in the tab switcher: a CardView holding the tab thumbnail, a close button centered
 * on the thumbnail's top-left corner, and a colored stroke drawn over the thumbnail while the view
 * is activated. Clicks on the card report onSelected and clicks on the close button report onClose
 * to the ThumbListener. On Lollipop and newer the card uses the platform foreground, a state-list
 * animator and elevation. Below Lollipop an anonymous CardView subclass draws the foreground
 * itself and feeds it visibility, state and bounds. bindTab loads a tab's thumbnail and registers
 * for its release.
 */
package it.ixnenex.browser;

import android.animation.AnimatorInflater;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import it.ixnenex.kyms.R;


public class TabThumbView extends ViewGroup implements View.OnClickListener, BrowserTab.ThumbnailListener {
    /**
     * Used when no activation color is set, or when setActivatedColor receives a transparent
     * color.
     */
    private static final int    DEFAULT_ACCENT_COLOR = Color.parseColor("#2196F3");
    private static final boolean LOLLIPOP_OR_NEWER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    private final int thumbSize;
    private final int buttonSize;

    private final ImageView thumbImage;
    private final ImageView closeButton;
    private final CardView  card;
    private final Rect      activeBounds = new Rect();
    private final Paint     strokePaint;

    private Drawable foregroundDrawable;
    private ThumbListener callback;

    @SuppressLint("NewApi")
    public TabThumbView(Context context) {
        super(context);

        buttonSize = context.getResources().getDimensionPixelSize(R.dimen.btn_size);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.tab_thumb_size);

        strokePaint = new Paint();
        strokePaint.setColor(DEFAULT_ACCENT_COLOR);
        strokePaint.setStyle(Paint.Style.STROKE);
        // About 2dp, rounded: at density 3 this is (int) 6.5 = 6 pixels.
        strokePaint.setStrokeWidth((int) (2f * context.getResources().getDisplayMetrics().density + 0.5f));

        final Context lightContext = new ContextThemeWrapper(context, R.style.Theme_AppCompat_Light);
        // Attributes are resolved from the given context's theme, but the drawables are loaded
        // with a light AppCompat theme wrapper. Index 0 becomes the card foreground and index 1
        // the close-button background.
        final TypedArray ta = context.obtainStyledAttributes(new int[] {R.attr.selectableItemBackground, R.attr.selectableItemBackgroundBorderless});
        foregroundDrawable = ViewUtils.loadDrawable(lightContext, ta.getResourceId(0, 0));
        final Drawable closeButtonBackground = ViewUtils.loadDrawable(lightContext, ta.getResourceId(1, 0));
        ta.recycle();

        if (LOLLIPOP_OR_NEWER) {
            // Both card variants draw the activation stroke after their children, so it sits on
            // top of the thumbnail image.
            card = new CardView(context) {
                @Override protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (isActivated())
                        canvas.drawRect(activeBounds, strokePaint);
                }
            };
            card.setWillNotDraw(false);
            card.setForeground(foregroundDrawable);
        }
        else {
            // Below Lollipop the card does not handle the foreground drawable, so this subclass
            // does that itself: it keeps the drawable's visibility, state and bounds current,
            // accepts its invalidations and paints it after the card content.
            card = new CardView(context) {
                @Override public void setVisibility(int visibility) {
                    super.setVisibility(visibility);
                    if (foregroundDrawable != null)
                        foregroundDrawable.setVisible(visibility == VISIBLE, false);
                }

                @Override protected boolean verifyDrawable(Drawable who) {
                    return super.verifyDrawable(who) || who == foregroundDrawable;
                }

                @Override public void jumpDrawablesToCurrentState() {
                    super.jumpDrawablesToCurrentState();
                    foregroundDrawable.jumpToCurrentState();
                }

                @Override protected void drawableStateChanged() {
                    super.drawableStateChanged();
                    if (foregroundDrawable != null && foregroundDrawable.isStateful())
                        foregroundDrawable.setState(card.getDrawableState());
                }

                @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    foregroundDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                            w - getPaddingRight(), h - getPaddingBottom());
                }

                @Override public void draw(Canvas canvas) {
                    super.draw(canvas);
                    foregroundDrawable.draw(canvas);
                }

                @Override protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);
                    if (isActivated())
                        canvas.drawRect(activeBounds, strokePaint);
                }
            };

            // Needed for verifyDrawable above to see invalidations, and the initial state is
            // copied so the ripple or selector starts out correct.
            foregroundDrawable.setCallback(card);
            if (foregroundDrawable.isStateful())
                foregroundDrawable.setState(card.getDrawableState());
        }

        card.setUseCompatPadding(true);

        thumbImage = new ImageView(context);
        thumbImage.setScaleType(ImageView.ScaleType.CENTER);
        thumbImage.setLayoutParams(new ViewGroup.LayoutParams(thumbSize, thumbSize));

        card.addView(thumbImage);

        closeButton = new ImageView(context);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setImageResource(R.drawable.ic_close_tab_24dp);
        closeButton.setBackgroundDrawable(closeButtonBackground);
        closeButton.setOnClickListener(this);

        card.setMaxCardElevation(context.getResources().getDimensionPixelSize(R.dimen.button_press_elevation));
        card.setOnClickListener(this);

        addView(card);
        addView(closeButton);

        if (LOLLIPOP_OR_NEWER) {
            card.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.tab_thumb_state));
            // Keeps the close button above the card even when the state animator raises the card
            // to its maximum elevation.
            final float elevation = card.getMaxCardElevation() + context.getResources().getDimensionPixelSize(R.dimen.button_elevation);
            closeButton.setElevation(elevation);
        }

        setClipToPadding(false);
    }

    public void setActivatedColor(int color) {
        if (strokePaint.getColor() != color) {
            // A transparent color stands for "no color" and is replaced by the default accent.
            // Only an activated view needs redrawing, because only then is the stroke visible.
            strokePaint.setColor(color == Color.TRANSPARENT ? DEFAULT_ACCENT_COLOR : color);
            if (isActivated()) invalidate();
        }
    }

    @Override protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == closeButton && isActivated()) {
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Replaces the card's own listener, so once a listener is set here, card clicks no longer
     * reach onClick or onSelected. The close button is unaffected.
     */
    @Override public void setOnClickListener(View.OnClickListener l) {
        card.setOnClickListener(l);
    }

    public void setCallback(ThumbListener callback) {
        this.callback = callback;
    }

    /**
     * Does nothing until setCallback has been called with a listener.
     */
    @Override public void onClick(View v) {
        if (callback != null) {
            if (v == closeButton)
                callback.onClose(this);
            else if (v == card)
                callback.onSelected(this);
        }
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centers the card horizontally and aligns it to the bottom, leaving the top and side room
        // that onMeasure reserved for the close button's overhang.
        final int cardLeft = (getMeasuredWidth() - card.getMeasuredWidth()) / 2;
        final int cardTop = getMeasuredHeight() - card.getMeasuredHeight();
        card.layout(cardLeft, cardTop,
                cardLeft + card.getMeasuredWidth(),
                cardTop  + card.getMeasuredHeight());

        // thumbImage's position is relative to the card, so cardLeft and cardTop are added.
        // Subtracting half the button size centers the button on the thumbnail's top-left corner.
        final int closeButtonLeft = cardLeft + thumbImage.getLeft() - closeButton.getMeasuredWidth()  / 2;
        final int closeButtonTop  = cardTop  + thumbImage.getTop()  - closeButton.getMeasuredHeight() / 2;
        closeButton.layout(closeButtonLeft, closeButtonTop,
                closeButtonLeft + closeButton.getMeasuredWidth(),
                closeButtonTop  + closeButton.getMeasuredHeight());

        // Strokes are centered on their path, so insetting by half the width keeps the whole
        // stroke inside the thumbnail. A 6-pixel stroke gives (int) (3 + 0.5) = 3. These bounds
        // are in card coordinates, the space where the card's dispatchDraw paints them.
        final int activePadding = (int) (strokePaint.getStrokeWidth() / 2f + 0.5f);
        activeBounds.left   = thumbImage.getLeft() + activePadding;
        activeBounds.top    = thumbImage.getTop() + activePadding;
        activeBounds.right  = thumbImage.getRight() - activePadding;
        activeBounds.bottom = thumbImage.getBottom() - activePadding;
    }

    @Override public void setActivated(boolean activated) {
        // The platform setter may not redraw this view on its own, and the stroke depends on the
        // activated state.
        super.setActivated(activated);
        invalidate();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The card measures at its natural size: the fixed thumbnail plus the card's compat
        // padding.
        card.measure(unspecified, unspecified);

        final int sizeSpec = MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY);
        closeButton.measure(sizeSpec, sizeSpec);

        final int horizontalInset = closeButton.getMeasuredWidth() / 2;
        final int verticalInset   = closeButton.getMeasuredWidth() / 2;
        // Each side gets whichever is larger, half the close button or the card's padding, so the
        // overhanging button is never clipped. For example, with a 48-pixel button and 8 pixels of
        // padding: 24 + thumbSize + 24. The bottom has no overhang and uses the card padding
        // alone.
        final int width  = Math.max(horizontalInset, card.getPaddingLeft()) + thumbSize + Math.max(horizontalInset, card.getPaddingRight());
        final int height = Math.max(verticalInset,   card.getPaddingTop())               + thumbSize + card.getPaddingBottom();
        setMeasuredDimension(width, height);
    }

    public void bindTab(BrowserTab tab) {
        // Reused views skip any pressed or ripple animation left from the tab they showed before.
        closeButton.jumpDrawablesToCurrentState();
        card.jumpDrawablesToCurrentState();

        final Drawable thumb = tab.getThumbnail(getContext());
        thumbImage.setImageDrawable(thumb);

        // Registered after the image is set, so this view receives the tab's onThumbnailReleased.
        tab.setThumbnailListener(this);
    }

    /**
     * Drops the drawable when the tab frees its thumbnail, so this view does not keep showing a
     * freed image.
     */
    @Override public void onThumbnailReleased() {
        thumbImage.setImageDrawable(null);
    }

    interface ThumbListener {
        void onSelected(TabThumbView listener);
        void onClose(TabThumbView listener);
    }
}

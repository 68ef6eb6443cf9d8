/*
 * Shows a tab preview during tab transitions: a white-backed, half-resolution snapshot of the
 * tab's WebView, drawn stretched back to full size, with an optional shadow strip to its left.
 * updatePreview sizes the view to the shadow width plus the page size and redraws the snapshot
 * bitmap. setShowLeftShadow widens or narrows the view by the shadow size and moves the preview
 * rectangle to match. onDraw paints the shadow when it is enabled, then the bitmap, or a white
 * rectangle if no snapshot exists yet.
 */
package it.ixnenex.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import it.ixnenex.kyms.R;


public class TabShadowView extends View {
    private final int shadowSize;
    private final Paint bitmapPaint;
    private final Paint fillPaint;
    private final Drawable shadowDrawable;
    private final Rect previewBounds = new Rect();
    private boolean showLeftShadow;
    /**
     * Either 0 or shadowSize, following showLeftShadow. The layout width and previewBounds both
     * include it.
     */
    private int currentShadowWidth;
    /**
     * Held between calls and reused while its size is unchanged. It is recycled only when a
     * differently sized bitmap replaces it.
     */
    private Bitmap preview;

    public TabShadowView(Context context) {
        super(context);

        shadowSize = context.getResources().getDimensionPixelSize(R.dimen.tab_enter_shadow_size);

        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);

        shadowDrawable = ViewUtils.loadDrawable(context, R.drawable.tab_enter_shadow);
        // Together with verifyDrawable, lets invalidations from the shadow drawable redraw this
        // view.
        shadowDrawable.setCallback(this);
    }

    @Override protected boolean verifyDrawable(Drawable who) {
        return super.verifyDrawable(who) || who == shadowDrawable;
    }

    public int getLeftShadowSize() {
        return currentShadowWidth;
    }

    public void updatePreview(BrowserTab tab, int width, int height) {
        final int fullWidth = currentShadowWidth + width;

        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            // The first call creates FrameLayout params, so this view is expected to sit in a
            // FrameLayout.
            setLayoutParams(new FrameLayout.LayoutParams(fullWidth, height));
        }
        else if (layoutParams.width != fullWidth || layoutParams.height != height) {
            layoutParams.width = fullWidth;
            layoutParams.height = height;
            requestLayout();
        }

        // Adding 0.5 before truncating rounds to the nearest pixel: a width of 1081 gives 540.5 +
        // 0.5 = 541.
        final int previewWidth  = (int) (width  * 0.5f + 0.5f);
        final int previewHeight = (int) (height * 0.5f + 0.5f);

        Canvas canvas;
        // Reuse the preview bitmap if possible.
        if (preview != null && preview.getWidth() == previewWidth && preview.getHeight() == previewHeight) {
            canvas = new Canvas(preview);
        }
        else {
            if (preview != null)
                preview.recycle();

            preview = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(preview);
        }

        shadowDrawable.setBounds(0, 0, currentShadowWidth, height);
        previewBounds.set(currentShadowWidth, 0, currentShadowWidth + width, height);

        // Clears any stale pixels from a reused bitmap and gives a white page when the tab, its
        // WebView or a laid-out size is missing.
        canvas.drawColor(Color.WHITE);
        final WebView webView = tab == null ? null : tab.getWebView();
        if (webView != null && webView.getWidth() > 0 && webView.getHeight() > 0) {
            canvas.scale(0.5f, 0.5f);
            // Applied after the scale, so the scroll offset is in WebView pixels and the visible
            // part of the page lands at the bitmap origin.
            canvas.translate(-webView.getScrollX(), -webView.getScrollY());
            webView.draw(canvas);
        }

        invalidate();
    }

    public void setShowLeftShadow(boolean showLeftShadow) {
        if (this.showLeftShadow != showLeftShadow) {
            this.showLeftShadow = showLeftShadow;
            currentShadowWidth = showLeftShadow ? shadowSize : 0;
            // Uses the previous preview height, so it depends on updatePreview having set
            // previewBounds first.
            shadowDrawable.setBounds(0, 0, currentShadowWidth, previewBounds.height());

            if (showLeftShadow)
                previewBounds.offset( shadowSize, 0);
            else
                previewBounds.offset(-shadowSize, 0);

            final ViewGroup.LayoutParams layoutParams = getLayoutParams();
            if (layoutParams != null) {
                // Adjusts the existing width by the shadow size, not to an absolute value, so the
                // layout width keeps pace with previewBounds as the shadow is toggled.
                if (showLeftShadow)
                    layoutParams.width += shadowSize;
                else
                    layoutParams.width -= shadowSize;
                requestLayout();
            }
            invalidate();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        if (showLeftShadow)
            shadowDrawable.draw(canvas);

        if (preview == null)
            canvas.drawRect(previewBounds, fillPaint);
        else
            canvas.drawBitmap(preview, null, previewBounds, bitmapPaint);
    }
}

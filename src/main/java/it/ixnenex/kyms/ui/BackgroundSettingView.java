/*
 * Shows an image as a selectable tile. It draws a thin half-transparent white border, adds a
 * half-transparent white wash while pressed or checked, and shows a check-sign bitmap in the
 * bottom-right corner while checked. Its height follows the drawable's aspect ratio at the
 * measured width. The check-sign bitmap must be set before the checked state changes. Its corner
 * position is computed only in onSizeChanged, and only if the bitmap is present then. Before Jelly
 * Bean, a touch listener sets the pressed state by hand.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import it.ixnenex.kyms.util.UiUtils;

public class BackgroundSettingView extends ImageView implements Checkable {
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final Paint borderPaint = new Paint();
    private final Rect borderRect = new Rect();
    /**
     * Needed by updateCheckSign and by onDraw's checked branch. Setting it does not recompute
     * checkX and checkY.
     */
    private Bitmap checkSignBitmap;
    /**
     * Top-left of the check sign, 4 dp in from the bottom-right corner. Stays 0 until
     * onSizeChanged runs with a bitmap set.
     */
    private int checkX;
    private int checkY;
    private boolean checked;

    public BackgroundSettingView(Context context) {
        super(context);

        init();
    }

    public BackgroundSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public BackgroundSettingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public void setCheckSignBitmap(Bitmap checkSignBitmap) {
        this.checkSignBitmap = checkSignBitmap;
        updateCheckSign();
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);
        invalidate();   // invalidate to update pressed state visual
    }

    private void init() {
        int borderWidth = UiUtils.dpToPx(1);

        // Padding of one border width keeps the image inside the 1 dp border.
        setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(0x80FFFFFF);
        borderPaint.setStrokeWidth(borderWidth);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // track the pressed state manually on older platform versions
            setOnTouchListener(new OnTouchListener() {
                private final Rect hitRect = new Rect();

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A disabled view is left alone. Returning false here and below lets the
                    // view's own onTouchEvent still receive each event, so clicks keep working.
                    if (!isEnabled()) return false;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            setPressed(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            setPressed(false);
                            break;
                        default:
                            // getHitRect is in the parent's coordinates, so the view-local event
                            // point is shifted by getX() and getY() before the test. Leaving the
                            // view ends the press.
                            getHitRect(hitRect);
                            if (!hitRect.contains(Math.round(getX() + event.getX()),
                                    Math.round(getY() + event.getY()))) {
                                setPressed(false);
                            }
                            break;
                    }
                    return false; // the event is not consumed
                }
            });
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Only a real change redraws, while toggle below redraws every time.
        if (this.checked != checked) {
            this.checked = checked;
            updateCheckSign();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        checked = !checked;
        updateCheckSign();
    }

    /**
     * Throws if checkSignBitmap is null. The full invalidate also repaints the wash, which covers
     * the whole view.
     */
    private void updateCheckSign() {
        invalidate(checkX, checkY, checkX + checkSignBitmap.getWidth(),
                checkY + checkSignBitmap.getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Without a bitmap, checkX and checkY keep their previous values.
        int padding = UiUtils.dpToPx(4);
        if (checkSignBitmap != null) {

            checkX = w - checkSignBitmap.getWidth() - padding;
            checkY = h - checkSignBitmap.getHeight() - padding;
        }
        // A stroke is centered on its path, so insetting by half the border width keeps all of it
        // inside the view. Adding 0.5 before the cast rounds: 3 px gives (int) 2.0 = 2, and 2 px
        // gives (int) 1.5 = 1.
        int inset = (int) (UiUtils.dpToPx(1) / 2f + 0.5f);
        borderRect.set(inset, inset, w - inset, h - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(borderRect, borderPaint);

        // Drawn after the image and border, so the wash tints both.
        if (isPressed() || isChecked()) canvas.drawColor(0x80FFFFFF);

        if (isChecked()) {
            canvas.drawBitmap(checkSignBitmap, checkX, checkY, bitmapPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        // keep same aspect ratio of original drawable asset
        if (d != null) {
            // Example: a 400x300 drawable gives ratio 1.33, so a 200 px width measures 150 px
            // high. A drawable reporting -1 for both sizes gives ratio 1 and a square view.
            float ratio = d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    (int) (MeasureSpec.getSize(widthMeasureSpec) / ratio),
                    MeasureSpec.EXACTLY);
        }
        // Only the height spec is replaced. The width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

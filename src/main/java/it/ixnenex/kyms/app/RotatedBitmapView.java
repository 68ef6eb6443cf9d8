package it.ixnenex.kyms.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import it.ixnenex.kyms.util.AspectFit;
import it.ixnenex.kyms.util.RectEvaluator;
import it.ixnenex.kyms.util.UiUtils;

/**
 * Draws a bitmap turned by rotation degrees, fitted into a rect that moves from sourceRect to
 * targetRect as progress goes from 0 to 1, over a background that fades in.
 */
public class RotatedBitmapView extends View {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private final Bitmap bitmap;

    private final Matrix matrix = new Matrix();

    private final Rect sourceRect;

    private final Rect targetRect;

    private final RectEvaluator layoutHelper = new RectEvaluator();

    private final int transparentColor;
    
    private final int opaqueColor;

    private final int rotatedWidth;

    private final int rotatedHeight;

    private final int rotation;

    private Rect clipRect;

    private int backgroundColor;

    public RotatedBitmapView(Context context, Rect sourceRect, Rect targetRect, Bitmap bitmap, int rotation, int originalBackground) {
        super(context);
        this.sourceRect = sourceRect;
        this.targetRect = targetRect;
        this.bitmap = bitmap;
        this.rotation = rotation;

        // A quarter turn swaps the sides, so a 400x300 bitmap at 90 or 270 is laid out as 300x400;
        // any other rotation keeps the bitmap's own size.
        if (rotation == 90 || rotation == 270) {
            rotatedWidth = bitmap.getHeight();
            rotatedHeight = bitmap.getWidth();
        } else {
            rotatedWidth = bitmap.getWidth();
            rotatedHeight = bitmap.getHeight();
        }

        // Both fade endpoints keep the RGB of originalBackground and set alpha to 0 and 255, so
        // any alpha it carries is ignored.
        transparentColor = Color.argb(0, Color.red(originalBackground), Color.green(originalBackground), Color.blue(originalBackground));
        opaqueColor = Color.argb(255, Color.red(originalBackground), Color.green(originalBackground), Color.blue(originalBackground));
        
        // Sets matrix, clipRect and backgroundColor for progress 0, so onDraw has a clip rect
        // before setProgress is ever called.
        updateLayout(0f, false);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        canvas.save(Canvas.CLIP_SAVE_FLAG);
        canvas.clipRect(clipRect);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }
    
    /**
     * The returned view has no state of its own and paints whatever this view currently holds,
     * through this view's onDraw.
     */
    public View getSnapshotView() {
        return new View(getContext()) {
            @SuppressLint("WrongCall")
            @Override
            protected void onDraw(Canvas canvas) {
                RotatedBitmapView.this.onDraw(canvas);
            }
        };
    }
    
    public void setProgress(float progress) {
        updateLayout(progress, true);
    }

    private void updateLayout(float progress, boolean invalidate) {
        // get the rect for a particular step in the animation 
        final Rect rect = layoutHelper.interpolate(progress, sourceRect, targetRect);
        backgroundColor = UiUtils.blendColors(progress, transparentColor, opaqueColor);

        // set the matrix based on the final width and height. This is the matrix that will
        // place the content of the bitmap in the correct place while we clip the actual bitmap itself
        matrix.setRotate(rotation);
        // setRotate turns about the origin and moves the image into negative coordinates. At 90
        // degrees (x, y) maps to (-y, x), so x spans [-rotatedWidth, 0] and the shift puts the
        // top-left back at (0, 0). Other angles are left uncorrected.
        if (rotation == 90) {
            matrix.postTranslate(rotatedWidth, 0);
        } else if (rotation == 180) {
            matrix.postTranslate(rotatedWidth, rotatedHeight);
        } else if (rotation == 270) {
            matrix.postTranslate(0, rotatedHeight);
        }

        // since we want the image to zoom appropriately as we scale it from the expanding view
        // we also set that matrix
        AspectFit.fitMatrixWithScale(matrix, rotatedWidth, rotatedHeight, rect.width(), rect.height(), true);
        // The translation comes after the fit, so scaling happens about the origin before the
        // image is moved to the rect's corner.
        matrix.postTranslate(rect.left, rect.top);

        // used to clip the bitmap to get rid of the unwanted bits...
        clipRect = rect;

        // Only the constructor passes false.
        if (invalidate) {
            invalidate();
        }
    }

}

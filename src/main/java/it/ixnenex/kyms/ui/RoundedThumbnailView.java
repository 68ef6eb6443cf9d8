package it.ixnenex.kyms.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.util.AspectFit;

/**
 * This subclass of {@link View} uses a single mechanism of either bitmap shader
 * or color fill to display bitmap images as round rects with a border
 * 
 * Cross-fading of images is supported when the bitmaps are swapped
 * 
 */
public class RoundedThumbnailView extends View {
	/** The paints for drawing previous and current bitmap */
	private final Paint oldPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG), newPaint = new Paint(
			Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG), emptyPaint = new Paint(
			Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG), borderPaint = new Paint(
					Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/** The matrices for the 2 bitmaps / shaders */
	private final Matrix currentMatrix = new Matrix(), previousMatrix = new Matrix();

	/** The animator used to cross-fade between the current and previous bitmaps */
	private ValueAnimator fadeAnimator;

	/** The current bitmap */
	private Bitmap currentBitmap;

	/** The previous bitmap that will be used when cross-fading */
	private Bitmap previousBitmap;

	/** The rect into which we'll need to draw the image */
	private final RectF imageRect = new RectF(), borderRect = new RectF();

	/** The color to use when filling the view if there's no bitmap loaded */
	private int emptyColor;

	/** The radius of the rounded corners */
	private float cornerRadius;

	/**
	 * borderRadius is the corner radius minus half the stroke, rounded to int, so the stroke's
	 * outer edge follows the image corners.
	 */
	private int borderRadius, borderWidth;

	/**
	 * Creates a new rounded thumbnail view
	 * 
	 * @param context the context used to inflate
	 */
	public RoundedThumbnailView(Context context) {
		super(context);

		this.emptyColor = Color.TRANSPARENT;
		this.emptyPaint.setColor(this.emptyColor);

		// Alpha runs from 0 to 255. newPaint fades in while oldPaint fades out, and the two always
		// sum to 255.
		this.fadeAnimator = ValueAnimator.ofInt(0, 255);
		this.fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int a = (Integer) animation.getAnimatedValue();
				RoundedThumbnailView.this.newPaint.setAlpha(a);
				RoundedThumbnailView.this.oldPaint.setAlpha(255 - a);
				invalidate();
			}
		});
		this.fadeAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// we need to clean up the old bitmap
				RoundedThumbnailView.this.previousBitmap = null;
				// This also runs after a cancel, so a cancelled fade drops the previous bitmap and
				// leaves the new one at full alpha.
				RoundedThumbnailView.this.oldPaint.setShader(null);
				RoundedThumbnailView.this.newPaint.setAlpha(255);
				RoundedThumbnailView.this.oldPaint.setAlpha(0);
				invalidate();
			}
		});

		this.borderWidth = context.getResources().getDimensionPixelSize(
				R.dimen.archive_collection_border);

		this.borderPaint.setAntiAlias(true);
		// Half-transparent white while idle; setPressed switches it to opaque white.
		this.borderPaint.setColor(0x80ffffff);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setStrokeWidth(this.borderWidth);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		this.borderPaint.setColor(pressed ? 0xffffffff : 0x80ffffff);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// the border is inset by half its stroke width
		float k = this.borderWidth / 2f;
		// The border is a square of side w, matching the square thumbSize layout in
		// CollectionItemView.
		this.borderRect.set(k, k, w - k, w - k);

		// The corner radius is 4% of the width. For w = 200 it is 8. With a 2 px border, k = 1 and
		// borderRadius = (int)(8 - 1 + .5) = 7.
		this.cornerRadius = 0.04f * w;

		this.borderRadius = (int) ((this.cornerRadius - k) + .5f);

		// update the image rect
		this.imageRect.set(0, 0, w, h);

		// update the matrices for the bitmaps
		updateMatrices();
	}

	/**
	 * Sets the empty color to use. The default is transparent, but can be set to
	 * any color by the user
	 * 
	 * @param color the color to use
	 */
	public void setEmptyColor(int color) {
		// The paint changes only on a new color, and a redraw is needed only while the empty fill
		// is visible.
		if (this.emptyColor != color) {
			this.emptyColor = color;
			// we also need to update the paint color
			this.emptyPaint.setColor(this.emptyColor);
			// and refresh
			if (this.currentBitmap == null)
				invalidate();
		}
	}

	/**
	 * Sets the bitmap to be displayed
	 * 
	 * @param bmp the bitmap to display
	 * @param animateChange whether we need to cross-fade on change
	 */
	public void setBitmap(Bitmap bmp, boolean animateChange) {
		// Cancelling first runs the end listener if a fade is active, so the next change starts
		// from settled alphas with no previous bitmap. A call with the same bitmap also jumps any
		// running fade to its end.
		this.fadeAnimator.cancel();

		// Fading needs an existing image to fade out from; from empty, the change is immediate.
		if (bmp != this.currentBitmap) {
			// detect whether the current bitmap exists
			if (this.currentBitmap == null)
				animateChange = false;

			// when the change needs to be animated, we must setup the old
			// and new paints so their alpha matches the animation states:
			// for the old, it starts HOW it is and fades out
			// for the new, it starts transparent and fades in
			if (animateChange) {
				// we must fade out from the current
				this.previousBitmap = this.currentBitmap;
				// Reuses the current shader for the outgoing image and points it at
				// previousMatrix, because currentMatrix is about to be refit to the new bitmap.
				BitmapShader oldShader = (BitmapShader) this.newPaint.getShader();
				if (oldShader != null) {
					oldShader.setLocalMatrix(this.previousMatrix);
				}
				this.oldPaint.setShader(oldShader);
				this.newPaint.setAlpha(0);
				this.oldPaint.setAlpha(255);
			} else {
				// simply discard the previous bitmap
				this.previousBitmap = null;
				this.oldPaint.setShader(null);
				this.newPaint.setAlpha(255);
				this.oldPaint.setAlpha(0);
			}

			// update the current bitmap with the one passed and the new shader
			this.currentBitmap = bmp;
			// A null bmp gives a null shader, and onDraw then shows only the empty fill, so a
			// change to null is never visibly faded.
			this.newPaint.setShader(createShader(this.currentBitmap, this.currentMatrix));

			// update the matrices
			updateMatrices();

			// force a redraw
			invalidate();

			// Started after the shaders and matrices are ready, so the first frame shows the old
			// image at full alpha and the new one at 0.
			if (animateChange)
				this.fadeAnimator.start();
		}
	}

	/**
	 * Updates the current matrices after the change of either the size of the
	 * view or of the bitmaps
	 */
	private void updateMatrices() {
		if (this.currentBitmap != null) {
			// Before the first layout, the width and height are 0. onSizeChanged calls this again
			// once the size is known.
			AspectFit.fitMatrix(this.currentMatrix, this.currentBitmap.getWidth(),
					this.currentBitmap.getHeight(), getWidth(), getHeight());
			// newPaint has a shader whenever currentBitmap is non-null, since setBitmap sets both
			// together.
			this.newPaint.getShader().setLocalMatrix(this.currentMatrix);
		}

		if (this.previousBitmap != null) {
			AspectFit.fitMatrix(this.previousMatrix, this.previousBitmap.getWidth(),
					this.previousBitmap.getHeight(), getWidth(), getHeight());
			this.oldPaint.getShader().setLocalMatrix(this.previousMatrix);
		}
	}

	/**
	 * Draws the old image, then the new one, into the same rounded rect, and finally the border on
	 * top. When there is no current bitmap, the empty fill replaces both images, even in the
	 * middle of a fade.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// if the newPaint has no shader, we will simply draw an empty view,
		// otherwise we will handle cross-fade drawing, then draw the border
		if (this.newPaint.getShader() == null) {
			// fill with the empty color
			canvas.drawRoundRect(this.imageRect, this.cornerRadius, this.cornerRadius,
					this.emptyPaint);
		} else {
			// we can now draw the old bitmap
			canvas.drawRoundRect(this.imageRect, this.cornerRadius, this.cornerRadius,
					this.oldPaint);
			// followed by the new bitmap
			canvas.drawRoundRect(this.imageRect, this.cornerRadius, this.cornerRadius,
					this.newPaint);
		}
		// the border is drawn after anything else
		canvas.drawRoundRect(this.borderRect, this.borderRadius, this.borderRadius, this.borderPaint);
	}

	/**
	 * Creates a new clamped bitmap shader for an image
	 * 
	 * @param bitmap the bitmap to use as shader. Can be null in which case a null
	 *            is returned
	 * @param matrix the matrix to use to map it onto the image rectangle
	 * @return a new shader, or null if the bitmap is null
	 */
	private static BitmapShader createShader(Bitmap bitmap, Matrix matrix) {
		if (bitmap == null) {
			return null;
		}

		// CLAMP repeats the edge pixels wherever the mapped bitmap leaves part of the rect
		// uncovered.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);

		return shader;
	}
}

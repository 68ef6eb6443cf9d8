package it.ixnenex.kyms.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import it.ixnenex.kyms.data.SettingsManager;

/**
 * This is a simple subclass of {@link Drawable} that is backed by a bitmap
 * which is stretched to cover the screen bounds when they are set. Optionally,
 * alpha can be applied to the bitmap.
 * 
 */
public class ScaledBitmapDrawable extends Drawable implements SettingsManager.ThemeListener {

	public interface BoundsListener {
		void onBoundsChanged(ScaledBitmapDrawable drawable, Rect bounds);
	}

	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	private Bitmap bitmap;

	private Rect bounds;

	private BoundsListener boundsListener;

	/**
	 * Creates a new instance of this drawable.
	 * 
	 * @param bmp the background image
	 * @param alpha the alpha to apply
	 * @param bounds the screen bounds to use
	 * @param tabsHeight the height of the tabs area
	 */
	public ScaledBitmapDrawable(Bitmap bmp, int alpha, DisplayMetrics bounds, int tabsHeight) {
		// Alpha is set only here, since setAlpha leaves it untouched, so getOpacity always
		// reflects this value.
		this.paint.setAlpha(alpha);
		this.bitmap = bmp;
		if (bounds != null)
			setScreenMetrics(bounds, tabsHeight);
	}

	/**
	 * Creates a new instance of this drawable without any stretching
	 * 
	 * @param bmp the background image
	 * @param alpha the alpha to apply
	 */
	public ScaledBitmapDrawable(Bitmap bmp, int alpha) {
		this(bmp, alpha, null, 0);
	}

	/**
	 * Creates a new instance of this drawable using the passed screen bounds and
	 * no alpha
	 * 
	 * @param bmp the background image
	 * @param bounds the screen bounds to use
	 */
	public ScaledBitmapDrawable(Bitmap bmp, DisplayMetrics bounds) {
		this(bmp, 255, bounds, 0);
	}

	/**
	 * Creates a new instance of this drawable using the passed screen bounds and
	 * no alpha
	 * 
	 * @param bmp the background image
	 * @param bounds the screen bounds to use
	 * @param tabsHeight the height of the tabs view
	 */
	public ScaledBitmapDrawable(Bitmap bmp, DisplayMetrics bounds, int tabsHeight) {
		this(bmp, 255, bounds, tabsHeight);
	}

	/**
	 * Sets the screen metrics to use when drawing the background, shifted up by
	 * the given height
	 * 
	 * @param bounds the bounds to use for the background
	 * @param tabsHeight the height to use
	 */
	public void setScreenMetrics(DisplayMetrics bounds, int tabsHeight) {
		// The rect is created on first use. While it is null, draw paints the bitmap unscaled at
		// the origin.
		if (this.bounds == null)
			this.bounds = new Rect();
		// Keeps the full screen size but moves it up by tabsHeight. A 1080x1920 screen with 150 px
		// tabs gives (0,-150)-(1080,1770).
		this.bounds.set(0, -tabsHeight, bounds.widthPixels, bounds.heightPixels - tabsHeight);
		invalidateSelf();
	}

	/**
	 * Sets the bitmap to use for the background
	 * 
	 * @param bmp the background image
	 */
	public void setBitmap(Bitmap bmp) {
		// Does not invalidate; onThemeChanged invalidates after calling this.
		this.bitmap = bmp;
	}

	/**
	 * Ignores getBounds and uses either the screen rect or the origin. The bitmap must be
	 * non-null.
	 */
	@Override
	public void draw(Canvas canvas) {
		// draw the bitmap on the canvas
		// we stretch to cover the whole area
		if (this.bounds == null)
			canvas.drawBitmap(this.bitmap, 0, 0, this.paint);
		else
			canvas.drawBitmap(this.bitmap, null, this.bounds, this.paint);
	}

	@Override
	public void setAlpha(int alpha) {
		// do nothing
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// do nothing
	}

	@Override
	public int getOpacity() {
		// Translucent whenever the constructed alpha is below 255.
		return this.paint.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
	}

	@Override
	public void onThemeChanged() {
		setBitmap(SettingsManager.getInstance().getBackgroundBitmap());
		invalidateSelf();
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// The listener is notified after the base class has stored the new bounds.
		super.onBoundsChange(bounds);
		if (this.boundsListener != null)
			this.boundsListener.onBoundsChanged(this, bounds);
	}

	public void setBoundsListener(BoundsListener bl) {
		this.boundsListener = bl;
	}
}

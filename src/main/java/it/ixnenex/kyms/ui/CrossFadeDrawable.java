package it.ixnenex.kyms.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * A drawable that draws two {@link android.graphics.Bitmap}s on top of each other, slowly fading from one to the other.
 */
public class CrossFadeDrawable extends Drawable
{
	private Bitmap buffer, startBitmap, endBitmap;
	private Canvas bufferCanvas;
	private final Paint startPaint = new Paint( Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
	private final Paint endPaint = new Paint( Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
	private Paint bufferPaint;
	private final Rect bounds = new Rect();
	private final int alpha;

	public CrossFadeDrawable( Bitmap start, Bitmap end, int alpha, DisplayMetrics metrics, int vOffset )
	{
		startBitmap = start;
		endBitmap = end;
		this.alpha = alpha;
		// Buffer and buffer paint exist only below full alpha; at 255 the layers go straight to
		// the target canvas.
		if( alpha < 255 )
		{
			bufferCanvas = new Canvas();
			bufferPaint = new Paint( Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG );
			bufferPaint.setAlpha( this.alpha );
		}
		// Starts fully on the end bitmap, the same state reset() restores.
		endPaint.setAlpha( 255 );
		startPaint.setAlpha( 0 );

		// Determine the bounds of what we are going to draw
		bounds.set( 0, -vOffset, metrics.widthPixels, metrics.heightPixels - vOffset );
	}

	public CrossFadeDrawable( Bitmap start, Bitmap end, DisplayMetrics metrics )
	{
		this( start, end, 255, metrics, 0 );
	}

	private void drawLayer( Canvas canvas, Bitmap bitmap, Paint paint )
	{
		// A null source rect takes the whole bitmap and scales it into bounds.
		if( bitmap != null ) canvas.drawBitmap( bitmap, null, bounds, paint );
	}

	@Override
	public void draw( Canvas canvas )
	{
		if( alpha < 255 )
		{
			// The buffer is created only in onBoundsChange, so nothing is drawn before bounds are
			// set.
			if( buffer != null )
			{
				// We need to draw in the buffer using the corresponding Canvas
				bufferCanvas.drawColor( Color.BLACK );
				drawLayer( bufferCanvas, startBitmap, startPaint );
				drawLayer( bufferCanvas, endBitmap, endPaint );

				// Now draw in the actual canvas
				canvas.drawBitmap( buffer, 0.0F, 0.0F, bufferPaint );
			}
		}
		else
		{
			// Full alpha: draw the layers directly onto the canvas
			drawLayer( canvas, startBitmap, startPaint );
			drawLayer( canvas, endBitmap, endPaint );
		}
	}

	/**
	 * Only the alpha given to the constructor is applied; calls here have no effect.
	 */
	@Override
	public void setAlpha( int i )
	{}

	@Override
	public void setColorFilter( ColorFilter colorFilter )
	{}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange( Rect rect )
	{
		super.onBoundsChange( rect );
		updateBuffer( rect );
	}

	private void updateBuffer( Rect rect )
	{
		if( alpha < 255 )
		{
			// Only need to operate on the buffer if the range is between fully opaque and fully transparent
			if( buffer == null || buffer.getWidth() != rect.width() || buffer.getHeight() != rect.height() )
			{
				// Preexisting buffer doesn't have suitable size
				buffer = Bitmap.createBitmap( rect.width(), rect.height(), Bitmap.Config.ARGB_8888 );
				bufferCanvas.setBitmap( buffer );
				// A new buffer is blank, so a redraw is needed to fill it.
				invalidateSelf();
			}
		}
	}

	public void setProgress( float progress )
	{
		// Progress 0..1 becomes the end alpha, rounded half up. For example, 0.5 gives 128 and the
		// start alpha gets 127, so the two always add up to 255.
		int alpha = ( int ) ( 255.0F * progress + 0.5F );
		endPaint.setAlpha( alpha );
		startPaint.setAlpha( 255 - alpha );
		invalidateSelf();
	}

	public void reset()
	{
		endPaint.setAlpha( 255 );
		startPaint.setAlpha( 0 );
		invalidateSelf();
	}
}

package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import it.ixnenex.kyms.util.AspectFit;

/**
 * A View that shows a {@link android.graphics.Bitmap} that has been placed on top of another.
 */
public class OverlayImageView extends View
{
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Matrix matrix = new Matrix();
	private Bitmap bitmap;
	private boolean noScaling;
	private int overlayColor, emptyColor = 0;
	private Bitmap overlayBitmap;

	public OverlayImageView( Context context )
	{
		super( context );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		if( bitmap != null ) updateMatrix();
	}

	public void setNoScaling( boolean noScaling )
	{
		this.noScaling = noScaling;
	}

	public void setEmptyColor( int color )
	{
		if( emptyColor != color )
		{
			emptyColor = color;
			if( bitmap == null ) invalidate();
		}
	}

	/**
	 * Sets an overlay bitmap that is drawn centered on top of a color fill.
	 *
	 * @param color the color filled over the view below the overlay
	 * @param overlay the overlay bitmap, or null for none
	 */
	public void onThumbLoaded( int color, Bitmap overlay )
	{
		// Only a different overlay instance stores the new color; the same overlay with a new
		// color is ignored.
		if( overlayBitmap != overlay )
		{
			overlayColor = color;
			overlayBitmap = overlay;
			invalidate();
		}
	}

	public void setBitmap( Bitmap bitmap )
	{
		if( bitmap != this.bitmap )
		{
			this.bitmap = bitmap;
			if( this.bitmap != null ) updateMatrix();

			// We have all the information we need to draw
			invalidate();
		}
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	private void updateMatrix()
	{
		if( !noScaling )
			AspectFit.fitMatrix( matrix, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight() );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		if( bitmap != null )
		{
			if( noScaling )
			{
				// Centred at natural size; integer division, and negative offsets crop a larger
				// bitmap on both sides.
				int x = ( getWidth() - bitmap.getWidth() ) / 2;
				int y = ( getHeight() - bitmap.getHeight() ) / 2;
				canvas.drawBitmap( bitmap, x, y, null );
			}
			else
				canvas.drawBitmap( bitmap, matrix, paint );
		}
		else
			canvas.drawColor( emptyColor );

		if( overlayBitmap != null )
		{
			// The color covers the whole view, including the base bitmap, before the overlay goes
			// on top.
			canvas.drawColor( overlayColor );
			// Centred with half-up rounding. For example, a 100 px view and a 31 px overlay give
			// 50 − 15.5 + 0.5 = 35.
			int x = ( int ) ( getWidth() / 2.0F - overlayBitmap.getWidth() / 2.0F + 0.5F );
			int y = ( int ) ( getHeight() / 2.0F - overlayBitmap.getHeight() / 2.0F + 0.5F );
			canvas.drawBitmap( overlayBitmap, x, y, null );
		}
	}
}

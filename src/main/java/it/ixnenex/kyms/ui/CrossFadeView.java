/*
 * Shows one bitmap scaled to fit the view, or a fill color when there is none, and can fade from
 * the current bitmap to a new one. setBitmapAnimated swaps the bitmap, keeps the old one as the
 * fading layer and starts a 0–255 animator whose updates move the two paints' alpha in opposite
 * directions. The animator's end listener drops the old bitmap and restores full opacity. Both
 * layers share one fit matrix, computed from the current bitmap and recomputed on resize.
 */
package it.ixnenex.kyms.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import it.ixnenex.kyms.util.AspectFit;

/**
 * A view that can animate between two {@link android.graphics.Bitmap}s.
 */
public class CrossFadeView extends View
{
	private final Paint oldPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Paint newPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private final Matrix matrix = new Matrix();
	private Bitmap bitmap, previousBitmap;
	private boolean noScaling;
	private int emptyColor = 0;
	private ValueAnimator fadeAnimator;

	public CrossFadeView( Context context )
	{
		super( context );
		// The animated value is the new layer's alpha and the old layer gets its complement; e.g.
		// 64 draws the new bitmap at 64 and the old at 191.
		fadeAnimator = ValueAnimator.ofInt( 0, 255 );
		fadeAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
		{
			@Override
			public void onAnimationUpdate( ValueAnimator animation )
			{
				int value = ( Integer ) animation.getAnimatedValue();
				newPaint.setAlpha( value );
				oldPaint.setAlpha( 255 - value );
				invalidate();
			}
		} );
		fadeAnimator.addListener( new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd( Animator animation )
			{
				// onAnimationEnd also runs after cancel, so a cancelled fade lands in this same
				// final state; that is why setBitmapAnimated cancels before setting its own
				// alphas.
				previousBitmap = null;
				newPaint.setAlpha( 255 );
				oldPaint.setAlpha( 0 );
				invalidate();
			}
		} );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		// The fit matrix depends on the view size; when there is no bitmap, it is built once a
		// bitmap is set.
		if (bitmap != null) updateMatrix();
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
	 * Animate towards a new bitmap, optionally without animating.
	 *
	 * @param bitmap the new bitmap
	 * @param animate if true, animate between the old bitmap and the new bitmap.
	 */
	public void setBitmapAnimated( final Bitmap bitmap, boolean animate )
	{
		// Always stop animation
		fadeAnimator.cancel();

		if( bitmap != this.bitmap )
		{
			// With no bitmap shown there is nothing to fade from, so the change is immediate.
			if (this.bitmap == null) animate=false;

			if (animate)
			{
				previousBitmap = this.bitmap;
				newPaint.setAlpha(0);
				oldPaint.setAlpha(255);
			}
			else
			{
				previousBitmap = null;
				newPaint.setAlpha(255);
				oldPaint.setAlpha(0);
			}

			this.bitmap = bitmap;
			// The old bitmap is drawn with this same matrix, so during a fade both layers use the
			// fit computed for the new bitmap's size.
			if( this.bitmap != null ) updateMatrix();

			// We have all the information we need to draw
			invalidate();

			// Start new animation
			if (animate) fadeAnimator.start();
		}
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	private void updateMatrix()
	{
		// With noScaling set, the matrix is left as is and drawLayer draws at the top-left
		// instead.
		if( !noScaling )
			AspectFit.fitMatrix( matrix, bitmap.getWidth(), bitmap.getHeight(), getWidth(), getHeight() );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		// emptyColor starts at 0, which is a fully transparent fill.
		if( bitmap == null )
			canvas.drawColor( emptyColor );
		else
		{
			// Draw the bitmap layers
			drawLayer( canvas, previousBitmap, oldPaint );
			drawLayer( canvas, bitmap, newPaint );
		}
	}

	private void drawLayer( Canvas canvas, Bitmap bitmap, Paint paint )
	{
		if( bitmap != null )
		{
			if( noScaling )
				canvas.drawBitmap( bitmap, 0.0F, 0.0F, paint );
			else
				canvas.drawBitmap( bitmap, matrix, paint );
		}
	}
}

/*
 * Frame layout used as a header band: the top gradientHeight pixels show a transparent-to-grey
 * gradient and the rest shows the themed background bitmap through a ScaledBitmapDrawable, all
 * painted before the children. The height is fixed to the bottom bar height plus the gradient. The
 * background bitmap and its screen position are refreshed on theme or configuration changes and
 * whenever layout moves the view. Touches are consumed so they do not reach views behind it.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.util.UiUtils;

public class GradientHeaderLayout extends FrameLayout implements SettingsManager.ThemeListener
{
	private final ScaledBitmapDrawable backgroundDrawable;
	private final int gradientHeight;
	private Bitmap gradientBitmap;

	public GradientHeaderLayout( Context context, int gradientHeight )
	{
		super( context );
		// Without this, the framework may skip draw for a ViewGroup and paint only its children,
		// losing the gradient and the background.
		setWillNotDraw( false );
		this.gradientHeight = gradientHeight;
		backgroundDrawable = new ScaledBitmapDrawable( SettingsManager.getInstance().getBackgroundBitmap(), 204 );
		// With this callback, together with verifyDrawable below, the drawable's own invalidations
		// redraw this header.
		backgroundDrawable.setCallback( this );
		onThemeChanged();
	}

	@Override
	protected void onConfigurationChanged( Configuration newConfig )
	{
		super.onConfigurationChanged( newConfig );
		onThemeChanged();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		super.onTouchEvent( event );
		// Returns true even when the base ignores the event, so touches on the header are not
		// passed to views underneath.
		return true;
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );

		// Create transparent gradient
		gradientBitmap = Bitmap.createBitmap( w, gradientHeight, Bitmap.Config.ARGB_8888 );

		// The gradient runs from fully transparent at the top to half-opaque grey at
		// gradientHeight, and the bitmap is rebuilt on each size change to match the new width.
		Paint gradientPaint = new Paint( Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG );
		gradientPaint.setShader( new LinearGradient( 0.0F, 0.0F, 0.0F, gradientHeight, 0x004D4D4D, 0x804D4D4D,
				Shader.TileMode.CLAMP ) );

		Canvas canvas = new Canvas( gradientBitmap );
		canvas.drawRect( 0.0F, 0.0F, w, gradientHeight, gradientPaint );
	}

	@Override
	public void draw( Canvas canvas )
	{
		canvas.drawBitmap( gradientBitmap, 0.0F, 0.0F, null );

		canvas.save();
		// The clip keeps the background out of the gradient strip; save and restore remove the
		// clip again before the children are drawn.
		canvas.clipRect( 0, gradientHeight, canvas.getWidth(), canvas.getHeight() );

		// We must handle the background drawing different than ViewGroup
		backgroundDrawable.draw( canvas );
		canvas.restore();

		// The base draw paints the children on top of the custom layers.
		super.draw( canvas );
	}

	@Override
	protected void onDraw( Canvas canvas )
	{}

	@Override
	protected boolean verifyDrawable( Drawable who )
	{
		return who == backgroundDrawable || super.verifyDrawable( who );
	}

	@Override
	public Drawable getBackground()
	{
		return backgroundDrawable;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// The height is forced whatever the parent asks: bottom bar height plus gradient, e.g. 56
		// + 24 = 80px.
		super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( UiUtils.getBottomBarHeight() + gradientHeight,  MeasureSpec.EXACTLY) );
	}

	@Override
	protected void onLayout( boolean changed, int left, int top, int right, int bottom )
	{
		super.onLayout( changed, left, top, right, bottom );
		// On a position or size change, the new top is passed so the drawable can align the bitmap
		// with where this view sits.
		if( changed )
		{
			backgroundDrawable.setScreenMetrics( UiUtils.getMetrics(), top );
			invalidate();
		}
	}

	@Override
	public void onThemeChanged()
	{
		DisplayMetrics metrics = UiUtils.getMetrics();
		int statusBarHeight = metrics.heightPixels - UiUtils.getActionBarHeight() - gradientHeight;

		// Update the selected background
		backgroundDrawable.setBitmap( SettingsManager.getInstance().getBackgroundBitmap() );
		// getTop is 0 before the first layout, so onLayout repeats this call with the real top.
		backgroundDrawable.setScreenMetrics( UiUtils.getMetrics(), getTop() );
		invalidate();
	}
}

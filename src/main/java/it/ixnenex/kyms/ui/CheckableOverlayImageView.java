/*
 * Adds a check state to OverlayImageView and, while checked, draws an optional overlay bitmap at
 * the top-left above the base image. setImages updates the base bitmap, the check state and the
 * overlay together and invalidates once if either of the last two changed, while setBitmap handles
 * its own redraw.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Checkable;

/**
 * An OverlayImageView that also maintains state.
 */
public class CheckableOverlayImageView extends OverlayImageView implements Checkable
{
	private boolean checked;
	private Bitmap checkedOverlay;
	
	public CheckableOverlayImageView( Context context )
	{
		super( context );
	}

	public void setImages( Bitmap defaultImage, boolean checked, Bitmap checkedOverlay )
	{
		boolean change = false;
		setBitmap( defaultImage );
		if ( this.checked != checked )
		{
			this.checked = checked;
			change = true;
		}
		if( this.checkedOverlay != checkedOverlay )
		{
			this.checkedOverlay = checkedOverlay;
			change = true;
		}
		if ( change )
		{
			invalidate();
		}
	}
	
	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw( canvas );
		
		// With a null overlay, checked items look the same as unchecked ones.
		if ( checked && checkedOverlay!=null )
		{
			canvas.drawBitmap( checkedOverlay, 0.0F, 0.0F, null );
		}
	}

	@Override
	public void setChecked( boolean checked )
	{
		if ( this.checked != checked )
		{
			this.checked = checked;
			invalidate();
		}
	}

	@Override
	public boolean isChecked()
	{
		return this.checked;
	}

	@Override
	public void toggle()
	{
		setChecked(!this.checked);
	}
	
}

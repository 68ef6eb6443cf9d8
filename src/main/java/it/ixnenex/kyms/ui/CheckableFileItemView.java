/*
 * Draws one list item as a rounded card with a two-line white title at the top-left and a bitmap
 * at a style offset. The top-right corner holds either an edit button or a checked or unchecked
 * icon. The ItemStyle passed in supplies sizes, paints and icons, and onSizeChanged writes the
 * icon position back into it, which onLayout, onDraw and setChecked then read. Most ThumbListener
 * callbacks are ignored; title, image and check state arrive through setItem, and clicks on the
 * edit button go to the listener given at construction.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.MediaItem;

public class CheckableFileItemView extends ViewGroup implements ThumbListener, Checkable
{

	private final ItemStyle style;
	private final TextView titleView;
	private final PressableImageView editButton;
	private final int buttonPadding;
	private MediaItem kFile;
	private String title;
	private Bitmap image;
	private boolean checked;

	public CheckableFileItemView( Context context, ItemStyle style, View.OnClickListener listener )
	{
		super( context );
		// By default a ViewGroup skips onDraw; this enables the card background, icon and image
		// painted there.
		setWillNotDraw( false );
		this.style = style;
		// Extra touch area added around the edit icon, split evenly on each side in onLayout.
		this.buttonPadding = getResources().getDimensionPixelSize(R.dimen.btn_edit_item_padding);

		editButton = new PressableImageView( context, ImageView.ScaleType.CENTER );
		editButton.setImageResource( R.drawable.ic_action_edit_arrow );
		editButton.setOnClickListener(listener);
		addView(editButton);

		titleView = new RobotoTextView(context);
		titleView.setTextColor(0xFFFFFFFF);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
		titleView.setMaxLines(2);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		addView(titleView);
	}

	@Override
	public void setImporting( boolean isImporting )
	{
		// Importing state is not shown
	}

	@Override
	public void setKFile( MediaItem file )
	{
		this.kFile = file;
	}

	@Override
	public MediaItem getKFile()
	{
		return kFile;
	}

	@Override
	public void setTitle( String title )
	{
		this.title = title;
		titleView.setText( title );
	}

	@Override
	public void onThumbLoaded( int id, Bitmap icon )
	{
		// No icon
	}

	@Override
	public void setItemSelected( int id, boolean selected )
	{
		// No selectable items
	}

	/**
	 * Passing true hides the edit button and lets onDraw paint the check icon in its place;
	 * invalidate is needed because that icon is drawn by this view, not by a child.
	 */
	public void setCheckVisible( boolean hide )
	{
		editButton.setVisibility( hide ? GONE : VISIBLE );
		invalidate();
	}

	public void setItem( String title, Bitmap image, boolean checked )
	{
		// Check state is applied first so it still updates when the early return below skips the
		// rest.
		setChecked( checked );

		// No need to redraw if everything is the same
		if( title.equals( this.title ) && image == this.image ) return;

		this.title = title;
		titleView.setText( title );
		this.image = image;
		invalidate();
	}


	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		// The base call sets this view's own measured size from the specs; only the children are
		// measured after it.
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );

		// The title may use the width minus padding on both sides, but only the top padding comes
		// off the height; e.g. a 300px width with paddingX 12.4 gives AT_MOST 300 - round(24.8) =
		// 275.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec( MeasureSpec.getSize(widthMeasureSpec) - Math.round(style.paddingX * 2), MeasureSpec.AT_MOST );
		heightMeasureSpec = MeasureSpec.makeMeasureSpec( MeasureSpec.getSize(heightMeasureSpec) -  Math.round(style.paddingY ), MeasureSpec.AT_MOST );
		titleView.measure(widthMeasureSpec, heightMeasureSpec);

		// Measure space
		widthMeasureSpec = MeasureSpec.makeMeasureSpec( style.iconSize + buttonPadding, MeasureSpec.EXACTLY );
		// The button box is exactly the icon plus the padding, so a 48px icon with 24px padding
		// gives a 72x72 touch area.
		heightMeasureSpec = MeasureSpec.makeMeasureSpec( style.iconSize + buttonPadding, MeasureSpec.EXACTLY );
		editButton.measure( widthMeasureSpec, heightMeasureSpec );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		// Update bounds
		style.bounds.set( 0.0F, 0.0F, w, h );
		// The icon's left edge sits iconMargin in from the right edge, rounded; e.g. w=400,
		// iconSize 48 and iconMargin 16 give iconX 336.
		style.iconX = ( int ) ( w - style.iconSize - style.iconMargin + 0.5F );
		style.iconY = style.iconMargin;
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		int x = Math.round(style.paddingX);
		int y = Math.round(style.paddingY);
		titleView.layout(x, y, x + titleView.getMeasuredWidth(), y + titleView.getMeasuredHeight());

		// Shifts the enlarged button up and left by half the padding so its icon stays centered on
		// the spot where the check icon is drawn; e.g. padding 24 moves it 12px.
		x = style.iconX - (int)(buttonPadding/2.0F + 0.5F);
		y = style.iconY - (int)(buttonPadding/2.0F + 0.5F);

		editButton.layout(x, y, x + editButton.getMeasuredWidth(), y + editButton.getMeasuredHeight());
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		canvas.drawRoundRect( style.bounds, style.cornerRadius, style.cornerRadius, style.backgroundPaint );
		// The check icon is drawn only while the edit button is hidden, so the two never overlap.
		if (editButton.getVisibility()!=VISIBLE) canvas.drawBitmap( checked ? style.checkedIcon : style.uncheckedIcon, style.iconX, style.iconY, null );
		canvas.drawBitmap( image, style.imageOffsetX, style.imageOffsetY, null );
	}

	@Override
	public void setChecked( boolean isChecked )
	{
		if( checked != isChecked )
		{
			checked = isChecked;
			// Only the icon rectangle is invalidated, because nothing else depends on the check
			// state.
			invalidate( style.iconX, style.iconY, ( int ) Math.ceil( style.iconX ) + style.iconSize,
					( int ) Math.ceil( style.iconY ) + style.iconSize );
		}
	}

	@Override
	public boolean isChecked()
	{
		return checked;
	}

	@Override
	public void toggle()
	{
		setChecked( !checked );
	}

	/**
	 * Holds the sizes, paints and icons used above; iconX, iconY and bounds are private because
	 * onSizeChanged computes them rather than callers.
	 */
	public static class ItemStyle
	{
		public Bitmap checkedIcon, uncheckedIcon;
		public int iconMargin, iconSize;
		private int iconY, iconX;
		public float imageOffsetX, imageOffsetY;
		public float paddingX, paddingY;
		public int textSize;
		public Typeface typeface;
		private final RectF bounds = new RectF();
		public Paint backgroundPaint;
		public int cornerRadius, extraSpace;
	}
}

/*
 * Shows two equal-width labels side by side, copy on the left and move on the right, acting as a
 * two-way selector whose state is the selected flag of the labels. A shared click listener selects
 * the tapped label and deselects the other, and isCopySelected reads the result. Each label gets a
 * state-list background: a filled rounded shape when selected and a stroked outline otherwise,
 * with only the outer corners rounded. Measuring sizes both labels to the larger one, and layout
 * centers the pair.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.util.UiUtils;

/**
 * Two labels which can be used to switch between copying and moving.
 */
public class CopyMoveToggle extends ViewGroup
{
	private final TextView copyView, moveView;
	private final int horizontalPadding, verticalPadding, textSize;
	private final float[] leftRadii, rightRadii;
	private final ColorStateList textColors;

	/**
	 * After any click exactly one label is selected; a click on any view other than copyView
	 * counts as move.
	 */
	private final View.OnClickListener selectionListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			if( v == copyView )
			{
				copyView.setSelected( true );
				moveView.setSelected( false );
			}
			else
			{
				copyView.setSelected( false );
				moveView.setSelected( true );
			}
		}
	};

	public CopyMoveToggle( Context context )
	{
		super( context );
		final int radius = UiUtils.dpToPx( 8 );
		// Radii follow Path order: top-left, top-right, bottom-right, bottom-left, two values
		// each. The left label therefore rounds only its left corners and the right label only its
		// right corners.
		leftRadii = new float[]{ radius, radius, 0, 0, 0, 0, radius, radius };
		rightRadii = new float[]{ 0, 0, radius, radius, radius, radius, 0, 0 };
		textSize = getResources().getDimensionPixelSize( R.dimen.actionbar_title_txt_size );
		horizontalPadding = UiUtils.dpToPx( 8 );
		verticalPadding = UiUtils.dpToPx( 3 );
		// Selected labels get white text; every other state falls through to the wild card and
		// gets translucent white.
		textColors = new ColorStateList( new int[][]{ new int[]{ android.R.attr.state_selected }, StateSet.WILD_CARD },
				new int[]{ Color.WHITE, 0x59FFFFFF } );

		copyView = createLabel( R.string.COPY, true );
		moveView = createLabel( R.string.MOVE, false );

		// Move is selected by default
		copyView.setSelected( false );
		moveView.setSelected( true );

		addView( copyView );
		addView( moveView );
	}

	public boolean isCopySelected()
	{
		return copyView.isSelected();
	}

	private TextView createLabel( int strRes, boolean left )
	{
		TextView button = UiUtils.createTextView( getContext(), textSize, getResources().getString( strRes ),
				Gravity.CENTER );
		button.setPadding( horizontalPadding, verticalPadding, horizontalPadding, verticalPadding );
		button.setTextColor( textColors );
		button.setOnClickListener( selectionListener );
		StateListDrawable background = new StateListDrawable();
		// The selected entry must come before the wild card, because StateListDrawable uses the
		// first entry that matches.
		background.addState( new int[]{ android.R.attr.state_selected }, createBackground( left, true ) );
		background.addState( StateSet.WILD_CARD, createBackground( left, false ) );
		button.setBackgroundDrawable( background );
		return button;
	}

	/**
	 * Rounded rectangle with per-corner radii, inset so that a stroke is not clipped at the view
	 * edges; the horizontal inset shifts the rectangle toward the side where the two labels meet.
	 */
	private static class RoundedRectShape extends RectShape
	{
		private final boolean leftSide;
		private final float[] radii;
		private final float inset;
		private final Path path = new Path();

		public RoundedRectShape( boolean leftSide, float[] radii, float inset )
		{
			this.leftSide = leftSide;
			this.radii = radii;
			this.inset = inset;
		}

		@Override
		public void draw( Canvas canvas, Paint paint )
		{
			canvas.drawPath( path, paint );
		}

		@Override
		protected void onResize( float width, float height )
		{
			super.onResize( width, height );
			RectF r = rect();
			path.reset();
			if( leftSide )
				r.set( r.left + inset, r.top + inset, r.right + inset, r.bottom - inset );
			else
				r.set( r.left - inset, r.top + inset, r.right - inset, r.bottom - inset );
			// The path is rebuilt on each resize and only replayed in draw.
			path.addRoundRect( r, radii, Path.Direction.CW );
		}
	}

	private Drawable createBackground( boolean left, boolean selected )
	{
		ShapeDrawable drawable = new ShapeDrawable();
		Paint paint = drawable.getPaint();
		paint.setColor( 0x59FFFFFF );
		int inset;
		if( selected )
		{
			paint.setStyle( Paint.Style.FILL );
			inset = 0;
		}
		else
		{
			paint.setStyle( Paint.Style.STROKE );
			paint.setStrokeWidth( UiUtils.dpToPx( 2 ) );
			// A stroke is centered on the path, so the inset is half its width, rounded; e.g. a
			// 6px stroke gives (int)(3 + 0.5) = 3.
			inset = ( int ) ( paint.getStrokeWidth() / 2.0F + 0.5F );
		}

		drawable.setShape( new RoundedRectShape( left, left ? leftRadii : rightRadii, inset ) );
		// Same padding as the labels, so setting this background keeps the text placement
		// unchanged.
		drawable.setPadding( horizontalPadding, verticalPadding, horizontalPadding, verticalPadding );
		return drawable;
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int widthSize = MeasureSpec.getSize( widthMeasureSpec );
		int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		int widthSpec = MeasureSpec.AT_MOST;

		// First pass lets each label take its natural size within the available space.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec( widthSize, widthSpec );
		heightMeasureSpec = MeasureSpec.makeMeasureSpec( MeasureSpec.getSize( heightMeasureSpec ), MeasureSpec.AT_MOST );
		copyView.measure( widthMeasureSpec, heightMeasureSpec );
		moveView.measure( widthMeasureSpec, heightMeasureSpec );

		// Measure again
		widthMeasureSpec = MeasureSpec.makeMeasureSpec( Math.max( copyView.getMeasuredWidth(), moveView.getMeasuredWidth() ),
				MeasureSpec.EXACTLY );
		// Second pass forces both labels to the larger width and height so the halves match; e.g.
		// 90x40 and 110x40 both become 110x40 and the toggle is 220 wide.
		int maxHeight = Math.max( copyView.getMeasuredHeight(), moveView.getMeasuredHeight() );
		heightMeasureSpec = MeasureSpec.makeMeasureSpec( maxHeight, MeasureSpec.EXACTLY );
		copyView.measure( widthMeasureSpec, heightMeasureSpec );
		moveView.measure( widthMeasureSpec, heightMeasureSpec );

		setMeasuredDimension( copyView.getMeasuredWidth() + moveView.getMeasuredWidth(), maxHeight );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		int buttonWidth = copyView.getMeasuredWidth();
		int buttonHeight = copyView.getMeasuredHeight();
		int buttonTop = ( int ) ( ( b - t - buttonHeight ) / 2.0F + 0.5F );
		int buttonBottom = buttonTop + buttonHeight;
		// Centers the pair horizontally and vertically in the given bounds, rounded to the nearest
		// pixel.
		int left = ( int ) ( ( r - l - buttonWidth * 2 ) / 2.0F + 0.5F );
		copyView.layout( left, buttonTop, left + buttonWidth, buttonBottom );
		// The move label starts where the copy label ends.
		moveView.layout( copyView.getRight(), buttonTop, buttonWidth + copyView.getRight(), buttonBottom );
	}
}

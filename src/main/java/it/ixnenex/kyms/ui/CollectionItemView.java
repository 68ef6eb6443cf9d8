/*
 * Shows one folder as a grid cell: a rounded thumbnail, the folder name centered below it, and
 * delete and edit buttons that appear only in edit mode. set() binds the Folder. Thumbnails arrive
 * through setThumb or setThumbAnimated and are passed to the RoundedThumbnailView. Both buttons
 * share one click listener, which reports the currently bound Folder to the
 * CollectionActionListener. onMeasure sizes the children and the cell height, and onLayout insets
 * the thumbnail by half a button height so the buttons straddle its top-left and bottom-right
 * corners. The pressed state goes only to the thumbnail so that its border lights up.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.Folder;

public class CollectionItemView extends ViewGroup implements ThumbnailReceiver {

	/**
	 * Sizing and colour shared by cells; this view reads only thumbSize, for measure and layout,
	 * and emptyColor, for the thumbnail fill shown before a bitmap arrives.
	 */
	public static class ItemMetrics {

		public int minWidth;

		public int maxWidth;

		public int thumbSize;

		public int emptyColor;
	}

	public static interface CollectionActionListener {
		void onDelete(Folder col);

		void onEdit(Folder col);
	}

	private final RoundedThumbnailView thumbView;

	private final TextView label;

	private final PressableImageView deleteButton;

	private final PressableImageView editButton;

	private final CollectionActionListener callback;

	private final ItemMetrics metrics;

	/**
	 * One listener serves both buttons and tells them apart by the IDs set in the constructor; it
	 * passes whatever Folder set() bound most recently, which is null if set() was never called.
	 */
	private final View.OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.collection_delete_id) {
				CollectionItemView.this.callback.onDelete(CollectionItemView.this.collection);
			} else
			if (v.getId() == R.id.collection_edit_id) {
				CollectionItemView.this.callback.onEdit(CollectionItemView.this.collection);
			}
		}
	};

	/**
	 * The Folder handed to the callback, replaced on every rebind by set().
	 */
	private Folder collection;

	/**
	 * Starts false, which matches both buttons starting GONE; setEditMode relies on this to skip
	 * calls that change nothing.
	 */
	private boolean editMode;

	public CollectionItemView(Context context, CollectionActionListener cb, ItemMetrics metrics) {
		super(context);

		this.metrics = metrics;

		this.callback = cb;

		Resources res = getResources();

		this.thumbView = new RoundedThumbnailView(context);
		this.thumbView.setEmptyColor(metrics.emptyColor);
		addView(this.thumbView);

		this.label = new RobotoTextView(context);
		this.label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, res
				.getDimensionPixelSize(R.dimen.txt_medium_fixed));
		this.label.setTextColor(res.getColor(R.color.default_text));
		this.label.setMaxLines(1);
		this.label.setSingleLine(true);
		this.label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		addView(this.label);

		this.deleteButton = new PressableImageView(context, ImageView.ScaleType.CENTER);
		this.deleteButton.setId(R.id.collection_delete_id);
		this.deleteButton.setImageResource(R.drawable.ic_action_delete_collection_24dp);
		this.deleteButton.setOnClickListener(this.clickListener);
		this.deleteButton.setVisibility(GONE);
		addView(this.deleteButton);

		this.editButton = new PressableImageView(context, ImageView.ScaleType.CENTER);
		this.editButton.setId(R.id.collection_edit_id);
		this.editButton.setImageResource(R.drawable.ic_action_edit_collection_24dp);
		this.editButton.setOnClickListener(this.clickListener);
		this.editButton.setVisibility(GONE);
		addView(editButton);

		// Before Jelly Bean the thumbnail's pressed state is driven by hand: it is set on
		// ACTION_DOWN and cleared once the pointer leaves the cell. The listener returns false so
		// normal touch and click handling still run.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			setOnTouchListener(new OnTouchListener() {
				private final Rect hitRect = new Rect();

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (isEnabled()) {
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								CollectionItemView.this.thumbView.setPressed(true);
								break;
							default:
								// release the press once the touch leaves our hit rect
								getHitRect(this.hitRect);
								// getHitRect is in parent coordinates while event coordinates are
								// local, so the event point is shifted by this view's position
								// before the test.
								if (!hitRect.contains(Math.round(getX() + event.getX()),
										Math.round(getY() + event.getY()))) {
									CollectionItemView.this.thumbView.setPressed(false);
								}
								break;
						}
					}
					return false;
				}
			});
		}
	}

	/**
	 * Replaces the default forwarding to every child, so only the thumbnail, not the label or
	 * buttons, shows the pressed state.
	 */
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		// we need to keep things synced
		this.thumbView.setPressed(pressed);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: thumbSize 200 and a button 48 high give a thumbnail at (24,24)-(224,224); the
		// delete button at (0,0)-(48,48) is centered on its top-left corner, and the edit button
		// at (200,200) is centered on its bottom-right corner.
		int s = this.metrics.thumbSize, borderOffset = this.deleteButton.getMeasuredHeight() / 2;

		// the thumbnail is offset by half the button height, the label is
		// centered horizontally right below it

		this.thumbView
				.layout(borderOffset, borderOffset, borderOffset + s, borderOffset + s);
		// Centers the label across the whole cell width, which includes the button overhang, and
		// places it directly under the thumbnail.
		int x = ((r - l) - this.label.getMeasuredWidth()) / 2;
		this.label.layout(x, this.thumbView.getBottom(),
				x + this.label.getMeasuredWidth(), this.thumbView.getBottom()
						+ this.label.getMeasuredHeight());

		if (this.deleteButton.getVisibility() != View.GONE)
			this.deleteButton.layout(0, 0, 0 + this.deleteButton.getMeasuredWidth(), 0
					+ this.deleteButton.getMeasuredHeight());
		if (this.editButton.getVisibility() != View.GONE)
			this.editButton.layout(s, s, s + this.editButton.getMeasuredWidth(), s
					+ this.editButton.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is whatever size the spec gives, in any mode. The height is thumbSize plus the
		// label plus one full button height (half above, half below). The buttons are measured
		// even when GONE, so the cell height stays the same whether or not edit mode is on.
		int w = MeasureSpec.getSize(widthMeasureSpec);

		// we'll need some measuring
		this.label.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int wSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), hSpec = wSpec;
		this.deleteButton.measure(wSpec, hSpec);
		this.editButton.measure(wSpec, hSpec);

		// we compute our own size
		setMeasuredDimension(w, this.metrics.thumbSize + this.label.getMeasuredHeight()
				+ this.deleteButton.getMeasuredHeight());
	}

	/**
	 * Rebinds only when the folder object or its name changed, so an unchanged cell is not re-laid
	 * out. A null col throws when col.name is read.
	 */
	public void set(Folder col) {
		if (this.collection != col || !(col.name.equals(label.getText()))) {
			this.collection = col;
			this.label.setText(col.name);
		}
	}

	/**
	 * Shows or hides both buttons together; since they are measured either way, toggling does not
	 * change the cell height.
	 */
	public void setEditMode(boolean on) {
		if (this.editMode != on) {
			if (on) {
				this.deleteButton.setVisibility(VISIBLE);
				this.editButton.setVisibility(VISIBLE);
			} else {
				this.deleteButton.setVisibility(GONE);
				this.editButton.setVisibility(GONE);
			}
			this.editMode = on;
		}
	}

	/**
	 * Always asks for a cross-fade; RoundedThumbnailView drops the fade when no bitmap was showing
	 * yet.
	 */
	@Override
	public void setThumb(Bitmap thumb) {
		this.thumbView.setBitmap(thumb, true);
	}

	/**
	 * Thumbnails for this view come through setThumb, so the position-based delivery is ignored.
	 */
	@Override
	public void onThumbLoaded(int pos, Bitmap thumb) {
		// we do nothing because we override setThumb()
	}

	/**
	 * Lets the caller skip the cross-fade, for example when a recycled cell should switch its
	 * image at once.
	 */
	public void setThumbAnimated(Bitmap bmp, boolean animated) {
		this.thumbView.setBitmap(bmp, animated);
	}
}

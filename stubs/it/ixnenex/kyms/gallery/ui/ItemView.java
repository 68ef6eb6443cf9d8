// Stands in for the absent GL gallery engine's photo view: one bitmap fitted and rotated into the root view, swiped or tapped.
package it.ixnenex.kyms.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class ItemView {
	public interface Listener {
		/** direction 1 = next item, -1 = previous item */
		void onSwipe(int direction);

		void onSingleTap();
	}

	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Listener listener;
	private View root;
	private Bitmap bitmap;
	private int rotation;
	private int width;
	private int height;
	private float downX, downY;

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public void setBitmap(Bitmap bitmap, int rotation) {
		this.bitmap = bitmap;
		setRotation(rotation);
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
		updateMatrix();
		if (root != null) root.invalidate();
	}

	void attach(View root) {
		this.root = root;
		setSize(root.getWidth(), root.getHeight());
	}

	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		updateMatrix();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** Maps the bitmap onto this view: centred, rotated, scaled to fit. */
	public Matrix getTransformMatrix() {
		return matrix;
	}

	private void updateMatrix() {
		matrix.reset();
		if (bitmap == null || width == 0 || height == 0) return;
		boolean swap = rotation % 180 != 0;
		float bw = swap ? bitmap.getHeight() : bitmap.getWidth();
		float bh = swap ? bitmap.getWidth() : bitmap.getHeight();
		float scale = Math.min(width / bw, height / bh);
		matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
		matrix.postRotate(rotation);
		matrix.postScale(scale, scale);
		matrix.postTranslate(width / 2f, height / 2f);
	}

	void draw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		if (bitmap != null && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, matrix, paint);
		}
	}

	/** A horizontal drag over a sixth of the width turns the page; a touch that stays within the slop is a tap. */
	boolean onTouch(MotionEvent event, int touchSlop) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (listener == null) break;
				if (Math.abs(dx) > width / 6f && Math.abs(dx) > Math.abs(dy)) {
					listener.onSwipe(dx < 0 ? 1 : -1);
				} else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
					listener.onSingleTap();
				}
				break;
		}
		return true;
	}
}

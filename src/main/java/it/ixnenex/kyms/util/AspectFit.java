package it.ixnenex.kyms.util;

import android.graphics.Matrix;

/**
 * Matrices that scale a bitmap to a view, centred.
 */
public class AspectFit {

	/**
	 * Sets the matrix so the bitmap fills the view, cropping what overflows.
	 */
	public static void fitMatrix(Matrix matrix, int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight) {
		matrix.reset();
		fitMatrixWithScale(matrix, bitmapWidth, bitmapHeight, viewWidth, viewHeight, true);
	}

	/**
	 * Appends to the matrix the scale and centring of a bitmapWidth x bitmapHeight image into the
	 * view: filling it when crop is true, else fitting inside it.
	 */
	public static void fitMatrixWithScale(Matrix matrix, int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight, boolean crop) {
		float sx = viewWidth / (float) bitmapWidth;
		float sy = viewHeight / (float) bitmapHeight;
		float scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - bitmapWidth * scale) / 2f, (viewHeight - bitmapHeight * scale) / 2f);
	}
}

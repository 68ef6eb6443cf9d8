package it.ixnenex.kyms.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Scales and rotates bitmaps, drawing into a given bitmap when it has the target size.
 */
public class BitmapScaler {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final Matrix matrix = new Matrix();

	/**
	 * Scales the bitmap by ratio.
	 */
	public Bitmap scale(Bitmap src, Bitmap dst, float ratio, boolean recycleSrc) {
		int width = Math.max(1, Math.round(src.getWidth() * ratio));
		int height = Math.max(1, Math.round(src.getHeight() * ratio));
		matrix.setScale(width / (float) src.getWidth(), height / (float) src.getHeight());
		return draw(src, dst, width, height, recycleSrc);
	}

	/**
	 * Rotates the bitmap by degrees and scales it to width x height, filling it (crop true) or
	 * fitting inside it, centred.
	 */
	public Bitmap scale(Bitmap src, Bitmap dst, int width, int height, int degrees, boolean crop, boolean recycleSrc) {
		boolean turned = degrees % 180 != 0;
		int rw = turned ? src.getHeight() : src.getWidth();
		int rh = turned ? src.getWidth() : src.getHeight();
		rotate(src, degrees, rw, rh);
		AspectFit.fitMatrixWithScale(matrix, rw, rh, width, height, crop);
		return draw(src, dst, width, height, recycleSrc);
	}

	/**
	 * Scales the bitmap by ratio, then rotates it by degrees.
	 */
	public Bitmap scale(Bitmap src, float ratio, int degrees, boolean recycleSrc) {
		boolean turned = degrees % 180 != 0;
		int rw = turned ? src.getHeight() : src.getWidth();
		int rh = turned ? src.getWidth() : src.getHeight();
		int width = Math.max(1, Math.round(rw * ratio));
		int height = Math.max(1, Math.round(rh * ratio));
		rotate(src, degrees, rw, rh);
		matrix.postScale(width / (float) rw, height / (float) rh);
		return draw(src, null, width, height, recycleSrc);
	}

	private void rotate(Bitmap src, int degrees, int rw, int rh) {
		matrix.setRotate(degrees, src.getWidth() / 2f, src.getHeight() / 2f);
		matrix.postTranslate((rw - src.getWidth()) / 2f, (rh - src.getHeight()) / 2f);
	}

	private Bitmap draw(Bitmap src, Bitmap dst, int width, int height, boolean recycleSrc) {
		Bitmap out = dst;
		if (out == null || out.getWidth() != width || out.getHeight() != height || !out.isMutable()) {
			out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			out.eraseColor(Color.TRANSPARENT);
		}
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(src, matrix, paint);
		if (recycleSrc && src != out) {
			src.recycle();
		}
		return out;
	}
}

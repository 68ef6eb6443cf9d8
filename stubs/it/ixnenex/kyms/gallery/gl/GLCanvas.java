// Stands in for the absent GL gallery engine's canvas (transition drawing); nothing renders through it without GL.
package it.ixnenex.kyms.gallery.gl;

import android.graphics.Matrix;

public interface GLCanvas {
	void save();

	void restore();

	void setAlpha(float alpha);

	void translate(float x, float y);

	void scale(float sx, float sy, float sz);

	void multiplyMatrix(Matrix matrix);
}

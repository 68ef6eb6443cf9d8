// Stands in for the absent GL gallery engine's common checks and math.
package it.ixnenex.kyms.gallery.common;

public class MathUtils {
	public static <T> T checkNotNull(T object) {
		if (object == null) throw new NullPointerException();
		return object;
	}

	public static void assertTrue(boolean cond) {
		if (!cond) throw new AssertionError();
	}

	/** Smallest n with 2^n >= value. */
	public static int ceilLog2(float value) {
		int i;
		for (i = 0; i < 31; i++) {
			if ((1 << i) >= value) break;
		}
		return i;
	}

	public static float clamp(float x, float min, float max) {
		return x > max ? max : (x < min ? min : x);
	}
}

// Stands in for the absent GL gallery engine's utility class (clamping and quiet closing).
package it.ixnenex.kyms.gallery.util;

import java.io.Closeable;

import it.ixnenex.kyms.util.Closer;

public class MathUtils {
	public static float clamp(float x, float min, float max) {
		return it.ixnenex.kyms.gallery.common.MathUtils.clamp(x, min, max);
	}

	public static void closeQuietly(Closeable c) {
		Closer.closeQuietly(c);
	}

	public static void close(Closeable c) {
		closeQuietly(c);
	}
}

// Stands in for the absent GL gallery engine's utility class (clamping and quiet closing).
package it.ixnenex.kyms.gallery.util;

import java.io.Closeable;
import java.io.IOException;

public class MathUtils {
	public static float clamp(float x, float min, float max) {
		return x > max ? max : (x < min ? min : x);
	}

	public static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}

	public static void close(Closeable c) {
		closeQuietly(c);
	}
}

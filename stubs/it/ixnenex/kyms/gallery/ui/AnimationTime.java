// Stands in for the absent GL gallery engine's frame clock: the uptime clock in milliseconds.
package it.ixnenex.kyms.gallery.ui;

import android.os.SystemClock;

public class AnimationTime {
	public static long get() {
		return SystemClock.uptimeMillis();
	}
}

package it.ixnenex.kyms.util;

/**
 * Display unit conversions.
 */
public class DisplayUtils {
	public static int dpToPx(int dp) {
		return UiUtils.dpToPx(dp);
	}
}

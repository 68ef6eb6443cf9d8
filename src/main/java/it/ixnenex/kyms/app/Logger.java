package it.ixnenex.kyms.app;

import android.util.Log;

/**
 * Debug log of the app.
 */
public class Logger {
	private static final String TAG = "Kyms";

	public static void log(String message) {
		Log.d(TAG, message);
	}
}

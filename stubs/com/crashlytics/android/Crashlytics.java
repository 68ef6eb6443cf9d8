// Stand-in for Crashlytics (crash-report SDK, not served): non-fatal reports go to the device log only.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		if (Fabric.getKit(Crashlytics.class) != null) {
			Log.w(TAG, "non-fatal", throwable);
		}
	}
}

/*
 * Copies package and build facts into static fields. init must run before anything reads them;
 * until then they hold null or 0.
 */
package it.ixnenex.kyms.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Version and device facts, read once at start, for support mails and the sync service name.
 */
public class AppInfo {
	public static int versionCode;
	public static String versionName;
	public static String appName;
	public static String androidVersion;
	public static String manufacturer;
	public static String model;

	public static void init(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// When the package lookup fails, versionName is empty and versionCode keeps its
			// previous value, 0 if never set.
			versionName = "";
		}
		appName = context.getApplicationInfo().loadLabel(pm).toString();
		androidVersion = Build.VERSION.RELEASE;
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
	}
}

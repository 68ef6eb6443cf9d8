/*
 * Keeps the device CPU awake around a started background service. start acquires a shared partial
 * wake lock before starting the service, and stop releases it before stopping the service. The
 * lock is created lazily once and is not reference counted, so repeated start calls hold it a
 * single time and one stop releases it. The service does not support binding.
 */
package it.ixnenex.kyms.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

public class BatchService extends Service {
    private static volatile PowerManager.WakeLock wakeLock = null;

    public static void start(Context context) {
        context = context.getApplicationContext();
        acquireWakeLock(context);
        context.startService(new Intent(context, BatchService.class));
    }

    public static void stop(Context context) {
        context = context.getApplicationContext();
        releaseWakeLock(context);
        context.stopService(new Intent(context, BatchService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Synchronized so concurrent first calls create only one lock; once it exists, later calls do
     * not use the context.
     */
    private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BatchService");
            wakeLock.setReferenceCounted(false);
        }
        return wakeLock;
    }

    private static void acquireWakeLock(Context context) {
        PowerManager.WakeLock wl = getWakeLock(context.getApplicationContext());
        // The isHeld check together with the non-reference-counted mode makes a second acquire or
        // release a no-op.
        if (!wl.isHeld()) {
            wl.acquire();
        }
    }

    private static void releaseWakeLock(Context context) {
        PowerManager.WakeLock wl = getWakeLock(context.getApplicationContext());
        if (wl.isHeld()) {
            wl.release();
        }
    }

}

/*
 * Turns the system's screen-off and screen-on broadcasts into inactive and active callbacks for
 * one listener. start() registers a receiver on the activity for both actions and stop()
 * unregisters it; the started flag makes repeated calls harmless.
 */
package it.ixnenex.kyms.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Reports the screen going off (inactive) and on again (active) while started.
 */
public class InactivityMonitor {

	public interface InactivityListener {
		void onInactive();

		void onActive();
	}

	private final MainActivity activity;
	private InactivityListener listener;
	private boolean started;

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before setListener, or after the listener is set to null, are
			// dropped.
			if (listener == null) {
				return;
			}
			// Any action other than screen-off counts as active; the filter admits only screen-on
			// besides it.
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				listener.onInactive();
			} else {
				listener.onActive();
			}
		}
	};

	public InactivityMonitor(MainActivity activity) {
		this.activity = activity;
	}

	public void setListener(InactivityListener listener) {
		this.listener = listener;
	}

	public void start() {
		if (!started) {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			activity.registerReceiver(screenReceiver, filter);
			started = true;
		}
	}

	public void stop() {
		// Unregistering only after a matching start() avoids unregistering a receiver that was
		// never registered.
		if (started) {
			activity.unregisterReceiver(screenReceiver);
			started = false;
		}
	}
}

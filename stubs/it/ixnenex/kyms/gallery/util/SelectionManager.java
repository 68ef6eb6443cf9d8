// Stands in for the absent GL gallery engine's selection manager; the non-GL viewer selects nothing, so only the load callback does work.
package it.ixnenex.kyms.gallery.util;

public class SelectionManager {

	public void clear() {
	}

	public interface DecodeCancelListener {
		void cancel();
	}

	/**
	 * Lets a running decode be cancelled; the listener set last is told.
	 */
	public static class LoadCallback {
		private boolean cancelled;
		private DecodeCancelListener listener;

		public synchronized boolean isCancelled() {
			return cancelled;
		}

		public synchronized void setCancelListener(DecodeCancelListener listener) {
			this.listener = listener;
		}

		public void cancel() {
			DecodeCancelListener l;
			synchronized (this) {
				cancelled = true;
				l = listener;
			}
			if (l != null) l.cancel();
		}
	}
}

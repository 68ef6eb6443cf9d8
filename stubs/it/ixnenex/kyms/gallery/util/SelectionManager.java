// Stands in for the absent GL gallery engine's selection manager; the non-GL viewer selects nothing and cancels no decode.
package it.ixnenex.kyms.gallery.util;

public class SelectionManager {

	public void clear() {
	}

	public interface DecodeCancelListener {
		void cancel();
	}

	/**
	 * The callback a decode polls; nothing in the non-GL viewer cancels a decode.
	 */
	public static class LoadCallback {
		public boolean isCancelled() {
			return false;
		}

		public void setCancelListener(DecodeCancelListener listener) {
		}
	}
}

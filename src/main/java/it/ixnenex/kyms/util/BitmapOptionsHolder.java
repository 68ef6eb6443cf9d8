package it.ixnenex.kyms.util;

import android.graphics.BitmapFactory;

/**
 * Cancels the decode running with the held options when its signal is cancelled.
 */
public class BitmapOptionsHolder implements CancelSignal.CancelListener {
	private final BitmapFactory.Options options;

	public BitmapOptionsHolder(BitmapFactory.Options options) {
		this.options = options;
	}

	@Override
	public void onCancel() {
		options.requestCancelDecode();
	}
}

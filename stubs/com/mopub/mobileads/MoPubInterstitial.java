// Stand-in for MoPub's interstitial (ads SDK, not served): fetches nothing, so every load ends unfilled.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class MoPubInterstitial {

	public interface InterstitialAdListener {
		void onInterstitialLoaded(MoPubInterstitial interstitial);

		void onInterstitialFailed(MoPubInterstitial interstitial);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private InterstitialAdListener listener;

	public MoPubInterstitial(Activity activity) {
	}

	public void setInterstitialAdListener(InterstitialAdListener listener) {
		this.listener = listener;
	}

	public void load() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onInterstitialFailed(MoPubInterstitial.this);
				}
			}
		});
	}

	public boolean isReady() {
		return false;
	}

	/**
	 * Fixed false in this stub, whereas the MoPub SDK's show displays a loaded interstitial and
	 * returns true.
	 */
	public boolean show() {
		return false;
	}

	public void destroy() {
		listener = null;
	}
}

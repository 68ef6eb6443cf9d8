// Stand-in for MoPub's banner view (ads SDK, not served): a plain placeholder view; fetches nothing.
// Like the SDK, it refreshes every minute and reports each load.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MoPubView extends FrameLayout {

	public interface BannerAdListener {
		void onBannerLoaded(MoPubView banner);
	}

	private static final long REFRESH_INTERVAL = 60 * 1000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private BannerAdListener listener;
	private TextView placeholder;

	public MoPubView(Context context) {
		super(context);
		setBackgroundColor(Color.DKGRAY);
	}

	public void setBannerAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the placeholder in place of an ad and reports it loaded, then again on each refresh.
	 */
	public void loadAd() {
		if (placeholder == null) {
			placeholder = new TextView(getContext());
			placeholder.setText("Ad");
			placeholder.setTextColor(Color.WHITE);
			placeholder.setGravity(Gravity.CENTER);
			addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		handler.removeCallbacks(refresh);
		handler.post(refresh);
	}

	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if (listener != null) {
				listener.onBannerLoaded(MoPubView.this);
				handler.postDelayed(this, REFRESH_INTERVAL);
			}
		}
	};

	public void destroy() {
		listener = null;
		handler.removeCallbacks(refresh);
		removeAllViews();
		placeholder = null;
	}
}

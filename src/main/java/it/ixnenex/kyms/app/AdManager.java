package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.util.UiUtils;

/**
 * Ads for unpaid users: a banner along the bottom of the activity, which a screen may also take
 * into its own window, and interstitials no closer together than INTERSTITIAL_INTERVAL.
 */
public class AdManager implements MoPubView.BannerAdListener, MoPubInterstitial.InterstitialAdListener {

	public interface AdListener {
		void onBannerLoaded(MoPubView banner);

		void onInterstitialReady();
	}

	private static final long INTERSTITIAL_INTERVAL = 5 * 60 * 1000;

	private final MainActivity activity;
	private MoPubView banner;
	private MoPubInterstitial interstitial;
	private boolean interstitialLoading;

	public AdManager(MainActivity activity) {
		this.activity = activity;
	}

	public void loadBanner() {
		if (banner == null) {
			banner = new MoPubView(activity);
			banner.setBannerAdListener(this);
		}
		banner.loadAd();
	}

	@Override
	public void onBannerLoaded(MoPubView view) {
		activity.onBannerLoaded(view);
	}

	/**
	 * Slides the banner in at the bottom of the activity. A banner taken by getBannerView stays
	 * where its screen put it.
	 */
	public void showBanner() {
		if (banner == null) {
			return;
		}
		if (banner.getParent() == null) {
			int height = UiUtils.getBottomBarDp();
			ViewGroup root = (ViewGroup) activity.findViewById(R.id.root);
			root.addView(banner, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
			banner.setTranslationY(height);
			banner.animate().setListener(null).setDuration(200).translationY(0);
		}
		banner.setVisibility(View.VISIBLE);
	}

	/**
	 * Slides the banner out of the activity layout, then runs onHidden (which may be null).
	 */
	public void hideBanner(final Runnable onHidden) {
		if (banner == null || !(banner.getParent() instanceof ViewGroup)) {
			if (onHidden != null) {
				onHidden.run();
			}
			return;
		}
		final MoPubView view = banner;
		view.animate().setDuration(200).translationY(view.getHeight())
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						view.animate().setListener(null);
						detach(view);
						if (onHidden != null) {
							onHidden.run();
						}
					}
				});
	}

	/**
	 * Hands the banner to a screen that shows it in a window of its own, so it leaves the
	 * activity layout first.
	 */
	public View getBannerView() {
		if (banner.getParent() instanceof ViewGroup) {
			banner.animate().cancel();
			detach(banner);
		}
		return banner;
	}

	public void loadInterstitial() {
		if (interstitial == null) {
			interstitial = new MoPubInterstitial(activity);
			interstitial.setInterstitialAdListener(this);
		}
		if (!interstitialLoading && !interstitial.isReady()) {
			interstitialLoading = true;
			interstitial.load();
		}
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial ad) {
		interstitialLoading = false;
		activity.onInterstitialReady();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial ad) {
		interstitialLoading = false;
	}

	/**
	 * Shows a loaded interstitial unless the last one was shown less than INTERSTITIAL_INTERVAL
	 * ago.
	 */
	public void showInterstitial() {
		long now = System.currentTimeMillis();
		if (interstitial != null && interstitial.isReady()
				&& now - SettingsManager.getInstance().getInterstitialLastShowTime() >= INTERSTITIAL_INTERVAL
				&& interstitial.show()) {
			SettingsManager.getInstance().setInterstitialLastShowTime(now);
		}
	}

	private static void detach(View view) {
		if (view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}

	public void destroy() {
		if (banner != null) {
			banner.animate().cancel();
			detach(banner);
			banner.destroy();
			banner = null;
		}
		if (interstitial != null) {
			interstitial.destroy();
			interstitial = null;
		}
	}
}

/*
 * Checks licence status and ads in MainActivity. Status 1 is the unpaid state, which keeps an ad
 * manager and adds a banner view to the root layout; status 0 is the paid state, which has no ad
 * manager. The status and the ads settle only after activity setup, so the tests poll with
 * runUntil.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.mopub.mobileads.MoPubView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreLicenceTest {

	@Before
	public void setUp() {
		freshApp();
	}

	@After
	public void tearDown() {
		resetStatics();
	}

	@Test
	public void startsUnpaidWithAdsAndNothingActivatesWithoutTheStore() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntil(() -> ActivationChecker.getLicenseStatus() == 1 && activity.getAdManager() != null, 5000);
		// The first run is unlocked, so the loaded banner shows at the bottom of the activity.
		runUntil(() -> showsBanner(activity), 5000);
		assertTrue(activity.getAdManager().getBannerView() instanceof MoPubView);

		// Without a store response, tryActivate refuses both a null intent with RESULT_OK and an
		// empty cancelled intent, and refreshLicense leaves the status at 1.
		assertFalse(ActivationChecker.tryActivate(activity, Activity.RESULT_OK, null));
		assertFalse(ActivationChecker.tryActivate(activity, Activity.RESULT_CANCELED, new Intent()));
		ActivationChecker.refreshLicense(activity, 7);
		idle(1000);
		assertEquals(1, ActivationChecker.getLicenseStatus());
		assertNotNull(activity.getAdManager());
	}

	@Test
	public void bannerShowsOnceAStartThatBeginsLockedIsUnlocked() {
		closeApp(setupVault("1234", null, "hint"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		unlock("1234");
		// The banner reports each refresh; the first one after the unlock shows it.
		idle(60 * 1000);
		assertTrue(showsBanner(activity));
		openFromHome(activity, it.ixnenex.kyms.R.id.btn_home_archive, ArchiveFragment.class);
		assertTrue(showsBanner(activity));
	}

	/**
	 * Only direct children of root are scanned, so a banner nested deeper would not be found.
	 */
	private static boolean showsBanner(MainActivity activity) {
		android.view.ViewGroup root = (android.view.ViewGroup) activity.findViewById(it.ixnenex.kyms.R.id.root);
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof MoPubView) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aPaidStatusStopsTheAds() {
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntil(() -> first.getAdManager() != null, 5000);
		// Test-only: store the paid status the way a verified purchase does.
		first.sas(0);

		// A second activity reads the stored paid status, settles on 0 and ends up with no ad
		// manager.
		final MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		runUntil(() -> ActivationChecker.getLicenseStatus() == 0, 5000);
		idle(1000);
		assertNull(second.getAdManager());
	}
}

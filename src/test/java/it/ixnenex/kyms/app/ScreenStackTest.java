/*
 * Robolectric tests of MainActivity's screen stack. Each Screen has a parent and a top child, has
 * an outer view in the container, and is hidden or resumed as screens are pushed and popped. The
 * tests cover the stack and visibility surviving activity recreation, and a download broadcast
 * putting the downloads screen directly above home. They also cover a browser screen that was left
 * being cached on HomeState and reused, and locking the vault dismissing a screen's dialog while
 * keeping the screen.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import it.ixnenex.kyms.R;

@RunWith(RobolectricTestRunner.class)
public class ScreenStackTest {

	@After
	public void tearDown() {
		resetStatics();
	}

	@Test
	public void screenStackSurvivesRecreationAndBackStillWorks() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		// Settings is pushed over home before recreating, so there is a two-level stack to
		// restore.
		openFromHome(controller.get(), R.id.btn_home_settings, SettingsState.class);

		controller.recreate();
		final MainActivity activity = controller.get();
		idle(500);

		Screen root = activity.getCurrentScreen();
		assertTrue(root instanceof HomeState);
		Screen settings = root.getTopChild();
		assertTrue(settings instanceof SettingsState);
		assertSame(root, settings.parent);
		// Only the restored screens are in the container, the covered home screen hidden.
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
		// The container holds home and settings. The covered home view is INVISIBLE rather than
		// GONE.
		assertEquals(2, container.getChildCount());
		assertEquals(View.INVISIBLE, root.getOuterView().getVisibility());
		assertFalse(settings.isHidden());
		assertTrue(settings.isResumed());
		assertNotNull(activity.findViewById(R.id.change_pin));

		activity.onBackPressed();
		waitForTop(activity, HomeState.class);
		// After back, only home's view is left in the container, and it is visible and resumed
		// again.
		assertEquals(1, container.getChildCount());
		assertEquals(View.VISIBLE, root.getOuterView().getVisibility());
		assertTrue(root.isResumed());
		// The restored home screen opens its screens again.
		openFromHome(activity, R.id.btn_home_settings, SettingsState.class);
	}

	@Test
	public void downloadNotificationOpensDownloadsDirectlyOverHome() {
		final MainActivity activity = setupVault("1234", null, "my hint").get();
		openFromHome(activity, R.id.btn_home_archive, ArchiveFragment.class);
		Screen archive = topScreen(activity);

		// The broadcast carries the download-list action and a kyms-dl URI.
		activity.sendBroadcast(new Intent("it.ixnenex.kyms.action.DOWNLOAD_LIST", Uri.parse("kyms-dl:list")));
		waitForTop(activity, DownloadsState.class);

		Screen downloads = topScreen(activity);
		assertTrue(downloads.parent instanceof HomeState);
		assertSame(activity.getCurrentScreen(), downloads.parent);
		// The archive screen that was on top is finishing and its view is detached. Downloads has
		// home as its parent.
		assertTrue(archive.isFinishing());
		assertNull(archive.getOuterView().getParent());

		activity.onBackPressed();
		waitForTop(activity, HomeState.class);
	}

	@Test
	public void leftBrowserIsKeptAndShownAgain() {
		final MainActivity activity = setupVault("1234", null, "my hint").get();
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		Screen browser = topScreen(activity);
		activity.onBackPressed();
		waitForTop(activity, HomeState.class);
		// Leaving the browser keeps the instance in cachedBrowser.
		assertSame(browser, ((HomeState) activity.getCurrentScreen()).cachedBrowser);

		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		assertSame(browser, topScreen(activity));
		// Reopening reuses the cached browser and clears the field.
		assertNull(((HomeState) activity.getCurrentScreen()).cachedBrowser);
	}

	@Test
	public void closingTheVaultWhileLockedDismissesTheScreensDialog() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		final MainActivity activity = controller.get();
		openFromHome(activity, R.id.btn_home_settings, SettingsState.class);
		activity.findViewById(R.id.change_pin).performClick();
		final Dialog pinDialog = ShadowDialog.getLatestDialog();
		assertTrue(pinDialog.isShowing());
		// The dialog opened from settings is tracked by the screen through getDialog.
		assertSame(pinDialog, topScreen(activity).getDialog());

		leaveAndReturn(controller);
		// Leaving and returning locks the vault, which dismisses the dialog and clears the
		// screen's reference to it.
		runUntil(() -> !pinDialog.isShowing(), 5000);
		assertNull(topScreen(activity).getDialog());

		unlock("1234");
		// After unlocking, settings is still on top and resumed.
		assertTrue(topScreen(activity) instanceof SettingsState);
		assertTrue(topScreen(activity).isResumed());
	}
}

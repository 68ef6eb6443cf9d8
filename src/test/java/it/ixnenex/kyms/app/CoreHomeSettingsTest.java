/*
 * Exercises the unlocked home screen and the settings screen of MainActivity under Robolectric.
 * Each test builds a vault with PIN 1234 and opens screens through openFromHome. The tests check
 * that back returns to HomeState, that the background choice survives a simulated process restart,
 * that PIN and password changes work through a chain of dialogs, and that the support mail request
 * behaves as expected. Every dialog step is read through ShadowDialog.getLatestDialog, so each
 * step must read the dialog opened by the previous click before typing into it.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.ui.BackgroundSettingView;

@RunWith(RobolectricTestRunner.class)
public class CoreHomeSettingsTest {

	@Before
	public void setUp() {
		freshApp();
	}

	@After
	public void tearDown() {
		resetStatics();
	}

	/**
	 * Waiting until HomeState is on top again means the next openFromHome starts from the home
	 * screen.
	 */
	private static void back(final MainActivity activity) {
		activity.onBackPressed();
		waitForTop(activity, HomeState.class);
	}

	@Test
	public void homeButtonsOpenTheirScreensAndBackReturnsHome() {
		MainActivity activity = setupVault("1234", null, "my hint").get();
		// Each home button opens a different screen type, and openFromHome checks for the one
		// named.
		openFromHome(activity, R.id.btn_home_archive, ArchiveFragment.class);
		back(activity);
		openFromHome(activity, R.id.btn_home_downloads, DownloadsState.class);
		back(activity);
		openFromHome(activity, R.id.btn_home_settings, SettingsState.class);
		back(activity);
		openFromHome(activity, R.id.btn_home_browser, BrowserFragment.class);
		back(activity);
		// Back on the home screen leaves the app.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backgroundChoicePersistsAcrossRestart() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		MainActivity activity = controller.get();
		openFromHome(activity, R.id.btn_home_settings, SettingsState.class);
		BackgroundSettingView red = (BackgroundSettingView) activity.findViewById(R.id.background_red);
		red.performClick();
		// The one-second idle lets pending work run before the checked state and the stored
		// background are read.
		idle(1000);
		assertTrue(red.isChecked());
		assertFalse(((BackgroundSettingView) activity.findViewById(R.id.background_blue)).isChecked());
		assertEquals(R.drawable.background_red, SettingsManager.getInstance().getBackgroundRes());

		// The destroy step, resetStatics and onCreate together stand in for a new process. The
		// asserts that follow therefore read settings rebuilt from storage, not leftovers from
		// memory, and the red dialog style follows from the stored red background.
		controller.pause().stop().destroy();
		// A new process: the app starts again from the stored settings.
		resetStatics();
		RuntimeEnvironment.getApplication().onCreate();
		assertEquals(R.drawable.background_red, SettingsManager.getInstance().getBackgroundRes());
		assertEquals(R.style.KymsDialogAlert_Red, SettingsManager.getInstance().getDialogStyle());
		// A fresh activity over a stored vault comes up behind the lock screen.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(lockScreen());
	}

	@Test
	public void changePinWithoutPasswordRewrapsTheKey() {
		MainActivity activity = setupVault("1234", null, "my hint").get();
		openFromHome(activity, R.id.btn_home_settings, SettingsState.class);
		activity.findViewById(R.id.change_pin).performClick();

		// The first dialog asks for the current PIN. A wrong one puts the WRONG_PIN error on the
		// field and keeps the flow at that step.
		Dialog current = ShadowDialog.getLatestDialog();
		EditText pin = (EditText) current.findViewById(R.id.input);
		pin.setText("9999");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.WRONG_PIN), pin.getError().toString());
		pin.setText("1234");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);

		// The next dialog takes the new PIN twice, and the one after it takes the new hint.
		Dialog newPin = ShadowDialog.getLatestDialog();
		((EditText) newPin.findViewById(R.id.input1)).setText("5678");
		((EditText) newPin.findViewById(R.id.input2)).setText("5678");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText("new hint");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);

		// After the change the key verifies only with 5678, and exactly one toast reports it.
		assertTrue(SettingsManager.getInstance().verifyKey("5678"));
		assertFalse(SettingsManager.getInstance().verifyKey("1234"));
		assertEquals("new hint", SettingsManager.getInstance().getHint());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.pin_changed), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Types into the single input of the newest dialog and confirms it.
	 */
	private static void enter(String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.input)).setText(text);
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
	}

	/**
	 * Fills both matching fields of a new-value dialog, since the value must be entered twice.
	 */
	private static void enterTwice(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.input1)).setText(text);
		((EditText) d.findViewById(R.id.input2)).setText(text);
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
	}

	@Test
	public void passwordCanBeCreatedChangedAndDisabled() {
		MainActivity activity = setupVault("1234", null, "my hint").get();
		openFromHome(activity, R.id.btn_home_settings, SettingsState.class);
		Button createChange = (Button) activity.findViewById(R.id.createchange_alphanum_password);
		// Visibility is read on the parent row of the disable button, because the row is what gets
		// hidden or shown.
		View disableRow = (View) activity.findViewById(R.id.disable_alphanum_password).getParent();
		assertEquals(View.GONE, disableRow.getVisibility());
		SettingsManager settings = SettingsManager.getInstance();

		// Creating a password first asks for the current PIN, then the password twice, then a
		// password hint. Afterwards the PIN is still stored and the key verifies with the
		// password.
		createChange.performClick();
		enter("1234");
		enterTwice("secret1");
		enter("pw hint");
		assertEquals("1234", settings.getPin());
		assertTrue(settings.verifyKey("secret1"));
		assertEquals(activity.getString(R.string.CHANGE_ALPHANUMERIC_PASSWORD), createChange.getText().toString());
		assertEquals(View.VISIBLE, disableRow.getVisibility());

		// Changing the password asks for the old password rather than the PIN.
		createChange.performClick();
		enter("secret1");
		enterTwice("secret2");
		enter("new pw hint");
		assertTrue(settings.verifyKey("secret2"));
		assertFalse(settings.verifyKey("secret1"));

		// Disabling asks for the password, then a confirmation, then a new hint. Afterwards getPin
		// returns null and the key verifies with the PIN 1234 again.
		activity.findViewById(R.id.disable_alphanum_password).performClick();
		enter("secret2");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		enter("pin hint");
		assertNull(settings.getPin());
		assertEquals("pin hint", settings.getHint());
		assertTrue(settings.verifyKey("1234"));
		assertEquals(View.GONE, disableRow.getVisibility());
	}

	@Test
	public void supportRequestSendsMailAndHoldsTheLockForAMinute() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		MainActivity activity = controller.get();
		openFromHome(activity, R.id.btn_home_settings, SettingsState.class);
		activity.findViewById(R.id.support_request).performClick();

		// The request starts a chooser that wraps a mail intent, and the address sits in that
		// intent's data.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
		// Stopping right after the request does not lock the app. It stays active until a little
		// over a minute has passed.
		controller.pause().stop();
		assertTrue(KymsApp.getInstance().getActive());
		idle(61 * 1000);
		assertFalse(KymsApp.getInstance().getActive());
	}

}

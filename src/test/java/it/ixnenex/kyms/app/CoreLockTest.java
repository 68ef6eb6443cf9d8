/*
 * Covers locking and unlocking. The lock screen is a calculator dialog: typing the PIN and "="
 * unlocks, password mode adds a password prompt, and holding "=" opens a hint or recovery dialog.
 * The tests also check what locks the app (stopping, a screen-off broadcast, the proximity sensor
 * with the panic gesture on) and what delays locking (a share holds it off for a minute). Rotation
 * and a missing key file are covered as well. Most checks go through locked(), which needs both
 * the inactive flag and a showing lock screen.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class CoreLockTest {

	@Before
	public void setUp() {
		freshApp();
	}

	@After
	public void tearDown() {
		resetStatics();
	}

	/**
	 * Both conditions are required, so an inactive app without a lock dialog, or a lock dialog
	 * while active, does not count as locked.
	 */
	private static boolean locked() {
		return !KymsApp.getInstance().getActive() && lockScreen() != null;
	}

	@Test
	public void pinUnlocksAndWrongPinDoesNot() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		MainActivity activity = controller.get();
		leaveAndReturn(controller);
		assertTrue(locked());
		// While the app is locked, the container behind the dialog is invisible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.container).getVisibility());

		View calc = lockScreen().getWindow().getDecorView();
		// A wrong PIN followed by "=" only computes. settle lets pending work finish so the
		// still-locked check means something, and the long press clears the input before unlock
		// types into it.
		typeOnCalculator(calc, "9999=");
		settle(1000);
		assertTrue(locked());
		calc.findViewById(R.id.calc_del).performLongClick();

		unlock("1234");
		assertTrue(KymsApp.getInstance().getActive());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
		assertTrue(activity.getCurrentScreen() instanceof HomeState);
	}

	@Test
	public void passwordModeAsksForPasswordAndShowsHintAfterFailure() {
		ActivityController<MainActivity> controller = setupVault("1234", "secret1", "my hint");
		leaveAndReturn(controller);
		Dialog lock = lockScreen();

		// In password mode the right PIN does not unlock; it opens a second dialog that asks for
		// the password.
		typeOnCalculator(lock.getWindow().getDecorView(), "1234=");
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertNotSame(lock, prompt);
		EditText input = (EditText) prompt.findViewById(R.id.input);
		input.setText("wrong12");
		// A wrong password keeps the prompt open, sets an error on the field and reveals the hint.
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		assertTrue(prompt.isShowing());
		assertNotNull(input.getError());
		assertTrue(showsText(prompt.getWindow().getDecorView(), "my hint"));
		assertTrue(locked());

		input.setText("secret1");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		// The unlock after the right password may finish later, so the test polls for up to ten
		// seconds for the lock dialog to close.
		runUntil(() -> !lock.isShowing(), 10000);
		assertTrue(KymsApp.getInstance().getActive());
	}

	@Test
	public void locksOnStopOnScreenOffAndAfterTheShareGracePeriod() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		MainActivity activity = controller.get();

		// Stopping the activity locks it at once.
		controller.pause().stop();
		assertTrue(locked());
		controller.restart().resume();
		unlock("1234");

		// The screen-off broadcast locks within 100 ms of idle time.
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(100);
		assertTrue(locked());
		unlock("1234");

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setComponent(new ComponentName("com.example.mail", "com.example.mail.Send"));
		// After startShare the app is still active one second after stopping, and it locks only
		// once another minute has passed.
		activity.startShare(share, Collections.singletonList(Uri.parse("content://it.ixnenex.kyms.fileprovider/1")));
		controller.pause().stop();
		idle(1000);
		assertTrue(KymsApp.getInstance().getActive());
		idle(60 * 1000);
		assertTrue(locked());
	}

	@Test
	public void coveringTheProximitySensorLocksWhenPanicGestureIsOn() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		MainActivity activity = controller.get();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The sensor has a maximum range of 5, so a value of 0 reads as covered and 5 as
		// uncovered.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5f);
		shadowOf(sensors).addSensor(proximity);

		activity.findViewById(R.id.btn_home_settings).performClick();
		runUntil(() -> activity.findViewById(R.id.panic_gesture) != null, 5000);
		// The panic gesture stays off until this toggle, and the sensor locks only while the
		// setting is on.
		activity.findViewById(R.id.panic_gesture).performClick();
		assertTrue(SettingsManager.getInstance().isPanicGesture());

		// Moving away within half a second cancels the lock.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
		idle(200);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5f }).build());
		idle(1000);
		assertFalse(locked());

		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
		// Covering for 600 ms, longer than the half-second window, locks the app.
		idle(600);
		assertTrue(locked());
	}

	/**
	 * Presses "=" without releasing it and idles 10.1 s, enough for the long-hold action to fire.
	 */
	private static void holdEquals() {
		View equal = lockScreen().findViewById(R.id.calc_equal);
		long now = SystemClock.uptimeMillis();
		equal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(10 * 1000 + 100);
	}

	@Test
	public void holdingEqualsShowsTheHintWithoutPassword() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		leaveAndReturn(controller);
		// Without a password, the hold shows the stored hint.
		holdEquals();
		Dialog hint = ShadowDialog.getLatestDialog();
		assertTrue(hint.isShowing());
		assertTrue(showsText(hint.getWindow().getDecorView(), "my hint"));
	}

	@Test
	public void holdingEqualsWithPasswordLetsANewPinBeChosen() {
		ActivityController<MainActivity> controller = setupVault("1234", "secret1", "my hint");
		leaveAndReturn(controller);
		holdEquals();

		// With a password, the hold opens a recovery prompt. A wrong password keeps it open with
		// the hint shown, and the right one moves on to choosing a new PIN.
		Dialog recovery = ShadowDialog.getLatestDialog();
		EditText password = (EditText) recovery.findViewById(R.id.input);
		password.setText("nopass1");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		assertTrue(recovery.isShowing());
		assertTrue(showsText(recovery.getWindow().getDecorView(), "my hint"));
		password.setText("secret1");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);

		Dialog newPin = ShadowDialog.getLatestDialog();
		((EditText) newPin.findViewById(R.id.input1)).setText("4321");
		((EditText) newPin.findViewById(R.id.input2)).setText("4321");
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		// The new PIN is stored, and the key still verifies with the password, so recovery keeps
		// the same password.
		assertEquals("4321", SettingsManager.getInstance().getPin());
		assertTrue(SettingsManager.getInstance().verifyKey("secret1"));
	}

	@Test
	public void calculatorKeepsItsTextAndRecoveryKeyAcrossRotation() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		leaveAndReturn(controller);
		typeOnCalculator(lockScreen().getWindow().getDecorView(), "12");

		android.content.res.Configuration landscape = new android.content.res.Configuration(
				controller.get().getResources().getConfiguration());
		landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity. The typed 12 survives and then computes 12+1
		// = 13, and the long hold still shows the hint afterwards.
		controller.configurationChange(landscape);
		idle(100);
		View calc = lockScreen().getWindow().getDecorView();
		assertEquals("12", calculatorText(calc));
		typeOnCalculator(calc, "+1=");
		assertEquals("13", calculatorText(calc));

		holdEquals();
		assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "my hint"));
	}

	@Test
	public void hintWithoutKeyFileShowsTheErrorAndNeverUnlocks() {
		// Only a hint is stored and there is no key file, so startup shows the unexpected-error
		// dialog instead of the lock screen.
		SettingsManager.getInstance().setHint("my hint");
		ActivityController<MainActivity> controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		settle(500);

		Dialog error = ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		assertTrue(showsText(error.getWindow().getDecorView(), activity.getString(R.string.unexpected_error_msg)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.container).getVisibility());
		// Stopping the activity does not make the app active.
		controller.pause().stop();
		assertFalse(KymsApp.getInstance().getActive());

		// Confirming the error starts a chooser for a support mail and finishes the activity.
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@app.example", mail.getData().getSchemeSpecificPart());
		assertTrue(activity.isFinishing());
	}
}

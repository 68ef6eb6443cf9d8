/*
 * Robolectric tests of first-run vault setup through MainActivity: a four-digit PIN typed twice on
 * the calculator, an optional password with confirmation, then a hint, ending on the home screen.
 * freshApp runs before each test and resetStatics after it, because the results are read back from
 * the SettingsManager and CollectionStore singletons reached through getInstance. The checks cover
 * whether a key exists, the stored PIN and hint, and which secret verifyKey accepts.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class CoreSetupTest {

	@Before
	public void setUp() {
		freshApp();
	}

	@After
	public void tearDown() {
		resetStatics();
	}

	@Test
	public void firstRunWithPinOnlyCreatesVaultAndShowsHome() {
		// A null password means PIN only.
		MainActivity activity = setupVault("1234", null, "my hint").get();

		assertTrue(activity.getCurrentScreen() instanceof HomeState);
		SettingsManager settings = SettingsManager.getInstance();
		assertTrue(settings.hasKey());
		// With no password the PIN is not kept. In the password test below, getPin returns "1234"
		// instead.
		assertNull(settings.getPin());
		assertEquals("my hint", settings.getHint());
		assertNotNull(CollectionStore.getInstance().getDatabase());
		// Without a password the PIN itself wraps the vault key.
		assertTrue(settings.verifyKey("1234"));
		// A one-digit change is enough for the PIN to be rejected.
		assertFalse(settings.verifyKey("1235"));
	}

	@Test
	public void mismatchedPinIsRefusedAndMustBeTypedTwiceAgain() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		TextView label = (TextView) activity.findViewById(R.id.lbl);

		// "=" ends an entry. A first entry switches the label to RETYPE_PIN.
		typeOnCalculator(root, "1234=");
		assertEquals(activity.getString(R.string.RETYPE_PIN), label.getText().toString());
		typeOnCalculator(root, "5678=");
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		// A second entry that differs shows the PIN_MISMATCH dialog and puts the label back to the
		// first-entry prompt.
		assertTrue(showsText(warning.getWindow().getDecorView(), activity.getString(R.string.PIN_MISMATCH)));
		assertEquals(activity.getString(R.string.TYPE_A_FOUR_DIGITS_PIN), label.getText().toString());
		// The next PIN starts over as a first entry.
		typeOnCalculator(root, "5678=");
		assertEquals(activity.getString(R.string.RETYPE_PIN), label.getText().toString());
		// A mismatch does not advance setup: there is no proceed button and no key is created.
		assertNull(activity.findViewById(R.id.proceed));
		assertFalse(SettingsManager.getInstance().hasKey());
	}

	@Test
	public void passwordAndHintRulesAreEnforced() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = activity.getWindow().getDecorView();
		typeOnCalculator(root, "1234=");
		typeOnCalculator(root, "1234=");
		// Two matching entries bring up a confirmation dialog. The proceed button appears only
		// later, so it is polled for.
		clickLatestDialog(Dialog.BUTTON_POSITIVE);
		runUntil(() -> activity.findViewById(R.id.proceed) != null, 5000);
		activity.findViewById(R.id.proceed).performClick();

		EditText password = (EditText) activity.findViewById(R.id.txt_pwd);
		EditText confirm = (EditText) activity.findViewById(R.id.txt_pwd_confirm);
		password.setText("abc");
		submit(confirm, "abc");
		// A three-letter password gets its error on the password field, not on the confirmation
		// field.
		assertNotNull(password.getError());
		password.setText("secret1");
		submit(confirm, "secret2");
		// The mismatch between "secret1" and "secret2" is reported on the confirmation field, and
		// the hint screen is not reached.
		assertNotNull(confirm.getError());
		assertNull(activity.findViewById(R.id.txt_hint));
		// Spaces are filtered out of both fields.
		password.setText("sec ret1");
		// The whole text is dropped, not only the space, so the field reads empty.
		assertEquals("", password.getText().toString());
		password.setText("secret1");
		submit(confirm, "secret1");

		runUntil(() -> activity.findViewById(R.id.txt_hint) != null, 5000);
		EditText hint = (EditText) activity.findViewById(R.id.txt_hint);
		submit(hint, " ab ");
		// A hint of two letters padded with spaces is refused.
		assertNotNull(hint.getError());
		submit(hint, "pet name");
		// Both conditions are needed so that the hint screen has really been removed, not just
		// covered by home.
		runUntil(() -> activity.getCurrentScreen() instanceof HomeState
				&& activity.findViewById(R.id.txt_hint) == null, 10000);

		SettingsManager settings = SettingsManager.getInstance();
		// When a password is set, the PIN is stored and only the password unwraps the key, the
		// reverse of the PIN-only case.
		assertEquals("1234", settings.getPin());
		assertEquals("pet name", settings.getHint());
		assertTrue(settings.verifyKey("secret1"));
		assertFalse(settings.verifyKey("1234"));
	}
}

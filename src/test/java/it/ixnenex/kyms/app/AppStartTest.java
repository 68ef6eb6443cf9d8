package it.ixnenex.kyms.app;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.ixnenex.kyms.R;

/** The README's start command: the app comes up as a phone starts it, on the calculator. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void startsOnTheCalculatorWithItsKeys() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof KymsApp);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

		// First run: the PIN is chosen on the calculator pad.
		assertTrue(activity.getCurrentScreen() instanceof SetupCalcState);
		for (int id : new int[] { R.id.calc_0, R.id.calc_7, R.id.calc_plus, R.id.calc_equal, R.id.calc_input }) {
			View key = activity.findViewById(id);
			assertNotNull(key);
			assertTrue(key.isShown());
		}
		System.out.println("App started: " + activity.getCurrentScreen().getClass().getSimpleName()
				+ " shows the calculator");
	}
}

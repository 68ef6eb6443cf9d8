/*
 * Drives the calculator on the lock screen through Robolectric, typing keys with the shared
 * helpers and reading back the display. Each test builds a vault with PIN 1234, then leaves and
 * returns so that the calculator dialog is showing. The tests check chained results, history
 * browsing with the up and down keys, error and infinity output, and how delete and long-press
 * delete act. freshApp runs before each test and resetStatics after it, so no singleton state
 * carries from one test to the next.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import it.ixnenex.kyms.R;

@RunWith(RobolectricTestRunner.class)
public class CoreCalculatorTest {

	@Before
	public void setUp() {
		freshApp();
	}

	@After
	public void tearDown() {
		resetStatics();
	}

	@Test
	public void lockScreenCalculatorComputesAndBrowsesHistory() {
		// setupVault takes the PIN, an optional password (null here) and a hint; leaveAndReturn
		// sends the activity away and back so the lock screen comes up.
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		leaveAndReturn(controller);
		View calc = lockScreen().getWindow().getDecorView();

		// Multiplication binds tighter than addition: 12+3×4 becomes 12+12 = 24.
		typeOnCalculator(calc, "12+3\u00d74=");
		assertEquals("24", calculatorText(calc));
		// An operator after a result goes on from it.
		typeOnCalculator(calc, "\u00f74=");
		assertEquals("6", calculatorText(calc));
		// 6×(1−3) = 6×(−2) = −12, shown with the Unicode minus sign rather than a hyphen.
		typeOnCalculator(calc, "\u00d7(1\u22123)=");
		assertEquals("\u221212", calculatorText(calc));

		View input = calc.findViewById(R.id.calc_input);
		// Up recalls the latest stored expression with the earlier result written in as its left
		// operand, so 6×(1−3) rather than ×(1−3).
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals("6\u00d7(1\u22123)", calculatorText(calc));
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals("24\u00f74", calculatorText(calc));
		// Down steps back toward newer entries.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals("6\u00d7(1\u22123)", calculatorText(calc));

		// A long press on delete empties the whole input.
		calc.findViewById(R.id.calc_del).performLongClick();
		assertEquals("", calculatorText(calc));
		typeOnCalculator(calc, "1\u00f73=");
		// Here 1÷3 is shown with ten decimal digits.
		assertEquals("0.3333333333", calculatorText(calc));
		// A digit after a result starts a new expression.
		typeOnCalculator(calc, "2\u00d73=");
		assertEquals("6", calculatorText(calc));
		// A lone open parenthesis cannot be evaluated, so the display shows the calc_error string.
		typeOnCalculator(calc, "(=");
		assertEquals(calc.getContext().getString(R.string.calc_error), calculatorText(calc));

		// Backspace trims typed input but clears a shown result.
		calc.findViewById(R.id.calc_del).performLongClick();
		typeOnCalculator(calc, "45");
		calc.findViewById(R.id.calc_del).performClick();
		assertEquals("4", calculatorText(calc));
		typeOnCalculator(calc, "+1=");
		assertEquals("5", calculatorText(calc));
		calc.findViewById(R.id.calc_del).performClick();
		assertEquals("", calculatorText(calc));
		// None of these results, the 24 included, unlocked the app: it is still inactive.
		assertFalse(KymsApp.getInstance().getActive());
	}

	@Test
	public void historyStepsThroughEntriesAndRecalledEntryComputes() {
		ActivityController<MainActivity> controller = setupVault("1234", null, "my hint");
		leaveAndReturn(controller);
		View calc = lockScreen().getWindow().getDecorView();
		View input = calc.findViewById(R.id.calc_input);
		// The three "=" presses store 2+3, 4×5 and 9−1 in history; the trailing 45+ stays
		// unevaluated in the input until the long press clears it.
		typeOnCalculator(calc, "2+3=4\u00d75=9\u22121=45+");
		calc.findViewById(R.id.calc_del).performLongClick();

		// Each stored expression in turn, the cleared input first, with no blank steps.
		for (String expected : new String[] { "45+", "9\u22121", "4\u00d75", "2+3" }) {
			input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
			assertEquals(expected, calculatorText(calc));
		}
		// From the oldest entry, one step down lands on 4×5, and "=" recomputes it to 20.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals("4\u00d75", calculatorText(calc));
		typeOnCalculator(calc, "=");
		assertEquals("20", calculatorText(calc));

		// 0÷0 gives the error text while 1÷0 gives the infinity sign, so the two divisions by zero
		// are kept apart.
		typeOnCalculator(calc, "0\u00f70=");
		assertEquals(calc.getContext().getString(R.string.calc_error), calculatorText(calc));
		typeOnCalculator(calc, "1\u00f70=");
		assertEquals("\u221e", calculatorText(calc));
	}
}

package it.ixnenex.kyms.calculator;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;

import it.ixnenex.kyms.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;

/**
 * Performs whatever operations are necessary to mutate the display and to
 * update the result value.
 *
 */
class CalculatorLogic {

    /**
     * Callbacks fired by setState and refreshDisplay. setListener must be called before either
     * runs, since both call the listener without a null check.
     */
    public interface LogicListener {
        public void onStateChanged();
        public void onDisplayUpdated();
    }

	// evaluator used to compute results
    private Symbols evaluator = new Symbols();
    // notified of state and display changes
    private LogicListener listener;
	
	// most recent text (used to know when to change it)
	private String lastText = "";
	// values used in figuring results, etc.
	private boolean inError = false;
	/**
	 * Upper bound on output characters. evaluate tries scales from this value down to 7 and keeps
	 * the first result that fits.
	 */
	private int precision = 0;
    /**
     * 0 while the display holds input being edited, 1 while it shows a result or the error text.
     */
    private int state = 0;
	
    private final String errorText;

    // Context for accessing resources
    private Context context;
    // display showing input and results
    private CalculatorDisplay display;
    // Calculator history
    private CalculatorHistory history;

    // replacements to make before sending to evaluator
    private Set<Map.Entry<String, String>> replacements;
    
    /**
     * Registers itself with the display, which binds the display to this logic instance.
     */
    CalculatorLogic(Context context, CalculatorHistory history,
			CalculatorDisplay display) {
    	this.context = context;
		
    	// formatting
		errorText = this.context.getResources().getString(R.string.calc_error);

		// bind 
		this.history = history;
		this.display = display;
		this.display.setLogic(this);
	}
	
	public void setListener(LogicListener listener) {
        this.listener = listener;
	}
	
	/**
	 * The listener is told only when the value actually changes, so repeated calls with the same
	 * state are silent.
	 */
	public void setState(int value) {
        if (state != value) {
            state = value;
            listener.onStateChanged();
        }
    }

	/**
	 * True while the display shows a result (state 1).
	 */
	boolean isResultShown() {
		return state == 1;
	}

	/**
	 * Sets the precision of the results, etc.
	 * 
	 * @param newPrecision
	 */
	void setPrecision(int newPrecision) {
		precision = newPrecision;
	}
	
	boolean isCursorAtEdge(boolean left) {
        EditText editText = display.getEditText();
        int curPos = editText.getSelectionStart();
        // The right edge uses >=, so a position past the end also counts as at the edge.
        return left ? curPos == 0
                    : curPos >= editText.length();
    }
	
	private String getDisplayText() {
		return display.getText().toString();
	}
	
	////////////////////////////////////
	// 
	// Display-Related Logic
	//
	////////////////////////////////////

    void setInput(String text) {
        display.setText(text);
        setState(0);
	}

    public void resetState() {
        setState(0);
    }

    public void showHistoryCurrent() {
        showHistoryEntry(false);
    }

	/**
	 * Shows the current history entry. If it stands for a result, calculate
	 * and show it. 
	 * 
	 * @param up whether to scroll the display up
	 */
	private void showHistoryEntry(boolean up) {

		// try getting next/previous item in history
		String curText = history.getCurrent();
        // "?" is the marker saveCurrentInput stores when a result was on screen. The entry is
        // recomputed rather than shown literally.
        if ("?".equals(curText)) {
            if (!history.hasPrevious()) {
                // stepping back is the only effect needed here
            }
            showResult(history.getCurrent(), CalculatorDisplay.ScrollDirection.NONE);
        } else {
            // Clearing lastText makes the restored entry count as editable input, not as a shown
            // result.
            lastText = "";
            display.setText(curText, up ? CalculatorDisplay.ScrollDirection.UP : CalculatorDisplay.ScrollDirection.NONE);
            inError = false;
        }
	}
	
	/**
	 * Used to do the real clearing of everything.
	 * 
	 */
	private void clearAll(boolean force) {
		// Typed input (not a shown result) stays in history and a fresh empty entry becomes
		// current, so the cleared input is not overwritten.
		history.addEntry(state == 0 ? getDisplayText() : "");

        display.setText("", force ? CalculatorDisplay.ScrollDirection.UP : CalculatorDisplay.ScrollDirection.NONE);

		resetInputState();
	}
	
	/**
	 * Brings the input back to its original state.
     *
	 */
	void resetInputState() {
        lastText = "";
		inError = false;
		saveCurrentInput();

        setState(0);
	}
	
	/**
	 * Determines if there is a need to update the history given
	 * the new symbol to be added
	 * 
	 * @param newSymbol new character to be added
	 */
	boolean needsHistoryUpdate(String newSymbol) {
		// remaining cases are edits of a current in-input fn 
		String curText = getDisplayText();
		// No update while an error is shown. Otherwise an update is needed when the display
		// changed since the last result, when the new symbol is a single operator, or when the
		// cursor is not at the end of the text.
		return !inError
				&& (!lastText.equals(curText)
                    || isSingleOperator(newSymbol)
					|| display.getSelectionStart() != curText.length());
	}

	/**
	 * Handles clearing out current input/history on backspace.
	 * 
	 */
	void backspace() {
		// A display equal to lastText means a result is on screen, so backspace clears everything
		// instead of trimming the result.
		if (getDisplayText().equals(lastText) || inError) { // if we're just showing a result or an error
			clearAll(false); // clear everything
			
		} else { // otherwise, just erase one character
            display.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            // After an edit the display no longer matches a result.
            lastText = "";
		}
	}

	/**
	 * Handles what happens when the user presses the clear button.
     *
	 */
	void clearInput() {
		// Scrolls up only when a result is showing.
		clearAll(state == 1);
	}

    /**
     * Used to refresh the display.
     *
     */
    void refreshDisplay() {
        listener.onDisplayUpdated();

        if (state == 1) { // if we were showing a result
            // simply load the current input in history
            showHistoryEntry(false);
        } else {
            // calculate the result
            showResult(getDisplayText(), CalculatorDisplay.ScrollDirection.UP);
        }
    }

	/**
	 * Given current state, tries to show result of evaluation. If unsuccessful,
	 * shows error message.
	 * 
	 * @param curText input expression
	 */
	public void showResult(String curText, CalculatorDisplay.ScrollDirection scrollDirection) {
		try {
			String newText;
			
			newText = evaluate(curText);
			// Input that already evaluates to itself, such as a plain number, leaves history,
			// display and state unchanged.
			if (!curText.equals(newText)) { // add to history if not same
				history.addEntry(curText);	
				lastText = newText;
				
				display.setText(lastText, scrollDirection);

	            setState(1);
			}
			
		} catch (SyntaxException e) { 
			// The error text becomes lastText, so backspace and saveCurrentInput treat it like a
			// shown result.
			inError = true;
			lastText = errorText;
			display.setText(lastText, scrollDirection);

            setState(1);
		}
	}
	
	/**
	 * Moves backward in history.
	 * 
	 */
	void historyPrevious() {
		String curText = getDisplayText();
		// Edited input is written back to the current entry before moving. A displayed result is
		// not saved as input.
		if (!curText.equals(lastText)) {
			history.updateCurrent(curText);
		}
		if (history.hasPrevious()) { 
			display.setText(history.getCurrent(), CalculatorDisplay.ScrollDirection.DOWN);
			setState(0);
		}
	}

    /**
	 * Moves forward in history.
	 * 
	 */
	void historyNext() {
        String curText = getDisplayText();
        if (!curText.equals(lastText)) { 
            history.updateCurrent(curText);
        }
        if (history.hasNext()) { 
            display.setText(history.getCurrent(), CalculatorDisplay.ScrollDirection.UP);
            setState(0);
        }
    }
	
	/**
	 * Does what is necessary to save off any user input in current
	 * state. If this is not done, current status is lost. 
	 * 
	 */
	void saveCurrentInput() {
		String curText = getDisplayText();
		
		// Empty and error displays are stored as they are. A shown result is stored as "?" so it
		// is recomputed later instead of being kept as text.
		if (TextUtils.isEmpty(curText) || TextUtils.equals(curText, errorText)) {
            history.updateCurrent(getDisplayText());
		} else if (curText.equals(lastText)){ // a result was previously shown
            history.updateCurrent("?");
		} else {
            history.updateCurrent(getDisplayText());
        }
	}

    ////////////////////////////////////
    // 
    // Logic-Related Logic
    //
    ////////////////////////////////////

	/**
	 * Uses arity expression evaluator to calculate result.
	 * 
	 * @param input string representation of current expression
	 * @return string representing output (or error)
	 * @throws SyntaxException 
	 */
	String evaluate(String input) throws SyntaxException {
		if (!input.trim().equals("")) {
			
			double guess = 0;
            // remove trailing operators
            int trimIndex = input.length();
            // Trailing operators are dropped before evaluation. For example, "3+4×" becomes "3+4",
            // and "5×−" becomes "5".
            while (trimIndex > 0 && isOperator(input.charAt(trimIndex - 1))) {
                input = input.substring(0, trimIndex - 1);
                trimIndex--;
            }

            input = toMathExpression(input);

            // evaluate expression
			guess = evaluator.eval(input);
			
			double value = guess;
			String out = ""; // display output
			// Scale falls from precision to 7. The first formatted string no longer than precision
			// wins; if none fits, the last one tried is kept.
			for (int scale = precision; scale > 6; scale--) {
				out = formatNumber(value, scale);
				if (out.length() <= precision) {
					break; 
				}
			}
			
			// replace negative sign and infinity symbol to better display values
			return out.replace('-', '\u2212').replace("Infinity", "\u221e");
		} else {
			return "";
		}
	}

    private void addReplacement(HashMap<String, String> hashMap, int from, int to) {
        Resources resources = context.getResources();
        String fromStr = resources.getString(from);
        String toStr = resources.getString(to);

        // Pairs whose display label already equals the evaluator form are skipped, so no no-op
        // replacements run.
        if (!TextUtils.equals(fromStr, toStr)) {
            hashMap.put(fromStr, toStr);
        }
    }

    /**
	 * Converts expression to format evaluator can handle.
	 * 
	 * @param str current expression text
	 */
	private String toMathExpression(String str) {

        // The table is built once, on first use, from string resources and reused afterwards.
        if (replacements == null) {
            HashMap<String, String> map = new HashMap<String, String>();
            addReplacement(map, R.string.calc_sin, R.string.calc_sin_mathematical_value);
            addReplacement(map, R.string.calc_cos, R.string.calc_cos_mathematical_value);
            addReplacement(map, R.string.calc_tan, R.string.calc_tan_mathematical_value);
            addReplacement(map, R.string.calc_e, R.string.calc_e_mathematical_value);
            addReplacement(map, R.string.calc_ln, R.string.calc_ln_mathematical_value);
            addReplacement(map, R.string.calc_lg, R.string.calc_lg_mathematical_value);

            replacements = map.entrySet();
        }

        // Each label is replaced everywhere in the text. The pairs are applied in HashMap
        // iteration order.
        for (Map.Entry<String, String> entry : replacements) {
            str = str.replace(entry.getKey(), entry.getValue());
        }

		return str;
	}
	
	private String formatNumber(double value, int scale) {
		// Locale.US fixes the decimal separator regardless of device locale. %g switches to
		// scientific notation for very large or small magnitudes. No width is given, so no padding.
		String out = String.format(Locale.US, "%." + scale + "g", value);
		
		// A NaN result is shown as the error text and sets inError.
		if (out.equals("NaN")) {
			inError = true;
			return errorText;
		} else {
			
			String ending = null;
			
			// handle scientific notation
			int e = out.indexOf('e');
			if (e != -1) {
				String ex = out.substring(e + 1);
				if (ex.startsWith("+")) {
					ex = ex.substring(1);
				}
				// Parsing drops leading zeros of the exponent: "+05" gives "5" and "-07" gives
				// "-7".
				ending = String.valueOf(Integer.parseInt(ex)); // remove leading zeros
				out = out.substring(0, e);
			}
			
			// remove trailing zeros when there is a decimal point present
			int dp = out.indexOf('.');

			// A comma is also accepted as the separator.
			if (dp == -1) {
                dp = out.indexOf(',');
            }
			// Zeros are trimmed only after a separator, so integers such as "100" keep theirs. For
			// example, "2.500" becomes "2.5" and "2.000" becomes "2".
			if (dp != -1) {
				while (out.length() > 0 && out.endsWith("0")) {
					out = out.substring(0, out.length() - 1);
				}
				
				// delete trailing period, as well
				if (out.length() == dp + 1) {
					out = out.substring(0, out.length() - 1);
				}
			}
			
			// add exponent to final result
			if (ending != null) {
				// Example: "1.50000e+10" ends up as "1.5e10".
				out += "e" + ending;
			}
			
			return out;
		}
	}

	////////////////////////////////////
	// 
	// Private Static Utility Methods
	//
	////////////////////////////////////
	
	/**
	 * Returns true if the given string is a single operator.
	 * 
	 * @param str
	 * @return true if operator
	 */
	static boolean isSingleOperator(String str) {
        return (str.length() == 1 && isOperator(str.charAt(0)));
    }

    static boolean isOperator(char ch) {
        // Accepts the displayed plus, minus, multiplication and division signs as well as ASCII
        // '/' and '*'.
        return "+\u2212\u00d7\u00f7/*".indexOf(ch) != -1;
    }
}

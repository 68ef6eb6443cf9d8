/*
 * Inflates the calculator layout, wires every Button in it to this click handler, and drives a
 * CalculatorLogic that owns the display text. The history is created once per instance and handed
 * to each new logic, so rebuild keeps past entries while it replaces the layout, the display and
 * the logic. Clicks map either to logic calls or to text inserted at the cursor. The logic calls
 * back onStateChanged, which relabels the delete key, and onDisplayUpdated, which passes the
 * displayed text to the CodeEntryListener.
 */
package it.ixnenex.kyms.calculator;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.ui.ContentLinearLayout;

/**
 * The calculator pad and display. Every press of = reports the displayed text to the
 * CodeEntryListener before the expression is evaluated.
 */
public class CalculatorView implements CalculatorLogic.LogicListener, View.OnClickListener,
		View.OnLongClickListener {

	public interface CodeEntryListener {
		void onCodeEntered(String code);
	}

	/**
	 * Upper bound on result characters.
	 */
	private static final int PRECISION = 12;

	private final Context context;
	private final CodeEntryListener codeListener;
	/**
	 * Kept across rebuild, because build passes this same instance to each new CalculatorLogic.
	 */
	private final CalculatorHistory history = new CalculatorHistory();

	private ContentLinearLayout container;
	private CalculatorDisplay display;
	private CalculatorLogic logic;
	private Button deleteKey;

	public CalculatorView(Context context, CodeEntryListener listener) {
		this.context = context;
		this.codeListener = listener;
		build();
	}

	private void build() {
		// Inflated with no parent; the caller places the returned container itself, through
		// getContainer or getView.
		container = (ContentLinearLayout) LayoutInflater.from(context).inflate(R.layout.calculator, null);
		display = (CalculatorDisplay) container.findViewById(R.id.calc_display);
		logic = new CalculatorLogic(context, history, display);
		logic.setListener(this);
		logic.setPrecision(PRECISION);
		deleteKey = (Button) container.findViewById(R.id.calc_del);
		// bindKeys also gives the delete key the click listener; a long press clears the whole
		// input instead.
		deleteKey.setOnLongClickListener(this);
		bindKeys(container);
	}

	private void bindKeys(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Button) {
				child.setOnClickListener(this);
			} else if (child instanceof ViewGroup && child != display) {
				bindKeys((ViewGroup) child);
			}
		}
	}

	/**
	 * Builds the pad again, e.g. for a new orientation, keeping the history and the typed text.
	 */
	public void rebuild() {
		// The text is read from the old display before build replaces it, then written into the
		// new logic.
		String text = display.getText().toString();
		build();
		logic.setInput(text);
	}

	public void restoreState(Bundle state) {
		// A bundle without the key leaves the current input unchanged.
		if (state != null && state.getString("calculatorText") != null) {
			logic.setInput(state.getString("calculatorText"));
		}
	}

	public void saveState(Bundle outState) {
		outState.putString("calculatorText", display.getText().toString());
	}

	public View getContainer() {
		return container;
	}

	public View getView() {
		return container;
	}

	public View findView(int id) {
		return container.findViewById(id);
	}

	public void clear() {
		logic.clearInput();
	}

	public void setText(String text) {
		logic.setInput(text == null ? "" : text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calc_equal:
			logic.refreshDisplay();
			break;
		case R.id.calc_del:
			logic.backspace();
			break;
		case R.id.calc_sin:
		case R.id.calc_cos:
		case R.id.calc_tan:
		case R.id.calc_ln:
		case R.id.calc_lg:
			// Function keys insert their label followed by an opening parenthesis, so sin becomes
			// "sin(".
			insert(((Button) v).getText() + "(");
			break;
		default:
			insert(((Button) v).getText().toString());
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		logic.clearInput();
		return true;
	}

	/**
	 * Types at the cursor. After a result or an error, anything but an operator starts a new
	 * input.
	 */
	private void insert(String delta) {
		if (!logic.needsHistoryUpdate(delta)) {
			logic.clearInput();
		}
		EditText editText = display.getEditText();
		Editable text = editText.getText();
		// The selection ends are sorted and clamped at 0, because a selection can run backwards or
		// be -1 when the field has none; with start 5 and end 2, characters 2 to 5 are replaced by
		// delta.
		int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
		int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
		text.replace(start, end, delta);
		logic.resetState();
	}

	@Override
	public void onStateChanged() {
		// While a result is shown the key reads as clear; otherwise it reads as delete.
		deleteKey.setText(logic.isResultShown() ? R.string.calc_clear : R.string.calc_del);
	}

	@Override
	public void onDisplayUpdated() {
		codeListener.onCodeEntered(display.getText().toString());
	}
}

/*
 * Wraps the calculator's EditText, found after inflation, and sends history browsing to the
 * CalculatorLogic given through setLogic. Up and down key presses, and flings that are mostly
 * vertical, call historyPrevious or historyNext. Until setLogic is called, both handlers pass
 * their events on unchanged. setText rewrites the field, moves the cursor to the end and can slide
 * the new text in vertically. Key events dispatched to the frame are forwarded straight to the
 * field.
 */
package it.ixnenex.kyms.calculator;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import it.ixnenex.kyms.R;

/**
 * The calculator's input line. Up and down keys, or a vertical fling, browse the history.
 */
public class CalculatorDisplay extends FrameLayout {

	public enum ScrollDirection {
		NONE, UP, DOWN
	}

	private EditText editText;
	private CalculatorLogic logic;

	private final GestureDetector flingDetector;

	public CalculatorDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only when its vertical speed is at least its horizontal speed;
				// with velocityX 800 and velocityY -300 it returns false and leaves the event to
				// others.
				if (logic == null || Math.abs(velocityY) < Math.abs(velocityX)) {
					return false;
				}
				// A positive velocityY means the finger moved down, and that steps back to an
				// older entry, the same as the up key.
				if (velocityY > 0) {
					logic.historyPrevious();
				} else {
					logic.historyNext();
				}
				return true;
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		editText = (EditText) findViewById(R.id.calc_input);
		// The keys type into the field; the soft keyboard stays away.
		if (Build.VERSION.SDK_INT >= 21) {
			editText.setShowSoftInputOnFocus(false);
		}
		editText.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one press steps one entry; the matching
				// ACTION_UP falls through to the field's normal handling.
				if (logic == null || event.getAction() != KeyEvent.ACTION_DOWN) {
					return false;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					logic.historyPrevious();
					return true;
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					logic.historyNext();
					return true;
				}
				return false;
			}
		});
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The detector only watches here; returning false lets the EditText still place
				// the cursor and select text.
				flingDetector.onTouchEvent(event);
				return false;
			}
		});
	}

	void setLogic(CalculatorLogic logic) {
		this.logic = logic;
	}

	EditText getEditText() {
		return editText;
	}

	CharSequence getText() {
		return editText.getText();
	}

	void setText(CharSequence text) {
		setText(text, ScrollDirection.NONE);
	}

	/**
	 * Replaces the text, cursor at the end; UP slides it in from below, DOWN from above.
	 */
	void setText(CharSequence text, ScrollDirection direction) {
		editText.setText(text);
		editText.setSelection(editText.length());
		if (direction != ScrollDirection.NONE) {
			editText.animate().cancel();
			// The text starts a full view height away, for example 120 px below for UP, and
			// animates back to 0 over 150 ms; cancelling first stops any slide still running.
			editText.setTranslationY(direction == ScrollDirection.UP ? getHeight() : -getHeight());
			editText.animate().translationY(0).setDuration(150);
		}
	}

	int getSelectionStart() {
		return editText.getSelectionStart();
	}

	/**
	 * Key events go to the input line even when it has no focus.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return editText.dispatchKeyEvent(event);
	}
}

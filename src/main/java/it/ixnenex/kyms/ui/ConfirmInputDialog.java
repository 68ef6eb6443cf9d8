/*
 * Asks for the same value twice, such as a new password and its confirmation, and hands it on only
 * if both entries match and the callback's validator accepts it. The constructor only resolves the
 * texts and stores the input settings. onCreate inflates the two-field layout, applies the shared
 * input filters and adds OK and Cancel with null listeners. onShow then replaces the OK click
 * handler so that a failed check shows an error and leaves the dialog open. setCallback must be
 * called before OK is pressed, because the handler uses the callback without a null check.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import it.ixnenex.kyms.R;

import java.util.ArrayList;
import java.util.List;

public class ConfirmInputDialog extends ThemedDialog {

	/**
	 * Applied to both fields; it also decides whether the no-space filter is installed.
	 */
	private int inputType;

	/**
	 * 0 (the five-argument constructor's value) means no length limit.
	 */
	private int maxLength;

	private TextView label1;

	private TextView label2;

	private EditText input1;

	private EditText input2;

	private CharSequence hint1;

	private CharSequence hint2;

	private CharSequence mismatchError;

	private ConfirmInputCallback callback;

	public interface ConfirmInputCallback {
		int validate(CharSequence input);

		void onConfirm(CharSequence input);
	}

	public ConfirmInputDialog(final Context context, final int hint1Res, final int hint2Res,
			final int mismatchErrorRes, final int inputType) {
		this(context, hint1Res, hint2Res, mismatchErrorRes, inputType, 0);
	}

	public ConfirmInputDialog(final Context context, final int hint1Res, final int hint2Res,
			final int mismatchErrorRes, final int inputType, final int maxLength) {
		super(context);

		this.hint1 = context.getText(hint1Res);
		this.hint2 = context.getText(hint2Res);
		this.mismatchError = context.getText(mismatchErrorRes);
		this.inputType = inputType;
		this.maxLength = maxLength;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context ctx = getContext();

		final View v = LayoutInflater.from(ctx).inflate(R.layout.dlg_input_match, null);
		this.label1 = (TextView) v.findViewById(R.id.lbl1);
		this.input1 = (EditText) v.findViewById(R.id.input1);
		this.label2 = (TextView) v.findViewById(R.id.lbl2);
		this.input2 = (EditText) v.findViewById(R.id.input2);
		this.label1.setText(this.hint1);
		this.input1.setInputType(this.inputType);
		this.label2.setText(this.hint2);
		this.input2.setInputType(this.inputType);

		final List<InputFilter> filters = new ArrayList<InputFilter>(2);
		if (this.maxLength > 0) {
			filters.add(new InputFilter.LengthFilter(this.maxLength));
		}
		// The filter returns "" to drop an inserted chunk and null to keep it. Any space character
		// rejects the whole chunk, so pasting "ab c" inserts nothing at all.
		if ((this.inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			filters.add(new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
						int dstart, int dend) {
					// use this to disallow spaces
					for (int i = start; i < end; i++) {
						if (Character.isSpaceChar(source.charAt(i)))
							return "";
					}
					return null;
				}
			});
		}
		if (filters.size() > 0) {
			// Both fields get the same filter array, so the two entries follow the same rules.
			InputFilter[] f = filters.toArray(new InputFilter[filters.size()]);
			this.input1.setFilters(f);
			this.input2.setFilters(f);
		}

		// As the alert's custom view, so installing the alert layout keeps the fields.
		setView(v);

		// The listeners are null here because the real OK handling is installed in onShow, where
		// it can keep the dialog open on error.
		setButton(BUTTON_POSITIVE, ctx.getText(R.string.OK), (DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, ctx.getText(R.string.CANCEL),
				(DialogInterface.OnClickListener) null);
		// The IME Done action on the second field clicks OK, so the same validation runs.
		this.input2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					ConfirmInputDialog.this.getButton(BUTTON_POSITIVE).performClick();
					return true;
				} else
					return false;
			}
		});
		// Set before super.onCreate so the keyboard opens together with the dialog.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onShow(DialogInterface dlg) {
		super.onShow(dlg);

		// The checks run in order: the validator's error goes on the first field; the mismatch
		// error goes on the second field only after the validator passes; only when both pass is
		// the first field's text confirmed and the dialog dismissed.
		getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// here we do the validation

				int errMsg = ConfirmInputDialog.this.callback.validate(ConfirmInputDialog.this.input1
						.getText());
				// validate returns a string resource ID; 0 means the input is accepted.
				if (errMsg != 0)
					ConfirmInputDialog.this.input1.setError(getContext().getResources().getString(
							errMsg));

				else if (!ConfirmInputDialog.this.input1.getText().toString()
						.equals(ConfirmInputDialog.this.input2.getText().toString())) {
					ConfirmInputDialog.this.input2.setError(ConfirmInputDialog.this.mismatchError);
				} else {
					// ok, we pass the text through
					ConfirmInputDialog.this.callback
							.onConfirm(ConfirmInputDialog.this.input1.getText());
					dismiss();
				}
			}
		});
	}

	/**
	 * The layout has its own labels, so a plain message is rejected.
	 */
	@Override
	public void setMessage(final CharSequence text) {
		throw new UnsupportedOperationException();
	}

	public void setCallback(final ConfirmInputCallback callback) {
		this.callback = callback;
	}
}

/*
 * A single-field text prompt with an optional message above the field and an optional note below
 * it. Unlike ConfirmInputDialog, the view is built in the constructor, so setMessage,
 * setBottomText and setInputText take effect before the dialog is shown. The layout is inflated
 * with the dialog style from SettingsManager. onShow installs a validating OK handler only if a
 * callback is already set; otherwise no validation runs on OK.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class InputDialog extends ThemedDialog {

	private TextView messageView;

	private TextView bottomView;

	private int inputType;

	private int maxLength;

	private CharSequence messageText;

	private CharSequence bottomText;

	private EditText inputField;

	private InputCallback callback;

	public interface InputCallback {

		int validate(CharSequence input);

		void onConfirm(CharSequence input);
	}

	public InputDialog(final Context context) {
		// The defaults are no title, no message, plain text and no length limit.
		this(context, 0, InputType.TYPE_CLASS_TEXT, 0);
	}

	public InputDialog(final Context context, final int titleRes) {
		this(context, titleRes, 0, InputType.TYPE_CLASS_TEXT, 0);
	}

	public InputDialog(final Context context, final int messageRes, final int inputType) {
		this(context, messageRes, inputType, 0);
	}

	public InputDialog(final Context context, final int messageRes, final int inputType,
			final int maxLength) {
		this(context, 0, messageRes, inputType, maxLength);
	}

	public InputDialog(final Context context, final int titleRes, final int messageRes,
			final int inputType, final int maxLength) {
		super(context);

		// A resource ID of 0 skips the title or the message.
		if (titleRes != 0)
			setTitle(titleRes);
		if (messageRes != 0)
			this.messageText = context.getResources().getText(messageRes);
		this.inputType = inputType;
		this.maxLength = maxLength;

		Context ctx = new ContextThemeWrapper(context, SettingsManager.getInstance().getDialogStyle());
		final View v = LayoutInflater.from(ctx).inflate(R.layout.dlg_input, null);
		this.messageView = (TextView) v.findViewById(R.id.lbl);
		this.bottomView = (TextView) v.findViewById(R.id.lbl_bottom);
		this.inputField = (EditText) v.findViewById(R.id.input);

		// The label is hidden until a message exists; setMessage shows it again later.
		if (this.messageText == null)
			this.messageView.setVisibility(View.GONE);
		else
			this.messageView.setText(this.messageText);

		// bottomText is still null at this point in construction, so the bottom label always
		// starts GONE until setBottomText is called.
		if (this.bottomText == null)
			this.bottomView.setVisibility(View.GONE);
		else
			this.bottomView.setText(this.bottomText);

		final List<InputFilter> filters = new ArrayList<InputFilter>(2);
		this.inputField.setInputType(this.inputType);

		if (this.maxLength > 0) {
			filters.add(new InputFilter.LengthFilter(this.maxLength));
			this.inputField.setFilters(new InputFilter[] {});
		}
		// Password input types reject any inserted chunk that contains a space character, by
		// returning "" for the whole chunk.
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
		if (filters.size() > 0)
			this.inputField.setFilters(filters.toArray(new InputFilter[filters.size()]));

		// The alert layout replaces any content view when the dialog is created, so the fields
		// go in as the alert's custom view.
		setView(v);

		// Null listeners, so the validating click handler can be attached in onShow.
		setButton(BUTTON_POSITIVE, context.getText(R.string.OK),
				(DialogInterface.OnClickListener) null);
		setButton(BUTTON_NEGATIVE, context.getText(R.string.CANCEL),
				(DialogInterface.OnClickListener) null);
		// The IME Done action clicks OK, so keyboard submission goes through the same validation.
		this.inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputDialog.this.getButton(BUTTON_POSITIVE).performClick();
					return true;
				} else
					return false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the keyboard is visible as soon as the dialog appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onShow(DialogInterface dlg) {
		super.onShow(dlg);

		// The callback is read when the dialog is shown, so a callback set after showing does not
		// add validation to OK.
		if (this.callback != null) {
			getButton(BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// here we do the validation

					int errMsg = InputDialog.this.callback.validate(InputDialog.this.inputField
							.getText());
					// errMsg is a string resource ID. If it resolves to an empty string, the
					// dialog stays open without showing any error on the field.
					if (errMsg != 0) {
						String msg = getContext().getResources().getString(errMsg);
						if (msg.length() > 0) {
							InputDialog.this.inputField.setError(msg);
						}
					} else {
						// ok, we pass the text through
						InputDialog.this.callback.onConfirm(InputDialog.this.inputField.getText());
						dismiss();
					}
				}
			});
		}
	}

	public void setMessageRes(final int resId) {
		setMessage(getContext().getText(resId));
	}

	/**
	 * Stores the text and reveals the label, which may have been hidden in the constructor because
	 * no message resource was given.
	 */
	@Override
	public void setMessage(final CharSequence text) {
		this.messageText = text;
		if (this.messageView != null) {
			this.messageView.setText(text);
			this.messageView.setVisibility(View.VISIBLE);
		}
	}

	public void setBottomText(final CharSequence text) {
		this.bottomText = text;
		if (this.bottomView != null) {
			this.bottomView.setText(text);
			this.bottomView.setVisibility(View.VISIBLE);
		}
	}

	public void setBottomTextResId(final int resId) {
		setBottomText(getContext().getText(resId));
	}

	public void setCallback(final InputCallback callback) {
		this.callback = callback;
	}

	/**
	 * Moves the cursor to the end of the new text; null text throws on length().
	 */
	public void setInputText(final CharSequence text) {
		this.inputField.setText(text);
		this.inputField.setSelection(text.length());
	}
}

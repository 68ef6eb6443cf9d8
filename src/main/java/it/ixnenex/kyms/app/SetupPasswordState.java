/*
 * Setup step that asks for a password twice, with spaces blocked, and checks both entries. It
 * receives the pin under dataPinKey and, once validation passes, forwards the pin and the password
 * to SetupHintState. Submitting works from the action bar's Done button or from the keyboard's
 * Done action on the confirm field. The keyboard is shown after an animated slide-in and hidden
 * when the view pauses.
 */
package it.ixnenex.kyms.app;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.ui.ActionBarSimpleView;

public class SetupPasswordState extends SlideState {
    /**
     * SetupWelcomeState puts the pin under this key before pushing this state.
     */
    static String dataPinKey = "dataPin";
    private String pin;

    private EditText passwordField, confirmField;

    @Override
    protected String getStateName() {
        return "SetupPasswordState";
    }

    @Override
    public void onBuild(Bundle state, Bundle savedInstanceState) {
        pin = state.getString(dataPinKey);

        inflate2(R.layout.state_setup_password);

        final ActionBarSimpleView actionBar = (ActionBarSimpleView) findView(R.id.actionbar);
        actionBar.setBackDrawable(R.drawable.ic_chevron_left_big_white_24dp);
        actionBar.hideTitle();
        actionBar.setDoneText(R.string.DONE);
        actionBar.setListener(new ActionBarSimpleView.ActionBarListener() {
            @Override
            public void onBack() {
                onBackPressed2();
            }

            @Override
            public void onDone() {
                submitPassword();
            }
        });

        passwordField = (EditText) findView(R.id.txt_pwd);
        confirmField = (EditText) findView(R.id.txt_pwd_confirm);

        // No spaces
        final InputFilter spaceFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (Character.isSpaceChar(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // The same filter array is set on both fields.
        final InputFilter[] filters = new InputFilter[] {
            spaceFilter
        };
        passwordField.setFilters(filters);
        confirmField.setFilters(filters);

        confirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitPassword();
                    return true;
                }
                // Other editor actions fall through to the default handling.
                return false;
            }
        });
    }

    @Override
    protected void onPauseView(boolean orientation) {
        // hide keyboard
        final View view = activity.getCurrentFocus();
        if (view != null) {
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onVisibilityChanged(boolean returned, boolean animated) {
        // The keyboard is requested only when the state arrived with an animation.
        if (animated) {
            passwordField.requestFocus();
            final InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(passwordField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Validates the password fields and moves on to the next setup step
     */
    private void submitPassword() {
        // Validate
        if (passwordField.getText().length() < 6) {
            passwordField.setError(getActivityResources().getText(R.string.PASSWORD_MUST_BE_AT_LEAST_6_CHARS));
            return;
        }
        // The mismatch error is shown on the confirm field, leaving the first entry as typed.
        if (!passwordField.getText().toString().equals(confirmField.getText().toString())) {
            confirmField.setError(getActivityResources().getText(R.string.PASSWORD_MISMATCH));
            return;
        }

        // Process and continue
        final Bundle bundle = new Bundle(2);
        bundle.putString(SetupHintState.pinKey, pin);
        bundle.putString(SetupHintState.passwordKey, passwordField.getText().toString());
        pushAndKeep(SetupHintState.class, bundle);
    }
}

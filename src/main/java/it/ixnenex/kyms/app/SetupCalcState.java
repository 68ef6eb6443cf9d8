/*
 * The first setup step, where the user picks a 4-digit PIN on the calculator pad. The first valid
 * entry is kept in firstPin and a confirmation prompt is shown. A different second entry clears
 * firstPin and starts over. A matching entry shows a saved dialog whose OK pushes
 * SetupWelcomeState with the PIN. FLAG_ALT_FOCUSABLE_IM is set on resume and cleared on pause.
 */
package it.ixnenex.kyms.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.calculator.CalculatorView;
import it.ixnenex.kyms.ui.SimpleDialog;

public class SetupCalcState extends SlideState {

    private CalculatorView calculatorPad;
    private TextView label;
    private String firstPin;

    @Override
    protected String getStateName() {
        return "SetupCalcState";
    }

    @Override
    public void onBuild(Bundle data, Bundle savedInstanceState) {
        calculatorPad = new CalculatorView(activity, new CalculatorView.CodeEntryListener() {
            @Override
            public void onCodeEntered(String text) {
                // Anything other than exactly four digits is ignored and left on the pad: "123"
                // and "12a4" both do nothing here.
                if (text != null && text.length() == 4 && TextUtils.isDigitsOnly(text)) {
                    if (firstPin == null) {
                        firstPin = text;
                        label.setText(R.string.RETYPE_PIN);
                        showDialog(R.string.CONFIRM_PIN, R.string.PLEASE_CONFIRM_YOUR_PIN);
                    } else if (!text.equals(firstPin)) {
                        firstPin = null;
                        label.setText(R.string.TYPE_A_FOUR_DIGITS_PIN);
                        showDialog(R.string.WRONG_CONFIRMATION_PIN, R.string.PIN_MISMATCH, R.drawable.ic_action_warning);
                    } else {
                        SimpleDialog dialog = showDialog(R.string.PIN_SAVED_TITLE, R.string.PIN_SAVED_MESSAGE);
                        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle pinBundle = new Bundle(1);
                                // Only the confirmed PIN is passed on, under
                                // SetupWelcomeState.dataPinKey.
                                pinBundle.putString(SetupWelcomeState.dataPinKey, firstPin);
                                push(SetupWelcomeState.class, pinBundle);
                            }
                        });
                    }

                    // The pad is cleared after every accepted 4-digit entry, whichever branch ran.
                    calculatorPad.clear();
                }
            }
        });
        calculatorPad.setText(null);
        contentFrame.addView(calculatorPad.getView());

        label = (TextView) findView(R.id.lbl);
        label.setVisibility(View.VISIBLE);
        label.setText(R.string.TYPE_A_FOUR_DIGITS_PIN);

        showDialog(R.string.WELCOME, R.string.FIRST_TIME_USE_PIN_CREATION);
    }

    @Override
    protected boolean onBackPressed2() {
        return false;
    }

    @Override
    protected void onResumed() {
        // This flag is set while the screen is resumed and cleared in onPauseView, so it does not
        // carry over to later screens.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    protected void onPauseView(boolean toast) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}

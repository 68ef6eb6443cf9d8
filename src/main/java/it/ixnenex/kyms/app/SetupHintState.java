/*
 * The final setup step, collecting a hint for the PIN and password passed in under pinKey and
 * passwordKey. A null password selects the PIN wording for the labels. submitHint is reached from
 * both the action bar Done and the keyboard's Done action; it trims the hint, checks its length,
 * then shows SaveSettingTask as a dialog fragment. onEvent moves on to HomeState once that task
 * reports back. The keyboard is shown when the screen appears animated and hidden on pause.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.task.SaveSettingTask;
import it.ixnenex.kyms.task.TaskOutput;
import it.ixnenex.kyms.ui.ActionBarSimpleView;
import it.ixnenex.kyms.ui.ContentFrameLayout;

/**
 * Last setup step. Collects a hint and runs SaveSettingTask with the PIN, password and hint,
 * then moves to HomeState.
 */
public class SetupHintState extends SlideState {
    /**
     * Bundle keys that onBuild reads the PIN and password from; the caller must use the same keys.
     */
    static String pinKey = "dataPin";
    static String passwordKey = "dataPassword";

    private EditText hintField;

    private String pin;
    private String password;

    @Override
    protected String getStateName() {
        return "SetupHintState";
    }

    @Override
    public void onBuild(Bundle data, Bundle savedInstanceState) {
        pin = data.getString(pinKey);
        password = data.getString(passwordKey);

        inflate2(R.layout.state_setup_hint);

        hintField = (EditText) findView(R.id.txt_hint);

        ActionBarSimpleView actionBar = (ActionBarSimpleView) findView(R.id.actionbar);
        actionBar.setBackDrawable(R.drawable.ic_chevron_left_big_white_24dp);
        actionBar.hideTitle();
        actionBar.setDoneText(R.string.DONE);
        actionBar.setListener(new ActionBarSimpleView.ActionBarListener() {
            @Override
            public void onBack() {
                // The action bar back arrow routes to the same handler as the system back button.
                onBackPressed2();
            }

            @Override
            public void onDone() {
                // The Done button and the keyboard's Done action both go through submitHint.
                submitHint();
            }
        });

        hintField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitHint();
                    return true;
                }
                // Other editor actions return false, so the default handling still applies.
                return false;
            }
        });

        TextView label1 = (TextView) findView(R.id.lbl1);
        TextView label2 = (TextView) findView(R.id.lbl2);

        if (password == null) {
            label1.setText(R.string.PIN_HINT_INFO_1);
            label2.setText(R.string.PIN_HINT_INFO_2);
        } else {
            label1.setText(R.string.PASSWORD_HINT_INFO_1);
            label2.setText(R.string.PASSWORD_HINT_INFO_2);
        }
    }

    private void submitHint() {
        String hint = hintField.getText().toString().trim();
        // The hint is trimmed, so "  ab " becomes "ab" (2) and gets an error on the field instead
        // of starting the save.
        if (hint.length() < 3) {
            hintField.setError(getActivityResources().getText(R.string.HINT_LENGHT_ERROR));
        } else {
            SaveSettingTask.create(pin, password, hint).show(activity.getFragmentManager(), "SaveSettingTask");
        }
    }

    @Override
    public void onVisibilityChanged(boolean returned, boolean animated) {
        // The keyboard is requested only for animated appearances, after focus has moved to the
        // hint field.
        if (animated) {
            hintField.requestFocus();
            InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(hintField, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    protected void onPauseView(boolean blocking) {
        View currentFocus = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide the keyboard from, so nothing is
        // done.
        if (currentFocus != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onEvent(TaskOutput result) {
        // Any SaveSettingTask result leads to HomeState; nothing in the result is inspected
        // here.
        if (result instanceof SaveSettingTask) {
            push(HomeState.class, null);
        }
    }

    @Override
    public void onShowEnd(boolean out) {
        // Puts the blurred background behind the content and slides the content down by its own
        // height. Invalidation is skipped and a hardware layer is used only while the slide runs,
        // and both are restored at its end. After that this state's child is dismissed, and then
        // that child's own child.
        final ContentFrameLayout contentView = getDisplayView();
        contentView.setBackgroundDrawable(activity.getBlurredBackground());
        contentView.setSkipInvalidate(true);
        contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ViewPropertyAnimator animation = contentView.animate().translationY(contentView.getHeight());
        animation.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                contentView.setSkipInvalidate(false);
                contentView.setLayerType(View.LAYER_TYPE_NONE, null);
                dismissChild(true, false);
                child.dismissChild(false, true);
            }
        });
    }
}

/*
 * The settings screen: onBuild finds each control once and wires it either straight to
 * SettingsManager or to a chain of dialogs. The chosen background is saved at once and cross-faded
 * in on both the toolbar and the window. PIN and password changes first verify the current PIN or
 * password, then collect the new value. Most paths end in showHintDialog, whose onConfirm does the
 * saving, updates the password buttons and shows a toast. The theme listener added in onBuild is
 * removed in onUnfocus, and onActivityResult picks up the license flow started with requestCode2.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.HistoryManager;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.ui.BackgroundSettingView;
import it.ixnenex.kyms.ui.ConfirmInputDialog;
import it.ixnenex.kyms.ui.CrossFadeDrawable;
import it.ixnenex.kyms.ui.CstScrollView;
import it.ixnenex.kyms.ui.InputDialog;
import it.ixnenex.kyms.ui.ScaledBitmapDrawable;
import it.ixnenex.kyms.ui.SimpleDialog;
import it.ixnenex.kyms.util.Closer;
import it.ixnenex.kyms.util.UiUtils;

public class SettingsState extends TransitionFragment {

    /**
     * Request code taken from MainActivity.nextSequence when the class loads; it is passed to
     * refreshLicense and matched in onActivityResult, so results for other requests are ignored.
     */
    private static final int requestCode2 = MainActivity.nextSequence();

    /**
     * One listener is shared by every background thumbnail; backgroundResIdFor turns the clicked
     * view's id into the drawable that is applied.
     */
    private final OnClickListener backgroundClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int backgroundId = backgroundResIdFor(v.getId());

            // Clicking the thumbnail that is already selected does nothing, so no cross-fade from
            // a bitmap to itself is started.
            if (SettingsManager.getInstance().getBackgroundRes() == backgroundId) {
                return;
            }

            changeBackground(backgroundId);

            LinearLayout container = (LinearLayout) findView(R.id.backgroundContainer);
            int childCount = container.getChildCount();
            // Every thumbnail is unchecked except the clicked one, found by identity, so exactly
            // one stays checked.
            for (int i = 0; i < childCount; i++) {
                View child = container.getChildAt(i);
                if (child instanceof BackgroundSettingView) {
                    BackgroundSettingView backgroundView = (BackgroundSettingView) child;
                    backgroundView.setChecked(backgroundView == v);
                }
            }
        }
    };
    private CstScrollView scrollView;

    private Button removeAdsButton;

    private Button changePasswordButton;

    private Button disablePasswordButton;

    @Override
    public void onBuild(Bundle data, Bundle savedInstanceState) {
        super.onBuild(data, savedInstanceState);

        // Keeps the toolbar following theme changes while this screen exists; onUnfocus removes it
        // again.
        SettingsManager.getInstance().addThemeListener(getToolbar());

        inflate2(R.layout.state_settings);

        scrollView = (CstScrollView) findView(R.id.scrollview);

        removeAdsButton = (Button) findView(R.id.removeads);

        // A license status of 0 hides the whole remove-ads row. Any other value shows it, and the
        // button starts the license refresh, whose result returns through onActivityResult.
        if (ActivationChecker.getLicenseStatus() == 0) {
            setRemoveAdsVisibility(View.GONE);
        } else {
            setRemoveAdsVisibility(View.VISIBLE);
            removeAdsButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivationChecker.refreshLicense(activity, requestCode2);
                }
            });
        }

        ((Button) findView(R.id.support_request)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Called before handing off to the chooser, which opens another app.
                    activity.suppressLockTemporarily();
                    // The support mail carries UiUtils.getDebugInfo() as its body and is offered
                    // through a chooser, so the user picks the mail app.
                    activity.startActivity(Intent.createChooser(UiUtils.createEmailIntent("support@helpdesk.example", "KYMS Android - Support Request", UiUtils.getDebugInfo()), activity.getText(R.string.send_mail_title)));
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed activity can handle the intent; the user gets a
                    // short toast instead of a crash.
                    Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A single check-circle bitmap is created once and shared by all thumbnails.
        Bitmap checkSign = UiUtils.createCheckCircle(getActivityResources());
        int currentBackground = SettingsManager.getInstance().getBackgroundRes();
        int widgetWidth = getActivityResources().getDimensionPixelSize(R.dimen.setting_background_width);
        LinearLayout container = (LinearLayout) findView(R.id.backgroundContainer);
        int childCount = container.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            if (child instanceof BackgroundSettingView) {
                BackgroundSettingView backgroundView = (BackgroundSettingView) child;
                backgroundView.setCheckSignBitmap(checkSign);
                int backgroundId = backgroundResIdFor(child.getId());
                // The thumbnail whose drawable matches the saved background starts checked; the
                // others keep their default state.
                if (backgroundId == currentBackground) {
                    backgroundView.setChecked(true);
                }
                // Each preview is decoded by loadScaledBackground with a sample size fitted to the
                // thumbnail width rather than at full resolution.
                backgroundView.setImageDrawable(new BitmapDrawable(loadScaledBackground(backgroundId, widgetWidth)));
                child.setOnClickListener(backgroundClickListener);
            }
        }

        // hasPassword only sets the initial label and visibility; the click handler below reads
        // hasPin again because showHintDialog can change it after the build.
        boolean hasPassword = SettingsManager.getInstance().hasPin();
        changePasswordButton = (Button) findView(R.id.createchange_alphanum_password);
        changePasswordButton.setText(hasPassword ? R.string.CHANGE_ALPHANUMERIC_PASSWORD : R.string.CREATE_ALPHANUMERIC_PASSWORD);
        changePasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a PIN set, this button opens the change-password flow
                // (showDisablePasswordDialog(false)); otherwise it starts creation by first
                // checking the current PIN.
                if (SettingsManager.getInstance().hasPin()) {
                    showDisablePasswordDialog(false);
                } else {
                    showCurrentPinDialog(true);
                }
            }
        });

        disablePasswordButton = (Button) findView(R.id.disable_alphanum_password);
        // The disable row starts hidden when there is nothing to disable. showHintDialog case 2
        // shows it and case 4 hides it again.
        if (!hasPassword) {
            setDisablePasswordVisibility(View.GONE);
        }
        disablePasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisablePasswordDialog(true);
            }
        });

        Button changePin = (Button) findView(R.id.change_pin);
        changePin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCurrentPinDialog(false);
            }
        });

        SwitchCompat panicGesture = (SwitchCompat) findView(R.id.panic_gesture);
        SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Without a proximity sensor the switch is disabled, left unchecked and given no listener,
        // so the stored setting cannot change from here.
        if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
            panicGesture.setEnabled(false);
        } else {
            panicGesture.setChecked(SettingsManager.getInstance().isPanicGesture());
            // Each toggle is written straight to SettingsManager; there is no separate save step.
            panicGesture.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingsManager.getInstance().setPanicGesture(isChecked);
                }
            });
        }

        findView(R.id.clear_cookies).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeAllCookies(ValueCallback) exists from API 21; older versions use the
                // deprecated removeAllCookie. The null callback means the result is not observed.
                if (Build.VERSION.SDK_INT >= 21) {
                    CookieManager.getInstance().removeAllCookies(null);
                } else {
                    CookieManager.getInstance().removeAllCookie();
                }
            }
        });

        findView(R.id.clear_history).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDialog sim = new SimpleDialog(SettingsState.this.activity, R.string.ARE_YOU_SURE_DELETE_HISTORY);
                // History is only cleared after the YES button; the NO listener is empty, so the
                // dialog just closes.
                sim.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HistoryManager.getInstance(getActivity()).clearHistory();
                    }
                });
                sim.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                showDialog(sim);
                sim.show();
            }
        });

        findView(R.id.close_all_tabs).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cached browser is released and then the saved browser state file is deleted,
                // so closed tabs are not restored from it.
                HomeState homeState = (HomeState) getActivity().getCurrentScreen();
                homeState.releaseCachedBrowser(false);
                BrowserFragment.getStateFile(activity).delete();
            }
        });

        // Applies the initial padding at build time; the override below ignores the configuration
        // argument, so null is accepted.
        onConfigurationChanged2(null);
    }

    /**
     * Touch stays disabled until the animation ends. The old bitmap is read before setBackground
     * and the new one after, so both cross-fades run from the old image to the new one. On end the
     * cross-fade drawables are reset and replaced: the toolbar gets a ScaledBitmapDrawable of the
     * new bitmap and the window gets the activity's plain background.
     */
    private void changeBackground(int newBg) {
        setTouchDisabled2(true);

        // Must be read before setBackground, otherwise oldBg and newBitmap would be the same
        // image.
        final Bitmap oldBg = SettingsManager.getInstance().getBackgroundBitmap();
        SettingsManager.getInstance().setBackground(newBg);
        final Bitmap newBitmap = SettingsManager.getInstance().getBackgroundBitmap();

        final DisplayMetrics metrics = UiUtils.getMetrics();

        // The toolbar fade is given the same 204 and status-bar height as the ScaledBitmapDrawable
        // set at the end, so the last frame of the fade matches the static drawable.
        final CrossFadeDrawable actionbarDrawable = new CrossFadeDrawable(oldBg, newBitmap, 204, metrics, UiUtils.getStatusBarHeight());
        getToolbar().setBackgroundDrawable(actionbarDrawable);

        final CrossFadeDrawable windowBgDrawable = new CrossFadeDrawable(oldBg, newBitmap, metrics);
        activity.setWindowBackground(windowBgDrawable);

        // Animates a fraction from 0 to 1 with the default duration; both drawables get the same
        // fraction on each frame, so toolbar and window fade together.
        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);

        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                actionbarDrawable.setProgress(valueAnimator.getAnimatedFraction());
                windowBgDrawable.setProgress(valueAnimator.getAnimatedFraction());
            }
        });

        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                actionbarDrawable.reset();
                windowBgDrawable.reset();
                getToolbar().setBackgroundDrawable(new ScaledBitmapDrawable(newBitmap, 204, metrics, UiUtils.getStatusBarHeight()));
                activity.setWindowBackground(activity.getPlainBackground());
                // Touch is re-enabled only here, so a second background click cannot start an
                // overlapping fade.
                setTouchDisabled2(false);
            }
        });

        animation.start();
    }

    /**
     * Maps a thumbnail view id to its background drawable; any other id yields 0.
     */
    private static int backgroundResIdFor(int viewId) {
        switch (viewId) {
            case R.id.background_blue:
                return R.drawable.background_blue;
            case R.id.background_black:
                return R.drawable.background_black;
            case R.id.background_red:
                return R.drawable.background_red;
            case R.id.background_rainbow:
                return R.drawable.background_rainbow;
        }
        return 0;
    }

    /**
     * Hides or shows the button's parent layout, so the whole row goes, not just the button.
     * disablePasswordButton must already be assigned, as it is in onBuild before the first call.
     */
    private void setDisablePasswordVisibility(int visibility) {
        ViewGroup passwordOptionsLayout = ((ViewGroup) disablePasswordButton.getParent());
        passwordOptionsLayout.setVisibility(visibility);
    }

    /**
     * Same parent-layout pattern for the remove-ads row; also used by onActivityResult after a
     * successful activation.
     */
    private void setRemoveAdsVisibility(int visibility) {
        ViewGroup removeAdsLayout = ((ViewGroup) removeAdsButton.getParent());
        removeAdsLayout.setVisibility(visibility);
    }

    /**
     * Verifies the current 4-digit PIN before either path. isPassword true continues to password
     * creation and passes the PIN on; false continues to the new-PIN dialog. For example, "123"
     * gets pin_must_have_4, and a 4-digit PIN that fails matchesPassword gets WRONG_PIN.
     */
    private void showCurrentPinDialog(final boolean isPassword) {
        final InputDialog dialog = new InputDialog(activity, isPassword ? R.string.create_password_title : R.string.CHANGE_PIN, R.string.ENTER_CURRENT_PIN, InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER, 4);
        dialog.setCallback(new InputDialog.InputCallback() {
            @Override
            public int validate(CharSequence text) {
                String currentPin = text.toString();
                // validate returns a string resource to show as the error, or 0 to accept the
                // input.
                if (currentPin.length() != 4) {
                    return R.string.pin_must_have_4;
                } else if (!SettingsManager.getInstance().matchesPassword(currentPin)) {
                    return R.string.WRONG_PIN;
                } else {
                    return 0;
                }
            }

            @Override
            public void onConfirm(CharSequence text) {
                String currentPin = text.toString();
                if (isPassword) {
                    showSetPasswordDialog(true, currentPin);
                } else {
                    showNewPinDialog();
                }
            }
        });
        showDialog(dialog);
        dialog.show();
    }

    /**
     * The new PIN is typed twice by ConfirmInputDialog and must be exactly 4 characters. If no PIN
     * exists yet the hint dialog (type 1) comes next; otherwise changePin saves it with a null
     * hint right away.
     */
    private void showNewPinDialog() {
        ConfirmInputDialog dialog = new ConfirmInputDialog(activity, R.string.ENTER_NW_PIN, R.string.CONFIRM_NW_PIN, R.string.PIN_MISMATCH_CHANGE, InputType.TYPE_NUMBER_VARIATION_PASSWORD | InputType.TYPE_CLASS_NUMBER, 4);
        dialog.setTitle(R.string.CHANGE_PIN);
        dialog.setCallback(new ConfirmInputDialog.ConfirmInputCallback() {
            @Override
            public int validate(CharSequence text) {
                int length = text.length();
                if (length != 4) {
                    return R.string.pin_must_have_4;
                } else {
                    return 0;
                }
            }

            @Override
            public void onConfirm(CharSequence text) {
                String pin = text.toString();

                if (!SettingsManager.getInstance().hasPin()) {
                    showHintDialog(1, pin, null);
                } else {
                    changePin(pin, null);
                }
            }
        });
        showDialog(dialog);
        dialog.show();
    }

    /**
     * Saves the PIN through initPassword with the given hint and shows a toast; only reached from
     * showNewPinDialog, with a null hint.
     */
    private void changePin(String pin, String hint) {
        SettingsManager.getInstance().initPassword(pin, hint);
        Toast.makeText(activity, R.string.pin_changed, Toast.LENGTH_SHORT).show();
    }

    /**
     * The current password is checked with verifyKey before anything else. When disablePassword is
     * false it goes on to set a new password without a PIN; when true, a confirmation dialog asks
     * again and OK opens the hint dialog type 4.
     */
    private void showDisablePasswordDialog(final boolean disablePassword) {
        final InputDialog dialog = new InputDialog(activity, R.string.PLEASE_ENTER_ENCRYPTION_PASSWORD, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog.setTitle(disablePassword ? R.string.disable_password_title : R.string.change_password_title);
        dialog.setCallback(new InputDialog.InputCallback() {
            @Override
            public int validate(CharSequence input) {
                String currentPassword = input.toString();
                if (!SettingsManager.getInstance().verifyKey(currentPassword)) {
                    return R.string.WRONG_PASSWORD_PLESE_TRY_AGAIN;
                }
                return 0;
            }

            @Override
            public void onConfirm(CharSequence input) {
                if (!disablePassword) {
                    showSetPasswordDialog(false, null);
                } else {
                    SimpleDialog dialog = new SimpleDialog(activity, R.string.disable_password_title, R.string.CONFIRM_DISABLE_PASSWORD);
                    dialog.setNegativeButton(R.string.CANCEL, null);
                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showHintDialog(4, null, null);
                        }
                    });
                    showDialog(dialog);
                    dialog.show();
                }
            }
        });
        showDialog(dialog);
        dialog.show();
    }

    private void showSetPasswordDialog(final boolean isCreation, final String pin) {
        // The new password is entered twice, and a mismatch shows PASSWORD_MISMATCH.
        ConfirmInputDialog dialog = new ConfirmInputDialog(activity, R.string.PASSWORD, R.string.CONFIRM_PASSWORD, R.string.PASSWORD_MISMATCH, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        dialog.setTitle(isCreation ? R.string.create_password_title : R.string.change_password_title);
        dialog.setCallback(new ConfirmInputDialog.ConfirmInputCallback() {
            @Override
            public int validate(CharSequence text) {
                int length = text.length();
                // At least 6 characters: "abc12" (5) is rejected and "abc123" accepted.
                if (length < 6) {
                    return R.string.PASSWORD_MUST_BE_AT_LEAST_6_CHARS;
                } else {
                    return 0;
                }
            }

            @Override
            public void onConfirm(CharSequence text) {
                String password = text.toString();
                // Creation maps to hint type 2 and a change to type 3. pin is non-null only on the
                // creation path from showCurrentPinDialog.
                int type = isCreation ? 2 : 3;
                showHintDialog(type, pin, password);
            }
        });
        showDialog(dialog);
        dialog.show();
    }

    // changeSetting: 1 = change PIN, 2 = create password, 3 = change password, 4 = disable password
    public void showHintDialog(final int changeSetting, final String pin, final String password) {
        // Every listed case sets titleRes, and any other value returns before a dialog is built.
        // The message and bottom texts default to the password hints: case 1 replaces both with
        // the PIN hints, and case 4 replaces only the message.
        int titleRes;
        int messageRes = R.string.PASSWORD_HINT_INFO_1;
        int supportRes = R.string.PASSWORD_HINT_INFO_2;

        switch (changeSetting) {
            case 1:
                titleRes = R.string.CHANGE_PIN;
                messageRes = R.string.PIN_HINT_INFO_1;
                supportRes = R.string.PIN_HINT_INFO_2;
                break;

            case 2:
                titleRes = R.string.create_password_title;
                break;

            case 3:
                titleRes = R.string.change_password_title;
                break;

            case 4:
                titleRes = R.string.disable_password_title;
                messageRes = R.string.SET_NEW_HINT_FOR_PIN;
                break;

            default:
                return;
        }

        InputDialog dialog = new InputDialog(activity, titleRes);
        dialog.setMessageRes(messageRes);
        dialog.setBottomTextResId(supportRes);
        dialog.setCallback(new InputDialog.InputCallback() {
            @Override
            public int validate(CharSequence text) {
                // The hint is trimmed and needs at least 3 characters, e.g. "  ab " trims to "ab"
                // (2) and is rejected. The same trimmed text is what onConfirm stores.
                if (text.toString().trim().length() < 3) {
                    return R.string.HINT_LENGHT_ERROR;
                } else {
                    return 0;
                }
            }

            @Override
            public void onConfirm(CharSequence text) {
                int messageRes;
                String hint = text.toString().trim();
                // Each case both saves and updates the screen. Case 2 stores the new password
                // together with the current PIN and reveals the disable row. Case 4 resets the
                // password with the new hint and hides the row. Case 3 stores only the password
                // and hint.
                switch (changeSetting) {
                    case 1:
                        // initPassword directly: changePin would toast too, and the toast follows.
                        SettingsManager.getInstance().initPassword(pin, hint);
                        messageRes = R.string.pin_changed;
                        break;
                    case 2:
                        SettingsManager.getInstance().changePasswordAndPin(pin, password, hint);
                        changePasswordButton.setText(R.string.CHANGE_ALPHANUMERIC_PASSWORD);
                        setDisablePasswordVisibility(View.VISIBLE);
                        messageRes = R.string.password_created;
                        break;
                    case 3:
                        SettingsManager.getInstance().changePassword(password, hint);
                        messageRes = R.string.password_changed;
                        break;
                    case 4:
                        SettingsManager.getInstance().resetPassword(hint);
                        changePasswordButton.setText(R.string.CREATE_ALPHANUMERIC_PASSWORD);
                        setDisablePasswordVisibility(View.GONE);
                        messageRes = R.string.password_disabled;
                        break;

                    default:
                        return;
                }
                // Reached only for types 1 to 4, because the default case returns first, so every
                // completed change shows exactly one toast.
                Toast.makeText(activity, messageRes, Toast.LENGTH_SHORT).show();
            }
        });
        showDialog(dialog);
        dialog.show();
    }

    @Override
    protected void onConfigurationChanged2(Configuration newConfig) {
        // The top padding equals the current action bar height, so the scrolling content starts
        // below the toolbar. It is recomputed on each configuration change.
        scrollView.setPadding(0, UiUtils.getActionBarHeight(), 0, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the license request started from this screen is handled. The row is hidden only
        // when tryActivate reports success.
        if (requestCode == requestCode2) {
            if (ActivationChecker.tryActivate(activity, resultCode, data)) {
                setRemoveAdsVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getStateName() {
        return "SettingsState";
    }

    @Override
    public void onShow() {
        getToolbar().setTitle(getActivityResources().getString(R.string.SETTINGS));
        getToolbar().setNavigationIconRes(R.drawable.ic_menu_home_white_24dp);
    }

    @Override
    protected void onResumed() {
    }

    @Override
    protected void onPauseView(boolean toast) {
    }

    @Override
    protected void onUnfocus() {
        // Pairs with addThemeListener in onBuild, so the toolbar stops following theme changes
        // after the screen loses focus.
        SettingsManager.getInstance().removeThemeListener(getToolbar());
    }

    @Override
    public boolean showsToolbar() {
        return true;
    }

    @Override
    public boolean hasOwnToolbar() {
        return true;
    }

    /**
     * Decodes in two passes: the first reads only the size, and the second decodes with a
     * power-based sample size. inScaled is false, so outWidth is the real pixel width and not
     * scaled by density. Returns null when the size cannot be read (width or height is -1).
     */
    private Bitmap loadScaledBackground(int resource, int samplingSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inJustDecodeBounds = true;

        // Read the bounds first to pick a sample size for the target width
        BitmapFactory.decodeResource(getActivityResources(), resource, options);
        if (options.outWidth == -1 || options.outHeight == -1) {
            return null;
        }

        int originalWidth = options.outWidth;

        // Integer ratio of real width to target width: 300 / 200 gives 1, which keeps full size,
        // and 1080 / 200 gives 5, which Closer.sampleSizeFor turns into the value used.
        options.inSampleSize = options.outWidth / samplingSize;

        if (options.inSampleSize <= 1) {
            options.inSampleSize = 1;
        } else {
            options.inSampleSize = Closer.sampleSizeFor(options.inSampleSize);
        }

        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(getActivityResources(), resource, options);
    }
}

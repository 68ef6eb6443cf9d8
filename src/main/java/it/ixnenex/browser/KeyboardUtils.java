/*
 * Shows or hides the soft keyboard for a view through the system input method service; hiding acts
 * on the window the view is attached to.
 */
package it.ixnenex.browser;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {
    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as not made explicitly by the user, so the system may
        // choose not to show the keyboard.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}

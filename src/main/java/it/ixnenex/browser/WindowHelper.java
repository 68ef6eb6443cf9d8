/*
 * Wraps one Window and exposes its decor height, visible display frame and soft-input mode,
 * reading and writing the window each time without keeping a copy.
 */
package it.ixnenex.browser;

import android.graphics.Rect;
import android.view.Window;

public class WindowHelper {
    private final Window window;

    public WindowHelper(Window window) {
        this.window = window;
    }

    public int getDecorHeight() {
        return window.getDecorView().getHeight();
    }

    public int getSoftInputMode() {
        return window.getAttributes().softInputMode;
    }

    /**
     * Fills the caller's Rect instead of returning a new one, so the caller can reuse the same
     * Rect.
     */
    public void getVisibleFrame(Rect rect) {
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
    }

    public void setSoftInputMode(int softInputMode) {
        window.setSoftInputMode(softInputMode);
    }
}

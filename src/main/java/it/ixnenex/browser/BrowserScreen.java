package it.ixnenex.browser;

import android.os.Bundle;

/**
 * A panel shown inside the browser through a BrowserHost2.
 */
public interface BrowserScreen {
    void onCreate(Bundle bundle);

    void onDestroy();

    /**
     * Returns false when the press is left to the caller.
     */
    boolean onBackPressed();

    BrowserHost2 getHost();
}

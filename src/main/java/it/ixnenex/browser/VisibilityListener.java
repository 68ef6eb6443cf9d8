/*
 * Callback that reports a component switching between shown and hidden.
 */
package it.ixnenex.browser;

public interface VisibilityListener {
    void onStateChanged(boolean shown);
}

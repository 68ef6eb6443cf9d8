package it.ixnenex.browser.toolbar;

import it.ixnenex.browser.BrowserTab;

/**
 * Gives the location bar the tab it shows and loads into.
 */
public interface ToolbarController {
    BrowserTab getCurrentTab();
}

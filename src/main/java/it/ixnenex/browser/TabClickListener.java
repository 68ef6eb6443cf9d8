/*
 * Callbacks for taps on tab thumbnails, each carrying the tab and its list index.
 */
package it.ixnenex.browser;

public interface TabClickListener {
    public void onTabHighlight(BrowserTab tab, int index, boolean highlighted);
    public void onTabClick(BrowserTab tab, int index);
}

/*
 * Lets a view be told to ignore redraw and layout requests.
 */
package it.ixnenex.kyms.ui;

public interface SkipInvalidatable
{
    void setSkipInvalidate(boolean skip);
}

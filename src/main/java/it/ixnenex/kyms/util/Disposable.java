/*
 * Declares a single no-argument dispose method for implementers to provide.
 */
package it.ixnenex.kyms.util;

public interface Disposable {
    void dispose();
}

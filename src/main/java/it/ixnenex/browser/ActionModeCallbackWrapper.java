/*
 * Forwards each of the four ActionMode.Callback methods unchanged to the callback given at
 * construction, returning its result. A subclass can override any one of them to change that step
 * and call super to keep the default behaviour.
 */
package it.ixnenex.browser;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public abstract class ActionModeCallbackWrapper implements ActionMode.Callback {
    /**
     * Never reassigned. The constructor does not check it for null, so a null callback fails on
     * the first forwarded call.
     */
    private final ActionMode.Callback wrapped;

    public ActionModeCallbackWrapper(ActionMode.Callback wrapped) {
        this.wrapped = wrapped;
    }

    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return wrapped.onCreateActionMode(mode, menu);
    }

    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return wrapped.onPrepareActionMode(mode, menu);
    }

    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return wrapped.onActionItemClicked(mode, item);
    }

    @Override public void onDestroyActionMode(ActionMode mode) {
        wrapped.onDestroyActionMode(mode);
    }
}

/*
 * Base for setup screens that enter and leave by sliding horizontally across the activity root's
 * width. On show start the screen slides in from the right when pushed and out to the right when
 * popped. On show end the covered screen moves out to the left, or back in from the left when it
 * becomes visible again. After each animation, dismissChild is called with the matching flags. The
 * class also provides helpers for non-cancelable dialogs.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import it.ixnenex.kyms.ui.SimpleDialog;

abstract public class SlideState extends Screen {

    @Override
    public void onShowStart(final boolean stack) {
        int width = getActivityRoot().getWidth();
        final View view = getDisplayView();
        float from, to;
        if (stack) {
            // With a width of 1080, a pushed screen moves from 1080 to 0, and a popped screen
            // moves from 0 to 1080.
            from = width;
            to = 0;
        } else {
            from = 0;
            to = width;
        }
        view.setTranslationX(from);
        view.animate().translationX(to).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                dismissChild(false, stack);
            }
        });
    }

    @Override
    public void onShowEnd(final boolean stack) {
        int width = getActivityRoot().getWidth();
        final View view = getDisplayView();
        float from, to;
        if (stack) {
            // The mirror of onShowStart, run for the screen underneath, which moves to or from
            // negative width.
            from = -width;
            to = 0;
        } else {
            from = 0;
            to = -width;
        }
        view.setTranslationX(from);
        view.animate().translationX(to).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                dismissChild(true, stack);
            }
        });
    }

    @Override
    public boolean hasOwnToolbar() {
        return true;
    }

    @Override
    protected boolean supportsTransition() {
        return false;
    }

    @Override
    public boolean shouldSaveState() {
        return false;
    }
    
    /**
     * The dialog cannot be dismissed by back or an outside tap, and it is registered through
     * showDialog(dialog) before it is shown.
     */
    SimpleDialog showDialog(final int titleRes, final int bodyRes, final int dialogId) {
        final SimpleDialog dialog = new SimpleDialog(activity, titleRes, bodyRes, dialogId);
        dialog.setCancelable(false);
        showDialog(dialog);
        dialog.show();
        return dialog;
    }

    SimpleDialog showDialog(final int titleRes, final int bodyRes) {
        // Dialog id 0 is used when the caller needs no id.
        return showDialog(titleRes, bodyRes, 0);
    }
}

/*
 * A screen that scales and fades its content in or out over 250 ms around the centre of a home
 * button, whose id comes from the build arguments. Showing goes from scale and alpha 0 to 1 and
 * hiding goes the other way. If the parent's display view has no height yet, the animation waits
 * for its first layout. During the animation the content uses a hardware layer, a blurred
 * background, and blocks touches and invalidation; all are restored at the end before dismissChild
 * is called on the parent and on this screen. The parent must be a HomeState, which supplies the
 * pivot point.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.ui.ContentFrameLayout;

/**
 * Screen whose content scales in and out around a home button.
 */
public abstract class TransitionFragment extends Screen {
    /**
     * Stays 0 when no arguments are given, and getInt also returns 0 for a missing key.
     */
    private int homeButtonId;

    @Override public void onBuild(Bundle args, Bundle savedState) {
        if (args != null) {
            homeButtonId = args.getInt("homeButtonId");
        }
    }

    @Override public void onShowStart(final boolean show) {
        // A zero height means the parent is not laid out yet, so a one-shot listener waits for its
        // first layout and then removes itself.
        if (parent.getDisplayView().getHeight() > 0) {
            animateContent(show);
        } else {
            parent.getDisplayView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int left, int top, int right,
                        int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    parent.getDisplayView().removeOnLayoutChangeListener(this);
                    animateContent(show);
                }
            });
        }
    }

    private void animateContent(final boolean show) {
        float fromScale, toScale, pivotX, pivotY;
        // The same value drives scale and alpha, so showing starts invisible at size 0 and ends at
        // full size and opacity.
        fromScale = show ? 0 : 1;
        toScale = show ? 1 : 0;
        // Casts the parent to HomeState; index 0 of the returned array is the pivot x and index 1
        // the pivot y.
        float[] pivot = ((HomeState) parent).getButtonCenter(homeButtonId);
        pivotX = pivot[0];
        pivotY = pivot[1];
        final ContentFrameLayout view = getDisplayView();
        view.setBackgroundDrawable(activity.getBlurredBackground());
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        view.setPivotX(pivotX);
        view.setPivotY(pivotY);
        view.setScaleX(fromScale);
        view.setScaleY(fromScale);
        view.setAlpha(fromScale);
        // Touch and invalidation stay off only for the 250 ms animation; onAnimationEnd turns both
        // back on.
        view.setTouchDisabled(true);
        view.setSkipInvalidate(true);
        view.animate().setDuration(250).scaleX(toScale).scaleY(toScale).alpha(toScale)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator a) {
                        view.setLayerType(View.LAYER_TYPE_NONE, null);
                        view.setBackgroundDrawable(null);
                        view.setTouchDisabled(false);
                        view.setSkipInvalidate(false);
                        // The parent gets !show and this screen gets show as the second flag, so
                        // the two calls always carry opposite values.
                        parent.dismissChild(true, !show);
                        dismissChild(false, show);
                    }
                });
    }

    @Override public void onShow() {
        super.onShow();
        // Showing this screen puts the home icon on the shared bar's navigation button.
        getActionBarContainer().setNavigationIconRes(R.drawable.ic_menu_home_white_24dp);
    }

    @Override protected void onDetach() {
        // Hides the shared separator without animation when detached; during selection this only
        // records the state for endSelection.
        getActionBarContainer().setSeparatorVisible(false, false);
    }

    @Override public boolean showsToolbar() {
        return true;
    }

    @Override public boolean hasOwnToolbar() {
        return true;
    }
}

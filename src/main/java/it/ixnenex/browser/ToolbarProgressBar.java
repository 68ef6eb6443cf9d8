/*
 * A page-load progress bar that grows in from scale zero when progress starts and shrinks away
 * when it reaches the maximum. setProgress shows the bar with showAnimator, and a delayed runnable
 * plays hideAnimator, which sets the bar GONE when it ends. Both animators are built lazily in
 * onLayout or setProgress and rebuilt only when missing.
 */
package it.ixnenex.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class ToolbarProgressBar extends ProgressBar {
    private Animator hideAnimator;
    private Animator showAnimator;
    private final Runnable completeRunnable = new Runnable() {
        @Override
        public void run() {
            // Hides only if progress is still at the maximum when the delay ends; running
            // animations are finished first so the hide starts from full scale.
            if(getProgress() == getMax()) {
                if(hideAnimator.isRunning()) {
                    hideAnimator.end();
                }

                if(showAnimator.isRunning()) {
                    showAnimator.end();
                }

                hideAnimator.start();
            }
        }
    };

    public ToolbarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        // The secondary progress is pinned at the maximum, so that layer always fills the whole
        // bar.
        setSecondaryProgress(getMax());
    }

    private void createAnimators() {
        // Running animators are finished before being replaced so none is left running on the old
        // instance.
        if(showAnimator != null && showAnimator.isRunning()) {
            showAnimator.end();
        }

        if(hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.end();
        }

        showAnimator = ObjectAnimator.ofFloat(this, View.SCALE_Y, 0, 1);
        showAnimator.setDuration(100);
        showAnimator.setInterpolator(AnimationInterpolators.ENTER);

        hideAnimator = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1, 0);
        hideAnimator.setDuration(100);
        hideAnimator.setInterpolator(AnimationInterpolators.EXIT);
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                setVisibility(GONE);
            }
        });
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(showAnimator == null || hideAnimator == null) {
            createAnimators();
        }

        // Pivoting at the bottom edge makes the scale grow and shrink toward the bottom of the
        // bar.
        setPivotY(getHeight());
    }

    @Override
    public synchronized void setProgress(final int progress) {
        super.setProgress(progress);

        // A bar that is already hidden stays hidden when told the load is complete.
        if(getVisibility() == GONE && progress == getMax()) {
            return;
        }

        if(showAnimator == null || hideAnimator == null) {
            createAnimators();
        }

        // Each call restarts the delay: after 100, then 40, then 100, the bar hides 200 ms after
        // the last 100.
        removeCallbacks(completeRunnable);
        if(progress == getMax()) {
            postDelayed(completeRunnable, 200);
        }

        // New progress cancels a running hide at once, so the bar is not shrinking while a load
        // continues.
        if(hideAnimator.isRunning()) {
            hideAnimator.end();
        }

        if(getVisibility() == GONE) {
            showAnimator.start();
            setVisibility(VISIBLE);
        }
    }
}

/*
 * Base for time-driven animations: update maps elapsed time to a clamped, optionally interpolated
 * fraction, passes it to applyProgress, and reports whether the animation is still running.
 */
package it.ixnenex.kyms.gallery.animation;

import android.view.animation.Interpolator;

import it.ixnenex.kyms.gallery.util.MathUtils;

@SuppressWarnings("ALL")
public abstract class Animation {

    private Interpolator interpolator;
    private int duration;
    /**
     * -2 means inactive; -1 means start at the time passed to the next update.
     */
    private long startTime = -2;

    public Animation() {
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void resetStart() {
        startTime = -1;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isActive() {
        return startTime != -2;
    }

    public boolean update(long now) {
        if (startTime == -2) return false;
        if (startTime == -1) startTime = now;
        int elapsed = (int) (now - startTime);
        // A duration of 300 with start 1000 and now 1150 gives 0.5; past the duration the fraction
        // clamps to 1.
        float f = MathUtils.clamp((float) elapsed / (float) duration, 0, 1);
        if (interpolator != null) {
            f = interpolator.getInterpolation(f);
        }
        applyProgress(f);
        if (elapsed >= duration) {
            startTime = -2;
        }
        return startTime != -2;
    }

    protected abstract void applyProgress(float f);
}

/*
 * Stateless time interpolators shared across the app: fadeIn and ENTER slow down toward the end of
 * an animation, while fadeOut and EXIT speed up from its start.
 */
package it.ixnenex.browser;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

public final class AnimationInterpolators {
    public static final TimeInterpolator fadeIn = new DecelerateInterpolator();
    public static final TimeInterpolator fadeOut = new AccelerateInterpolator();
    public static final TimeInterpolator ENTER = new DecelerateInterpolator();
    public static final TimeInterpolator EXIT = new AccelerateInterpolator();
}

/*
 * Animates one float between two values; the result is read back with getValue.
 */
package it.ixnenex.kyms.gallery.animation;

public class FloatAnimation extends Animation {
    @SuppressWarnings("all")
    private final float from;
    @SuppressWarnings("all")
    private final float to;
    private float value;

    public FloatAnimation(float from, float to, int duration) {
        this.from = from;
        this.to = to;
        value = from;
        setDuration(duration);
    }

    @Override
    protected void applyProgress(float f) {
        // From 10 to 30, an f of 0.25 gives 15.
        value = from + (to - from) * f;
    }

    public float getValue() {
        return value;
    }
}

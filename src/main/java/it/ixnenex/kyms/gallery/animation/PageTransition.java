/*
 * Drives a page transition. The animation interpolates a set of scales and alphas from a
 * TransitionSettings preset, and the draw methods apply the current values to a GL canvas around
 * the view's centre. Tile placeholders are disabled while a transition is created and re-enabled
 * by update once it finishes, which also notifies the host once.
 */
package it.ixnenex.kyms.gallery.animation;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import it.ixnenex.kyms.gallery.gl.GLCanvas;
import it.ixnenex.kyms.gallery.gl.TransitionHost;
import it.ixnenex.kyms.gallery.ui.BitmapTile;
import it.ixnenex.kyms.gallery.ui.ItemView;

@SuppressWarnings("unused")
public class PageTransition extends Animation {

    private final TransitionSettings settings;
    private float scale;
    private float rotation;
    private float outgoingAlpha;
    private float incomingAlpha;
    private float outgoingScale;
    private float incomingScale;
    private TransitionHost callback;

    public PageTransition(TransitionType type, TransitionHost callback) {
        this(TransitionSettings.presetFor(type), callback);
    }

    public PageTransition(TransitionSettings settings, TransitionHost callback) {
        // TransitionType.None has no preset, so both None and a null settings argument fall back
        // to the outgoing preset.
        if (settings == null) {
            settings = TransitionSettings.outgoing;
        }
        this.settings = settings;
        setDuration(settings.duration);
        setInterpolator(settings.interpolator);
        this.callback = callback;
        BitmapTile.disablePlaceholder();
    }

    @Override
    public boolean update(long now) {
        // super.update runs applyProgress first, so the values are final before the end check.
        boolean more = super.update(now);
        if (!isActive()) {
            if (callback != null) {
                callback.onTransitionEnd();
                // Cleared so that onTransitionEnd fires only once; drawLayer also draws nothing
                // after this.
                callback = null;
            }
            BitmapTile.enablePlaceholder();
        }
        return more;
    }

    @Override
    protected void applyProgress(float f) {
        // Linear interpolation for each property; with the outgoing preset at f 0.5, scale is 2,
        // outgoingAlpha 0.25 and outgoingScale 0.5.
        scale = settings.scaleFrom + (settings.scaleTo - settings.scaleFrom) * f;
        rotation = settings.rotationFrom + (settings.rotationTo - settings.rotationFrom) * f;
        outgoingAlpha = settings.alphaFrom + (settings.alphaTo - settings.alphaFrom) * f;
        outgoingScale = settings.outScaleFrom + (settings.outScaleTo - settings.outScaleFrom) * f;
        incomingScale = settings.inScaleFrom + (settings.inScaleTo - settings.inScaleFrom) * f;
        incomingAlpha = settings.inAlphaFrom + (settings.inAlphaTo - settings.inAlphaFrom) * f;
    }

    private void drawLayer(ItemView view, GLCanvas canvas, float alpha, float scale, boolean preTransform) {
        if (callback == null) return;
        // The view matrix is multiplied before save, so restore leaves it applied to the canvas.
        if (preTransform) {
            canvas.multiplyMatrix(view.getTransformMatrix());
        }
        canvas.save();
        canvas.setAlpha(alpha);
        int w2 = view.getWidth() / 2;
        int h2 = view.getHeight() / 2;
        // Translating to the centre and drawing at minus half the size makes the scale act around
        // the view's centre.
        canvas.translate((float) w2, (float) h2);
        canvas.scale(scale, scale, 1);
        callback.drawItem(canvas, -w2, -h2);
        canvas.restore();
    }

    public void drawOutgoing(ItemView view, GLCanvas canvas) {
        // Skipped when the alpha is zero, as it is for the incoming preset and at the end of the
        // outgoing one.
        if (outgoingAlpha > 0) {
            drawLayer(view, canvas, outgoingAlpha, outgoingScale, true);
        }
    }

    /**
     * Scales the canvas around the view centre and sets its alpha from the rotation value without
     * save or restore, so both stay in effect for the caller's later drawing.
     */
    public void drawScaledRotated(ItemView view, GLCanvas canvas) {
        int w2 = view.getWidth() / 2;
        int h2 = view.getHeight() / 2;
        canvas.translate((float) w2, (float) h2);
        canvas.scale(scale, scale, 1);
        canvas.translate((float) -w2, (float) -h2);
        canvas.setAlpha(rotation);
    }

    public void drawIncoming(ItemView view, GLCanvas canvas) {
        if (incomingAlpha > 0) {
            drawLayer(view, canvas, incomingAlpha, incomingScale, false);
        }
    }

    @SuppressWarnings("unused")
    public enum TransitionType {
        None,
        Outgoing,
        Incoming,
        PhotoIncoming,
    }

    public static class TransitionSettings {
        /**
         * Declared before the preset instances, so it is already set when their field initialisers
         * read it.
         */
        private static final Interpolator defaultInterpolator = new DecelerateInterpolator();
        /**
         * The defaults keep both layer alphas at zero, so a settings object left at defaults draws
         * neither layer.
         */
        public int duration = 330;

        public float alphaFrom = 0;
        public float alphaTo = 0;
        public float outScaleFrom = 0;
        public float outScaleTo = 0;

        public float rotationFrom = 1;
        public float rotationTo = 1;
        public float scaleFrom = 1;
        public float scaleTo = 1;

        public float inAlphaFrom = 0;
        public float inAlphaTo = 0;
        public float inScaleFrom = 0;
        public float inScaleTo = 0;

        public Interpolator interpolator = defaultInterpolator;

        /**
         * Returns null for None, which the constructor turns into the outgoing preset.
         */
        private static TransitionSettings presetFor(TransitionType type) {
            TransitionSettings settings = null;
            switch (type) {
                case Outgoing:
                    settings = outgoing;
                    break;
                case Incoming:
                    settings = incoming;
                    break;
                case PhotoIncoming:
                    settings = photoIncoming;
                    break;
            }
            return settings;
        }

        public static final TransitionSettings outgoing = new TransitionSettings();
        public static final TransitionSettings incoming = new TransitionSettings();
        /**
         * Same instance as incoming, so changing one changes the other.
         */
        public static final TransitionSettings photoIncoming = incoming;

        static {
            outgoing.alphaFrom = 0.5f;
            outgoing.alphaTo = 0;
            outgoing.outScaleFrom = 1;
            outgoing.outScaleTo = 0;
            outgoing.rotationFrom = 0.5f;
            outgoing.rotationTo = 1;
            outgoing.scaleFrom = 3;
            outgoing.scaleTo = 1;

            incoming.inAlphaFrom = 1;
            incoming.inAlphaTo = 0;
            incoming.inScaleFrom = 1;
            incoming.inScaleTo = 3;
            incoming.rotationFrom = 0;
            incoming.rotationTo = 1;
            incoming.scaleFrom = 0.25f;
            incoming.scaleTo = 1f;
        }
    }
}

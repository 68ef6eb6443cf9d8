/*
 * Animation that applies itself to a GL canvas and reports a type.
 */
package it.ixnenex.kyms.gallery.animation;

import it.ixnenex.kyms.gallery.gl.GLCanvas;

public abstract class Transition extends Animation {
    public abstract void apply(GLCanvas canvas);
    public abstract int getType();
}

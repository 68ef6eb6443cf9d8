// Stands in for the absent GL gallery engine: what a page transition draws and reports to.
package it.ixnenex.kyms.gallery.gl;

public interface TransitionHost {
	void onTransitionEnd();

	void drawItem(GLCanvas canvas, int x, int y);
}

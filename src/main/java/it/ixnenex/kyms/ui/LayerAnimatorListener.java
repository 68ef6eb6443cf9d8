package it.ixnenex.kyms.ui;

import android.animation.Animator;
import android.view.View;

/**
 * Sets the GPU layer type for animation optimization
 */
public abstract class LayerAnimatorListener implements Animator.AnimatorListener {

	/**
	 * Must be non-null when the animation starts and ends. It is cleared after every end, so a
	 * reused listener needs setTarget again.
	 */
	View targetView;

	/**
	 * Creates a new listener. The target view MUST be set separately before the
	 * animation starts
	 */
	public LayerAnimatorListener() {
	}

	/**
	 * Creates a new listener
	 * 
	 * @param target the view to optimize
	 */
	public LayerAnimatorListener(View target) {
		this.targetView = target;
	}

	/**
	 * Sets the target view
	 * 
	 * @param target the view to optimize
	 * @return this for chaining
	 */
	public LayerAnimatorListener setTarget(View target) {
		this.targetView = target;
		return this;
	}

	/**
	 * Nothing to do here, because an Animator also calls onAnimationEnd after a cancel, which
	 * restores the layer type.
	 */
	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}

	@Override
	public void onAnimationStart(Animator animation) {
		// Uses a hardware layer only for the duration of the animation.
		this.targetView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}

	/**
	 * Final so the layer type is always restored and the target released; subclasses hook
	 * onLayerDone instead.
	 */
	@Override
	public final void onAnimationEnd(Animator animation) {
		this.targetView.setLayerType(View.LAYER_TYPE_NONE, null);
		onLayerDone(animation, targetView);
		targetView = null;
	}

	/**
	 * Called when the animation ends
	 * 
	 * @param animation the finished animation
	 * @param targetView the view that was animated
	 */
	public void onLayerDone(Animator animation, View targetView) {
		// to be overridden by subclass
	}
}

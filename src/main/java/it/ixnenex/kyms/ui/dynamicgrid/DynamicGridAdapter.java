package it.ixnenex.kyms.ui.dynamicgrid;

import android.animation.Animator;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Adapter of a {@link DynamicGridView}; item ids must be stable.
 */
public interface DynamicGridAdapter extends ListAdapter {

    /**
     * Returns the floating view drawn while the item at position, shown by child, is dragged.
     */
    View getItemView(int position, View child, DynamicGridView grid);

    /**
     * Called when the grid enters or leaves edit mode.
     */
    void onLayoutChanged(DynamicGridView grid);

    /**
     * Called with the item view once a dragged item has been dropped.
     */
    void recycleView(View view);

    /**
     * Moves the item at originalPosition to newPosition.
     */
    void onItemMoved(int originalPosition, int newPosition);

    /**
     * Whether items get the animator of {@link #createWobbleAnimator} in edit mode.
     */
    boolean isReorderEnabled();

    Animator createWobbleAnimator(View view);
}

/*
 * Base adapter for grids of media items shown in a DynamicGridView, where ids come from each
 * item's id. Subclasses create and bind the cell views and draw the import overlay. getView,
 * refreshItem and bindItem route to createItemView and updateOverlay with the grid's edit mode.
 * refreshItem and bindItem reach only the on-screen child for an item, plus the floating drag view
 * when that item is the one being dragged. Reordering is off by default, and no wobble animator is
 * supplied.
 */
package it.ixnenex.kyms.adapter;

import android.animation.Animator;
import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;

import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.ui.ItemImportListener;
import it.ixnenex.kyms.ui.ThumbListener;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridAdapter;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.PooledObject;

import java.util.concurrent.BlockingQueue;

public abstract class BaseGridAdapter<T extends MediaItem, V extends View & ThumbListener> extends FilterableArrayAdapter<T> implements DynamicGridAdapter {
    protected final BlockingQueue<PooledObject> queue;
    /**
     * A selection map keyed by item id, shared with whoever passed it in.
     */
    protected final LongSparseArray<Integer> selection;

    public BaseGridAdapter(Context context, BlockingQueue<PooledObject> queue, LongSparseArray<Integer> selection) {
        super(context);
        this.queue = queue;
        this.selection = selection;
    }

    /**
     * Every cell is built through createItemView with the grid's edit mode as showDeleteBtn, then
     * handed its item.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        V view = createItemView(position, convertView, (DynamicGridView) parent,
                ((DynamicGridView) parent).isEditMode());
        view.setKFile((MediaItem) getItem(position));

        return view;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    @Override
    public final long getItemId(int position) {
        return ((MediaItem) getItem(position)).id;
    }

    @Override
    public final long idOf(T item) {
        return item.id;
    }

    @Override
    public boolean isReorderEnabled() {
        return false;
    }

    @Override
    public Animator createWobbleAnimator(View view) {
        return null;
    }

    /**
     * When the item is not on screen, or indexOf returns -1, findItemView gives null and only the
     * drag view, if any, is rebound. The dragging check is separate because the floating drag view
     * is not a grid child.
     */
    public final void refreshItem(DynamicGridView grid, MediaItem file) {
        int position = indexOf((T) file);
        V view = findItemView(grid, position);
        if (view != null) {
            bindItemView(position, view, grid, file);
        }
        if (file.id == grid.getCurrentDraggingId()) {
            view = (V) grid.getCurrentDraggingView();
            if (view != null) {
                bindItemView(position, view, grid, file);
            }
        }
    }

    /**
     * Only the overlay is updated here, not the whole cell. position is passed through to
     * updateOverlay as given and is not used to locate the view.
     */
    public final void bindItem(DynamicGridView grid, MediaItem item, int position) {
        V view = findItemView(grid, indexOf((T) item));
        if (view != null) {
            updateOverlay((ItemImportListener) view, item, position);
        }
        if (item.id == grid.getCurrentDraggingId()) {
            view = (V) grid.getCurrentDraggingView();
            if (view != null) {
                updateOverlay((ItemImportListener) view, item, position);
            }
        }
    }

    /**
     * Rebinding reuses createItemView with the existing view as the convertView.
     */
    protected void bindItemView(int position, V view, DynamicGridView grid, MediaItem file) {
        createItemView(position, view, grid, grid.isEditMode());
    }

    @Override
    public void onItemMoved(int originalPosition, int newPosition) {
        // Moving item 4 to 1 sets its index to 1 and raises the indexes of items 3, 2 and 1 by
        // one. Notification is off for the remove and insert, and notifyDataSetChanged runs once
        // at the end.
        if (originalPosition != newPosition) {
            T temp = getItem(originalPosition);
            setNotifyOnChange(false);
            temp.index = newPosition;
            if (originalPosition < newPosition) {
                for (int pos = originalPosition + 1; pos <= newPosition; ++pos) {
                    getItem(pos).index--;
                }
            } else {
                for (int pos = originalPosition - 1; pos >= newPosition; --pos) {
                    getItem(pos).index++;
                }
            }
            remove(temp);
            insert(temp, newPosition);

            notifyDataSetChanged();
        }
    }

    /**
     * Maps an adapter position to the grid's child list by subtracting the first visible position.
     * Positions that are negative or off screen give null.
     */
    private V findItemView(DynamicGridView grid, int position) {
        int firstPosition = grid.getFirstVisiblePosition();
        V view = null;
        if (position >= 0 && position - firstPosition >= 0 && position - firstPosition < grid.getChildCount()) {
            view = (V) grid.getChildAt(position - firstPosition);
        }
        return view;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public abstract V createItemView(int position, View convertView, DynamicGridView grid,
                                     boolean showDeleteBtn);

    protected abstract void updateOverlay(ItemImportListener view, MediaItem file, int position);
}

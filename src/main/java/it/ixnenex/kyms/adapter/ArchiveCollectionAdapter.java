/*
 * Adapts a list of folders for a reorderable DynamicGridView, showing each folder with a thumbnail
 * of one of its media items. items2 runs parallel to the adapter's folder list: index i holds the
 * MediaItem whose thumbnail is shown for folder i, or null. Every add, remove, move and setItems
 * keeps the two lists aligned. Thumbnails come from CollectionStore and ThumbnailFactory, with
 * decoding requests placed on the shared queue. In edit mode each cell wobbles: a short rotation
 * starts it, and the listener and handler switch it to an endless back-and-forth until edit mode
 * ends.
 */
package it.ixnenex.kyms.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.MediaType;
import it.ixnenex.kyms.ui.CollectionItemView;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridAdapter;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.PooledObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

public class ArchiveCollectionAdapter extends FilterableArrayAdapter implements DynamicGridAdapter {
    private final CollectionItemView.ItemMetrics sizes = new CollectionItemView.ItemMetrics();
    private final BlockingQueue<PooledObject> queue;
    private final CollectionItemView.CollectionActionListener callbacks;

    /**
     * Thumbnail size plus action-button size in pixels.
     */
    private final int cellSize;
    /**
     * The thumbnail item per folder, index-aligned with the folder list; null means no item is
     * known yet.
     */
    private List<MediaItem> items2;

    private Bitmap emptyBitmap;
    private Bitmap documentBitmap;

    /**
     * Restarts a wobble animator after its first swing, but only if its view still sits in a grid
     * in edit mode. Otherwise the view's rotation and layer are reset.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ObjectAnimator animator = (ObjectAnimator) msg.obj;
            View target = (View) animator.getTarget();
            DynamicGridView grid = (DynamicGridView) target.getParent();
            if (grid != null && grid.isEditMode()) {
                animator.start();
            } else {
                target.setRotation(0f);
                target.setLayerType(View.LAYER_TYPE_NONE, null);
            }
        }
    };

    private AnimatorListenerAdapter animationListener = new AnimatorListenerAdapter() {

        @Override
        public void onAnimationStart(Animator animation) {
            // The rotating view gets a hardware layer while it animates; the layer is dropped once
            // the animation ends.
            View target = (View) ((ObjectAnimator) animation).getTarget();
            if (target != null) {
                target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            ObjectAnimator animator = (ObjectAnimator) animation;
            View target = (View) animator.getTarget();
            if (target != null) {
                DynamicGridView grid = (DynamicGridView) target.getParent();

                // The first single 0→2 degree swing ends here and becomes an endless reverse
                // rotation between 2 and -2. After that the repeat count is INFINITE, so this
                // branch runs once per wobble.
                if (grid != null && grid.isEditMode() && animator.getRepeatCount() != ValueAnimator.INFINITE) {
                    animator.setRepeatMode(ObjectAnimator.REVERSE);
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setFloatValues(2f, -2f);
                    // restart the wobble through the handler instead of directly
                    updateHandler.sendMessage(updateHandler.obtainMessage(0, animator));
                } else {
                    // Outside edit mode, the animator is restored to its initial single 0→2 swing
                    // so createWobbleAnimator's setup can start it again.
                    target.setLayerType(View.LAYER_TYPE_NONE, null);
                    animator.setFloatValues(0f, 2f);
                    animator.setRepeatCount(0);
                    target.setRotation(0);
                }
            }
        }
    };

    @Override
    public long idOf(Object item) {
        return idOf((Folder) item);
    }

    @Override
    public void remove(Object item) {
        removeFolder((Folder) item);
    }

    @Override
    public void add(Object item) {
        addFolder((Folder) item);
    }

    public ArchiveCollectionAdapter(Context context,
                                    BlockingQueue<PooledObject> messageQueue,
                                    CollectionItemView.CollectionActionListener callbacks) {
        super(context);
        queue = messageQueue;
        this.callbacks = callbacks;

        Resources res = context.getResources();
        cellSize = res.getDimensionPixelSize(R.dimen.archive_collection_thumb) +
                res.getDimensionPixelSize(R.dimen.archive_collection_btn_action);
        loadSizes(res);
    }

    private void loadSizes(Resources res) {
        sizes.minWidth = res.getDimensionPixelSize(R.dimen.archive_collection_btn_action);
        sizes.maxWidth = res.getDimensionPixelSize(R.dimen.archive_collection_border);
        sizes.emptyColor = res.getColor(R.color.thumb_empty);
        sizes.thumbSize = res.getDimensionPixelSize(R.dimen.archive_collection_thumb);
    }

    /**
     * For each folder, the first completed item from the store is looked up so index i of items2
     * matches folder i. A null list empties items2 but does not create it.
     */
    @Override
    public void setItems(List list) {
        if (list != null) {
            int count = list.size();
            if (items2 == null) {
                items2 = new ArrayList<>(count);
            } else {
                items2.clear();
            }
            for (int i = 0; i < count; ++i) {
                long folderId = ((Folder) list.get(i)).id;
                MediaItem first = CollectionStore.getInstance().findNextCompleted(folderId, null);
                items2.add(first);
            }
        } else if (items2 != null) {
            items2.clear();
        }
        super.setItems(list);
    }

    /**
     * A new folder gets a null slot, so it shows no thumbnail until reloadItem or
     * refreshVisibleThumbnails fills it.
     */
    public void addFolder(Folder folder) {
        items2.add(null);
        super.add(folder);
    }

    /**
     * The items2 slot is removed at the folder's index before the folder itself, so both lists
     * shrink together.
     */
    public void removeFolder(Folder folder) {
        int index = indexOf(folder);
        items2.remove(index);
        super.remove(folder);
    }

    @Override
    public final long getItemId(int position) {
        return ((Folder) getItem(position)).id;
    }

    public long idOf(Folder folder) {
        return folder.id;
    }

    /**
     * Moves the folder's thumbnail to the next completed item after the current one, then rebinds
     * with animation.
     */
    public void reloadItem(int position, View view) {
        MediaItem old = items2.get(position);
        MediaItem next = CollectionStore.getInstance()
                .findNextCompleted(((Folder) getItem(position)).id, old);
        items2.set(position, next);
        bindThumbnail(position, (CollectionItemView) view, true);
    }

    /**
     * Every slot is checked, not only visible ones. A slot is looked up again from scratch if it
     * is null, or if the store no longer returns that same instance for its id. Only views on
     * screen are rebound. For example, with first visible position 10 and 6 children, only
     * positions 10 to 15 are redrawn.
     */
    public void refreshVisibleThumbnails(AbsListView listView) {
        int count = items2.size();
        for (int i = 0; i < count; ++i) {
            MediaItem current = items2.get(i);
            if (current == null ||
                    current != CollectionStore.getInstance().findFileInAnyCollection(current.id)) {
                MediaItem next = CollectionStore.getInstance()
                        .findNextCompleted(((Folder) getItem(i)).id, null);
                items2.set(i, next);
                int childIndex = i - listView.getFirstVisiblePosition();
                if (childIndex >= 0 && childIndex < listView.getChildCount()) {
                    bindThumbnail(i, (CollectionItemView) listView.getChildAt(childIndex), false);
                }
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view may still carry rotation and a hardware layer from a wobble, so outside
        // edit mode both are reset before reuse.
        boolean editMode = ((DynamicGridView) parent).isEditMode();
        CollectionItemView view = (CollectionItemView) convertView;
        if (view == null) {
            view = new CollectionItemView(context, callbacks, sizes);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT));
        }
        bindThumbnail(position, view, false);
        if (!editMode) {
            if (view.getLayerType() != View.LAYER_TYPE_NONE) {
                view.setLayerType(View.LAYER_TYPE_NONE, null); // put it back to normal
            }
            view.setRotation(0);
        }
        view.setEditMode(editMode);

        return view;
    }

    /**
     * An empty folder uses a shared "no media" bitmap and documents use a shared document bitmap;
     * both are built on first need. Other items go through ThumbnailFactory, which returns null
     * while a decode is queued. A null thumbnail is set only when not animating. That clears a
     * stale image on rebinding, while an animated reload keeps the old one until the decoded
     * thumbnail arrives.
     */
    private void bindThumbnail(int position, CollectionItemView view, boolean animated) {
        Folder item = (Folder) getItem(position);
        MediaItem file = items2.get(position);
        Bitmap thumb = null;
        int count = CollectionStore.getInstance().getFileCount(item.id);
        if (count == 0) {
            if (emptyBitmap == null) {
                emptyBitmap = ThumbnailFactory.createEmptyThumbnail(getContext(), sizes.thumbSize);
            }
            thumb = emptyBitmap;
        } else if (file != null) {
            if (file.type == MediaType.DOCUMENT) {
                if (documentBitmap == null) {
                    documentBitmap = ThumbnailFactory
                            .createDocumentThumbnail(getContext(), sizes.thumbSize);
                }
                thumb = documentBitmap;
            } else {
                thumb = ThumbnailFactory.loadThumbnail(queue, file, view,
                        sizes.thumbSize, sizes.thumbSize, true);
            }
        }

        if (thumb != null || !animated) {
            view.setThumbAnimated(thumb, animated);
        }

        view.set(item);
    }

    @Override
    public boolean isReorderEnabled() {
        return true;
    }

    @Override
    public void recycleView(View view) {
    }

    @Override
    public void onLayoutChanged(DynamicGridView gridView) {
        notifyDataSetChanged();
    }

    /**
     * Dragging uses a fresh view rather than the on-screen child, rendered on a hardware layer and
     * shown pressed.
     */
    @Override
    public View getItemView(int position, View child, DynamicGridView targetGrid) {
        View dragView = getView(position, null, targetGrid);
        dragView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        dragView.setPressed(true);
        return dragView;
    }

    @Override
    public void onItemMoved(int originalPosition, int newPosition) {
        // Moving folder 1 to 3 sets its sortOrder to 3 and lowers folders 2 and 3 by one. Moving
        // the other way raises the folders in between. items2 is moved the same way before the
        // adapter list, so the two stay aligned. Notification is switched off for the intermediate
        // remove and insert, and notifyDataSetChanged runs once at the end.
        if (originalPosition != newPosition) {
            Folder temp = (Folder) getItem(originalPosition);
            MediaItem first = items2.get(originalPosition);
            setNotifyOnChange(false);
            temp.sortOrder = newPosition;
            if (originalPosition < newPosition) {
                for (int pos = originalPosition + 1; pos <= newPosition; ++pos) {
                    ((Folder) getItem(pos)).sortOrder--;
                }
            } else {
                for (int pos = originalPosition - 1; pos >= newPosition; --pos) {
                    ((Folder) getItem(pos)).sortOrder++;
                }
            }
            items2.remove(originalPosition);
            items2.add(newPosition, first);
            super.removeAt(originalPosition);
            super.insert(temp, newPosition);
            notifyDataSetChanged();
        }
    }

    /**
     * Produces a single 180 ms swing from 0 to 2 degrees. The shared listener turns it into the
     * endless wobble.
     */
    @Override
    public Animator createWobbleAnimator(View view) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setDuration(180);
        animator.setProperty(View.ROTATION);
        animator.setFloatValues(0, 2f);
        animator.setTarget(view);
        animator.addListener(animationListener);
        return animator;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}

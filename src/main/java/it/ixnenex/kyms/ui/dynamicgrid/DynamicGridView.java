/*
 * Turns a GridView into one whose items can be reordered by dragging while edit mode is on. In
 * edit mode a touch down starts a drag, either at once or through a delayed LongPressRunnable.
 * While dragging, a separate floating view supplied by the adapter follows the finger and is drawn
 * on top in dispatchDraw, while the real cell is hidden. swapWithTarget asks the adapter to move
 * the item once the drag centre passes over another cell, and ReorderPreDrawListener animates the
 * displaced cells on the next frame. When the drag rectangle reaches the top or bottom edge,
 * scrollIfNeeded scrolls the grid, and the scroll callbacks re-run the swap check and finish drops
 * that were deferred. On release, stopDrag animates the floating view onto the item's cell, and
 * DropAnimatorListener shows the cell again and reports the drop. The grid registers itself as its
 * own hierarchy, long-click and scroll listener and passes each event on to the listener the
 * caller set.
 */
package it.ixnenex.kyms.ui.dynamicgrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import it.ixnenex.kyms.R;

import java.lang.reflect.Field;

/**
 * A {@link android.widget.GridView} which supports animated reordering of items.
 */
public class DynamicGridView extends GridView implements ViewGroup.OnHierarchyChangeListener, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    /**
     * Listener interface for communicating drag & drop operations.
     */
    public interface DragDropListener {

        /**
         * Called from startDrag once the floating view is measured and placed over the cell, with
         * the item's adapter position when the drag begins.
         */
        void onDragStarted(DynamicGridView gridView, int position);

        /**
         * Called when the drop animation ends, with the position recorded at drag start and the
         * dropped cell's position in the current layout; skipped if that cell is no longer
         * attached.
         */
        void onDragDropped(DynamicGridView gridView, int oldPosition, int newPosition);

    }

    /**
     * Listener interface for edit mode changes.
     */
    public interface EditModeListener {

        /**
         * Called from notifyEditModeChanged after the adapter's onLayoutChanged, and only when an
         * adapter is set.
         */
        void onEditModeChanged(DynamicGridView gridView, boolean editMode);

    }

    /**
     * Duration in milliseconds of the drop animation and of the animation started by
     * animateLayoutChange.
     */
    private static final long ORIGIN_TRANSLATION_DURATION = 300;

    private boolean editMode = false;
    /**
     * Selector saved when edit mode starts and put back when it stops.
     */
    private Drawable selector;
    /**
     * Selector shown in edit mode; init makes it a StateListDrawable with no states.
     */
    private Drawable editModeSelector;

    /**
     * When true, a touch down in edit mode schedules longPressRunnable; when false the drag starts
     * on the down event itself.
     */
    private boolean longPressToDrag = false;
    private int longPressDelay;
    /**
     * Assigned only in setLongPressDelay; until then it is 0, so in onTouchEvent any vertical
     * movement counts as passing the slop.
     */
    private int touchSlop;

    /**
     * Caller's hierarchy listener, forwarded from onChildViewAdded and onChildViewRemoved.
     */
    private ViewGroup.OnHierarchyChangeListener hierarchyListener;
    /**
     * Caller's long-click listener, consulted from onItemLongClick.
     */
    private OnItemLongClickListener onItemLongClickListener;
    private EditModeListener editModeListener;
    private DragDropListener dragDropListener;

    /**
     * Caller's scroll listener, forwarded from onScroll and onScrollStateChanged.
     */
    private AbsListView.OnScrollListener listener;

    /**
     * Copy of the padding clip flag, read by scrollIfNeeded and animateLayoutChange.
     */
    private boolean clipToPadding;

    /**
     * True from startDrag until the drop animation ends, or until stopDrag finds the item's cell
     * off screen.
     */
    private boolean dragging = false;
    /**
     * True while dropAnimator runs; during that time touch moves are swallowed and no new drag can
     * start.
     */
    private boolean isDropping = false;
    /**
     * Records that a move arrived during a drop; cleared by any non-move event or by the next move
     * after the drop ends.
     */
    private boolean moveWhileDropping = false;

    private boolean scaleOnDrag = false;
    /**
     * Built by setDragScale when scaling is enabled and null otherwise; its target is set in
     * startDrag.
     */
    private ValueAnimator scaleAnimator;

    /**
     * Scale factor passed to DynamicGridGeometry.computeScaleInset; stays 1.0 while scaling is
     * disabled.
     */
    private float dragScale = 1.0f;

    /**
     * The currently dragged item, if we are in reorder mode.
     */
    private View draggedView;

    /**
     * ID of the currently dragged item.
     */
    private long draggedId = AdapterView.INVALID_ROW_ID;

    /**
     * Adapter position at drag start, reported as the old position in onDragDropped.
     */
    private int draggedPosition;

    /**
     * ID of the item pressed while waiting for a long press.
     */
    private long pressedItemId;

    /* Position of the item pressed while waiting for a long press. */
    private int pressedPosition;

    /**
     * The x coordinate of the last down event.
     */
    private float downX;

    /**
     * The y coordinate of the last down event.
     */
    private float downY;

    /**
     * The x coordinate the drag translation is measured from.
     */
    private float lastX;

    /**
     * The y coordinate the drag translation is measured from.
     */
    private float lastY;

    /**
     * Latest touch coordinates, set by every down and move; swapWithTarget uses them to place the
     * drag centre.
     */
    private float currentX;
    private float currentY;

    /**
     * The id of the first touch pointer.
     */
    private int activePointerId = -1;

    /**
     * Layout bounds of the floating view at drag start, grown by dragOffset on each side; the
     * fixed origin that translations are added to.
     */
    private final Rect draggedBounds = new Rect();
    /**
     * draggedBounds moved by the current translation; it is the area redrawn during a drag and the
     * rectangle scrollIfNeeded tests against the edges.
     */
    private final Rect draggedOffsetRect = new Rect();
    /**
     * Scratch rectangle holding the union of the old and new drag rectangles for invalidation.
     */
    private final Rect invalidateRect = new Rect();

    /**
     * Inset applied to the bounds of the {@link #draggedView} to make room for scaling.
     */
    private final Point dragOffset = new Point();

    /**
     * Reused points that getCellPoint fills, so that swapWithTarget allocates nothing on each
     * move.
     */
    private final Point cellPoint = new Point();
    private final Point neighborCellPoint = new Point();

    /**
     * The number of pixels to scroll by when the dragged item reaches the top or bottom edge of the grid.
     */
    private int autoScrollStep = 0;

    /**
     * Whether the last auto scroll check scrolled, so that it is repeated once scrolling stops.
     */
    private boolean needsScrollCheck;

    /**
     * scrollState and lastScrollState always hold the same value, both written in
     * onScrollStateChanged.
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    private int firstVisible;
    /**
     * lastFirstVisible and lastVisibleCount start at -1 so the first onScroll call seeds them
     * instead of reporting a change.
     */
    private int lastFirstVisible = -1;
    private int visibleCount;
    private int lastVisibleCount = -1;
    private int lastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Set when a drop was requested while the grid was scrolling; onScrollIdle then calls stopDrag
     * again.
     */
    private boolean waitingForScrollFinish;

    /**
     * Created on first use by pointToPosition below API 18 and reused afterwards.
     */
    private Rect childRect;

    private DropAnimatorListener dropEndListener = new DropAnimatorListener();
    /**
     * One animator reused for every drop; stopDrag retargets it and sets its values before each
     * start.
     */
    private ValueAnimator dropAnimator;

    /**
     * One instance reused for every swap; its observer field is non-null while a shift animation
     * is still pending.
     */
    private ReorderPreDrawListener preDrawListener = new ReorderPreDrawListener();

    /**
     * Created the first time a long-press-enabled down event arrives.
     */
    private LongPressRunnable longPressRunnable;

    /**
     * One listener shared by all children; it cancels a child's wobble animator when the child
     * leaves the window.
     */
    private final OnAttachStateChangeListener viewAttachStateChangeListener = new AttachStateListener();

    /**
     * Static, so it keeps no reference to a grid and can be attached to every child.
     */
    private static class AttachStateListener implements View.OnAttachStateChangeListener {
        @Override
        public void onViewAttachedToWindow(View v) {
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            // Stops the wobble animation stored in the child's tag once the child is detached.
            cancelItemAnimator(v);
        }
    }

    public DynamicGridView(Context context) {
        super(context);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from each constructor, before any adapter or listener has been set.
     */
    private void init() {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel.
        autoScrollStep = (int) ((8 * density) + 0.5f);

        editModeSelector = new StateListDrawable();

        // super is called directly because this class's own setters only store the caller's
        // listener; the grid itself must stay registered with the superclass.
        super.setOnHierarchyChangeListener(this);
        super.setOnItemLongClickListener(this);
        super.setOnScrollListener(this);
        // Created with a null target and placeholder values; stopDrag sets the target and real
        // from and to values before each start, writing holders by index: 0 scale X, 1 scale Y, 2
        // translation X, 3 translation Y.
        dropAnimator = ObjectAnimator.ofPropertyValuesHolder(draggedView, PropertyValuesHolder.ofFloat(View.SCALE_X, 0.0f, 0.0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.0f, 0.0f), PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0.0f, 0.0f), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0.0f, 0.0f));
        dropAnimator.setDuration(ORIGIN_TRANSLATION_DURATION);
        dropAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // getX and getY include the translation, so subtracting dragOffset gives the grown
                // rectangle's corner, matching what updateDragPosition computes from
                // draggedBounds.
                int translationX = (int) (draggedView.getX() + 0.5f);
                int translationY = (int) (draggedView.getY() + 0.5f);
                draggedOffsetRect.offsetTo(translationX - dragOffset.x, translationY - dragOffset.y);
                refreshDrag();
            }
        });
        // The end listener reveals the real cell and clears the drag flags once the floating view
        // has landed.
        dropAnimator.addListener(dropEndListener);
    }

    /**
     * Sets the adapter, which must implement {@link DynamicGridAdapter} and have stable IDs.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Drags follow items by ID across adapter moves, so the IDs must stay stable; null is
        // accepted and any other adapter type throws.
        if (adapter instanceof DynamicGridAdapter) {
            if (adapter.hasStableIds()) {
                super.setAdapter(adapter);
                return;
            } else {
                throw new IllegalArgumentException("adapter must have hasStableIds");
            }
        }

        if (adapter != null) {
            throw new IllegalArgumentException("adapter must implement DynamicGridAdapter");
        }

        super.setAdapter(adapter);
    }

    /**
     * Gets the adapter associated with this view.
     */
    @Override
    public DynamicGridAdapter getAdapter() {
        // The cast holds because setAdapter accepts only DynamicGridAdapter or null.
        return (DynamicGridAdapter) super.getAdapter();
    }

    /**
     * Enables edit mode for this view.
     */
    public void startEditMode() {
        // Calling this again while edit mode is on does nothing, so the selector saved first is
        // never overwritten with editModeSelector.
        if (!editMode) {
            editMode = true;
            selector = getSelector();
            setSelector(editModeSelector);
            notifyEditModeChanged();
        }
    }

    /**
     * Disables edit mode for this view.
     */
    public void stopEditMode() {
        if (editMode) {
            editMode = false;
            // Any drag is ended before the normal selector comes back.
            stopDrag();
            setSelector(selector);
            notifyEditModeChanged();
        }
    }

    /**
     * With no adapter set, neither onLayoutChanged nor the edit mode listener is called.
     */
    private void notifyEditModeChanged() {
        DynamicGridAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.onLayoutChanged(this);
            if (editModeListener != null) {
                editModeListener.onEditModeChanged(this, editMode);
            }
        }
    }

    /**
     * Whether this view is in edit mode.
     */
    public boolean isEditMode() {
        return editMode;
    }

    public void setEditModeSelector(Drawable selector) {
        // If edit mode is off, the new selector takes effect on the next startEditMode.
        this.editModeSelector = selector;
        if (editMode) {
            setSelector(editModeSelector);
        }
    }

    /**
     * @see GridView#setOnItemLongClickListener(android.widget.AdapterView.OnItemLongClickListener)
     */
    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        // Only stored; the grid remains the listener registered with the superclass and consults
        // this one from onItemLongClick.
        onItemLongClickListener = listener;
    }

    /**
     * @see GridView#setOnHierarchyChangeListener(android.view.ViewGroup.OnHierarchyChangeListener)
     */
    @Override
    public void setOnHierarchyChangeListener(ViewGroup.OnHierarchyChangeListener listener) {
        // Only stored; onChildViewAdded and onChildViewRemoved forward to it.
        hierarchyListener = listener;
    }

    /**
     * @see GridView#setOnScrollListener(android.widget.AbsListView.OnScrollListener)
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // Only stored; both scroll callbacks forward to it after their own work.
        this.listener = listener;
    }

    /**
     * @see GridView#setClipToPadding(boolean)
     */
    @Override
    public void setClipToPadding(boolean clipToPadding) {
        this.clipToPadding = clipToPadding;
        // Kept locally as well because scrollIfNeeded and animateLayoutChange need the flag.
        super.setClipToPadding(clipToPadding);
    }

    /**
     * Sets the listener, which will get notified when edit mode changes.
     */
    public void setOnEditModeChangedListener(EditModeListener listener) {
        editModeListener = listener;
    }

    /**
     * Sets the listener, which will get notified when an item changes position.
     */
    public void setOnDragDropListener(DragDropListener listener) {
        dragDropListener = listener;
    }

    /**
     * Sets the behaviour when an item is long clicked
     */
    public void setLongClickBehavior(boolean startEditModeOnLongClick, boolean startDragOnLongClick) {
        // Read in onItemLongClick; dragOnLongClick matters only when editOnLongClick is true.
        editOnLongClick = startEditModeOnLongClick;
        dragOnLongClick = startDragOnLongClick;
    }

    /**
     * Enables / disables scaling of dragged views.
     */
    public void setScaleOnDrag(boolean enable) {
        // Enables scaling with a factor of 1.1, or disables it and resets the factor to 1.0.
        setDragScale(enable, 1.1f);
    }

    /**
     * Enables / disables scaling of dragged views and sets the drag scale.
     */
    public void setDragScale(boolean enable, float dragScale) {
        // A new animator replaces any earlier one; it has a null target until startDrag sets one.
        scaleOnDrag = enable;

        if (enable) {
            this.dragScale = dragScale;
            // Holder 2 animates rotation with placeholder values; startDrag overwrites it so that
            // rotation runs from the view's current rotation to 0.
            scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(draggedView, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, this.dragScale), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, this.dragScale), PropertyValuesHolder.ofFloat(View.ROTATION, 0.0f, 0.0f));
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame redraws the drag rectangle so the growing view is not clipped to
                    // stale bounds.
                    refreshDrag();
                }
            });
            scaleAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    refreshDrag();
                }
            });
        } else {
            // With scaling off the factor is 1.0, so no inset is added for scaling.
            this.dragScale = 1.0f;
            scaleAnimator = null;
        }
    }

    /**
     * Enables / disables long press to drag. Uses a delay of 200 milliseconds.
     */
    public void setLongPressToDrag(boolean enable) {
        // Delay of 200 ms.
        setLongPressDelay(enable, 200);
    }

    /**
     * Enables / disables long press to drag and sets the delay in milliseconds.
     */
    public void setLongPressDelay(boolean enable, int delay) {
        this.longPressToDrag = enable;
        this.longPressDelay = delay;
        // The system touch slop is read here, so touchSlop is set only once this method has run.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * Enables edit mode when a long click is performed on this view.
     */
    private boolean editOnLongClick;

    /**
     * Starts a drag operation when a long click is performed on this view.
     */
    private boolean dragOnLongClick = false;

    /**
     * Starts edit mode and, if enabled, a drag of the long clicked item.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, final long id) {
        // The click is consumed unless it is passed to the caller's listener, so the grid does not
        // treat it as an ordinary long click.
        if (!editMode && editOnLongClick) {
            // Edit mode is turned on before the caller's listener runs, so isEditMode already
            // returns true inside it.
            startEditMode();

            if (onItemLongClickListener != null) {
                onItemLongClickListener.onItemLongClick(parent, view, position, id);
            }

            if (dragOnLongClick) {
                // Posted so the drag begins after this callback returns; the visible child for the
                // position is looked up only when the runnable runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        View child = getViewAtPosition(position);
                        startDrag(position, child);
                    }
                });
            }
        } else if (!editOnLongClick && onItemLongClickListener != null) {
            // With editOnLongClick off, the caller's listener decides whether the long click is
            // consumed; in edit mode with editOnLongClick on, it is consumed without calling that
            // listener.
            return onItemLongClickListener.onItemLongClick(parent, view, position, id);
        }

        return true;
    }

    /**
     * Overriden to properly handle touch events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays true for events this view keeps for the drag; otherwise it takes the result of
        // GridView's own handling.
        boolean handled = true;

        int action = ev.getActionMasked();

        // Any event other than a move clears the flag, so it only spans consecutive moves.
        if (action != MotionEvent.ACTION_MOVE) {
            moveWhileDropping = false;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // The drop this flag recorded has finished, so it is cleared before the move is
                // handled.
                if (moveWhileDropping && !isDropping) {
                    moveWhileDropping = false;
                }

                currentX = ev.getX();
                currentY = ev.getY();

                // Moves during a drop are consumed here and never reach GridView.
                if (isDropping) {
                    moveWhileDropping = true;
                    return handled;
                }

                // The swap is checked before the scroll, so a scroll step uses the drag rectangle
                // from the previous move.
                if (dragging) {
                    swapWithTarget();
                    boolean shouldUpdateScroll;
                    // While idle, auto scroll waits until the finger has moved vertically past the
                    // slop from the down point; once scrolling, every move checks again.
                    if (scrollState == SCROLL_STATE_IDLE) {
                        shouldUpdateScroll = Math.abs(currentY - downY) > touchSlop;
                    } else {
                        shouldUpdateScroll = true;
                    }
                    if (shouldUpdateScroll) {
                        updateScrollNeeded();
                    }
                } else if (editMode && longPressToDrag) {
                    // A vertical move beyond the slop cancels the pending long press; smaller
                    // moves update lastX and lastY, so the drag translation is later measured from
                    // where the finger was when the drag started.
                    if (Math.abs(currentY - downY) > touchSlop) {
                        removeCallbacks(longPressRunnable);
                    } else if (activePointerId != -1) {
                        lastX = currentX;
                        lastY = currentY;
                    }
                } else if (activePointerId != -1) {
                    lastX = currentX;
                    lastY = currentY;
                }

                break;

            case MotionEvent.ACTION_DOWN:
                // The down point seeds the current, last and down coordinates alike, so a drag
                // starting now has zero translation.
                currentX = ev.getX();
                lastX = currentX;
                downX = currentX;
                currentY = ev.getY();
                lastY = currentY;
                downY = currentY;
                activePointerId = ev.getPointerId(0);
                // While a drop animation runs, a new down cannot start another drag.
                if (editMode && !isDropping) {
                    // Coordinates are rounded to the nearest pixel before the lookup.
                    int position = pointToPosition((int) (downX + 0.5f), (int) (downY + 0.5f));
                    View child = getViewAtPosition(position);

                    if (child != null) {
                        smoothScrollBy(0, 0);

                        if (longPressToDrag) {
                            // The attach count, position and item ID are stored so the runnable
                            // can check that nothing changed during the delay.
                            if (longPressRunnable == null) {
                                longPressRunnable = new LongPressRunnable();
                            }
                            longPressRunnable.rememberWindowAttachCount();
                            pressedPosition = position;
                            pressedItemId = getAdapter().getItemId(pressedPosition);
                            postDelayed(longPressRunnable, longPressDelay);
                        } else {
                            // GridView's own touch handling gets a cancel first, so its pending
                            // press or click ends before the drag takes over.
                            cancelTouch();
                            startDrag(position, child);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only the pointer that began the gesture ends it; other pointers lifting are
                // ignored.
                if (activePointerId == ev.getPointerId(ev.getActionIndex())) {
                    activePointerId = -1;
                    removeCallbacks(longPressRunnable);
                    // stopDrag starts the drop animation, or defers it while the grid is
                    // scrolling.
                    if (!isDropping && dragging) {
                        stopDrag();
                    }
                }
                break;
        }

        // While a drag is active and no drop is running, the event is consumed here and GridView
        // never sees it; once stopDrag has started a drop, the event goes to GridView again.
        if (dragging && !isDropping) {
            updateDragPosition(ev);
        } else {
            handled = super.onTouchEvent(ev);
        }

        return handled;
    }

    private void cancelTouch() {
        // Sends a synthetic cancel at (0, 0) straight to GridView's handling.
        sendTouchEvent(MotionEvent.ACTION_CANCEL, 0, 0);
    }

    private void sendTouchEvent(int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Goes to super.onTouchEvent, so it skips this class's own bookkeeping in onTouchEvent.
        super.onTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * Remembers the window attach count, to detect whether the view was attached again in the meantime.
     */
    private class WindowAttachTracker {
        /**
         * getWindowAttachCount grows each time the view is attached to a window, so a differing
         * count means a detach and reattach happened in between.
         */
        private int windowAttachCount;

        public void rememberWindowAttachCount() {
            windowAttachCount = getWindowAttachCount();
        }

        public boolean isWindowAttachUnchanged() {
            return getWindowAttachCount() == windowAttachCount;
        }
    }

    /**
     * Starts dragging the pressed item once the long press delay has passed.
     */
    private class LongPressRunnable extends WindowAttachTracker implements Runnable {
        @Override
        public void run() {
            DynamicGridAdapter adapter = getAdapter();

            // The drag starts only if edit mode is still on, the view was not reattached, and the
            // same item ID is still at the pressed position, so a data change during the delay
            // does not drag the wrong item.
            if (editMode && isWindowAttachUnchanged() && adapter != null && pressedPosition != -1 && pressedItemId == adapter.getItemId(pressedPosition)) {
                // Child indices count from the first visible position; getChildAt returns null if
                // the item has scrolled out of view.
                View child = getChildAt(pressedPosition - getFirstVisiblePosition());
                if (child != null) {
                    // GridView's own pending press is cancelled before the drag begins, as in the
                    // immediate case.
                    cancelTouch();
                    startDrag(pressedPosition, child);
                }
            }
        }
    }

    private void startDrag(int position, View child) {
        // The item is tracked by ID from here on, since its position changes with every swap.
        dragging = true;
        draggedId = getAdapter().getItemId(position);
        draggedPosition = position;

        // Clears translation and scale left on the previous floating view before the adapter
        // supplies the new one.
        resetDraggedView();

        // The adapter provides the view drawn while dragging, built from the position and the
        // on-screen child.
        draggedView = getAdapter().getItemView(position, child, this);

        // The view returned by the adapter must carry layout params, since their width and height
        // are read here.
        ViewGroup.LayoutParams layoutParams = draggedView.getLayoutParams();
        // Measured as a grid child would be: the width is the exact column width, and the height
        // comes from the layout params against an unspecified parent.
        int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, layoutParams.height);
        int widthSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getColumnWidth(), MeasureSpec.EXACTLY), 0, layoutParams.width);
        draggedView.measure(widthSpec, heightSpec);
        // Laid out exactly over the real cell, so a translation of zero leaves it on top of that
        // cell.
        draggedView.layout(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());

        // Copying the rotation keeps a wobbling item in the same pose; the real cell is then
        // hidden so only the floating copy shows.
        draggedView.setRotation(child.getRotation());
        child.setVisibility(INVISIBLE);

        draggedBounds.set(draggedView.getLeft(), draggedView.getTop(), draggedView.getRight(), draggedView.getBottom());
        // A negative inset grows the rectangle; for example bounds (0, 0, 100, 100) with an offset
        // of (5, 5) become (-5, -5, 105, 105), so the scaled view stays within the redrawn area.
        DynamicGridGeometry.computeScaleInset(dragOffset, draggedBounds, dragScale);
        draggedBounds.inset(-dragOffset.x, -dragOffset.y);
        draggedOffsetRect.set(draggedBounds);

        if (scaleOnDrag) {
            scaleAnimator.setTarget(draggedView);
            // Holder 2 is rotation, so a wobbling item straightens as it grows.
            scaleAnimator.getValues()[2].setFloatValues(draggedView.getRotation(), 0f);
            scaleAnimator.start();
        }

        if (dragDropListener != null) {
            dragDropListener.onDragStarted(this, position);
        }
    }


    /**
     * Stops a drag operation. Automatically called by this view if an item is dropped.
     */
    public void stopDrag() {
        // Also cancels a long press that is still pending.
        removeCallbacks(longPressRunnable);
        // draggedId is INVALID_ROW_ID when no drag is active or a drop has already started, so
        // repeated calls do nothing.
        if (draggedId != AdapterView.INVALID_ROW_ID) {
            View target = getViewForId(draggedId);
            if (scaleOnDrag) {
                scaleAnimator.cancel();
            }

            // Clearing this stops onScrollIdle from scrolling again after the finger is lifted.
            needsScrollCheck = false;
            waitingForScrollFinish = false;
            if (target != null) {
                // While the grid is still scrolling, the drop waits; draggedId stays set so the
                // later call from onScrollIdle gets past the check above.
                if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                    Log.e("DynamicGridView", "endDrag mIsWaitingForScrollFinish = true");
                    waitingForScrollFinish = true;
                } else {
                    // draggedId is cleared first so that further stopDrag calls and swapWithTarget
                    // ignore this drag while it drops.
                    draggedId = AdapterView.INVALID_ROW_ID;
                    isDropping = true;
                    // The target's shift animation and translation are cleared so its layout
                    // position is the final landing point.
                    cancelReorderAnimation(target);
                    target.setTranslationX(0);
                    target.setTranslationY(0);

                    // Translation is relative to the floating view's own layout, so animating it
                    // to the difference of the left and top edges lands it on the target; for
                    // example lefts of 0 and 200 make translation X run to 200.
                    float translationX = target.getLeft() - draggedView.getLeft();
                    float translationY = target.getTop() - draggedView.getTop();

                    // Cancelling first stops a previous run before its holders are overwritten.
                    dropAnimator.cancel();
                    dropAnimator.setTarget(draggedView);
                    // The end listener reveals this view and reports its position.
                    dropEndListener.droppedView = target;

                    // Scale returns to 1.0 and translation runs from its current value to the
                    // target offset.
                    PropertyValuesHolder[] values = dropAnimator.getValues();
                    values[0].setFloatValues(draggedView.getScaleX(), 1.0f);
                    values[1].setFloatValues(draggedView.getScaleY(), 1.0f);
                    values[2].setFloatValues(draggedView.getTranslationX(), translationX);
                    values[3].setFloatValues(draggedView.getTranslationY(), translationY);
                    dropAnimator.start();
                }
            } else {
                // The item's cell is off screen, so the drag ends at once with no animation and no
                // onDragDropped call.
                draggedId = AdapterView.INVALID_ROW_ID;
                dragging = false;
                invalidate();
            }
        }
    }

    /**
     * Returns the currently dragged view or null, if no view is dragged.
     */
    public View getCurrentDraggingView() {
        // Returns the floating view only while dragging, including during the drop animation.
        return dragging ? draggedView : null;
    }

    /**
     * Returns the item ID of the currently dragged view, or {@link AdapterView#INVALID_ROW_ID} if no view is dragged.
     */
    public long getCurrentDraggingId() {
        return dragging ? draggedId : AdapterView.INVALID_ROW_ID;
    }

    /**
     * Returns the view at the specified position.
     */
    private View getViewAtPosition(int position) {
        // Child indices count from the first visible position.
        int index = position - getFirstVisiblePosition();
        View view = null;

        // INVALID_POSITION and negative positions give null; getChildAt also returns null for an
        // index outside the children.
        if (position != AdapterView.INVALID_POSITION && position >= 0) {
            view = getChildAt(index);
        }

        return view;
    }

    /**
     * Updates the bounds of the dragged view. Basically moves it to the last location of the {@code event}.
     */
    private void updateDragPosition(MotionEvent event) {
        // The previous rectangle is included so the area the view leaves is redrawn too.
        invalidateRect.set(draggedOffsetRect);

        if (event != null) {
            // Translation is the finger's distance from lastX and lastY, rounded; for example x =
            // 150 with lastX = 100 gives 50.
            int translationX = (int) (event.getX() - lastX + 0.5f);
            int translationY = (int) (event.getY() - lastY + 0.5f);
            draggedView.setTranslationX(translationX);
            draggedView.setTranslationY(translationY);
            // draggedBounds.left already includes the scale inset, so the moved rectangle keeps
            // that margin.
            draggedOffsetRect.offsetTo(translationX + draggedBounds.left, translationY + draggedBounds.top);
            invalidateRect.union(draggedOffsetRect);
        }

        // With a null event only the current rectangle is redrawn; the scale and drop animators
        // use this through refreshDrag.
        invalidate(invalidateRect);
    }

    /**
     * Redraws the area of the dragged view.
     */
    private void refreshDrag() {
        // Used by animator callbacks, which change the view's scale or position without a touch
        // event.
        updateDragPosition(null);
    }

    /**
     * Resets the dragged view back to default state.
     */
    private void resetDraggedView() {
        // Does nothing before the first drag, when no floating view exists yet.
        if (draggedView != null) {
            draggedView.setTranslationX(0);
            draggedView.setTranslationY(0);
            draggedView.setScaleX(1.0f);
            draggedView.setScaleY(1.0f);
        }
    }

    /**
     * Overriden to properly draw the currently dragged item.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the floating view appears above every cell, including its
        // hidden original.
        super.dispatchDraw(canvas);
        if (dragging) {
            // The floating view is not a child of the grid, yet it is drawn on this canvas with
            // its own layout position and transform.
            drawChild(canvas, draggedView, getDrawingTime());
        }
    }

    /**
     * Overriden to find out which item was clicked; below API 18 the visible children are checked manually.
     */
    @Override
    public int pointToPosition(int x, int y) {
        int target;

        // From API 18 GridView's own lookup is used.
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            target = super.pointToPosition(x, y);
        } else {
            if (childRect == null) {
                childRect = new Rect();
            }

            int count = getChildCount();

            // Scans from the last child backwards, so a child drawn later wins where two overlap;
            // invisible children such as the hidden dragged cell are skipped.
            for (int index = count - 1; index >= 0; index--) {
                View child = getChildAt(index);
                if (child.getVisibility() == View.VISIBLE) {
                    childRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                    if (childRect.contains(x, y)) {
                        return getFirstVisiblePosition() + index;
                    }
                }
            }

            // -1 when no visible child contains the point.
            target = -1;
        }

        return target;
    }

    /**
     * Tests, if the {@link #draggedView} is above any item and swaps it.
     */
    private void swapWithTarget() {
        // Returns at once when no drag is active or a drop has started.
        if (draggedId != AdapterView.INVALID_ROW_ID) {
            // target is the visible cell that now holds the dragged item; it is hidden and moves
            // with each swap.
            View target = getViewForId(draggedId);
            if (target != null) {
                DynamicGridAdapter adapter = getAdapter();
                View bestChild = null;

                // Column and row of the dragged item's current cell.
                Point draggedCell = getCellPoint(cellPoint, target);
                // The drag centre is the original centre moved by the distance from the down
                // point.
                float draggedCenterX = draggedBounds.centerX() + (currentX - downX);
                float draggedCenterY = draggedBounds.centerY() + (currentY - downY);
                // Among the cells the drag centre is over, the one farthest from the target wins,
                // but a candidate replaces the current best only if it is at least as far on both
                // axes.
                float maxDiffX = 0;
                float maxDiffY = 0;

                int draggedPos = getPositionForId(draggedId);
                int lastPos = getLastVisiblePosition();
                int firstPos = getFirstVisiblePosition();

                // Only visible positions are checked.
                for (int position = firstPos; position <= lastPos; position++) {
                    if (draggedPos != position) {
                        // The child showing the item at this position, or null if it is not
                        // visible.
                        View child = getViewForId(adapter.getItemId(position));
                        if (child != null) {
                            Point neighborCell = getCellPoint(neighborCellPoint, child);
                            // DynamicGridGeometry decides from both cell positions and the drag
                            // centre whether this neighbour is being hovered.
                            if (DynamicGridGeometry.isAboveTarget(child, draggedCell, neighborCell, draggedCenterX, draggedCenterY)) {
                                float diffX = Math.abs(child.getX() - target.getX());
                                float diffY = Math.abs(child.getY() - target.getY());

                                if ((diffX >= maxDiffX) && (diffY >= maxDiffY)) {
                                    bestChild = child;
                                    maxDiffX = diffX;
                                    maxDiffY = diffY;
                                }
                            }
                        }
                    }
                }

                if (bestChild != null) {
                    int oldPosition = getPositionForView(target);
                    int newPosition = getPositionForView(bestChild);
                    // -1 means the chosen view no longer maps to a position.
                    if (newPosition != -1) {
                        // Swap out the dragged view in our adapter
                        adapter.onItemMoved(oldPosition, newPosition);

                        // Animates the shift
                        ViewTreeObserver observer = getViewTreeObserver();
                        // The shift is animated on the next pre-draw, after the grid has laid out
                        // the moved data.
                        if (observer != null) {
                            // A swap not yet animated is run now, so its positions are not lost
                            // when the fields below are overwritten.
                            if (preDrawListener.observer != null) {
                                preDrawListener.onPreDraw();
                            }
                            preDrawListener.observer = observer;
                            preDrawListener.fromPosition = oldPosition;
                            preDrawListener.toPosition = newPosition;
                            // The view that held the dragged item before the move; onPreDraw makes
                            // it visible again.
                            preDrawListener.movedView = target;
                            observer.addOnPreDrawListener(preDrawListener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Animates the shift caused by a reorder.
     */
    private void animateShift(final int oldPosition, final int newPosition) {
        // Both branches start from the old position; the sign of itemCountChange decides which way
        // the loop runs.
        final int lowestPosition;
        final int itemCountChange;
        if (newPosition > oldPosition) {
            lowestPosition = oldPosition;
            itemCountChange = 1;
        } else {
            lowestPosition = oldPosition;
            itemCountChange = -1;
        }

        int columnCount = getNumColumns();
        // These hold the gaps between cells, not the cell size; createShiftAnimator adds them to
        // each view's width and height to get the distance between neighbouring cells.
        int columnWidth = getHorizontalSpacing();
        int rowHeight = getVerticalSpacing();

        AnimatorSet animatorSet = new AnimatorSet();
        AnimatorSet.Builder builder = null;

        // All shift animations in the set last 300 ms.
        animatorSet.setDuration(300);

        if (itemCountChange == 1) {
            // Dragging forward, positions old to new - 1 each moved one slot back; for example old
            // 2 and new 5 animate positions 2, 3 and 4.
            for (int i = lowestPosition; i < newPosition; i++) {
                ObjectAnimator animator = createShiftAnimator(true, i, columnCount, columnWidth, rowHeight);
                if (builder == null) {
                    // The first animator is passed to play and the rest to with, so all start
                    // together.
                    builder = animatorSet.play(animator);
                } else {
                    builder.with(animator);
                }
            }
        } else {
            // Dragging backward, positions old down to new + 1 each moved one slot forward; for
            // example old 5 and new 2 animate 5, 4 and 3.
            for (int i = lowestPosition; i > newPosition; i--) {
                ObjectAnimator animator = createShiftAnimator(false, i, columnCount, columnWidth, rowHeight);
                if (builder == null) {
                    builder = animatorSet.play(animator);
                } else {
                    builder.with(animator);
                }
            }
        }

        animatorSet.start();
    }

    /**
     * Animates the changes to a layout.
     */
    public void animateLayoutChange(final long targetItemId) {
        // If the grid loses a row and its last row is visible, all visible items are additionally shifted by this offset.
        final int itemCount = getCount();
        // Values read before the layout changes; the pre-draw listener below reads them again
        // after it.
        final int columnCount = getNumColumns();
        final int firstVisiblePosition = getFirstVisiblePosition();
        final int lastVisiblePosition = getLastVisiblePosition();
        int offset = 0;

        // True when one item fewer needs one row fewer and the last visible item is in the final
        // row; for example 7 items in 3 columns need 3 rows but 6 items need 2, and a last visible
        // position of 6 gives row 6 / 3 = 2, which is the final row.
        if (((int) Math.ceil((float) (itemCount - 1) / columnCount)) < ((int) Math.ceil((float) itemCount / columnCount)) && lastVisiblePosition / columnCount == (((int) Math.ceil((float) itemCount / columnCount)) - 1)) {
            View firstChild = getViewAtPosition(firstVisiblePosition);
            View last = getViewAtPosition(lastVisiblePosition);

            // At the top with the first child not cut off above, or the last child fully shown,
            // the offset is the first child's top minus the top padding, using 0 for the padding
            // when clipToPadding is set; a top of 20 with padding 8 gives 12.
            if (firstVisiblePosition == 0 && (firstChild.getTop() >= 0 || getBottom() >= last.getBottom())) {
                offset = -((clipToPadding ? 0 : getPaddingTop()) - firstChild.getTop());
            } else {
                // Otherwise the offset is minus the distance from the last child's top to the
                // grid's bottom.
                offset = -(getBottom() - last.getTop());
            }
        }

        // Found before the layout change; getPositionForId searches only visible children and
        // returns -1 otherwise.
        final int targetPosition = getPositionForId(targetItemId);

        final ViewTreeObserver observer = getViewTreeObserver();
        if (observer != null) {
            final int heightOffset = offset;
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself, so it runs once, just before the first frame
                    // drawn after the change.
                    observer.removeOnPreDrawListener(this);

                    int columnCount = getNumColumns();
                    int columnWidth = getHorizontalSpacing();
                    int rowHeight = getVerticalSpacing();

                    AnimatorSet animatorSet = new AnimatorSet();
                    AnimatorSet.Builder builder = null;

                    animatorSet.setDuration(ORIGIN_TRANSLATION_DURATION);

                    // An empty adapter produces no animation.
                    boolean noCells = getCount() == 0;

                    int startPosition = getFirstVisiblePosition();
                    int endPosition = getLastVisiblePosition();

                    for (int i = startPosition; i <= endPosition && !noCells; i++) {
                        View child = getViewForId(getAdapter().getItemId(i));

                        if (child != null) {
                            ObjectAnimator animator = null;

                            // A view at or after the target starts one slot later and slides back;
                            // in the last column it starts in the first column one row down, for
                            // example with 3 columns position 2 starts 2 cells left and 1 row
                            // down, while position 4 starts 1 cell right.
                            if (i >= targetPosition) {
                                boolean hasThisReflowed = (i + 1) % columnCount == 0;
                                float deltaX = (child.getWidth() + columnWidth) * (hasThisReflowed ? (1 - columnCount) : 1);
                                float deltaY = (hasThisReflowed ? 1 : 0) * (child.getHeight() + rowHeight) + heightOffset;
                                animator = ObjectAnimator.ofPropertyValuesHolder(child, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, deltaX, 0.0f), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, deltaY, 0.0f));
                            } else if (heightOffset != 0) {
                                animator = ObjectAnimator.ofFloat(child, View.TRANSLATION_Y, heightOffset, 0);
                            }

                            if (animator != null) {
                                if (builder == null) {
                                    builder = animatorSet.play(animator);
                                } else {
                                    builder.with(animator);
                                }
                            }
                        }
                    }

                    if (!noCells) {
                        animatorSet.start();
                    }

                    // Returning true lets this frame draw.
                    return true;
                }
            });
        }
    }

    /**
     * Column is position modulo the column count and row is the quotient; for example position 7
     * in 3 columns gives (1, 2). The result is written into the given point.
     */
    private Point getCellPoint(Point point, View item) {
        int itemPosition = getPositionForView(item);
        int columnCount = getNumColumns();

        int positionX = itemPosition % columnCount;
        int positionY = itemPosition / columnCount;

        point.x = positionX;
        point.y = positionY;
        return point;
    }

    private ObjectAnimator createShiftAnimator(boolean draggingDown, int shiftedPosition, int columnCount, int columnWidth, int rowHeight) {
        boolean hasShiftedReflowed = false;
        int replacedPosition;

        // Here we find the specific View to animate, as well as the relative distance for that View to travel
        if (draggingDown) {
            // Dragging forward, the view now at shiftedPosition came from the next slot; it
            // changed rows if that slot starts a row, for example with 3 columns a view at 2
            // coming from 3.
            replacedPosition = shiftedPosition + 1;
            hasShiftedReflowed = replacedPosition % columnCount == 0;
        } else {
            // Dragging backward, the view came from the previous slot; it changed rows if
            // shiftedPosition itself starts a row.
            replacedPosition = shiftedPosition;
            hasShiftedReflowed = replacedPosition % columnCount == 0;
            replacedPosition -= 1;
        }

        // The view now at shiftedPosition must be visible, since its size is read directly.
        View target = getViewForId(getAdapter().getItemId(shiftedPosition));
        // Cell pitch is the view size plus the gap; for example a width of 100 with a gap of 10
        // gives 110.
        int cellWidth = target.getWidth() + columnWidth;
        int cellHeight = target.getHeight() + rowHeight;
        float replacedTranslationX = 0;
        float replacedTranslationY = 0;

        // The replaced view may still be shifting from an earlier swap; its animation is cancelled
        // and its remaining translation subtracted, so this view starts from where that view
        // actually was.
        if (replacedPosition < getCount()) {
            View replacedView = getViewForId(getAdapter().getItemId(replacedPosition));

            if (replacedView != null) {
                // Takes the remaining translation of the replaced view into account
                cancelReorderAnimation(replacedView);
                replacedTranslationX = Math.abs(replacedView.getTranslationX());
                replacedTranslationY = Math.abs(replacedView.getTranslationY());
            }
        }

        float deltaX;
        float deltaY = 0;
        // A row change starts the view (columns - 1) cells across and one row away; otherwise it
        // starts one cell to the right.
        if (hasShiftedReflowed) {
            deltaX = -((columnCount - 1) * cellWidth - replacedTranslationX);
            deltaY = cellHeight - replacedTranslationY;
        } else {
            deltaX = cellWidth - replacedTranslationX;
        }

        // Dragging backward mirrors both offsets.
        if (!draggingDown) {
            deltaX = -deltaX;
            deltaY = -deltaY;
        }

        // Reuses the reorder animator of the view, if it has one
        ObjectAnimator anim = (ObjectAnimator) target.getTag(R.id.dynamicgrid_tag_animator_reorder);
        // The animator is cached on the view under a tag key; a reused one is cancelled and given
        // new start values, holder 0 for X and holder 1 for Y.
        if (anim == null) {
            anim = ObjectAnimator.ofPropertyValuesHolder(target, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, deltaX, 0.0f), PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, deltaY, 0.0f));
            target.setTag(R.id.dynamicgrid_tag_animator_reorder, anim);
        } else {
            anim.cancel();
            final PropertyValuesHolder[] values = anim.getValues();
            values[0].setFloatValues(deltaX, 0.0f);
            values[1].setFloatValues(deltaY, 0.0f);
        }

        return anim;
    }

    /**
     * Does nothing when the view has no cached reorder animator.
     */
    private static void cancelReorderAnimation(View view) {
        Animator reorderAnimator = (Animator) view.getTag(R.id.dynamicgrid_tag_animator_reorder);
        if (reorderAnimator != null) {
            reorderAnimator.cancel();
        }
    }

    @Override
    public int getHorizontalSpacing() {
        // From API 16 GridView exposes this value directly.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            return super.getHorizontalSpacing();
        }

        int value = 0;

        // Below API 16 GridView's own field is read through reflection; if the lookup or the read
        // fails, 0 is returned.
        try {
            Field field = GridView.class.getDeclaredField("mHorizontalSpacing");
            field.setAccessible(true);
            value = field.getInt(this);
        } catch (Exception x) {
        }

        return value;
    }

    @Override
    public int getVerticalSpacing() {
        // From API 16 GridView exposes this value directly.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            return super.getVerticalSpacing();
        }

        int value = 0;

        // Below API 16 the value is read reflectively, with 0 returned on any failure.
        try {
            Field field = GridView.class.getDeclaredField("mVerticalSpacing");
            field.setAccessible(true);
            value = field.getInt(this);
        } catch (Exception x) {
        }

        return value;
    }

    @Override
    public int getColumnWidth() {
        // From API 16 GridView exposes this value directly.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            return super.getColumnWidth();
        }

        int value = 0;

        // Below API 16 the value is read reflectively, with 0 returned on any failure.
        try {
            Field field = GridView.class.getDeclaredField("mColumnWidth");
            field.setAccessible(true);
            value = field.getInt(this);
        } catch (Exception x) {
        }

        return value;
    }

    /**
     * Returns the visible child {@link android.view.View} of the item with the specified item ID, or null.
     */
    private View getViewForId(long itemId) {
        View view = null;
        DynamicGridAdapter adapter = getAdapter();
        int firstPosition = getFirstVisiblePosition();
        int count = getChildCount();

        // Child index i shows position firstPosition + i, so each child is matched through its
        // adapter ID; the first match wins and off-screen items give null.
        for (int index = 0; index < count; index++) {
            View v = getChildAt(index);
            long id = adapter.getItemId(firstPosition + index);
            if (id == itemId) {
                view = v;
                break;
            }
        }

        return view;
    }

    /**
     * Returns the position of the visible item with the specified item ID, or -1.
     */
    private int getPositionForId(long itemId) {
        DynamicGridAdapter adapter = getAdapter();
        int firstPosition = getFirstVisiblePosition();
        int position = -1;
        int count = getChildCount();

        // Same scan as getViewForId, but it returns the adapter position instead of the view.
        for (int index = 0; index < count; index++) {
            long id = adapter.getItemId(firstPosition + index);
            if (itemId == id) {
                position = firstPosition + index;
                break;
            }
        }

        return position;
    }

    /*
     * Code for scrolling the grid during drag operations.
     */

    /**
     * OnScrollListener's state tracker
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Both fields get the same value before onScrollIdle reads it.
        lastScrollState = scrollState;
        this.scrollState = scrollState;
        onScrollIdle();

        if (listener != null) {
            listener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * OnScrollListener's scroll tracker. Checks for visible item changes and will update the hover cell if needed.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        firstVisible = firstVisibleItem;
        visibleCount = visibleItemCount;
        // On the first call the previous values are seeded with the current ones, so no change is
        // reported.
        lastFirstVisible = (lastFirstVisible == -1) ? firstVisible : lastFirstVisible;
        lastVisibleCount = (lastVisibleCount == -1) ? visibleCount : lastVisibleCount;
        // The change checks run before the previous values are overwritten below.
        onFirstVisibleChanged();
        onLastVisibleChanged();
        lastFirstVisible = firstVisible;
        lastVisibleCount = visibleCount;

        if (listener != null) {
            listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * @see AbsListView.OnScrollListener#onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
     */
    public void onFirstVisibleChanged() {
        // When scrolling changes the first visible item during a drag, the cell under the finger
        // may change without a touch move, so the swap is checked again.
        if (firstVisible != lastFirstVisible && dragging) {
            swapWithTarget();
        }
    }

    /**
     * @see AbsListView.OnScrollListener#onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
     */
    public void onLastVisibleChanged() {
        // The end of the visible range is the first position plus the count; a change there also
        // triggers a swap check.
        if (firstVisible + visibleCount != lastFirstVisible + lastVisibleCount && dragging) {
            swapWithTarget();
        }
    }

    /**
     * Scrolls the grid if needed and remembers whether it did.
     */
    private void updateScrollNeeded() {
        // The result is remembered so onScrollIdle can repeat the check once scrolling settles.
        needsScrollCheck = scrollIfNeeded(draggedOffsetRect);
    }

    /**
     * Scrolls the grid up or down if the drag rectangle reaches its top or bottom edge. Returns whether it scrolled.
     */
    public boolean scrollIfNeeded(Rect dragRect) {
        boolean shouldScroll = false;

        int paddingTop = getPaddingTop();

        // Assumes the grid has at least one child, since the first child's top is read.
        View topChild = getChildAt(0);
        int firstChildTop = topChild.getTop();

        int scrollOffset = computeVerticalScrollOffset();
        int bottomBound = getHeight();
        int scrollExtent = computeVerticalScrollExtent();
        int scrollRange = computeVerticalScrollRange();
        int dragTop = dragRect.top;
        int dragHeight = dragRect.height();

        // Scrolls up when the rectangle touches the top and there is content above: either the
        // offset is positive, or padding is not clipped and the first child sits partly under the
        // top padding.
        if (dragTop <= 0 && (scrollOffset > 0 || (!clipToPadding && scrollOffset == 0 && (firstChildTop < paddingTop)))) {
            shouldScroll = true;
            // Moves by autoScrollStep with no duration, for example 16 pixels at density 2.0.
            smoothScrollBy(-autoScrollStep, 0);
        } else if ((dragTop + dragHeight) >= bottomBound && (scrollOffset + scrollExtent < scrollRange)) {
            shouldScroll = true;
            smoothScrollBy(autoScrollStep, 0);
        }

        return shouldScroll;
    }

    /**
     * Performs an action when the scrolling is stopped
     */
    private void onScrollIdle() {
        // Acts only when some items are visible and the grid is idle: it either scrolls again for
        // a drag held at the edge, or completes a drop that stopDrag deferred.
        if (visibleCount > 0 && lastScrollState == SCROLL_STATE_IDLE) {
            if (dragging && needsScrollCheck) {
                updateScrollNeeded();
            } else if (waitingForScrollFinish) {
                stopDrag();
            }
        }
    }

    /*
     * Starts an item's animator once it has been added to a parent.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        // Each child gets the shared attach listener, so its wobble stops if it leaves the window.
        child.addOnAttachStateChangeListener(viewAttachStateChangeListener);
        startItemAnimator(child);

        if (hierarchyListener != null) {
            hierarchyListener.onChildViewAdded(parent, child);
        }
    }

    /*
     * Cancels an item's animator once it has been removed from the parent.
     */
    @Override
    public void onChildViewRemoved(View parent, View child) {
        // The animator is cancelled before the listener is removed, since the listener can no
        // longer do it.
        cancelItemAnimator(child);
        child.removeOnAttachStateChangeListener(viewAttachStateChangeListener);

        if (hierarchyListener != null) {
            hierarchyListener.onChildViewRemoved(parent, child);
        }
    }

    /*
     * Overriden to start an item's animator once it has been attached to a parent.
     */
    @Override
    protected void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        // Children attached again through this path also get their animator started or stopped to
        // match edit mode.
        super.attachViewToParent(child, index, params);
        startItemAnimator(child);
    }

    private void startItemAnimator(View child) {
        // Requires an adapter; nothing happens unless the adapter enables reordering.
        if (getAdapter().isReorderEnabled()) {
            Animator animator = (Animator) child.getTag(R.id.dynamicgrid_tag_animator);
            // In edit mode the adapter's wobble animator is created once, cached in the child's
            // tag, and started if it is not already running; outside edit mode a cached animator
            // is cancelled.
            if (editMode) {
                if (animator == null) {
                    animator = getAdapter().createWobbleAnimator(child);
                    child.setTag(R.id.dynamicgrid_tag_animator, animator);
                }
                if (!animator.isStarted()) {
                    animator.start();
                }
            } else {
                if (animator != null) {
                    animator.cancel();
                }
            }
        }
    }

    /**
     * Static, so the shared attach listener can call it.
     */
    private static void cancelItemAnimator(View child) {
        Animator animator = (Animator) child.getTag(R.id.dynamicgrid_tag_animator);
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Holds one pending shift; swapWithTarget fills the fields and registers it, and a null
     * observer means nothing is pending.
     */
    private class ReorderPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        ViewTreeObserver observer;
        int fromPosition;
        int toPosition;
        View movedView;

        @Override
        public boolean onPreDraw() {
            // Clearing the observer first makes the listener run once per swap, even when
            // swapWithTarget has already flushed it.
            if (observer != null) {
                observer.removeOnPreDrawListener(this);
                observer = null;
                // Runs after the layout has the moved data, so the views are already in their new
                // cells and animate from their old ones.
                animateShift(fromPosition, toPosition);

                // The previously hidden view may now show another item, so it is shown, and
                // whichever child now holds the dragged ID is hidden instead.
                if (movedView != null) {
                    movedView.setVisibility(View.VISIBLE);
                }

                View target = getViewForId(draggedId);
                if (target != null) {
                    target.setVisibility(View.INVISIBLE);
                }
            }

            return true;
        }
    }

    /**
     * onAnimationEnd also runs when dropAnimator is cancelled, since Animator.cancel ends the
     * animation as well.
     */
    private class DropAnimatorListener extends AnimatorListenerAdapter {
        View droppedView;

        @Override
        public void onAnimationEnd(Animator animation) {
            // One last redraw at the landing spot, using the same rectangle math as the update
            // listener in init.
            int translationX = (int) (draggedView.getX() + 0.5f);
            int translationY = (int) (draggedView.getY() + 0.5f);
            draggedOffsetRect.offsetTo(translationX - dragOffset.x, translationY - dragOffset.y);
            refreshDrag();

            // The real cell becomes visible again and is handed to the adapter's recycleView.
            droppedView.setVisibility(View.VISIBLE);
            DynamicGridAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.recycleView(droppedView);
            }

            // With both flags cleared, dispatchDraw stops drawing the floating view and touches
            // reach GridView again.
            isDropping = false;
            dragging = false;

            if (dragDropListener != null) {
                View child = droppedView;
                // The drop is reported only if the cell is still attached; its new position comes
                // from the current layout.
                if (child.getParent() != null) {
                    int newPosition = getPositionForView(child);
                    dragDropListener.onDragDropped(DynamicGridView.this, draggedPosition, newPosition);
                }
            }
        }
    }
}

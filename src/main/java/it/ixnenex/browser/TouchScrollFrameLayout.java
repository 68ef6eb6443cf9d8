package it.ixnenex.browser;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Frame layout that keeps the scroll offset of its first child's focused view at (0, 0)
 * and locks touch moves to the horizontal axis.
 */
class TouchScrollFrameLayout extends FrameLayout {
  /**
   * Stored squared so a move can be tested against the squared distance without a square root; a
   * slop of 8 px gives 64.
   */
  private final float touchSlopSquare;

  private float downX;
  private float downY;
  private boolean tapping;

  private View focusedChild;
  private ViewTreeObserver.OnScrollChangedListener scrollListener;

  public TouchScrollFrameLayout(Context context) {

    super(context);

    setBackgroundColor(context.getResources().getColor(android.R.color.black));

    final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    touchSlopSquare = touchSlop * touchSlop;
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // Potential tap event
        downX = event.getX();
        downY = event.getY();
        tapping = true;
        break;
      case MotionEvent.ACTION_MOVE:
        // Check touch slop threshold
        int deltaX = (int) (event.getX() - downX);
        int deltaY = (int) (event.getY() - downY);
        // Deltas are truncated to int before squaring, so a move of under one pixel on an axis
        // counts as zero.
        int distance = (deltaX * deltaX) + (deltaY * deltaY);
        // Once cleared, tapping stays false until the next ACTION_DOWN, so moving back inside the
        // slop does not turn the gesture back into a tap.
        if (distance > touchSlopSquare) tapping = false;
        // Lock moves to the horizontal axis
        event.setLocation(event.getX(), downY);
        break;
      // Only a gesture that never left the slop resets the offset; a drag leaves it as it is.
      case MotionEvent.ACTION_UP:
        // Reset the scroll offset once the user raises their finger
        if (tapping && focusedChild != null) {
          focusedChild.setScrollY(0);
          focusedChild.setScrollX(0);
        }
        break;
    }
    return super.dispatchTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Consume touch events to prevent them from bubbling up
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // The focused view is looked up only on KitKat and later; on older versions focusedChild stays
    // null and no listener is added.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && getChildCount() > 0) {
      // Cache the focused view of the first child
      View view = getChildAt(0);
      if (view instanceof ViewGroup) focusedChild = ((ViewGroup)view).getFocusedChild();
    }

    if (focusedChild != null) {
      // Watch for scroll changes and reset scroll if it changes
      scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
          if (focusedChild != null) {
            // Only positive offsets are reset; a negative scroll is left in place.
            if (focusedChild.getScrollY() > 0) focusedChild.setScrollY(0);
            if (focusedChild.getScrollX() > 0) focusedChild.setScrollX(0);
          }
        }
      };
      focusedChild.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (focusedChild != null) {
      // Removed from the same view it was added to; clearing both fields makes the next attach
      // look up the focused view again.
      focusedChild.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
      scrollListener = null;
      focusedChild = null;
    }
  }
}

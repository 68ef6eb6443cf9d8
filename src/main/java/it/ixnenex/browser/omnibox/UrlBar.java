/*
 * Address field that cannot take focus until it has been drawn once, and that treats touches made
 * while unfocused only as a request for focus. A single tap up focuses it, and after that touches
 * reach the normal edit text handling. The Back key is caught before the input method sees it and
 * is forwarded to the delegate, which must be set before Back is pressed.
 */
package it.ixnenex.browser.omnibox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import it.ixnenex.browser.widget.NoScrollEditText;

public class UrlBar extends NoScrollEditText {

  private GestureDetector gestureDetector;
  private UrlBarDelegate delegate;
  private boolean hasDrawn;
  private boolean focused;

  public UrlBar(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Not focusable until the first onDraw, so it cannot take focus before it has been drawn once.
    setFocusable(false);
    setFocusableInTouchMode(false);
    gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        requestFocus();
        return super.onSingleTapUp(e);
      }
    });
    gestureDetector.setOnDoubleTapListener(null);
  }

  @Override
  protected void onDraw(Canvas canvas) {

    super.onDraw(canvas);
    if (!hasDrawn) {
      hasDrawn = true;
      setFocusable(true);
      setFocusableInTouchMode(true);
    }
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
    this.focused = focused;
    super.onFocusChanged(focused, direction, previouslyFocusedRect);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    final boolean result;
    // While unfocused, every touch is consumed here and the edit text never sees it, so a tap
    // gives focus without moving the cursor.
    if (!focused) {
      gestureDetector.onTouchEvent(event);
      result = true;
    } else {
      result = super.onTouchEvent(event);
    }
    return result;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Back down starts tracking and is consumed; the matching up, if tracked and not cancelled,
    // calls delegate.onBackKey. Both are handled before the input method, so it cannot consume
    // Back itself.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
        KeyEvent.DispatcherState state = getKeyDispatcherState();
        state.startTracking(event, this);
        return true;
      } else if (event.getAction() == MotionEvent.ACTION_UP) {
        KeyEvent.DispatcherState state = getKeyDispatcherState();
        state.handleUpEvent(event);
        if (event.isTracking() && !event.isCanceled()) {
          delegate.onBackKey();
          return true;
        }
      }
    }
    return super.onKeyPreIme(keyCode, event);
  }

  void setDelegate(UrlBarDelegate delegate) {
    this.delegate = delegate;
  }

  public interface UrlBarDelegate {
    void onBackKey();
  }
}

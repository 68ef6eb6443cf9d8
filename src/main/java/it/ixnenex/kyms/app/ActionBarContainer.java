/*
 * A custom view group that stacks two toolbars from the same layout at action bar height and swaps
 * them with a flip around the X axis. The primary toolbar carries back navigation, title and menu,
 * and the selection toolbar is shown between startSelection and endSelection. A SeparatorDrawable
 * is painted along the bottom edge and animated both by setSeparatorVisible and by the selection
 * calls. While selection is active, the transitioning flag stops setSeparatorVisible from touching
 * the separator but still records the request in expanded, so endSelection can animate back to it.
 * Unless a background is passed in, the background is a ScaledBitmapDrawable built from the
 * SettingsManager bitmap, and onThemeChanged swaps in the new bitmap.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.ui.ScaledBitmapDrawable;
import it.ixnenex.kyms.ui.LayerAnimatorListener;
import it.ixnenex.kyms.ui.SeparatorDrawable;
import it.ixnenex.kyms.util.UiUtils;

public class ActionBarContainer extends ViewGroup implements SettingsManager.ThemeListener {
    private Toolbar primaryToolbar, selectionToolbar;
    /**
     * transitioning is true only between startSelection and endSelection; expanded holds the last
     * separator state asked for through setSeparatorVisible, even one that was not applied.
     */
    private boolean transitioning, expanded;
    private SeparatorDrawable separator;
    private SelectionListener menuCallback;
    private boolean selectionMode;
    /**
     * Pixel height read from a dimension resource, used both for the separator bounds and to
     * shorten the selection toolbar in onLayout.
     */
    private int separatorHeight;
    /**
     * One listener is shared by every flip, and flipToolbars overwrites its two view fields, so a
     * flip started before the last one ends redirects where the end callback acts.
     */
    private final ToolbarFlipListener flipListener = new ToolbarFlipListener();
    /**
     * Shared by every default background drawable; each time the drawable's bounds change, it
     * feeds the current screen metrics and status bar height back in.
     */
    private static final ScaledBitmapDrawable.BoundsListener backgroundListener =
            new ScaledBitmapDrawable.BoundsListener() {

                @Override public void onBoundsChanged(ScaledBitmapDrawable param, Rect bounds) {
                    param.setScreenMetrics(UiUtils.getMetrics(), UiUtils.getStatusBarHeight());
                }
            };

    /**
     * Runs the second half of a flip: the view held in incoming has just rotated edge-on to 90
     * degrees, so it is hidden and flattened, and the view in outgoing starts edge-on and rotates
     * to 0, taking 300 ms in all.
     */
    private static class ToolbarFlipListener extends AnimatorListenerAdapter {

        View incoming, outgoing;
        /**
         * Reused for the closing rotation; its target is set again to the view shown on each flip.
         */
        private final LayerAnimatorListener flipBackListener = new LayerAnimatorListener() {};

        @Override public void onAnimationStart(Animator animation) {
            // A hardware layer keeps the rotation cheap; onAnimationEnd removes it again.
            incoming.setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override public void onAnimationEnd(Animator animation) {
            incoming.setLayerType(LAYER_TYPE_NONE, null);
            incoming.setVisibility(GONE);
            // Resetting the rotation means the hidden toolbar is flat when a later non-animated
            // swap shows it.
            incoming.setRotationX(0);
            outgoing.setRotationX(90);
            outgoing.setVisibility(VISIBLE);
            outgoing.animate().rotationX(0).setDuration(150).setListener(
                    flipBackListener.setTarget(outgoing));
        }
    }

    /**
     * Receives the item id for each selection menu click and is told once when selection ends,
     * after which it is dropped.
     */
    public interface SelectionListener {
        void onMenuItemSelected(int id);

        void onSelectionEnd();
    }

    public ActionBarContainer(Context ctx) {
        this(ctx, null);
    }

    public ActionBarContainer(Context ctx, Drawable background) {
        super(ctx);
        // View groups skip onDraw by default, and the separator is painted only in onDraw.
        setWillNotDraw(false);
        Resources res = ctx.getResources();
        separatorHeight = res.getDimensionPixelSize(R.dimen.actionbar_separator_height);
        // With no background given, the default bitmap drawable is built with current screen
        // metrics and kept in step by the shared bounds listener.
        if (background == null) {
            ScaledBitmapDrawable defaultDrawable = new ScaledBitmapDrawable(
                    SettingsManager.getInstance().getBackgroundBitmap(),
                    204
            );
            background = defaultDrawable;
            defaultDrawable.setScreenMetrics(
                    UiUtils.getMetrics(), UiUtils.getStatusBarHeight());
            defaultDrawable.setBoundsListener(backgroundListener);
        }
        setBackgroundDrawable(background);
        separator = new SeparatorDrawable(separatorHeight);
        // Together with verifyDrawable, this lets the separator's own animation invalidate this
        // view.
        separator.setCallback(this);
        // Inflated without attaching, then added, so the container's own measure and layout place
        // it.
        primaryToolbar = (Toolbar) LayoutInflater.from(ctx)
                .inflate(R.layout.state_toolbar, this, false);
        primaryToolbar.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((Activity) ActionBarContainer.this.getContext()).onBackPressed();
            }
        });
        // A very large camera distance removes perspective from the X-axis rotation, so the flip
        // looks like a vertical squash.
        primaryToolbar.setCameraDistance(Float.MAX_VALUE);
        addView(primaryToolbar);
        selectionToolbar = (Toolbar) LayoutInflater.from(ctx)
                .inflate(R.layout.state_toolbar, this, false);
        selectionToolbar.setNavigationIcon(R.drawable.ic_done_white_24dp);
        selectionToolbar.setNavigationOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                endSelection();
            }
        });
        // Only the primary toolbar is visible until a selection starts.
        selectionToolbar.setVisibility(GONE);
        selectionToolbar.setCameraDistance(Float.MAX_VALUE);
        addView(selectionToolbar);
    }

    @Override
    public void onThemeChanged() {
        // Only a ScaledBitmapDrawable background follows theme changes; any other background
        // passed to the constructor is left as is.
        if (getBackground() instanceof ScaledBitmapDrawable) {
            ((ScaledBitmapDrawable) getBackground())
                    .setBitmap(SettingsManager.getInstance().getBackgroundBitmap());
            invalidate();
        }
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        updateBackground();
        // Both toolbars' minimum height is reset to the current action bar height, which can
        // change with the configuration.
        int barHeight = UiUtils.getActionBarHeight();
        primaryToolbar.setMinimumHeight(barHeight);
        selectionToolbar.setMinimumHeight(barHeight);
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateBackground();
    }

    private void updateBackground() {
        if (getBackground() instanceof ScaledBitmapDrawable) {
            ScaledBitmapDrawable drawable = (ScaledBitmapDrawable) getBackground();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning true always consumes the touch, so touches on the bar never reach views behind
        // it.
        super.onTouchEvent(event);
        return true;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The separator fills the bottom separatorHeight rows; for example, h = 56 and a height of
        // 2 gives bounds from row 54 to 56.
        separator.setBounds(0, h - separatorHeight, w, h);
        separator.invalidateSelf();
    }

    public void setTitle(CharSequence title) {
        if (primaryToolbar != null) {
            // The title goes into a TextView with id android.R.id.title inside the toolbar layout,
            // so a toolbar given to setToolbar must contain such a view.
            TextView titleView = (TextView) primaryToolbar.findViewById(
                    android.R.id.title);
            titleView.setText(title);
        }
    }

    public void setSelectionCount(int n) {
        selectionToolbar.setTitle(String.valueOf(n));
    }

    public void setNavigationIconRes(int resId) {
        primaryToolbar.setNavigationIcon(resId);
    }

    public void setCustomView(View view) {
        // Each call adds one more centred view to the primary toolbar; earlier ones are not
        // removed.
        primaryToolbar.addView(view,
                new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                        Toolbar.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
    }

    public void setSeparatorVisible(boolean visible, boolean animated) {
        // For example, during selection a call with true leaves the separator alone, because
        // transitioning is set, but sets expanded so endSelection animates it in.
        if (expanded != visible) {
            if (!transitioning) {
                if (animated) {
                    separator.animateSeparator(visible);
                } else {
                    // Without animation the separator is shown at the full bounds width or hidden
                    // at width 0.
                    separator.setSeparatorWidth(visible ? separator.getBounds().width() : 0);
                }
            }
            expanded = visible;
        }
    }

    public void startSelection(SelectionListener listener, boolean animated) {
        startSelection(listener, animated, 0);
    }

    public void startSelection(SelectionListener cb, boolean animated, int menuRes) {
        // A second call during selection is ignored, so the first listener and menu stay in place.
        if (!selectionMode) {
            selectionMode = true;
            menuCallback = cb;
            transitioning = true;
            // The separator is always shown during selection, whatever expanded says.
            separator.animateSeparator(true);
            selectionToolbar.setTitle("");
            selectionToolbar.getMenu().clear();
            // A menuRes of 0 leaves the selection toolbar with no menu items, as the menu was just
            // cleared.
            if (menuRes != 0) {
                selectionToolbar.inflateMenu(menuRes);
            }
            selectionToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                @Override public boolean onMenuItemClick(MenuItem item) {
                    // menuCallback is read when clicked, so clicks during the closing flip, after
                    // endSelection has dropped it, are ignored.
                    if (menuCallback != null) {
                        menuCallback.onMenuItemSelected(item.getItemId());
                    }
                    return true;
                }
            });
            // The primary toolbar rotates away and the selection toolbar rotates in.
            flipToolbars(selectionToolbar, primaryToolbar, animated);
        }
    }

    public void setToolbar(Toolbar toolbar) {
        if (primaryToolbar != null) {
            removeView(primaryToolbar);
        }
        // Index 0 keeps the new toolbar drawn beneath the selection toolbar, which stays the last
        // child.
        addView(toolbar, 0);
        toolbar.setCameraDistance(Float.MAX_VALUE);
        // During selection the new toolbar stays hidden; endSelection's flip shows it again.
        if (selectionMode) {
            toolbar.setVisibility(GONE);
        }
        primaryToolbar = toolbar;
    }

    public void setMenuListener(Toolbar.OnMenuItemClickListener listener, int menuRes) {
        // A menuRes of 0 removes both the menu and the listener; otherwise the menu is cleared
        // first so inflating does not add to old items.
        if (menuRes == 0) {
            primaryToolbar.setOnMenuItemClickListener(null);
            primaryToolbar.getMenu().clear();
        } else {
            primaryToolbar.getMenu().clear();
            primaryToolbar.setOnMenuItemClickListener(listener);
            primaryToolbar.inflateMenu(menuRes);
        }
    }

    public void setItemEnabled(int menuId, boolean enabled) {
        // Acts on whichever toolbar is active, so ids refer to the selection menu during
        // selection.
        Toolbar toolbar = selectionMode
                ? selectionToolbar
                : primaryToolbar;
        MenuItem item = toolbar.getMenu().findItem(menuId);
        if (item != null) {
            item.setEnabled(enabled);
            if (item.getIcon() != null) {
                // A disabled icon gets alpha 255 * 30 / 100, which integer division makes 76.
                item.getIcon().setAlpha(enabled ? 255 : 255 * 30 / 100);
            }
        }
    }

    public MenuItem findMenuItem(int id) {
        // Returns null when the active toolbar's menu lacks the id.
        return (selectionMode ? selectionToolbar : primaryToolbar).getMenu().findItem(id);
    }

    public void endSelection() {
        if (selectionMode) {
            selectionMode = false;
            // The listener is notified before being cleared, so it cannot get another call after
            // onSelectionEnd.
            if (menuCallback != null) {
                menuCallback.onSelectionEnd();
                menuCallback = null;
            }
            transitioning = false;
            // The separator goes back to the state last requested through setSeparatorVisible.
            separator.animateSeparator(expanded);
            // The return flip is always animated, even when the selection started without
            // animation.
            flipToolbars(primaryToolbar, selectionToolbar, true);
        }
    }

    private void flipToolbars(View outgoing, View incoming, boolean animated) {
        // When animated, visibility changes wait for flipListener; otherwise the two views swap at
        // once.
        if (animated) {
            flipListener.outgoing = outgoing;
            flipListener.incoming = incoming;
            incoming.animate().rotationX(90).setDuration(150).setListener(flipListener);
        } else {
            outgoing.setVisibility(VISIBLE);
            incoming.setVisibility(GONE);
        }
    }

    @Override protected boolean verifyDrawable(Drawable who) {
        // Accepts the separator so its invalidation requests reach this view.
        return who == separator || super.verifyDrawable(who);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int rawWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored: the container is always the action bar height and as wide as
        // the width spec's size.
        int barHeight = UiUtils.getActionBarHeight();
        final int h = barHeight;
        final int w = rawWidth;
        setMeasuredDimension(w, barHeight);
        final int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        if (primaryToolbar != null) {
            primaryToolbar.measure(widthMeasureSpec, hSpec);
        }
        selectionToolbar.measure(widthMeasureSpec, hSpec);
    }

    @Override protected void onDraw(Canvas c) {
        // Children draw after onDraw, so the separator lies over the background but under the
        // toolbars.
        super.onDraw(c);
        separator.draw(c);
    }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (primaryToolbar != null) {
            // The primary toolbar covers the full height, while the selection toolbar ends
            // separatorHeight above the bottom; with 56 and 2 it spans 0 to 54, leaving the
            // separator visible below it.
            primaryToolbar.layout(0, 0, r - l, b - t);
        }
        selectionToolbar.layout(0, 0, r - l, b - t - separatorHeight);
    }
}

/*
 * Runs the home screen: four buttons each open another screen after the pressed button grows,
 * moves to the center of the display view and fades out. The browser screen is kept between
 * visits, either as a live instance in cachedBrowser or as a saved Bundle in savedBrowserState.
 * Reopening the browser reattaches or restores it rather than pushing a new one. The cache is
 * written to the saved state under one key and restored in onBuild, and it is released with its
 * state kept on destroy or on a critical memory trim.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentCallbacks2;
import android.os.Bundle;
import android.view.View;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.ui.ContentFrameLayout;

public class HomeState extends Screen {

    // ─── TEMP FIELDS ────────────────────────────────────────────────────────

    private View lastClicked;

    // ─── DATA ───────────────────────────────────────────────────────────────

    BrowserFragment cachedBrowser;
    /**
     * Saved state of a released browser, used to rebuild it when no live instance is cached. The
     * open path clears it together with cachedBrowser.
     */
    Bundle savedBrowserState;

    // ═════════════════════════════════════════════════════════════════════════
    //
    //
    //      OPERATIONS
    //
    //
    // ═════════════════════════════════════════════════════════════════════════

    @Override
    public void onBuild(final Bundle args, final Bundle savedInstanceState) {
        inflate2(R.layout.state_home);

        // measure hidden children too
        getOuterView().setMeasureAllChildren(true);
        getDisplayView().setMeasureAllChildren(true);

        // set the onclick listeners
        for (int id : buttonIds) findView(id).setOnClickListener(clickListener);

        // restore the cached browser
        if (savedInstanceState != null) {
            // The key matches the one written in onSaveState.
            final Bundle fromStateBrw = savedInstanceState.getBundle("stateCachedBrowser");
            if (fromStateBrw != null) {
                cachedBrowser = (BrowserFragment) Screen.restoreIn(activity, fromStateBrw, true);
            }
        }
    }

    @Override
    public void onShow() {
        super.onShow();
        // Restores scale, translation and alpha left over from animateToTarget, so the button
        // shows normally when this screen returns. Nothing happens if no button has been clicked
        // yet.
        resetViewTransform(lastClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases with saveState true, so the browser's state stays in savedBrowserState.
        releaseCachedBrowser(true);
    }

    @Override
    protected void onLowMemory(final int level) {
        super.onLowMemory(level);
        // Only TRIM_MEMORY_RUNNING_CRITICAL releases the browser, and its state is saved first.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            releaseCachedBrowser(true);
        }
    }

    /**
     * Does nothing when no browser is cached, which leaves savedBrowserState unchanged. Otherwise
     * it saves the browser's state into a fresh Bundle, or clears it when saveState is false, and
     * then unfocuses and drops the browser.
     */
    public void releaseCachedBrowser(final boolean saveState) {
        if (cachedBrowser != null) {
            if (saveState) {
                savedBrowserState = new Bundle();
                cachedBrowser.saveState(savedBrowserState);
            }
            else savedBrowserState = null;
            cachedBrowser.onUnfocus();
            cachedBrowser = null;
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            Screen top;
            // Clicks act only when this screen is the top child, or the top child is finishing,
            // and the top child is not hidden. Otherwise the click is ignored, for example while
            // another screen covers home.
            if ((((top = getTopChild()) == HomeState.this) || top.isFinishing()) && !top.isHidden()) {
                animateToTarget(v);
            }
        }
    };

    private void animateToTarget(final View target) {
        final ContentFrameLayout root = getDisplayView();
        final int rootWidth = getDisplayView().getWidth();
        final int rootHeight = getDisplayView().getHeight();
        // The offset moves the button's center onto the root's center. For example, a root 1080
        // wide and a button 200 wide at offset 100 give 540 - 100 - 100 = 340.
        final int xOffset = (int) ((rootWidth / 2f) - (target.getWidth() / 2f) - getLeftOffset(root, target));
        final int yOffset = (int) ((rootHeight / 2f) - (target.getHeight() / 2f) - getTopOffset(root, target));

        // pick the screen to open
        Class nextType = null;
        // Any other id leaves nextType null, so nothing animates and no screen opens.
        switch (target.getId()) {
            case R.id.btn_home_archive:
                nextType = ArchiveFragment.class;
                break;
            case R.id.btn_home_browser:
                nextType = BrowserFragment.class;
                break;
            case R.id.btn_home_downloads:
                nextType = DownloadsState.class;
                break;
            case R.id.btn_home_settings:
                nextType = SettingsState.class;
                break;
        }

        if (nextType != null) {
            lastClicked = target;
            final Class screenClass = nextType;
            // Over 250 ms the button moves to the center, doubles in size and fades to fully
            // transparent.
            target.animate()
                  .setDuration(250)
                  .translationX(xOffset)
                  .translationY(yOffset)
                  .scaleX(2f).scaleY(2f)
                  .alpha(0f)
                  .setListener(new AnimatorListenerAdapter() {
                                   @Override
                                   public void onAnimationStart(Animator animation) {
                                       // A hardware layer is used only while the animation runs,
                                       // and onAnimationEnd removes it.
                                       target.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                                       // Browser reuse path: the browser is rebuilt from the
                                       // bundle when only the bundle exists, then attached. Both
                                       // cache fields are cleared afterwards, including any value
                                       // onChildAttached set during the attach.
                                       if (target.getId() == R.id.btn_home_browser && (cachedBrowser != null || savedBrowserState != null)) {
                                           if (cachedBrowser == null) cachedBrowser = (BrowserFragment) Screen.restoreIn(activity, savedBrowserState, true);
                                           attachChild(cachedBrowser, true);
                                           cachedBrowser = null;
                                           savedBrowserState = null;
                                       }
                                       else {
                                           final Bundle args = new Bundle(1);
                                           // The next screen receives the id of the pressed button
                                           // under "homeButtonId".
                                           args.putInt("homeButtonId", target.getId());
                                           pushAndKeep(screenClass, args);
                                       }
                                   }

                                   @Override
                                   public void onAnimationEnd(final Animator animation) {
                                       target.setLayerType(View.LAYER_TYPE_NONE, null);
                                   }
                               }
                  );
        }
    }

    @Override
    public boolean hasOwnToolbar() {return true;}

    @Override
    protected boolean addsOnTop() {
        return false;
    }

    @Override
    protected String getStateName() {
        return "HomeState";
    }

    @Override
    protected void onChildAttached(final Screen child) {
        if (child instanceof BrowserFragment) cachedBrowser = (BrowserFragment) child;
    }

    @Override
    protected void onSaveState(final Bundle outState) {
        super.onSaveState(outState);
        // A live browser's current state takes priority over an older saved bundle.
        if (cachedBrowser != null) {
            final Bundle fromStateBrw = new Bundle();
            cachedBrowser.saveState(fromStateBrw);
            outState.putBundle("stateCachedBrowser", fromStateBrw);
        }
        else if (savedBrowserState != null) {
            outState.putBundle("stateCachedBrowser", savedBrowserState);
        }
    }

    //  ====== homescreen button ids

    private static final int[] buttonIds = new int[]{
            R.id.btn_home_archive,
            R.id.btn_home_browser,
            R.id.btn_home_downloads,
            R.id.btn_home_settings};

    //  ====== Animation offsets

    private static int getLeftOffset(final View root, final View target) {
        // Adds getLeft of the target and of each ancestor up to root, so the target must be a
        // descendant of root. For example, left 20 inside a container at left 100 under root gives
        // 120.
        return (target.getParent() == root) ? target.getLeft() : (target.getLeft() + getLeftOffset(root, (View) target.getParent()));
    }

    private static int getTopOffset(final View root, final View target) {
        return (target.getParent() == root) ? target.getTop() : (target.getTop() + getTopOffset(root, (View) target.getParent()));
    }

    private static void resetViewTransform(final View target) {
        if (target != null) {
            target.setScaleX(1f);
            target.setScaleY(1f);
            target.setTranslationX(0f);
            target.setTranslationY(0f);
            target.setAlpha(1f);
        }
    }

    //  ====== Other public queries

    private final float[] centerXY = new float[2];

    /**
     * Returns the same shared array on every call, so the next call overwrites the values. Callers
     * must copy them if they need to keep them.
     */
    public float[] getButtonCenter(final int id) {
        final View button = findView(id);
        centerXY[0] = getLeftOffset(getDisplayView(), button) + (button.getWidth() * 0.5f);
        centerXY[1] = getTopOffset(getDisplayView(), button) + (button.getHeight() * 0.5f);
        return centerXY;
    }

}

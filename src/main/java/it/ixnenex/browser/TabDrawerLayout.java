/*
 * A DrawerLayout that registers itself as its own drawer listener and passes each event on to one
 * outside listener. While the drawer moves, it puts the tab thumbnail container on a hardware
 * layer and removes the layer when idle. setDrawerListener is overridden to store the caller's
 * listener, because the superclass slot holds this layout from onFinishInflate on.
 */
package it.ixnenex.browser;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import it.ixnenex.kyms.R;

public class TabDrawerLayout extends DrawerLayout implements DrawerLayout.DrawerListener {
    private DrawerLayout.DrawerListener drawerListener;
    private FrameLayout thumbContainer;

    public TabDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbContainer = (FrameLayout) findViewById(R.id.tab_thumb_container);
        // Registered after thumbContainer is found, so state-change callbacks never see a null
        // container.
        super.setDrawerListener(this);
    }

    private void initViews() {

    }

    @Override
    public void setDrawerListener(DrawerLayout.DrawerListener listener) {
        // Only stored for forwarding; it is never handed to the superclass.
        drawerListener = listener;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if(drawerListener != null) {
            drawerListener.onDrawerSlide(drawerView, slideOffset);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if(drawerListener != null) {
            drawerListener.onDrawerOpened(drawerView);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if(drawerListener != null) {
            drawerListener.onDrawerClosed(drawerView);
        }
    }

    /**
     * Needs onFinishInflate to have run, since thumbContainer is set there.
     */
    public boolean isTabPanelOpen() {
        return super.isDrawerOpen(thumbContainer);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        if(drawerListener != null) {
            drawerListener.onDrawerStateChanged(newState);
        }

        // The hardware layer is used only while the drawer is dragging or settling and is dropped
        // once it is idle.
        if(newState == STATE_IDLE) {
            thumbContainer.setLayerType(LAYER_TYPE_NONE, null);
        } else {
            thumbContainer.setLayerType(LAYER_TYPE_HARDWARE, null);
        }
    }
}

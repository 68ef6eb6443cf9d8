/*
 * Runs a local WebServer while this screen is resumed and shows the Wi-Fi address to connect to.
 * onResumed shows either the address or a Wi-Fi error, keeps the screen on, stops any earlier
 * server and starts a new one. onPauseView stops the server and clears the keep-screen-on flag.
 * The server reference is static, so instances share it. The screen slides in and out vertically
 * over the activity root's height.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.WebServer;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.util.Closer;

import java.io.IOException;

public class WebServerState extends Screen {
    /**
     * Static, so a server started by one instance is stopped by whichever instance calls
     * stopServer next.
     */
    private static WebServer webServer;

    private TextView statusLabel;
    private ViewGroup ipContainer;
    private TextView ipText;

    @Override
    protected String getStateName() {
        return "WebServerState";
    }

    @Override
    public void onBuild(Bundle state, Bundle savedInstanceState) {
        inflate2(R.layout.state_webserver);

        statusLabel = (TextView) findView(R.id.txtLabel);
        ipContainer = (ViewGroup) findView(R.id.containerIP);
        ipText = (TextView) findView(R.id.txtIP);
    }

    @Override
    public void onShow() {
        getActionBar().setNavigationIconRes(R.drawable.ic_expand_more_big_white_24dp);
    }

    @Override
    protected boolean onBackPressed2() {
        // Back always finishes this screen and reports the event as handled.
        finish(true);
        return true;
    }

    @Override
    protected void onResumed() {
        // show current ip
        String ip = Closer.getWifiIpAddress(activity);
        // Without a Wi-Fi address the URL row is hidden, but the server is still started below.
        if (ip == null) {
            // no wifi address available
            ipContainer.setVisibility(View.GONE);
            statusLabel.setText(R.string.webserver_wifi_error);
        } else {
            // ip available
            statusLabel.setText(R.string.CONNECT_FROM_YOUR_PC_OR_MAC);
            ipContainer.setVisibility(View.VISIBLE);
            ipText.setText("http://" + ip + ":12000");
        }

        // keep screen on from now on, it will be cleared in onPauseView
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // cleanup any running webserver
        stopServer();

        // start web server
        webServer = new WebServer(activity);
        // A start failure is logged and shown in place of the address. webServer stays assigned,
        // so the next pause still calls stop on it.
        try {
            webServer.start();
        } catch (IOException e) {
            Log.e("WebServerState", "webserver start failed", e);
            ipContainer.setVisibility(View.GONE);
            statusLabel.setText(R.string.unexpected_error);
        }
    }

    @Override
    protected void onPauseView(boolean orientation) {
        stopServer();
        // finally reset "keep screen on" flag
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean showsToolbar() {
        return true;
    }

    @Override
    public boolean hasOwnToolbar() {
        return true;
    }

    /**
     * Clears the field after stopping, so calling this again is a no-op.
     */
    private static void stopServer() {
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
    }

    @Override
    public void onShowStart(final boolean stack) {
        final int h = getActivityRoot().getHeight();
        final float from, to;
        // Pushing slides the view up from the bottom edge (height to 0); popping slides it back
        // down (0 to height).
        if (stack) {
            from = h;
            to = 0;
        } else {
            from = 0;
            to = h;
        }
        final ContentFrameLayout view = getDisplayView();
        view.setBackgroundDrawable(activity.getPlainBackground());
        // During the 300 ms slide the view is drawn from a hardware layer, skips invalidation and
        // ignores touches; all of this is undone at the end.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setTouchDisabled2(true);
        view.setSkipInvalidate(true);
        view.setTranslationY(from);
        view.animate().setDuration(300).translationY(to).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator arg0) {
                setTouchDisabled2(false);
                view.setSkipInvalidate(false);
                view.setLayerType(View.LAYER_TYPE_NONE, null);
                view.setBackgroundDrawable(null);
                // The parent gets the reversed stack flag, as the screen that this one covers or
                // uncovers.
                parent.dismissChild(true, !stack);
                dismissChild(false, stack);
            }
        });
    }
}

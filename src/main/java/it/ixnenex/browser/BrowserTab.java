/*
 * Wraps one WebView as a browser tab. It creates the WebView on demand through a factory, wires
 * its page, chrome, download and long-press callbacks, and relays them to one TabEventListener
 * along with the url, title, loading flag and a square thumbnail. suspend saves the WebView state
 * into savedState and destroys the view, and the next createWebView or attachTo rebuilds it and
 * restores that state. saveState and restoreState carry the url, WebView state and a JPEG of the
 * thumbnail through a Bundle. A ScriptInjector evaluates a bundled script after page loads and
 * history updates, and page scripts call back through JsBridge; destroy ends the tab.
 */
package it.ixnenex.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import it.ixnenex.kyms.R;

public class BrowserTab {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the tab; JsBridge
     * posts here because JavaScript interface methods are invoked on a WebView background thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Held weakly so the tab does not keep its thumbnail listener reachable; it starts as an empty
     * reference, so get() yields null until setThumbnailListener is called.
     */
    private WeakReference<ThumbnailListener> thumbnailListener;
    /**
     * Width and height in pixels of the square thumbnail bitmap, read once from a dimension
     * resource in the constructor.
     */
    private final int thumbSize;
    private boolean desktopMode;
    private boolean pageLoading;
    /**
     * WebView state kept while no WebView exists, from suspend or restoreState; createWebView
     * applies it and clears it.
     */
    private Bundle savedState;
    private String title;
    private String url;
    /**
     * Bound to the thumbnail bitmap on the first updateThumbnail call and reused afterwards.
     */
    private Canvas thumbnailCanvas;
    private BitmapDrawable thumbnail;
    private TabEventListener listener;
    private WebView webView;
    /**
     * Set on every page start so that onProgressChanged draws one early thumbnail once progress
     * passes 80, then cleared.
     */
    private boolean thumbnailPending;
    /**
     * Set by destroy after the bitmap is recycled; updateThumbnail checks it first so nothing
     * draws into a recycled bitmap.
     */
    private volatile boolean released = false;

    /**
     * Does nothing when a WebView already exists, so attachTo can call it on every attach.
     */
    public void createWebView() {
        if(webView == null) {
            webView = webViewFactory.newWebView();
            // Page scripts reach the JsBridge methods through the global object name given here.
            webView.addJavascriptInterface(new JsBridge(), "_idbrowserBridge");
            webView.setWebViewClient(new TabWebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(final WebView view, final int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Example: after a page start, progress 85 draws a thumbnail and clears the
                    // pending flag, so 90 draws nothing; 100 draws again, as does onPageFinished.
                    if(newProgress == 100 || (thumbnailPending && newProgress > 80)) {
                        // try to create a thumbnail even if the page isn't finished fully loading
                        thumbnailPending = false;
                        updateThumbnail();
                    }

                    if(listener != null) {
                        listener.onProgressChanged(BrowserTab.this, newProgress);
                    }
                }

                @Override
                public void onReceivedTitle(WebView view, String newTitle) {
                    super.onReceivedTitle(view, newTitle);
                    // The url is refreshed before the title is stored, so the listener hears
                    // onUrlChanged before onTitleChanged for a new page.
                    updateUrl(view.getUrl());

                    title = newTitle;
                    if(listener != null) {
                        listener.onTitleChanged(BrowserTab.this, newTitle);
                    }
                }

                @Override
                public void onShowCustomView(View view,
                        WebChromeClient.CustomViewCallback callback) {
                    super.onShowCustomView(view, callback);
                    if(customViewHandler != null) {
                        customViewHandler.showCustomView(view, callback);
                    }
                }

                @Override
                public void onShowCustomView(View view, int requestedOrientation,
                        WebChromeClient.CustomViewCallback callback) {
                    super.onShowCustomView(view, requestedOrientation, callback);
                }

                @Override
                public void onHideCustomView() {
                    super.onHideCustomView();
                    if(customViewHandler != null) {
                        customViewHandler.hideCustomView();

                    }
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                        Message resultMsg) {
                    // Window creation is delegated entirely; the handler's return value tells the
                    // WebView whether it will supply the new window through resultMsg.
                    return windowHandler.createWindow(BrowserTab.this, view, isDialog,
                            isUserGesture, resultMsg);
                }

                @Override
                public void onCloseWindow(WebView window) {
                    windowHandler.closeWindow(BrowserTab.this, window);
                }

            });

            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                        String contentDisposition, String mimeType, long contentLength) {
                    if(listener != null) {
                        listener.onDownloadStart(BrowserTab.this, url, contentDisposition,
                                mimeType, contentLength);
                    }
                }
            });

            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Links and unknown hits are resolved asynchronously: requestFocusNodeHref
                    // fills the message's data with the link details and sends it to
                    // hitTestHandler, while other hit types reach the listener at once with null
                    // data.
                    HitTestResult result = webView.getHitTestResult();
                    if(result != null) {
                        if(result.getType() == HitTestResult.SRC_ANCHOR_TYPE
                                || result.getType() == HitTestResult.UNKNOWN_TYPE
                                || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                            webView.requestFocusNodeHref(Message
                                    .obtain(hitTestHandler, 0, result));
                        } else if(listener != null) {
                            listener.onContextMenuRequested(BrowserTab.this, result, null);
                        }
                    }

                    // Returning false leaves the long click unconsumed, so the view's normal
                    // long-press handling still runs.
                    return false;
                }
            });

            // Only desktop mode changes the user agent here; otherwise the agent the factory's
            // WebView carries is kept.
            if(desktopMode) {
                updateUserAgent();
            }

            // The state is cleared after use so a later rebuild does not restore an old page over
            // a newer one.
            if(savedState != null) {
                webView.restoreState(savedState);
                savedState = null;
            }

        }
    }

    /**
     * Ignores null and unchanged urls, so when onPageStarted and onReceivedTitle both report the
     * same url the listener is told only once.
     */
    private void updateUrl(String pageUrl) {
        if(pageUrl != null && !pageUrl.equals(url)) {
            url = pageUrl;
            if(listener != null) {
                listener.onUrlChanged(this, url);
            }
        }

    }

    public String getTitle() {
        return title;
    }

    public void focusWebView() {
        if(webView != null) {
            webView.requestFocus();
        }
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Needs an existing WebView, so createWebView or attachTo must run first; unlike updateUrl it
     * notifies the listener even when the url is unchanged.
     */
    public void loadUrl(String pageUrl) {
        url = pageUrl;
        webView.loadUrl(pageUrl);
        if(listener != null) {
            listener.onUrlChanged(this, pageUrl);
        }
    }

    private class TabWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            pageLoading = true;
            if(listener != null) {
                listener.onPageStarted(BrowserTab.this, url);
            }
            // The title is taken from the WebView without telling the listener; onReceivedTitle
            // reports the new title later.
            title = webView.getTitle();
            thumbnailPending = true;

            updateUrl(url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pageLoading = false;
            if(listener != null) {
                listener.onPageFinished(BrowserTab.this, url);
            }

            // The script is evaluated after every finished page and again in
            // doUpdateVisitedHistory.
            if(scriptInjector != null) {
                scriptInjector.injectScript(view);
            }

            updateThumbnail();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // if we're lollipop or above, there is a different version being called
            // this version is used only on KitKat and below
            final WebResourceResponse injectionResponse;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && scriptInjector != null
                    && (injectionResponse = scriptInjector.interceptRequest(url)) != null) {
                return injectionResponse;
            }

            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            final WebResourceResponse injectionResponse;
            // A null from the injector means the request is not its marker URL, and the WebView
            // loads it normally.
            if(scriptInjector != null && (injectionResponse = scriptInjector.interceptRequest(
                    request.getUrl().toString())) != null) {
                return injectionResponse;
            }

            return super.shouldInterceptRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Injection runs before the listener hears of the history change.
            if(scriptInjector != null) {
                scriptInjector.injectScript(view);
            }

            super.doUpdateVisitedHistory(view, url, isReload);

            if(listener != null) {
                listener.onHistoryUpdated(BrowserTab.this, url, isReload);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The listener receives the SslErrorHandler and decides whether to proceed or cancel;
            // this client never calls the handler itself.
            if(listener != null) {
                listener.onSslError(BrowserTab.this, view, handler, error);
            }
        }
    }

    public String getUrl() {
        return url;
    }

    /**
     * Needs an existing WebView.
     */
    public int getProgress() {
        return webView.getProgress();
    }

    public void setListener(TabEventListener listener) {
        this.listener = listener;
    }

    protected void updateThumbnail() {
        // Draws only while the WebView sits in a parent, so a suspended or detached tab keeps its
        // last thumbnail.
        if(released || webView == null || webView.getParent() == null) {
            return;
        }

        if(thumbnailCanvas == null) {
            thumbnailCanvas = new Canvas(getThumbnail(webView.getContext()).getBitmap());
        }

        thumbnailCanvas.save();
        // The WebView's size is scaled into the thumbSize square, and translating by the negative
        // scroll draws the visible part rather than the document top: with scrollY 1200, content
        // at y 1200 lands at the bitmap's top edge. save and restore stop the transform from
        // building up across calls, and invalidateSelf makes views showing the drawable redraw.
        ViewUtils.scaleToFit(thumbnailCanvas, webView.getWidth(), webView.getHeight(),
                thumbSize, thumbSize);
        thumbnailCanvas.translate(-webView.getScrollX(), -webView.getScrollY());
        webView.draw(thumbnailCanvas);
        thumbnailCanvas.restore();
        thumbnail.invalidateSelf();
    }

    /**
     * Drops messages handled more than 500 ms after they were queued, e.g. queued at uptime 10000
     * and handled at 10600; an UNKNOWN_TYPE hit is forwarded only when the WebView resolved a
     * non-empty url into the message data.
     */
    private final Handler hitTestHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            boolean shouldSend = msg.getWhen() <= 0 || SystemClock.uptimeMillis() - msg.getWhen()
                    <= 500;
            if(shouldSend) {
                HitTestResult result = (HitTestResult) msg.obj;
                if(result.getType() != HitTestResult.UNKNOWN_TYPE
                        || !TextUtils.isEmpty(msg.getData().getString("url"))) {
                    if(listener != null) {
                        listener.onContextMenuRequested(BrowserTab.this, result, msg.getData());
                    }
                }
            }
        }
    };
    private final WindowHandler windowHandler;
    private final CustomViewHandler customViewHandler;
    private final ScriptInjector scriptInjector;
    private final WebViewFactory webViewFactory;


    /**
     * The WebView is not created here; that happens in createWebView or attachTo.
     */
    public BrowserTab(Context context, WebViewFactory factory, WindowHandler windowHandler,
            CustomViewHandler customViewHandler, ScriptInjector injector) {
        this.windowHandler = windowHandler;
        thumbnailListener = new WeakReference<>(null);
        thumbSize = context.getResources().getDimensionPixelSize(R.dimen.tab_thumb_size);
        webViewFactory = factory;
        this.customViewHandler = customViewHandler;
        scriptInjector = injector;
    }

    interface WebViewFactory {
        WebView newWebView();
    }

    /**
     * Creates a white RGB_565 placeholder of thumbSize square on first call and returns the same
     * drawable afterwards; updateThumbnail draws into this bitmap, and restoreState can replace it
     * with a decoded one.
     */
    public BitmapDrawable getThumbnail(Context context) {
        if(thumbnail == null) {
            // create placeholder bitmap
            Bitmap placeholder = Bitmap.createBitmap(thumbSize, thumbSize, Bitmap.Config.RGB_565);
            placeholder.eraseColor(Color.WHITE);

            thumbnail = new BitmapDrawable(context.getResources(), placeholder);
        }

        return thumbnail;
    }

    /**
     * Order matters: the drawable is detached from its view and unscheduled, the thumbnail
     * listener is told, and only then is the bitmap recycled; the WebView is released and the tab
     * marked released last.
     */
    public void destroy() {
        if(thumbnail != null) {
            Drawable.Callback callback = thumbnail.getCallback();
            thumbnail.setCallback(null);
            if(callback != null && callback instanceof View) {
                ((View)callback).unscheduleDrawable(thumbnail);
            }

            ThumbnailListener listener = thumbnailListener.get();
            if(listener != null) {
                listener.onThumbnailReleased();
            }

            Bitmap bitmap = thumbnail.getBitmap();
            if(bitmap != null) {
                bitmap.recycle();
            }

            thumbnail = null;
        }

        releaseWebView();
        released = true;
    }

    private void releaseWebView() {
        if(webView != null) {
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.stopLoading();
            webView.loadUrl("");
            webView.onPause();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Url, title and thumbnail survive; only the WebView is destroyed, and its state waits in
     * savedState for the next createWebView. Does nothing without a WebView.
     */
    public void suspend() {
        if(webView != null) {
            savedState = new Bundle();
            webView.saveState(savedState);
            releaseWebView();
        }
    }

    /**
     * Adds the WebView only when it has no parent, so repeated attaches do not add it twice; the
     * container's context is cast to Activity to register the context menu.
     */
    public void attachTo(ViewGroup container) {
        createWebView();
        if(webView.getParent() == null) {
            container.addView(webView);
        }

        ((Activity)container.getContext()).registerForContextMenu(webView);
        webView.onResume();
    }

    /**
     * Pauses the WebView and unregisters its context menu; with false it stays inside the
     * container, paused.
     */
    public void detachView(boolean removeFromContainer) {
        if(webView != null) {
            webView.onPause();
            ViewGroup container = (ViewGroup) webView.getParent();

            if(container != null) {
                // unregister context menu
                ((Activity)container.getContext()).unregisterForContextMenu(webView);

                if(removeFromContainer) {
                    // detach the view
                    container.removeView(webView);
                }
            }
        }
    }

    public void detach() {
        detachView(true);
    }

    /**
     * Prefers the state stored by suspend and otherwise snapshots the live WebView; the keys
     * written here are the ones restoreState reads.
     */
    public void saveState(Bundle outState) {
        outState.putString("state_url", url);
        Bundle state = savedState;
        if(state == null && webView != null) {
            state = new Bundle();
            webView.saveState(state);
        }

        if(state != null) {
            outState.putBundle("state_webview", state);
        }

        if(thumbnail != null) {
            Bitmap bitmap = thumbnail.getBitmap();

            ByteArrayOutputStream boas = new ByteArrayOutputStream(16384);
            // JPEG at quality 70 keeps the saved thumbnail small; the 16384-byte buffer grows if
            // the image is larger.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, boas);
            outState.putByteArray("state_thumb", boas.toByteArray());
        }
    }

    /**
     * Applies the WebView state at once when a WebView exists, otherwise keeps it for
     * createWebView.
     */
    public void restoreState(Context context, Bundle state) {
        url = state.getString("state_url");
        Bundle webviewState = state.getBundle("state_webview");
        if(webView != null) {
            webView.restoreState(webviewState);
        } else {
            savedState = webviewState;
        }

        byte[] thumbBytes = state.getByteArray("state_thumb");
        if(thumbBytes != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A Canvas can only draw into a mutable bitmap, so the decoded thumbnail must be
            // mutable for updateThumbnail to reuse it; if decoding fails the current thumbnail
            // stays.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap restored = BitmapFactory.decodeByteArray(thumbBytes, 0, thumbBytes.length,
                    options);
            if(restored != null) {
                thumbnail = new BitmapDrawable(context.getResources(), restored);
                thumbnail.setDither(true);
            }
        }
    }

    public boolean canGoForward() {
        return webView != null && webView.canGoForward();
    }

    public void stopLoading() {
        if(webView != null) {
            webView.stopLoading();
        }

        // Cleared even when no WebView exists, so isLoading reads false after a stop.
        pageLoading = false;
    }

    public void reload() {
        if(webView != null) {
            webView.reload();
        }
    }

    public boolean isLoading() {
        return pageLoading;
    }

    public boolean isDesktopMode() {
        return desktopMode;
    }

    /**
     * Acts only on a real change; without a WebView the flag is stored and createWebView applies
     * it later.
     */
    public void setDesktopMode(boolean desktopMode) {
        if(this.desktopMode != desktopMode) {
            this.desktopMode = desktopMode;
            updateUserAgent();
            reload();
        }
    }

    private void updateUserAgent() {
        if(webView != null) {
            Context context = webView.getContext();
            String userAgent = desktopMode ? UserAgents.getDesktopUserAgent(context)
                    : UserAgents.getDefaultUserAgent(context);
            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    public void setThumbnailListener(ThumbnailListener listener) {
        this.thumbnailListener = new WeakReference<>(listener);
    }

    /**
     * Each method posts to mainHandler so the listener runs on the tab's thread rather than the
     * JavaScript thread; the arguments are captured as finals for the Runnable.
     */
    class JsBridge {
        @JavascriptInterface
        public void onMediaPlaying() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onMediaPlaying(BrowserTab.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onMediaPause() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onMediaPaused(BrowserTab.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onVideoPlaying(final String src, final String referrer) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onVideoPlaying(BrowserTab.this, src, referrer);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onVideoPause(final String src, final String referrer) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onVideoPaused(BrowserTab.this, src, referrer);
                    }
                }
            });
        }

    }

    /**
     * Reads the asset once; on IOException script stays null, and then injectScript does nothing
     * and no page is built.
     */
    public static final class ScriptInjector {
        private String script;
        private byte[] fakeHtml;

        public ScriptInjector(Context c) {
            InputStream is = null;

            try {
                is = c.getAssets().open("inject.min.js");
                script = com.google.common.io.CharStreams.toString(new InputStreamReader(is));
            } catch (IOException e) {
                // default to null
            } finally {
                com.google.common.io.Closeables.closeQuietly(is);
            }

            if(script != null) {
                // A minimal HTML page with the script in its head, served by interceptRequest.
                String html = "<!DOCTYPE html><html><head><title></title><script type=\"text/javascript\">"
                        + script + "</script></head><body></body></html>";
                fakeHtml = html.getBytes();

                // evaluateJavascript exists only from KitKat on, so older releases get the script
                // as a javascript: URL for loadUrl.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    script = "javascript:" + script;
                }
            }

        }

        void injectScript(WebView view) {
            if(script != null) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    view.loadUrl(script);
                } else {
                    view.evaluateJavascript(script, null);
                }
            }

        }

        /**
         * Any URL ending in the marker fragment is answered with the built HTML page; every other
         * URL gets null.
         */
        WebResourceResponse interceptRequest(String url) {
            return url.endsWith("#IDBROWSERFAKEIFRAME") ? new WebResourceResponse("text/html",
                    "utf-8", new ByteArrayInputStream(fakeHtml)) : null;
        }
    }

    /**
     * Called by destroy just before the thumbnail bitmap is recycled.
     */
    interface ThumbnailListener {
        void onThumbnailReleased();
    }

    /**
     * Receives the popup open and close requests from the tab's WebChromeClient.
     */
    interface WindowHandler {
        boolean createWindow(BrowserTab tab, WebView view, boolean isDialog, boolean isUserGesture,
                Message resultMsg);

        void closeWindow(BrowserTab tab, WebView view);
    }

    /**
     * Shows and hides the view a page asks to display on its own, such as full-screen video.
     */
    interface CustomViewHandler {
        void showCustomView(View view, WebChromeClient.CustomViewCallback callback);
        void hideCustomView();
    }

}

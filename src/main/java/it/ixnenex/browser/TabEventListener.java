/*
 * Events a BrowserTab reports to the object set by setListener. The media and video callbacks come
 * from page scripts through JsBridge and are posted to the tab's handler; the others come straight
 * from WebView callbacks.
 */
package it.ixnenex.browser;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

interface TabEventListener {
    void onUrlChanged(BrowserTab tab, String url);

    void onMediaPlaying(BrowserTab tab);
    void onMediaPaused(BrowserTab tab);
    void onVideoPlaying(BrowserTab tab, String src, String referrer);
    void onVideoPaused(BrowserTab tab, String src, String referrer);

    void onTitleChanged(BrowserTab tab, String title);
    void onProgressChanged(BrowserTab tab, int progress);
    /**
     * data is null when reported directly from a long press, and the resolved link bundle when it
     * comes through hitTestHandler.
     */
    void onContextMenuRequested(BrowserTab tab, WebView.HitTestResult result, Bundle data);
    void onDownloadStart(BrowserTab tab, String url, String contentDisposition,
            String mimeType, long contentLength);
    void onPageStarted(BrowserTab tab, String url);
    void onPageFinished(BrowserTab tab, String url);
    void onHistoryUpdated(BrowserTab tab, String url, boolean isReload);
    void onSslError(BrowserTab tab, WebView view, SslErrorHandler handler, SslError error);
}

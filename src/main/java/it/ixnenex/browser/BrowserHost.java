package it.ixnenex.browser;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

/**
 * The screen a TabManager runs in. TabManager puts its views in through addContentView and hands
 * page events on through the other calls.
 */
public interface BrowserHost {
    Activity getActivity2();

    Window getWindow2();

    void addContentView(View view);

    boolean isActionModeActive();

    void onDownloadStart(TabManager.ResourceKind kind, String url, String userAgent,
            String contentDisposition, String mimeType, long length);

    void onVideoPlaying(String url, String referer);

    void onVideoStopped(String currentUrl, String referer);

    void onVideoReset();

    void onBackgrounded();

    void onForegrounded();

    void onShowCustomView(View view);

    void onHideCustomView(View view);

    void onCreateContextMenu(WebView.HitTestResult result, Bundle linkData);

    void addHistoryEntry(String url, String title);

    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

    HistoryModel getDataStore();

    BookmarkProvider getSettings();

    Drawable getPlaceholderIcon();

    Drawable createPosterDrawable();

    /**
     * The dialog style for dialogs opened by the browser.
     */
    int getThemeColor();
}

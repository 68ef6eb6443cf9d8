/*
 * Hosts the tabbed browser (TabManager) inside a transition fragment and answers its BrowserHost
 * callbacks: history, bookmarks, link context menus, SSL prompts, theming and media handling.
 * Browser state is not kept in the saved Bundle: onSaveState writes it to a private file, and
 * onCreate reads that file once and deletes it. When a page reports a playing video, its URL is
 * probed through ImageDownloader; a video content type opens a dialog offering a download.
 * startDownload checks the file, then pushes DownloadDestinationState with request code 0, and
 * onResult finishes by adding the held TransferItem to DownloadStore. Playable WebView downloads
 * open a VideoPlayer driven by FullscreenVideoController, which clears the shared downloader field
 * when it closes.
 */
package it.ixnenex.kyms.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.Toast;

import it.ixnenex.browser.BookmarkProvider;
import it.ixnenex.browser.BrowserHost;
import it.ixnenex.browser.HistoryModel;
import it.ixnenex.browser.TabManager;
import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.BookmarkStore;
import it.ixnenex.kyms.data.DownloadStore;
import it.ixnenex.kyms.data.HistoryManager;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.data.TransferItem;
import it.ixnenex.kyms.ui.ScaledBitmapDrawable;
import it.ixnenex.kyms.ui.SimpleDialog;
import it.ixnenex.kyms.util.ConnectionSpecs;
import it.ixnenex.kyms.util.StateSerializer;
import it.ixnenex.kyms.util.UiUtils;
import it.ixnenex.video.VideoPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class BrowserFragment extends TransitionFragment implements BrowserHost, SettingsManager.ThemeListener {
    /**
     * Created in onCreate; most lifecycle and callback methods use it without a null check, so
     * they rely on onCreate having run first.
     */
    private TabManager browserController;
    /**
     * Set in onCreate before the first read, and used again by every save.
     */
    private File stateFile;
    private HistoryManager dataStore;
    /**
     * Held from the moment startDownload pushes the destination screen until onResult reads it; a
     * cancelled result clears it.
     */
    private TransferItem pendingDownload;
    /**
     * Most recent probe result whose content type was a video; the download dialog's buttons read
     * its url, headers and length.
     */
    private ImageDownloader.CacheEntry foundVideo;
    /**
     * Non-null while the video dialog is open, so a second probe result cannot stack another
     * dialog; the dismiss listener resets it.
     */
    private AlertDialog videoDialog;
    private boolean inActionMode;
    /**
     * lastVideoUrl is the URL the user already answered in the dialog, so onVideoPlaying does not
     * probe it again; videoUrl is the URL currently reported as playing, and being non-null allows
     * the dialog to appear.
     */
    private String lastVideoUrl, videoUrl;
    /**
     * True between onBackgrounded and onForegrounded; while true handlesTransition returns false.
     */
    private boolean suspended;
    /**
     * Package-visible because FullscreenVideoController reads it and sets it back to null on
     * close; non-null exactly while the fullscreen player is open, which blocks new downloads in
     * onDownloadStart.
     */
    VideoPlayer downloader;
    /**
     * One HTTP client shared with videoFinder; onCreate sets its connection specs before
     * videoFinder is built.
     */
    private com.squareup.okhttp.OkHttpClient bus = new com.squareup.okhttp.OkHttpClient();
    private ImageDownloader videoFinder;

    @Override public Activity getActivity2() {
        return super.getActivity();
    }

    /**
     * The file lives in the app's private files directory. readAndDeleteStateFile reads it once on create and
     * then deletes it.
     */
    public static File getStateFile(Context context) {
        return context.getFileStreamPath("browser_state");
    }
    /**
     * When the flag is set, lastVideoUrl is cleared so the same video will be offered again after
     * returning; an open player is paused and its container is painted black.
     */
    @Override protected void onPauseView(boolean suppressBackdropAnimation) {
        super.onPauseView(suppressBackdropAnimation);
        browserController.onPause();
        if (suppressBackdropAnimation) {
            lastVideoUrl = null;
        }
        if (downloader != null) {
            downloader.onHostPause();
            downloader.getContainer().setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Destroys the tab manager and releases any open player; downloader is nulled so later checks
     * treat the player as closed.
     */
    @Override protected void onUnfocus() {
        super.onUnfocus();
        browserController.onDestroy();
        if (downloader != null) {
            downloader.release();
            downloader = null;
        }
    }

    @Override protected void onDetach() {
    }

    @Override protected void onDestroy() {
        browserController.pauseBackgroundTabs();
    }

    /**
     * Only the critical running trim level pauses background tabs; milder levels are ignored.
     */
    @Override protected void onLowMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            browserController.pauseBackgroundTabs();
        }
    }

    @Override protected void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Reported to the tab manager through isActionModeActive.
        inActionMode = true;
    }

    @Override protected void onActionModeFinished(ActionMode mode) {
        super.onActionModeFinished(mode);
        inActionMode = false;
    }

    /**
     * The fragment runs its own transition only when no player is open and the app is in the
     * foreground.
     */
    @Override protected boolean handlesTransition() {
        return downloader == null && !suspended;
    }

    @Override protected void onConfigurationChanged2(Configuration newConfig) {
        super.onConfigurationChanged2(newConfig);
    }

    @Override protected void onCleanup() {
        if (downloader != null) {
            // With a player open, the container background is removed and the window behind it is
            // painted black.
            downloader.getContainer().setBackgroundDrawable(null);
            activity.setWindowBackground(new ColorDrawable(Color.BLACK));
        }
    }

    @Override protected void onBeforeFinish() {
        browserController.onSizeChanged();
    }

    @Override public boolean showsToolbar() {
        return false;
    }

    /**
     * An open player takes the press through its host (FullscreenVideoController.onBackPressed,
     * which closes it); otherwise the browser handles it (for example going back in history), then
     * the superclass; false only when none of them consumed it.
     */
    @Override protected boolean onBackPressed2() {
        if (downloader != null) {
            downloader.getHost().onBackPressed();
        } else if (!browserController.onBackPressed() && !super.onBackPressed2()) {
            return false;
        }
        return true;
    }

    @Override protected void onResumed() {
        super.onResumed();
        browserController.onResume();
        if (downloader != null) {
            downloader.onHostResume();
        }
    }

    @Override protected String getStateName() {
        return "BrowserState";
    }

    @Override protected void onResult(int requestCode, int resultCode, Bundle data) {
        // startDownload leaves fullscreen before pushing the destination screen; on any result
        // fullscreen is asserted again when the browser still reports it.
        if (browserController.isFullscreen()) {
            browserController.setFullscreen(true);
        }
        // Request code 0 matches the pushForResult call in startDownload.
        if (requestCode == 0) {
            //Download destination or cancel.
            if (pendingDownload != null) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    pendingDownload = null;
                } else {
                    final TransferItem item = pendingDownload;
                    item.title = data.getString(DownloadDestinationState.KEY_RESULT_FILENAME);
                    item.collectionId = data.getLong(DownloadDestinationState.KEY_RESULT_COLLECTION_ID, 0);
                    // A collection id of 0 means the user asked for a new collection, so its name
                    // is read from the result; any other id, e.g. 12, uses that existing
                    // collection and passes a null name.
                    String collectionName = item.collectionId == 0 ? data.getString(DownloadDestinationState.KEY_RESULT_NEW_COLLECTION_NAME) : null;
                    DownloadStore.getInstance(getActivity()).add(item, collectionName);
                }
            }
        }
    }

    /**
     * Shared by every poster drawable: whenever its bounds change it receives the current screen
     * metrics and status bar height.
     */
    private static final ScaledBitmapDrawable.BoundsListener
            sizeListener = new ScaledBitmapDrawable.BoundsListener() {
        @Override public void onBoundsChanged(ScaledBitmapDrawable drawable, Rect bounds) {
            drawable.setScreenMetrics(UiUtils.getMetrics(), UiUtils.getStatusBarHeight());
        }
    };

    @Override public void onCreate(Bundle args, Bundle state) {
        super.onCreate(args, state);

        // Must run before videoFinder is constructed with this client.
        bus.setConnectionSpecs(ConnectionSpecs.SPECS);

        // dataStore and stateFile must be set before readAndDeleteStateFile, which reads stateFile.
        dataStore = HistoryManager.getInstance(activity);
        stateFile = getStateFile(getActivity());
        // Null when no state file exists or it cannot be read; the file is deleted either way.
        final Bundle browserState = readAndDeleteStateFile();

        // Registered before browserController is assigned, which is why onThemeChanged checks for
        // null.
        SettingsManager.getInstance().addThemeListener(this);

        // The single start URL used by the tab manager.
        browserController = new TabManager(this, new String[] {
                "http://www.google.com"
        });
        browserController.setThemeResId(SettingsManager.getInstance().urlBarStyle());
        // Accepts the restored Bundle or null, in which case the tab manager starts from its start
        // URL.
        browserController.onCreate(browserState);
        browserController.setSuggestionColor(SettingsManager.getInstance().getPrimaryColor());
        browserController.setHomeButton(
                getDrawable(R.drawable.ic_menu_home_white_24dp),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        finish(true);
                    }
                });

        videoFinder = new ImageDownloader(bus);
    }

    private final ImageDownloader.EntryCallback
            videoFoundListener = new ImageDownloader.EntryCallback() {
        @Override public void onEntryReady(ImageDownloader.CacheEntry entry) {
            // Ignores results that arrive after the fragment stopped being resumed, and any
            // response without both a type and a subtype; a complete one such as type "video",
            // subtype "mp4" becomes "video/mp4".
            if (!isResumed() || entry.contentType == null ||
                    TextUtils.isEmpty(entry.contentType.type()) ||
                    TextUtils.isEmpty(entry.contentType.subtype())) return;
            final String mimeType = entry.contentType.type() + '/' + entry.contentType.subtype();
            if (MediaItem.isVideoMimeType(mimeType)) {
                foundVideo = entry;
                if ((browserController.isFullscreen() || downloader != null || videoUrl != null)
                        && videoDialog == null) {
                    videoDialog = new AlertDialog.Builder(getActivity(),
                            SettingsManager.getInstance().getDialogStyle())
                            .setTitle(R.string.VIDEO_LINK_FOUND)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override public void onDismiss(DialogInterface dialog) {
                                    videoDialog = null;
                                    // Fullscreen is restored on dismiss unless the download
                                    // destination screen is now on top, since startDownload left
                                    // fullscreen on purpose for it.
                                    if (browserController.isFullscreen() && !(getTopChild() instanceof DownloadDestinationState)) {
                                        browserController.setFullscreen(true);
                                    }
                                }
                            })
                            .setPositiveButton(R.string.btn_video_download, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface subDialog, int which) {
                                    if (foundVideo != null) {
                                        // Remembering the URL keeps onVideoPlaying from probing
                                        // and offering the same video again.
                                        lastVideoUrl = foundVideo.url;
                                        // URLs containing ".googlevideo.com" are not downloaded; a
                                        // message dialog with a plain OK button is shown instead.
                                        if (!foundVideo.url.contains(".googlevideo.com")) {
                                            startDownload(foundVideo.url, mimeType,
                                                    foundVideo.contentDisposition, foundVideo.contentLocation, foundVideo.length);
                                        } else {
                                            //Video di youtube
                                            SimpleDialog ytDialog = new SimpleDialog(activity, R.string.YT_DISABLED);
                                            ytDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            showDialog(ytDialog);
                                            ytDialog.show();
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface subDialog, int which) {
                                    // Declining also records the URL, so the same video is not
                                    // offered again until lastVideoUrl is cleared.
                                    lastVideoUrl = foundVideo.url;
                                }
                            })
                            .setCancelable(false)
                            .create();
                    // Light dimming and near-opaque window so the video behind stays visible.
                    videoDialog.getWindow().setDimAmount(.2f);
                    videoDialog.getWindow().getDecorView().setAlpha(.98f);
                    videoDialog.show();
                }
            }
        }
    };

    @Override public Window getWindow2() {
        return getActivity().getWindow();
    }

    @Override public boolean isActionModeActive() {
        return inActionMode;
    }

    @Override public void onDownloadStart(TabManager.ResourceKind kind, final String url, String userAgent, String contentDisposition, final String mimeType, final long length) {
        // Only WebView resources with a player-supported MIME type, a non-empty URL and no player
        // already open are handled; everything else is ignored.
        if (kind != TabManager.ResourceKind.WEBVIEW || !VideoPlayer.isSupportedMimeType(mimeType) || TextUtils.isEmpty(url) || downloader != null) {
            return;
        }
        log("onDownload ".concat(url));
        onVideoPlaying(url, mimeType);
        // Once the ad is hidden the tabs are paused and a non-inline player is created;
        // FullscreenVideoController slides its loading view in, and resetVideo resumes the tabs
        // after closing.
        hideAdThen(new Runnable() {
            @Override public void run() {
                browserController.onPause();
                downloader = new VideoPlayer(new FullscreenVideoController(BrowserFragment.this, false));
                downloader.initialize((Parcelable) null);
                downloader.setVideoUri(Uri.parse(url));
        }});
    }

    @Override
    public void onVideoPlaying(String url, String referer) {
        if (!TextUtils.isEmpty(url)) {
            log("onVideoPlaying ".concat(url));
            // Only http and https URLs are probed; videoUrl is updated even for a repeated URL,
            // but the probe is skipped when it equals lastVideoUrl.
            if (isHttpUrl(url)) {
                videoUrl = url;
                if (lastVideoUrl != null && lastVideoUrl.equals(url)) return;
                videoFinder.load(url, referer, videoFoundListener);
            }
        }
    }

    @Override public void onVideoStopped(String currentUrl, String referer) {
        videoUrl = null;
    }

    @Override public void onBackgrounded() {
        suspended = true;
    }

    @Override public void onForegrounded() {
        suspended = false;
    }

    @Override public void onShowCustomView(View view) {
        // Below KitKat the platform's fullscreen video view is searched by reflection for the
        // playing URI, which is then handled like any reported video.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            //Find out what is being played from the internal Android video chrome.
            Uri uri = findVideoUri(view);
            if (uri != null) {
                onVideoPlaying(uri.toString(), null);
            }
        }
        hideAdThen(null);
        // The custom view sits in the outer frame; onHideCustomView removes it and shows the ad
        // again.
        getOuterView().addView(view);
    }

    @Override public void onHideCustomView(View view) {
        videoUrl = null;
        showAd();
        getOuterView().removeView(view);
    }
    /**
     * Case-insensitive, so "HTTPS" counts; a URI without a scheme returns false.
     */
    private static boolean isHttpScheme(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    private static boolean isHttpUrl(String url) {
        return isHttpScheme(Uri.parse(url));
    }

    /**
     * Clears both URLs so the next report of any video is probed again.
     */
    @Override
    public void onVideoReset() {
        videoUrl = null;
        lastVideoUrl = null;
    }

    @Override public void onCreateContextMenu(
            final WebView.HitTestResult result, Bundle linkData) {
        final String url, linkText, imageUrl;
        // With link data the "url" entry wins, falling back to the hit-test extra when empty;
        // "title" supplies the link text and "src" the image.
        if (linkData != null) {
            String linkUrl = linkData.getString("url", null);
            url = TextUtils.isEmpty(linkUrl) ? result.getExtra() : linkUrl;
            linkText = linkData.getString("title", null);
            imageUrl = linkData.getString("src", null);
        } else {
            // Without link data an image URL exists only for a plain image hit, where the extra
            // holds it.
            imageUrl = result.getType() == WebView.HitTestResult.IMAGE_TYPE ? result.getExtra() : null;
            linkText = null;
            url = result.getExtra();
        }
        // No menu when no URL could be found.
        if (url == null || url.isEmpty()) {
            return;
        }

        final int type = result.getType();

        final Resources res = getActivityResources();
        // Holds string resource ids in menu order; the tapped index maps back to its id, which the
        // click switch below uses.
        final List<Integer> menuItems =
                com.google.common.collect.Lists.newArrayList();
        menuItems.add(R.string.contextmenu_open_in_new_tab);
        menuItems.add(R.string.contextmenu_copy_link_address);
        menuItems.add(R.string.contextmenu_copy_link_text);

        // Image entries are added only for image hits whose image URL is http or https.
        if (type == WebView.HitTestResult.IMAGE_TYPE ||
                type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            if (!TextUtils.isEmpty(imageUrl) && isHttpUrl(imageUrl)) {
                menuItems.add(R.string.contextmenu_save_image);
                menuItems.add(R.string.contextmenu_open_image);
                menuItems.add(R.string.contextmenu_open_image_in_new_tab);
                menuItems.add(R.string.contextmenu_copy_image_url);
            }
        }

        // Titles are built in the same order, so index i of the dialog is menuItems.get(i).
        final CharSequence[] menuTitles = new CharSequence[menuItems.size()];
        for (int i = 0; i < menuTitles.length; i++) {
            menuTitles[i] = res.getString(menuItems.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(url)
                .setItems(menuTitles, new DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override public void onClick(
                            DialogInterface dialog, int which) {
                        ClipboardManager cm = (ClipboardManager) getActivity()
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        switch (menuItems.get(which)) {
                            case R.string.contextmenu_open_in_new_tab:
                                browserController.addTab(url, true, null);
                                break;
                            case R.string.contextmenu_copy_link_address:
                                cm.setPrimaryClip(
                                        ClipData.newPlainText(url, url));
                                break;
                            case R.string.contextmenu_copy_link_text:
                                cm.setPrimaryClip(
                                        ClipData.newPlainText(linkText, linkText));
                                break;
                            case R.string.contextmenu_save_image:
                                startDownload(imageUrl, "image/*", null, null, 0);
                                break;
                            case R.string.contextmenu_open_image:
                                browserController.loadUrl(imageUrl);
                                break;
                            case R.string.contextmenu_open_image_in_new_tab:
                                browserController.addTab(imageUrl, true, null);
                                break;
                            case R.string.contextmenu_copy_image_url:
                                cm.setPrimaryClip(
                                        ClipData.newPlainText(imageUrl, imageUrl));
                                break;
                            default:
                                break;
                        }
                    }
                });
        builder.show();
    }

    /**
     * Records each visit in the history store with its title and URL.
     */
    @Override public void addHistoryEntry(String url, String title) {
        dataStore.recordVisit(title, url);
    }

    @Override public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Each certificate problem becomes a " - message" line, and the joined lines are formatted
        // into the insecure-connection text.
        List<Integer> resourceIds = getSslErrorMessages(error);

        StringBuilder list = new StringBuilder();

        for (Integer resId : resourceIds) {
            list.append(" - ").append(activity.getString(resId)).append('\n');
        }

        String messages = activity.getString(R.string.message_insecure_connection, list.toString());

        AlertDialog dialog = new AlertDialog.Builder(getActivity(),
                SettingsManager.getInstance().getDialogStyle())
                .setMessage(messages).setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override public void onDismiss(DialogInterface dialog) {
                        // Dismissing calls cancel on the handler, as does the Cancel button; OK
                        // calls proceed.
                        handler.cancel();
                    }
                }).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                }).setCancelable(false).create();

        // Registered with the fragment before showing.
        showDialog(dialog);

        dialog.show();

    }

    /**
     * Several flags can be set at once, giving one message per flag in this fixed order; flags not
     * listed add nothing, which can leave the list empty.
     */
    private List<Integer> getSslErrorMessages(SslError error) {
        List<Integer> resourceIds = new ArrayList<>();

        if (error.hasError(SslError.SSL_DATE_INVALID)) {
            resourceIds.add(R.string.message_certificate_date_invalid);
        }

        if (error.hasError(SslError.SSL_EXPIRED)) {
            resourceIds.add(R.string.message_certificate_expired);
        }

        if (error.hasError(SslError.SSL_IDMISMATCH)) {
            resourceIds.add(R.string.message_certificate_domain_mismatch);
        }

        if (error.hasError(SslError.SSL_NOTYETVALID)) {
            resourceIds.add(R.string.message_certificate_not_yet_valid);
        }

        if (error.hasError(SslError.SSL_UNTRUSTED)) {
            resourceIds.add(R.string.message_certificate_untrusted);
        }

        if (error.hasError(SslError.SSL_INVALID)) {
            resourceIds.add(R.string.message_certificate_invalid);
        }

        return resourceIds;
    }

    /**
     * History and bookmarks for the browser come from the app's own stores.
     */
    @Override public HistoryModel getDataStore() {
        return dataStore.getBrowserHistory();
    }

    @Override public BookmarkProvider getSettings() {
        return BookmarkStore.getInstance(activity).getStore();
    }

    @Override public Drawable getPlaceholderIcon() {
        return activity.getPlainBackground();
    }

    @Override public Drawable createPosterDrawable() {
        // Uses the user's background bitmap; the drawable follows theme changes and gets screen
        // metrics through sizeListener.
        ScaledBitmapDrawable drawable = new ScaledBitmapDrawable(
                SettingsManager.getInstance().getBackgroundBitmap(), 204);
        drawable.setBoundsListener(sizeListener);
        SettingsManager.getInstance().addThemeListener(drawable);
        return drawable;
    }

    @Override public int getThemeColor() {
        return SettingsManager.getInstance().getDialogStyle();
    }

    /**
     * The Bundle carries only a constant "fakeState" entry; the browser's real state goes to
     * stateFile.
     */
    @Override protected void onSaveState(Bundle state) {
        super.onSaveState(state);
        state.putInt("fakeState", 0);
        saveState2(browserController.saveState());
    }

    private void saveState2(Bundle savedState) {
        try {
            StateSerializer.write(savedState, stateFile);
        } catch (IOException e) {
            Log.e("BrowserState", "browser state", e);
        }
    }

    /**
     * The finally block deletes the file after success or failure, so saved state is applied at
     * most once.
     */
    private Bundle readAndDeleteStateFile() {
        //Load the saved browser state and discard the file.
		try {
			return StateSerializer.read(stateFile);
		} catch (IOException e) { //Probably didn't save the state.
            return null;
        } finally {
            stateFile.delete();
        }
	}

    private void startDownload(String url, String mimeType, String contentDisposition, String contentLocation, long length) {
        Uri uri = Uri.parse(url);
        // Non-http(s) URLs are ignored without any message.
        if (isHttpScheme(uri)) {
            boolean isImage = mimeType != null && mimeType.startsWith("image/");
            // A file qualifies when its MIME type starts with "image/" or is a media type known to
            // MediaItem; otherwise an unsupported-type toast is shown.
            boolean isMediaFile = isImage || MediaItem.isMediaMimeType(mimeType);
            if (!isMediaFile) {
                Toast.makeText(getActivity(), R.string.unsupported_file_type, Toast.LENGTH_SHORT).show();
            } else {
                TransferItem item = new TransferItem();
                item.uri = uri;
                item.totalBytes = length;
                item.mimeType = mimeType;
                // Fills the item's title and extension from the Content-Disposition or
                // Content-Location values.
                FileNameUtils.resolveFileName(item, contentDisposition, contentLocation);
                // Non-images also need a supported extension; free space is checked only for a
                // positive length, so an unknown length of 0 always passes.
                if (!isImage && !MediaItem.isSupportedExtension(item.extension)) {
                    Toast.makeText(getActivity(), R.string.unsupported_file_type, Toast.LENGTH_SHORT).show();
                } else if (length > 0 && !DownloadStore.getInstance(getActivity()).hasSpaceFor(length)) {
                    Toast.makeText(getActivity(), R.string.not_enough_space_to_import_media, Toast.LENGTH_SHORT).show();
                } else {
                    pendingDownload = item;
                    // The file-name hint is the resolved title, or the current page URL when none
                    // was found.
                    String filenameHint = TextUtils.isEmpty(item.title) ? browserController.getCurrentUrl() : item.title;
                    Bundle args = new Bundle(1);
                    args.putString(DownloadDestinationState.KEY_DATA_FILENAME_HINT, filenameHint);
                    // Request code 0 brings the answer back to onResult, which completes
                    // pendingDownload.
                    pushForResult(DownloadDestinationState.class, args, 0);
                    if (browserController.isFullscreen()) {
                        browserController.setFullscreen(false);
                    }
                }
            }
        }
    }

    /**
     * Called by FullscreenVideoController after its close animation: shows the ad, clears videoUrl
     * and resumes the tabs paused in onDownloadStart.
     */
    void resetVideo() {
        showAd();
        videoUrl = null;
        browserController.onResume();
    }

    private static void tintButton(FloatingActionButton button) {
        int color = SettingsManager.getInstance().getPrimaryColor();
        // A single empty state set matches every view state, so the button uses the primary color
        // in all states.
        ColorStateList tint = new ColorStateList(new int[][]{ new int[0] }, new int[]{ color });
        button.setBackgroundTintList(tint);
    }

    @Override public void onThemeChanged() {
        // Can be called before onCreate has created the tab manager.
        if (browserController != null) {
            browserController.setSuggestionColor(SettingsManager.getInstance().getPrimaryColor());
            browserController.setThemeResId(SettingsManager.getInstance().urlBarStyle());
        }
    }

    @Override public void onVisibilityChanged(boolean returned, boolean animated) {
        // The transition shadow is hidden only when the fragment is not being returned to.
        if (!returned) {
            browserController.hideTransitionShadow();
        }
    }

    @Override public void onShowStart(boolean showAnimation) {
        super.onShowStart(showAnimation);
        browserController.showTransitionShadow();
    }

    @Override public void onShowEnd(boolean showAnimation) {}

    @Override public void onShow() {
        super.onShow();
        final int color = SettingsManager.getInstance().getPrimaryColor();
        browserController.setStatusColor(color);
        // The tab manager's add-tab button is attached to the outer frame through
        // onShowCustomView, which also hides the ad.
        onShowCustomView(browserController.getAddTabButton());
    }

    private static Uri findVideoUri(View videoLayout) {
        //Reads the video URI from the platform's fullscreen video view via reflection.
        View focus = videoLayout;
        // Follows the chain of focused children down to the innermost focused view.
        while (focus instanceof ViewGroup) {
            focus = ((ViewGroup) focus).getFocusedChild();
        }
        if (focus == null) {
            return null;
        }
        Class<?> surfaceClass = null;
        try {
            // Two platform inner classes are tried in turn; if neither exists on this device the
            // URI cannot be read.
            surfaceClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoSurfaceView");
        } catch (ClassNotFoundException e) {
        }
        if (surfaceClass == null) {
            try {
                surfaceClass = Class.forName("android.webkit.HTML5VideoFullScreen$VideoTextureView");
            } catch (ClassNotFoundException e) {
            }
        }
        if (surfaceClass == null) {
            return null;
        }
        if (surfaceClass.isAssignableFrom(focus.getClass())) {
            try {
                // The inner view's synthetic outer-instance field gives the enclosing fullscreen
                // object, and mUri is read from that class's superclass; any missing field or
                // access failure returns null.
                Field outerField = focus.getClass().getDeclaredField("this$0");
                outerField.setAccessible(true);
                Object outerObject = outerField.get(focus);
                Field uriField = outerField.getType().getSuperclass().getDeclaredField("mUri");
                uriField.setAccessible(true);
                return (Uri) uriField.get(outerObject);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return null;
    }
}

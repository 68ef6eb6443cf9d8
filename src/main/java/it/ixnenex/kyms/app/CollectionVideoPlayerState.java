/*
 * Plays a collection video full screen by streaming it through a MediaProxyServer kept in a static
 * field. onResumed makes sure the server serves this video, points the VideoView at its proxy URI
 * and seeks to the saved position. onPauseView stores that position, stops playback and stops the
 * server. An optional banner is added as its own window above the player and slides in and out
 * with the media controller, which also toggles the system bars. Back, whether handled by the
 * screen or by the controller's key handling, finishes the screen.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.MediaProxyServer;
import it.ixnenex.kyms.data.VideoItem;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.util.UiUtils;

import java.io.IOException;

public class CollectionVideoPlayerState extends Screen {

		/**
		 * Static, so one server exists at a time; ensureProxyServer replaces it when it serves a
		 * different item, and onPauseView stops it.
		 */
		private static MediaProxyServer httpServer;

	private PlayerMediaController controller;
	private VideoView videoView;
	private View overlayView;
	private VideoItem video;
	private boolean overlayShown;
	/**
	 * Always null; setWindowBackground(emptyDrawable) clears the window background.
	 */
	private final Drawable emptyDrawable = null;
	private final Drawable blackDrawable = new ColorDrawable(0xff000000);
	private long videoId, collectionId;
	/**
	 * Playback position in milliseconds, kept across pauses and saved in the state bundle under
	 * "statePosition".
	 */
	private int savedPosition;


	@Override
	public void onBuild(Bundle show, Bundle restore) {
		collectionId = show.getLong("dataKCollectionId");
		videoId = show.getLong("dataKVideoId");

		// The video is null when no file matches the ids. ensureProxyServer then closes the screen.
		this.video = (VideoItem) CollectionStore.getInstance().getFile(collectionId, videoId);

		if (restore != null) {
			this.savedPosition = restore.getInt("statePosition");
		}

		AdManager adManager = activity.getAdManager();
		if (adManager != null) {
			this.overlayView = adManager.getBannerView();
			// Fully transparent so the video shows through behind the banner.
			this.overlayView.setBackgroundColor(0x00000000);
		}

		// Must exist before PlayerMediaController is built, because its constructor registers a
		// listener on this view.
		this.videoView = new VideoView(activity);
		// setSecure, available from API 17, keeps the video surface out of screenshots and off
		// non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			this.videoView.setSecure(true);
		this.videoView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER));

		// Let the media controller show when ready
		this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Posting runs show() later on the controller's message queue rather than inside
				// the prepare callback.
				controller.post(new Runnable() {
					@Override
					public void run() {
						controller.show();
					}
				});
			}
		});

		// Creates the custom controller
		controller = new PlayerMediaController(activity);

		// Attach to view
		addContentView(videoView);

		videoView.setMediaController(controller);
		controller.setMediaPlayer(videoView);

		// Forwards touches outside the video area to the video view
		getDisplayView().setOnTouchListener(new View.OnTouchListener() {
			final Rect videoRect = new Rect();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The hit rect is in the parent's coordinates; touches outside it, on the
				// surrounding black area, are also handed to the video view. Returning false
				// leaves the event to normal handling.
				videoView.getHitRect(videoRect);
				int ex = (int) event.getX();
				int ey = (int) event.getY();
				if (!videoRect.contains(ex, ey)) {
					videoView.onTouchEvent(event);
				}
				return false;
			}
		});
	}

	/**
	 * Keeps a proxy server serving the current video, reusing one that already does.
	 * Returns false if the video cannot be played.
	 */
	private boolean ensureProxyServer() {
		boolean result;
		// Without a video the screen closes and any running server is stopped.
		if (video == null) {
			result = false;
			finish(false);
			stopProxyServer();
		}
		else {
			result = true;
			// Items are compared by reference.
			if (httpServer != null && httpServer.getItem() != video) {
				// The running server serves another video
				stopProxyServer();
			}

			if (httpServer == null) {
				httpServer = new MediaProxyServer(video);
				try {
					httpServer.start();
				}
				catch (IOException e) {
					// A start failure returns false, so onResumed sets no URI and playback does
					// not start.
					result = false;
					Log.e("CollectionVideoPlayerState", "Cannot start KFileHttpServer", e);
				}
			}
		}
		return result;
	}

	@Override
	public void onVisibilityChanged(boolean returned, boolean animated) {
		// When the parent UI shows, the overlay bar is added over everything
		if (animated && overlayView != null && !overlayShown) {
			// Not focusable and not touch modal, so touches outside the banner still reach the
			// activity; the height comes from getBottomBarDp.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.LAST_APPLICATION_WINDOW,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
					PixelFormat.TRANSLUCENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			lp.height = UiUtils.getBottomBarDp();

			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			overlayView.animate().cancel();
			ViewGroup oldParent = (ViewGroup) overlayView.getParent();
			// A view can have only one parent, so the banner is detached from any earlier layout
			// before being added to the window.
			if (oldParent != null) oldParent.removeView(overlayView);
			windowManager.addView(overlayView, lp);
			overlayShown = true;

			overlayView.setVisibility(View.VISIBLE);
			// Starts one bar height above the top edge and slides down into place over 200 ms.
			overlayView.setTranslationY(- UiUtils.getBottomBarDp());
			overlayView.animate().setListener(null).setDuration(200).translationY(0);
		}
	}

	@Override
	public void onShowStart(final boolean show) {

		float end, start;
		if(show) {
			start = getActivityRoot().getHeight();
			end = 0;
		}
		else {
			start = 0;
			end = getActivityRoot().getHeight();
		}

		final ContentFrameLayout layout = getDisplayView();

		// The controller is hidden at once so it does not stay up during the slide-out.
		if (show == false && controller.isShowing())
			controller.hideNow();

		layout.setBackgroundDrawable(blackDrawable);
		layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setTouchDisabled2(true);
		layout.setSkipInvalidate(true);

		layout.setTranslationY(start);
		layout.animate().setDuration(300).translationY(end).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				setTouchDisabled2(false);
				layout.setSkipInvalidate(false);
				layout.setLayerType(View.LAYER_TYPE_NONE, null);
				layout.setBackgroundDrawable(null);
				// With the slide done the window background is cleared so only the video is behind
				// the display.
				if (show)
					activity.setWindowBackground(emptyDrawable);
				parent.dismissChild(true, !show);

				dismissChild(false, show);
			}
		});
	}

	@Override
	public void onShowEnd(boolean showing) {
		if (showing) {
			// Makes the window transparent
			activity.setWindowBackground(emptyDrawable);
		}
	}

	@Override
	protected void onCreate2() {
		getDisplayView().setBackgroundDrawable(blackDrawable);
	}

	@Override
	protected void onCleanup() {
		getDisplayView().setBackgroundDrawable(null);
		activity.setWindowBackground(emptyDrawable);
	}

	@Override
	protected String getStateName() {
		return "CollectionVideoPlayerState";
	}

	@Override
	protected void onSaveState(Bundle outState) {
		outState.putInt("statePosition", savedPosition);
	}

	@Override
	protected boolean onBackPressed2() {
		finish(true);
		return true;
	}

	@Override
	protected void onDetach() {
		removeOverlay();
		// Puts back the activity's normal window background for the screens underneath.
		activity.setWindowBackground(activity.getPlainBackground());
	}

	/**
	 * Removes the overlay bar from the window.
	 */
	private void removeOverlay() {
		// overlayShown ensures the banner is removed from the window manager only while it is
		// attached there.
		if (overlayView != null && overlayShown) {
			WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			windowManager.removeViewImmediate(overlayView);
			overlayShown = false;
		}
	}

	@Override
	protected void onResumed() {
		// Undoes the GONE set in onPauseView.
		videoView.setVisibility(View.VISIBLE);

		if (!isHidden()) {
			activity.setWindowBackground(emptyDrawable);
		}

		if (ensureProxyServer()) {
			videoView.setVideoURI(httpServer.getProxyUri());
			videoView.seekTo(savedPosition);
			// A position under one second plays at once; e.g. resuming at 45000 ms seeks there and
			// stays paused until the user presses play.
			if (savedPosition < 1000) {
				videoView.start();
			} else {
				videoView.pause();
			}
		}
	}

	@Override
	protected void onPauseView(boolean finishing) {
		// When finishing, the banner stays until onDetach removes it.
		if (!finishing) {
			removeOverlay();
		}

		// Rewinds two seconds, clamped at zero: 10000 ms becomes 8000 and 1500 becomes 0, so a
		// pause within the first three seconds resumes playing on its own.
		savedPosition = Math.max(0, videoView.getCurrentPosition() - 2000);

		videoView.stopPlayback();
		videoView.setVisibility(View.GONE);
		controller.hideNow();
		// The server is stopped on every pause and started again by ensureProxyServer in
		// onResumed.
		stopProxyServer();
	}

	/**
	 * Stops and releases the shared proxy server.
	 */
	private static void stopProxyServer() {
		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;
		}
	}

	@Override
	public boolean showsToolbar() {
		return false;
	}

	@Override
	public boolean hasOwnToolbar() {
		return true;
	}

	@Override
	protected boolean supportsTransition() {
		return false;
	}

	private void showOverlayBar() {
		// Slides the banner in only while it is attached as a window.
		if (overlayView != null && overlayShown) {
			overlayView.animate().setDuration(200).translationY(0).setListener(null);
		}
	}

	private void hideOverlayBar() {
		// Slides the banner up by its own height, out of sight.
		if (overlayView != null && overlayShown) {
			overlayView.animate().setDuration(200).translationY(- UiUtils.getBottomBarDp()).setListener(null);
		}
	}

	/**
	 * Custom MediaController that moves back to parent when the hardware back key is pressed.
	 */
	class PlayerMediaController extends MediaController implements View.OnSystemUiVisibilityChangeListener {

		public PlayerMediaController(Context context) {
			super(context);
			// Lets the controller follow the system bars: when they return, the controls and
			// banner come back.
			videoView.setOnSystemUiVisibilityChangeListener(this);
		}

		@Override
		public void show() {
			super.show();
			if (videoView != null) {
				// Showing the controls also brings the system bars back.
				videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}

		@Override
		public void hide() {
			if (videoView != null) {
				// Hide the system bars after a short delay
				videoView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// FULLSCREEN is added only from API 16; older versions only dim and hide
						// the navigation bar.
						int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ?
								View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN :
								View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
						videoView.setSystemUiVisibility(flags);
					}
				}, 100);
				hideOverlayBar();
			}
			super.hide();
		}

		/**
		 * Hides the controls and banner at once without touching the system bars.
		 */
		public void hideNow() {
			hideOverlayBar();
			super.hide();
		}

		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			// VISIBLE (0) means no hiding flags are set, i.e. the bars came back; super.show() is
			// used so the override's flag reset is skipped.
			if (visibility == View.VISIBLE) {
				showOverlayBar();
				super.show();
			}
			else {
				super.hide();
			}
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean result = true;
			// Both key-down and key-up of back are consumed, and the screen finishes only on
			// key-up, so one press finishes it once.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_UP)
					finish(true);
			} else {
				result = super.dispatchKeyEvent(event);
			}
			return result;
		}
	}

}

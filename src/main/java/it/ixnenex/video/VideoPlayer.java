/*
 * Builds a video view inside a frame layout, wires a media controller to it and hands the frame to
 * the host, keeping a saved playback position across host pause and resume or a restored Bundle.
 * initialize must run before any other method, because it creates the view, the controller and the
 * frame that the rest use. savedPosition is shared state: pause2 sets it, and while it is positive
 * the controller reports it as the position, ignores hide, stays enabled and leaves the system
 * bars visible. restoreSavedPosition clears it, seeking to it only when restoreState was set by
 * onHostPause or restoreFromState.
 */
package it.ixnenex.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class VideoPlayer {
    /**
     * Computed once at class load; gates every immersive flag and inset-padding path below.
     */
    private static final boolean immersiveSupported = (Build.VERSION.SDK_INT >= 16);
    /**
     * True when the next restoreSavedPosition should seek to savedPosition; it is consumed there.
     */
    private boolean restoreState;
    /**
     * Milliseconds; positive means a paused position is held, which changes controller, duration
     * and system UI behaviour.
     */
    private int savedPosition;
    /**
     * Taken from the prepared player or a restored Bundle; getDuration prefers it when positive.
     */
    private int savedDuration;
    private Uri videoUri;
    /**
     * While true, showControlsIfAttached does nothing; the next window focus change clears it and
     * shows the controls.
     */
    private boolean resumePending;
    /**
     * Mirrors whether videoView is attached to a window; maintained by VideoSurface.
     */
    private boolean attached;
    private FrameLayout contentFrame;
    private VideoSurface videoView;
    private PlaybackController controller;
    private boolean prepared;
    /**
     * The controller is handed this adapter instead of the view itself, so play goes through
     * start2 and saved values override live ones.
     */
    private MediaController.MediaPlayerControl playerControl = new MediaController.MediaPlayerControl() {

        public void start() {
            // Routing through start2 makes play a no-op without a URI and applies any pending
            // saved position first.
            start2();
        }

        public void pause() {
            videoView.pause();
        }

        public int getDuration() {
            // A restored duration such as 60000 is reported before the player is prepared and can
            // answer.
            return savedDuration > 0 ? savedDuration : videoView.getDuration();
        }

        public int getCurrentPosition() {
            // While paused with, say, 43000 saved, the controller shows 43000 rather than the live
            // position.
            return savedPosition > 0 ? savedPosition : videoView.getCurrentPosition();
        }

        public void seekTo(int i) {
            videoView.seekTo(i);
        }

        public boolean isPlaying() {
            return videoView.isPlaying();
        }

        public int getBufferPercentage() {
            return videoView.getBufferPercentage();
        }

        public boolean canPause() {
            return videoView.canPause();
        }

        public boolean canSeekBackward() {
            return videoView.canSeekBackward();
        }

        public boolean canSeekForward() {
            return videoView.canSeekForward();
        }

        @TargetApi(18)
        public int getAudioSessionId() {
            return videoView.getAudioSessionId();
        }
    };
    private final VideoHost host;
    /**
     * Entries are lowercase because isSupportedMimeType lowercases and trims before the lookup.
     */
    private static Set<String> supportedMimeTypes = ImmutableSet.copyOf(new String[]{"video/mp4", "video/webm", "video/3gpp"});

    public VideoPlayer(VideoHost host) {
        this.host = host;
    }

    /**
     * state must be null or a Bundle with statePosition, stateDuration and stateUri; it is applied
     * last, after all views exist.
     */
    public void initialize(Parcelable state) {
        videoView = new VideoSurface(host.getActivity());
        // Secure surfaces need API 17, so the flag is only applied there and only when the host
        // asks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && host.isSecureMode()) {
            videoView.setSecure(host.isSecureMode());
        }
        videoView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(MediaPlayer mediaPlayer) {
                // Kept so playerControl can report the duration even after the position is saved.
                savedDuration = mediaPlayer.getDuration();
                prepared = true;
                host.onVideoPrepared();
            }
        });

        contentFrame = new InsetsLayout(host.getActivity());
        contentFrame.setSystemUiVisibility(immersiveFlags());
        contentFrame.addView(videoView);
        // Must come after videoView is created, since the PlaybackController constructor registers
        // a listener on it.
        controller = new PlaybackController(host.getActivity());
        // Any non-null argument works here; the override swaps in playerControl.
        controller.setMediaPlayer(videoView);
        // At this point savedPosition is still 0, so the controller starts disabled;
        // restoreFromState only runs afterwards.
        controller.setEnabled(false);
        controller.setAnchorView(contentFrame);
        videoView.setMediaController(controller);
        host.attachContainer(contentFrame);
        // Touches on the frame outside the video's rectangle, such as letterbox bars, are
        // forwarded to the video view's own touch handling; returning false leaves the event
        // unconsumed.
        contentFrame.setOnTouchListener(new View.OnTouchListener() {
            // Reused for every touch event.
            final Rect hitRect = new Rect();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                videoView.getHitRect(hitRect);
                if (!hitRect.contains((int) motionEvent.getX(), (int) motionEvent.getY())) {
                    videoView.onTouchEvent(motionEvent);
                }

                return false;
            }
        });

        restoreFromState(state);
    }

    @TargetApi(16)
    static private int immersiveFlags() {
        return immersiveSupported ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                : 0;
    }

    /**
     * Bars are hidden only while the video has window focus and no paused position is held, so a
     * paused video keeps its bars visible.
     */
    private void updateSystemUi() {
        int visibility;
        if (videoView.hasWindowFocus() && savedPosition == 0) {
            visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        } else {
            visibility = 0;
        }

        videoView.setSystemUiVisibility(visibility);
    }

    public void setVideoUri(final Uri uri) {
        // Re-setting the same non-null URI is skipped so the player is not reloaded; null is
        // always passed through.
        if (uri == null || !uri.equals(videoUri)) {
            videoUri = uri;
            videoView.setVideoURI(videoUri);
        }

    }

    public void start2() {
        if (videoUri != null) {
            restoreSavedPosition();
            videoView.start();
        }
    }

    /**
     * Example: onHostPause at 45000 saves 43000 and sets restoreState, so the next resume seeks to
     * 43000. After a plain pause2 restoreState is false, so the saved value is dropped and
     * playback continues where it is.
     */
    private void restoreSavedPosition() {
        savedPosition = restoreState ? savedPosition : 0;
        restoreState = false;
        if (savedPosition > 0) {
            videoView.seekTo(savedPosition);
        }

        // Clearing re-enables hide and lets playerControl report live values again.
        savedPosition = 0;
        // Must precede showControlsIfAttached, otherwise the suppressed controller would refuse to
        // show.
        controller.unsuppress();

        showControlsIfAttached();
    }

    private void showControlsIfAttached() {
        if (attached && !resumePending) {
            controller.show(0);
        }
    }

    public void pause2() {
        if (videoUri != null) {
            // The position saved after pausing makes hide a no-op, so the controls remain on
            // screen.
            videoView.pause();
            savedPosition = getResumePosition();
            showControlsIfAttached();
        }
    }

    public void onHostResume() {
        restoreSavedPosition();
    }

    /**
     * pause2 may show the controls, so suppress runs last to hide them; restoreState makes the
     * next resume seek back.
     */
    public void onHostPause() {
        pause2();
        restoreState = true;
        controller.suppress();
    }

    public void release() {
        videoView.stopPlayback();
        // Audio focus is abandoned only on API 21 and above, with a null listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioManager am = (AudioManager) host.getActivity().getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        }
    }

    public int getResumePosition() {
        // Rewinds two seconds and clamps at zero: 45000 gives 43000, 1500 gives 0.
        return Math.max(0, videoView.getCurrentPosition() - 2000);
    }

    /**
     * The values are not applied now; restoreState makes the next start2 or onHostResume seek to
     * the saved position.
     */
    private void restoreFromState(final Parcelable state) {
        if (state != null) {
            restoreState = true;
            savedPosition = ((Bundle) state).getInt("statePosition");
            savedDuration = ((Bundle) state).getInt("stateDuration");
            videoUri = ((Bundle) state).getParcelable("stateUri");
            videoView.setVideoURI(videoUri);
        }
    }

    /**
     * Runs one message-loop pass later and skips the host callback if the frame was hidden in the
     * meantime.
     */
    private void notifyControlsVisible() {
        // defer until after state change happens
        videoView.post(new Runnable() {

            public void run() {
                // notify the host if the container is still visible
                if (contentFrame.getVisibility() == View.VISIBLE) {
                    host.onVideoReady();
                }
            }
        });
    }

    /**
     * The attach listener removes itself, so it fires once, on the controller's next attach to a
     * window. It then posts twice, through controller.post and notifyControlsVisible, before
     * onVideoReady reaches the host.
     */
    public void setVisibility(int visibility) {
        contentFrame.setVisibility(visibility);
        controller.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            showControlsIfAttached();

            controller.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

                @Override
                public void onViewAttachedToWindow(View v) {
                    controller.removeOnAttachStateChangeListener(this);
                    controller.post(new Runnable() {

                        @Override
                        public void run() {
                            notifyControlsVisible();
                        }
                    });
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    /**
     * Shown only while not suppressed, and kept visible by ignoring hide while a paused position
     * is saved; it also hides or shows itself with the system bars.
     */
    class PlaybackController extends MediaController implements
            View.OnSystemUiVisibilityChangeListener {
        private boolean suppressed;
        private VisibilityListener listener;

        public PlaybackController(Context context) {
            super(context);

            // videoView already exists here because initialize creates it before this controller.
            videoView.setOnSystemUiVisibilityChangeListener(this);
        }

        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl player) {
            // Null detaches the player; anything else installs playerControl.
            super.setMediaPlayer(player != null ? playerControl : null);
        }

        @Override
        public void show(int timeout) {
            if (!suppressed) {
                super.show(timeout);
            }
        }

        @Override
        public void hide() {
            videoView.getHolder();

            // A positive savedPosition keeps the controller on screen; otherwise hiding also
            // re-applies the immersive system UI flags.
            if (savedPosition <= 0) {
                super.hide();
                updateSystemUi();
            }
        }

        /**
         * Calls super.hide directly, bypassing the savedPosition check, so it hides even when
         * paused.
         */
        public void suppress() {
            suppressed = true;
            super.hide();
        }

        public void unsuppress() {
            suppressed = false;
        }

        @Override
        public void setEnabled(boolean enabled) {
            // A held paused position forces the controller enabled whatever the caller passes.
            super.setEnabled(savedPosition > 0 || enabled);
        }

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            // Visibility 0 means the system bars came back, so the controller follows them;
            // super.hide skips the savedPosition check.
            if (!suppressed && visibility == 0) {
                super.show();
            } else {
                super.hide();
            }
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean result;

            // Both down and up events are consumed, but onBackPressed runs only on the up event.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    host.onBackPressed();
                }
                result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }

            return result;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            if (listener != null) {
                listener.onFocusChanged(hasWindowFocus);
            }
        }
    }

    /**
     * Tracks window attachment and focus for the player, and shows the controller the first time
     * playback actually starts.
     */
    class VideoSurface extends VideoView {
        private boolean autoStarted;

        private VisibilityListener listener;

        public VideoSurface(Context context) {
            super(context);
        }

        @Override
        public void start() {
            super.start();
            // Only the first start that leaves the view playing clears savedPosition and shows the
            // controller; if the player is not yet playing, a later start tries again.
            if (!autoStarted && videoView.isPlaying()) {
                autoStarted = true;
                savedPosition = 0;
                controller.show();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            attached = true;
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            // A pending resume is released before the system UI is recomputed from the new focus
            // state.
            super.onWindowFocusChanged(hasWindowFocus);
            if (resumePending) {
                resumePending = false;
                showControlsIfAttached();
            }
            updateSystemUi();
            if (listener != null) {
                listener.onFocusChanged(hasWindowFocus);
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            attached = false;
        }
    }

    interface VisibilityListener {
        public void onFocusChanged(boolean focused);
    }

    /**
     * Pads the controller by the window insets (never at the top) so its bar clears the navigation
     * bar. Below API 21 fitSystemWindows returns false without calling super, so the frame itself
     * gets no padding.
     */
    class InsetsLayout extends FrameLayout {
        public InsetsLayout(Context context) {
            super(context);
        }

        @Override
        protected boolean fitSystemWindows(Rect insets) {
            boolean result;
            if (immersiveSupported && Build.VERSION.SDK_INT < 21) {
                // Update controller padding to match window
                // insets(including navigation bar)
                controller.setPadding(insets.left, 0, insets.right, insets.bottom);
                result = false;
            } else {
                result = super.fitSystemWindows(insets);
            }
            return result;
        }

        @Override
        @TargetApi(20)
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            if (immersiveSupported) {
                // Update controller padding to match window
                // insets(including navigation bar)
                controller.setPadding(insets.getSystemWindowInsetLeft(), 0,
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            return super.onApplyWindowInsets(insets);
        }
    }

    /**
     * Black placeholder with a centred spinner that draws the controller by hand onto its own
     * canvas, pinned to the bottom. controllerHeight of -1 forces a re-measure on the next draw.
     */
    class LoadingLayout extends FrameLayout {
        private final Paint paint;
        int controllerHeight;
        private final Rect hitRect;
        private final ProgressBar progressBar;

        public LoadingLayout(Context context) {
            super(context);

            hitRect = new Rect();
            controllerHeight = -1;
            paint = new Paint();
            paint.setColor(Color.DKGRAY);
            // FrameLayout skips onDraw by default; without this the controller and rectangle would
            // never be painted.
            setWillNotDraw(false);
            setBackgroundColor(Color.BLACK);
            progressBar = new ProgressBar(context);
            FrameLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            progressBar.setLayoutParams(layoutParams);
            addView(progressBar);

            if (immersiveSupported) {
                setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // A new size invalidates the cached controller height so onDraw measures again.
            controllerHeight = -1;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Once the video is prepared, the spinner is removed and the real controller is hidden
            // and blocked.
            if (isPrepared()) {
                progressBar.setVisibility(View.GONE);
                controller.suppress();
            }
        }

        @Override
        @TargetApi(16)
        public void onWindowSystemUiVisibilityChanged(int visible) {
            boolean fullscreen;

            super.onWindowSystemUiVisibilityChanged(visible);
            // Without the layout-fullscreen flag there are no insets to clear, so both paddings
            // are reset.
            fullscreen = (getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            if (!fullscreen) {
                setPadding(0, 0, 0, 0);
                controller.setPadding(0, 0, 0, 0);
            }

        }

        @Override
        protected boolean fitSystemWindows(Rect insets) {
            boolean result;
            // Same scheme as InsetsLayout, but this view pads itself, so the controller is drawn
            // above the navigation bar.
            if (immersiveSupported && Build.VERSION.SDK_INT < 21) {
                // Update padding to match window insets(including navigation
                // bar)
                setPadding(insets.left, 0, insets.right, insets.bottom);
                result = false;
            } else {
                result = super.fitSystemWindows(insets);
            }
            return result;
        }

        @Override
        @TargetApi(20)
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            if (immersiveSupported) {
                // Update padding to match window insets(including navigation
                // bar)
                setPadding(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return super.onApplyWindowInsets(insets);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Re-measures only when the measured height differs from the cache: full width
            // exactly, at most this view's height.
            if (controller.getMeasuredHeight() != controllerHeight) {
                controller.measure(MeasureSpec.makeMeasureSpec(getWidth(),
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getHeight(),
                        MeasureSpec.AT_MOST));
                controller.layout(0, 0, controller.getMeasuredWidth(),
                        controller.getMeasuredHeight());
                controllerHeight = controller.getHeight();
            }

            // Paints a dark grey rectangle where the video sits once prepared and the spinner is
            // gone.
            if (isPrepared() && progressBar.getVisibility() != VISIBLE) {
                videoView.getHitRect(hitRect);
                canvas.drawRect(hitRect, paint);
            }

            // This view's bottom padding is subtracted only when the controller has none. For example,
            // height 1080, controller 120 and padding 48 give a translation of 912.
            int translateY = getHeight() - controllerHeight
                    - (controller.getPaddingBottom() == 0 ? getPaddingBottom() : 0);

            // Save and restore keep the translation from leaking into later drawing.
            canvas.save();
            canvas.translate(0, translateY);
            controller.draw(canvas);

            canvas.restore();
        }

    }

    public View getContainer() {
        return contentFrame;
    }

    public View createLoadingView() {
        return new LoadingLayout(host.getActivity());
    }

    public boolean isPrepared() {
        return prepared;
    }

    public VideoHost getHost() {
        return host;
    }

    /**
     * Null or empty gives false; " Video/MP4 " is trimmed and lowercased to video/mp4 and matches.
     */
    public static boolean isSupportedMimeType(String mimeType) {
        return TextUtils.isEmpty(mimeType) ? false : supportedMimeTypes.contains(mimeType.trim()
                .toLowerCase());
    }
}

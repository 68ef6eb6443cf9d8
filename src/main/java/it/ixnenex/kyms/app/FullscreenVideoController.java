/*
 * Acts as the VideoHost for the player that BrowserFragment opens, reading the player from the
 * fragment's downloader field and clearing it on close. In non-inline mode, attaching slides a
 * loading view up from the bottom and keeps the player hidden until both the slide has ended and
 * the video is prepared. onVideoReady removes the loading view, paints the window black and starts
 * playback when the fragment is resumed. A back press releases the player, slides the loading view
 * out and then calls the fragment's resetVideo.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import it.ixnenex.video.VideoHost;
import it.ixnenex.video.VideoPlayer;

public class FullscreenVideoController implements VideoHost {
    private View videoView;
    private final BrowserFragment owner;
    private final boolean inline;

    /**
     * Set on the first back press so repeated presses during the close are ignored.
     */
    private boolean dismissing;
    /**
     * True while the slide-in runs; onVideoPrepared waits until it ends.
     */
    private boolean animating;

    FullscreenVideoController(BrowserFragment owner, boolean inlineMode) {
        this.owner = owner;
        inline = inlineMode;
    }

    @Override public Activity getActivity() {
        return owner.getActivity();
    }

    private VideoPlayer getDownloader() {
        return owner.downloader;
    }

    @Override public void attachContainer(View container) {
        FrameLayout parent = owner.getOuterView();
        parent.addView(container);
        videoView = getDownloader().createLoadingView();
        if (!inline) {
            getDownloader().setVisibility(View.INVISIBLE);
            animating = true;
            videoView.setVisibility(View.INVISIBLE);
            videoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    videoView.removeOnLayoutChangeListener(this);
                    videoView.setVisibility(View.VISIBLE);
                    // The height is known only after layout, so the view starts one full height
                    // below and slides up to 0.
                    videoView.setTranslationY(videoView.getHeight());
                    videoView.animate().translationY(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animating = false;
                            // If preparation finished during the slide, onVideoPrepared was
                            // deferred and is run here.
                            if (getDownloader().isPrepared()) {
                                onVideoPrepared();
                            }
                        }
                    });
                }
            });
            parent.addView(videoView);
        }
    }

    @Override public boolean isSecureMode() {
        return false;
    }

    @Override public void onBackPressed() {
        if (getDownloader() == null || dismissing) return;
        dismissing = true;
        final View container = getDownloader().getContainer();
        final FrameLayout outer = owner.getOuterView();
        // onVideoReady may have removed the loading view, so it is added back to animate it out.
        if (videoView.getParent() == null) {
            outer.addView(videoView);
        }
        videoView.post(new Runnable() {
            @Override public void run() {
                getDownloader().release();
                getDownloader().setVisibility(View.GONE);
                outer.removeView(container);
                // Clearing the field lets the fragment accept a new video and run its own
                // transitions again.
                owner.downloader = null;
                owner.getContentFrame().setVisibility(View.VISIBLE);
                if (videoView.getParent() != null) {
                    animateOut(outer);
                } else {
                    //Wait for another layout pass before animating.
                    videoView.setVisibility(View.VISIBLE);
                    videoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            videoView.removeOnLayoutChangeListener(this);
                            animateOut(outer);
                    }});
                }
            }
        });
    }

    private void animateOut(final ViewGroup outer) {
        owner.getWindow2().setBackgroundDrawable(owner.getActivity().getPlainBackground());
        videoView.setVisibility(View.VISIBLE);
        videoView.setTranslationY(0);
        // Slides the loading view down by its own height, then removes it and lets the fragment
        // resume browsing.
        videoView.animate().translationY(videoView.getHeight()).setListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                outer.removeView(videoView);
                videoView = null;
                owner.resetVideo();
        }});
    }

    @Override public void onVideoPrepared() {
        if (!animating) {
            owner.getContentFrame().setVisibility(View.GONE);
            getDownloader().setVisibility(View.VISIBLE);
        }
    }

    @Override public void onVideoReady() {
        owner.getWindow2().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        owner.getOuterView().removeView(videoView);
        // Playback starts only when prepared, in fullscreen mode and while the fragment is
        // resumed.
        if (getDownloader().isPrepared() && !inline && owner.isResumed()) {
            getDownloader().start2();
        }
    }
}

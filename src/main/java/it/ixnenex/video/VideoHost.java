/*
 * Contract that a video player calls back into: it supplies the activity, takes the video
 * container, hears prepare, ready and back events, and sets secure mode.
 */
package it.ixnenex.video;

import android.app.Activity;
import android.view.View;

public interface VideoHost
{
	public Activity getActivity();

	public void attachContainer(View container);

	public void onVideoPrepared();

	public void onVideoReady();

	public void onBackPressed();

	public boolean isSecureMode();
}

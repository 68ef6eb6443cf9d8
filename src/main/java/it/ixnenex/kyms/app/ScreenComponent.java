/*
 * Base for one piece of a screen: each subclass gets the owning screen's activity, resources and
 * content frame, copied into final fields when it is constructed, and may override the empty
 * configuration hook.
 */
package it.ixnenex.kyms.app;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import it.ixnenex.kyms.ui.ContentFrameLayout;

/**
 * A part of a screen's views, built into the screen's content frame.
 */
public abstract class ScreenComponent {
	protected final Screen screen;
	protected final Context context;
	protected final Resources resources;
	protected final ContentFrameLayout contentFrame;

	public ScreenComponent(Screen screen) {
		this.screen = screen;
		this.context = screen.activity;
		this.resources = screen.resources;
		this.contentFrame = screen.contentFrame;
	}

	protected void onConfigurationChanged(Configuration config) {
	}
}

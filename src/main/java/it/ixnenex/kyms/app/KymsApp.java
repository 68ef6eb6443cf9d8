/*
 * Sets up app-wide services when the process starts, keeps a static instance for global access,
 * and sends two kinds of notifications to registered listeners. Each change of an active flag, set
 * by other code, fires StateListener callbacks. Activity lifecycle callbacks watch MainActivity:
 * its resume and pause update a resumed flag and fire ForegroundListener callbacks. Each listener
 * list has its own lock and ignores duplicate registrations.
 */
package it.ixnenex.kyms.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.common.collect.Lists;

import io.fabric.sdk.android.Fabric;

import it.ixnenex.browser.GoogleSuggestionsProvider;
import it.ixnenex.browser.SuggestionProvider;
import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.HistorySuggestions;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.util.UiUtils;

import java.util.List;

public class KymsApp extends Application {

	public interface StateListener {
		void onActive();
		void onInactive();
	}

	public interface ForegroundListener {
		void onForeground();

		void onBackground();
	}

	private class ActivityCallbacks implements ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			// Only MainActivity counts, so resuming or pausing any other activity leaves
			// mainResumed and the foreground listeners untouched.
			if (activity instanceof MainActivity) {
				mainResumed = true;
				for (ForegroundListener fl : foregroundListeners) {
					fl.onForeground();
				}
			}

		}

		@Override
		public void onActivityPaused(Activity activity) {
			if (activity instanceof MainActivity) {
				mainResumed = false;
				for (ForegroundListener fl : foregroundListeners) {
					fl.onBackground();
				}
			}
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	private static KymsApp instance;

	private volatile boolean active;

	private final List<StateListener> stateListeners = Lists.newArrayList();

	private final List<ForegroundListener> foregroundListeners = Lists.newArrayList();
	private boolean mainResumed;

	@Override
	public void onCreate() {
		// Set before any of the init calls below, so getInstance already returns this object if
		// those calls or their callbacks use it.
		instance = this;
		super.onCreate();
		AppInfo.init(this);
		registerActivityLifecycleCallbacks(new ActivityCallbacks());
		preloadAsyncTask();
		System.loadLibrary("kyms-jni");
		Fabric.with(this, new Crashlytics());
		UiUtils.init(this);
		SettingsManager.init(this);
		CollectionStore.init(this);
		// Both sources go into the same shared SuggestionProvider: history first, then Google
		// suggestions, which use the private "browser" preferences file.
		SuggestionProvider.getInstance(this).addProvider(HistorySuggestions.getInstance());
		SuggestionProvider.getInstance(this).addProvider(
				new GoogleSuggestionsProvider(getSharedPreferences("browser", MODE_PRIVATE)));
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		// Listeners fire only when the value really changes, so calling setActive(true) twice runs
		// onActive once.
		if (this.active != active) {
			this.active = active;
			synchronized (stateListeners) {
				for (StateListener l : stateListeners) {
					if (active) {
						l.onActive();
					} else {
						l.onInactive();
					}
				}
			}
		}
	}

	public static KymsApp getInstance() {
		return instance;
	}

	private Tracker tracker;

	/**
	 * Built on the first call and reused afterward; synchronized so two threads calling it first
	 * together still create only one tracker.
	 */
	synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(R.xml.app_tracker);
		}
		return tracker;
	}

	private void preloadAsyncTask() {
		// forces the AsyncTask class to be loaded and initialized on this thread
		try {
			Class.forName(AsyncTask.class.getName());
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	public void addStateListener(StateListener l) {
		synchronized (stateListeners) {
			// A listener already in the list is not added again, so it gets one callback per
			// change.
			if (stateListeners.contains(l)) {
				return;
			}
			stateListeners.add(l);
		}
	}

	/**
	 * Holds the result of MainActivity's last resume or pause, and stays false until its first
	 * resume.
	 */
	public boolean isMainResumed() {
		return mainResumed;
	}

	public void addForegroundListener(ForegroundListener l) {
		synchronized (foregroundListeners) {
			// Same rule as for state listeners: each listener is registered at most once.
			if (foregroundListeners.contains(l)) {
				return;
			}
			foregroundListeners.add(l);
		}
	}

}

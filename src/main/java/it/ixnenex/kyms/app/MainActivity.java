/*
 * Hides the content screens behind a calculator lock dialog and reveals them when the right
 * four-digit code is typed. The calculator's code listener either passes the code to
 * CollectionStore.unlock, whose callback reports back through the static handler, or, when a PIN
 * is stored and matches, asks for the encryption password before opening the database. The static
 * handler turns numbered messages from callbacks, timers and other threads into calls on the last
 * created instance, sInstance. lock() brings back the calculator dialog and pauses the current
 * screen, and hideCalculatorAnimated() slides it away and starts the screen. Lifecycle callbacks,
 * the inactivity monitor, the proximity sensor and share or capture timers all decide when lock()
 * runs.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.mopub.mobileads.MoPubView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.calculator.CalculatorView;
import it.ixnenex.kyms.data.BitmapCache;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DataListener;
import it.ixnenex.kyms.data.DataListenerAdapter;
import it.ixnenex.kyms.data.DelayedTaskRunner;
import it.ixnenex.kyms.data.FileProvider;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.task.TaskOutput;
import it.ixnenex.kyms.ui.ConfirmInputDialog;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.ui.ContentLinearLayout;
import it.ixnenex.kyms.ui.InputDialog;
import it.ixnenex.kyms.ui.ScaledBitmapDrawable;
import it.ixnenex.kyms.ui.SimpleDialog;
import it.ixnenex.kyms.util.UiUtils;

import java.security.InvalidKeyException;
import java.util.List;

/**
 * Main activity. The content screens are hidden behind a calculator lock
 * screen until the correct code is entered.
 */
public class MainActivity extends AppCompatActivity implements AdManager.AdListener,
		SettingsManager.ThemeListener, SettingsManager.PanicGestureListener {
	/**
	 * Set while an unlock with the entered code is in progress.
	 */
	private static volatile boolean sPinChecking;
	
	/**
	 * Last activity created; set first thing in onCreate and not cleared in onDestroy, so every
	 * handler message acts on whichever instance was created most recently.
	 */
	private static MainActivity sInstance;
	/**
	 * Only read or changed inside the synchronized nextSequence().
	 */
	private static int sCounter = 0;
	/**
	 * Message codes: 1 unlock succeeded, 2 show an error carried in obj, 3 scheduled lock, 4 store
	 * close callback, 5 long press on the equals key, 6 and 7 create or release the ad manager, 8
	 * pending imports found.
	 */
	private static final Handler sHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: sInstance.hideCalculatorAnimated(); break;
			case 2: sInstance.showUnexpectedError((Exception) msg.obj); break;
			// Suppression is cleared first because lock() does nothing while lockSuppressed is
			// set; without this the one-minute cap from suppressLockTemporarily would never lock.
			case 3: sInstance.lockSuppressed = false; sInstance.lock(); break;
			case 4: 
				if (sInstance.importDialog != null) {
					sInstance.importDialog.dismiss();
				}
				if (sInstance.currentScreen != null) {
					sInstance.currentScreen.onLeave();
				}
				break;
			case 5: sInstance.showPinRecoveryDialog(); break;
			case 6: sInstance.createAdManager(); break;
			case 7: sInstance.releaseAdManager(); break;
			case 8: sInstance.showImportPendingDialog(); break;
			}
		}
	};
	
	/**
	 * Every outcome clears sPinChecking so another code can be tried. Success and failure post to
	 * the handler rather than touching views, so the calculator hide and the error dialog run on
	 * the handler's thread.
	 */
	private static final CollectionStore.UnlockListener sKeyCallback = new CollectionStore.UnlockListener() {
		@Override
		public void onUnlocked() {
			sPinChecking = false;
			sHandler.sendEmptyMessage(1);
		}

		@Override
		public void onLocked() {
			sPinChecking = false;
		}

		@Override
		public void onUnlockFailed(InvalidKeyException e) {
			sPinChecking = false;
			sHandler.obtainMessage(2, e).sendToTarget();
		}
	};
	
	/**
	 * Registered with the store in lock(); when run it posts message 4, which dismisses the import
	 * dialog and tells the current screen it is being left.
	 */
	private static final Runnable sDismissRunnable = new Runnable() {
		@Override
		public void run() {
			sHandler.sendEmptyMessage(4);
		}
	};
	
	/**
	 * Installed as the delayed task in startShare; it withdraws the read grants handed out for
	 * sharing and restarts the store's idle timer.
	 */
	private static final Runnable sRevokeRunnable = new Runnable() {
		@Override
		public void run() {
			KymsApp.getInstance().revokeUriPermission(
					FileProvider.CONTENT_URI, 
					Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			CollectionStore.getInstance().restartIdleTimer();
		}
	};
	
	/**
	 * Prefix increment, so the first value returned is 1; the class lock makes concurrent callers
	 * get distinct values.
	 */
	public static synchronized int nextSequence() {
		return ++sCounter;
	}
	
	protected native int gas();
	protected native int gbs();
	protected native void sas(int a);
	protected native void sbs(int b);

	private AdManager adManager;

	/**
	 * Offset by the status bar height; placed behind the calculator while it slides away.
	 */
	private ScaledBitmapDrawable blurredBackground;


	private InactivityMonitor inactivityMonitor;
	private ProximityListener proximityListener;

	/**
	 * While true lock() returns at once; set by suppressLockTemporarily, cleared in onResume and
	 * by the delayed message 3.
	 */
	private boolean lockSuppressed;
	/**
	 * Set by showUnexpectedError and never reset, so after an error lock(), onResume's work and
	 * proximity events are all skipped.
	 */
	private boolean errorShown;

	/**
	 * True from a successful onResume until onPause; onInterstitialReady shows an ad only while it
	 * holds.
	 */
	public boolean resumed = false;

	private CalculatorView calculator;

	private ContentLinearLayout calculatorContainer;
	private ViewGroup rootView;
	private ContentFrameLayout contentContainer;
	private Screen currentScreen;

	private Dialog activeDialog;

	/**
	 * Window background while locked and after an unlock completes.
	 */
	private ScaledBitmapDrawable plainBackground;
	private Dialog lockDialog;

	/**
	 * True between onStop and the next onStart; read through isStopped().
	 */
	private boolean inBackground;
	private Dialog importDialog;
	private KymsApp app;
	private DownloadBroadcastReceiver downloadReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before anything else so handler messages posted during creation reach this
		// instance.
		sInstance = this;

		app = (KymsApp) getApplication();

		UiUtils.updateMetrics(this, null);
		
		Bitmap bitmap = SettingsManager.getInstance().getBackgroundBitmap();
		plainBackground = new ScaledBitmapDrawable(bitmap, UiUtils
				.getMetrics());
		
		blurredBackground = new ScaledBitmapDrawable(bitmap, UiUtils
				.getMetrics(), UiUtils.getStatusBarHeight());
		// Needs both drawables built above; calculator is still null here, so onThemeChanged skips
		// its calculator branch.
		onThemeChanged();
		setWindowBackground(plainBackground);

		super.onCreate(savedInstanceState);
		
		inactivityMonitor = new InactivityMonitor(this);
		// Both callbacks only call lock(); whether anything happens is decided by lock()'s own
		// checks.
		inactivityMonitor.setListener(new InactivityMonitor.InactivityListener() {
			@Override
			public void onInactive() {
				MainActivity.this.lock();
			}

			@Override
			public void onActive() {
				MainActivity.this.lock();
			}
		});
		inactivityMonitor.start();

		CollectionStore.getInstance().addListener(pendingImportListener);

		SettingsManager.getInstance().addPanicListener(this);
		SettingsManager.getInstance().addThemeListener(this);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		// FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent-apps
		// list.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);

		calculator = new CalculatorView(this, new CalculatorView.CodeEntryListener() {
			@Override
			public void onCodeEntered(String code) {
				// Codes are trimmed and must be exactly four characters: " 1234 " is taken as
				// "1234", while "123" or "12345" is ignored.
				if (code == null || code.trim().length() != 4) {
					return;
				}
				code = code.trim();
				String pin = SettingsManager.getInstance().getPin();
				// With no PIN stored the code itself goes to the store; sPinChecking stops a
				// second unlock from starting while one is pending.
				if (pin == null) {
					if (!sPinChecking) {
						sPinChecking = true;
						CollectionStore.getInstance().unlock(code,
								sKeyCallback);
					}
				} else if (pin.equals(code)) {
					calculator.clear();
					showEncryptionPasswordDialog();
				}
			}
		});

		// savedInstanceState is null on a first start.
		calculator.restoreState(savedInstanceState);

		calculatorContainer = (ContentLinearLayout) calculator
				.getContainer();
		int top = UiUtils.getStatusBarHeight();
		calculatorContainer.setBackgroundDrawable(new ScaledBitmapDrawable(
				bitmap, UiUtils.getMetrics(), top));

		// Full-screen dialog that hosts the calculator over the content; it cannot be cancelled,
		// so only hideCalculatorAnimated dismisses it.
		lockDialog = new Dialog(this, R.style.full_screen_dialog);
		lockDialog.getWindow().setBackgroundDrawable(null);
		lockDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
				WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		lockDialog.setCancelable(false);
		lockDialog.setContentView(calculatorContainer);
		lockDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back while locked sends the whole task to the background instead of revealing
				// the content; returning false leaves the event to the non-cancelable dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					MainActivity.this.moveTaskToBack(true);
				}
				return false;
			}
		});

		setContentView(R.layout.activity_main);
		
		ActivationChecker.checkLicense(this);
		
		// Gives the equals key the long-press handler that opens PIN recovery.
		calculator.findView(R.id.calc_equal).setOnTouchListener(secretTouchListener);
		
		rootView = (ViewGroup) findViewById(R.id.root);
		contentContainer = (ContentFrameLayout) findViewById(R.id.container);
		contentContainer.setVisibility(View.INVISIBLE);

		try {
			// No key file but a stored hint is treated as inconsistent data and reported as an
			// error. No key and no hint means first run: the content is shown and marked active at
			// once with the setup screen.
			if (!SettingsManager.getInstance().hasKey()) {
				if (SettingsManager.getInstance().getHint() != null) {
					throw new InvalidKeyException("key file not found but hint exist");
				}
				contentContainer.setVisibility(View.VISIBLE);
				app.setActive(true);
				currentScreen = Screen.create(this, SetupCalcState.class, null);
			} else {
				// Try to restore previously stored current screen, if any 
				currentScreen = Screen.restore(this, savedInstanceState);
				
				if (currentScreen == null) {
					// No previous current screen, create default
					currentScreen = Screen.create(this, HomeState.class, null);
				}
			}
			if (currentScreen != null) {
				currentScreen.show(false);
			}
		} catch (InvalidKeyException e) {
			showUnexpectedError(e);
		}
		
        // The data scheme means only intents whose data URI uses that scheme match, in addition to
        // one of the three actions.
        IntentFilter filter = new IntentFilter();
        filter.addDataScheme("kyms-dl");
        filter.addAction("it.ixnenex.kyms.action.DOWNLOAD_OPEN");
        filter.addAction("it.ixnenex.kyms.action.DOWNLOAD_LIST");
        filter.addAction("it.ixnenex.kyms.action.DOWNLOAD_HIDE");
        
        // Register for broadcasts on BroadcastReceiver; onDestroy unregisters it, so a recreated
        // activity leaves no receiver behind that points at this instance.
        downloadReceiver = new DownloadBroadcastReceiver(this);
        registerReceiver(downloadReceiver, filter);
	}

	/**
	 * Holding the equals key for 10 seconds (5 * 2 * 1000 ms) posts message 5; lifting, cancelling
	 * or sliding off the key removes it first. Returning false leaves normal key presses working.
	 */
	private final View.OnTouchListener secretTouchListener = new View.OnTouchListener() {
		private final Rect hitRect = new Rect();
		
		@SuppressWarnings("deprecation")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				sHandler.sendEmptyMessageDelayed(5, 5 * 2 * 1000);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				sHandler.removeMessages(5);
				// Intentionally falls through as the code below
				// works for the UP and CANCEL case as well
			case MotionEvent.ACTION_MOVE:
				// getHitRect is in parent coordinates while event coordinates are view-local, so
				// the view's position is added: a view at x 100 touched at 30 gives 130.
				v.getHitRect(hitRect);
				if (!hitRect.contains(
						Math.round(v.getX() + event.getX()), 
						Math.round(v.getY() + event.getY()))) {
					sHandler.removeMessages(5);
				}
				break;
			}
			return false;
		}
		
	};

	private final DataListener pendingImportListener = new DataListenerAdapter() {
		@Override
		public void onDataReset() {
			if (CollectionStore.getInstance().hasPendingImports()) {
				// Message 8 shows the import prompt on the handler's thread.
				sHandler.sendEmptyMessage(8);
			}
		}
	};;

	/**
	 * Shows the encryption password dialog.
	 */
	private void showEncryptionPasswordDialog() {

		// Asks for the full encryption password after a matching PIN; on success the database
		// opens in the background and the calculator slides away.
		final InputDialog dialog = new InputDialog(this,
				R.string.PLEASE_ENTER_ENCRYPTION_PASSWORD,
				InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
		dialog.setTitle(R.string.ENCRYPTION_PASSWORD);
		dialog.setCallback(new InputDialog.InputCallback() {
			private String password;
			@Override
			public int validate(CharSequence s) {
				// Returns 0 to accept the input, or a string resource id to reject it. The
				// password field carries the authenticated value from validate to onConfirm and
				// is cleared after use.
				int resId = 0;
				String oldPassword = s.toString();
				try {
					// A wrong password yields null, which rejects the input below; a key error
					// closes the dialog and shows the error dialog instead.
					password = SettingsManager.getInstance().authenticate(
							oldPassword);
				} catch (InvalidKeyException e) {
					activeDialog.dismiss();
					activeDialog = null;
					showUnexpectedError(e);
				}
				if (password == null) {
					// The prompt is rebuilt to include the stored hint after each wrong try.
					String hint = getString(R.string.PLEASE_ENTER_ENCRYPTION_PASSWORD)
							+ "<br /><br /> <b>"
							+ getString(R.string.HINT)
							+ "</b>: "
							+ SettingsManager.getInstance().getHint();
					dialog.setMessage(Html.fromHtml(hint));
					resId = R.string.WRONG_PASSWORD_PLESE_TRY_AGAIN;
				}
				return resId;
			}

			@Override
			public void onConfirm(CharSequence s) {
				CollectionStore.getInstance().openDatabaseAsync(password);
				hideCalculatorAnimated();
				password = null;
			}
		});
		activeDialog = dialog;
		dialog.show();
	}

	/**
	 * Removing first keeps a single pending lock: a later call replaces the earlier deadline, so
	 * 60 s followed by 500 ms locks after 500 ms.
	 */
	private void scheduleLock(int delay) {
		sHandler.removeMessages(3);
		sHandler.sendEmptyMessageDelayed(3, delay);
	}
	
	private void cancelScheduledLock() {
		sHandler.removeMessages(3);
	}

	public void setCurrentScreen(Screen active) {
		// Only a real change is handled; entering the archive screen records the interstitial time
		// and shows the banner.
		if (currentScreen != active) {
			currentScreen = active;
			if (active instanceof ArchiveFragment && adManager != null) {
				SettingsManager.getInstance().
					setInterstitialLastShowTime(System.currentTimeMillis());
				adManager.showBanner();
			}
		}
	}

	@Override
	protected void onStart() {
		inBackground = false;
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After an error nothing here runs, leaving the error dialog as the only interaction.
		if (!errorShown) {
			if (!(currentScreen instanceof SlideState) && adManager != null) {
				adManager.loadInterstitial();
			}
			lockSuppressed = false;
			// Any lock still pending from before the pause is dropped on return.
			cancelScheduledLock();
			if (SettingsManager.getInstance().isPanicGesture()) {
				registerProximitySensor();
			}
			// The slide screen and an already active session show the content; anything else puts
			// the lock dialog up again.
			if (currentScreen instanceof SlideState || app.getActive()) {
				contentContainer.setVisibility(View.VISIBLE);
			} else {
				lockDialog.show();
			}
			resumed = true;
			// A screen is resumed only once unlocked; otherwise hideCalculatorAnimated resumes it.
			if (currentScreen != null && isUnlocked()) {
				currentScreen.resume();
			}
		}
	}

	@Override
	protected void onPause() {
		unregisterProximitySensor();
		// Password and PIN dialogs are closed on every pause so they never remain over the app
		// after leaving.
		if (activeDialog != null) {
			activeDialog.dismiss();
			activeDialog = null;
		}
		resumed = false;
		if (currentScreen != null) {
			currentScreen.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A screen that is finishing saves nothing; the calculator's state is always saved.
		if (currentScreen != null && !currentScreen.isFinishing()) {
			currentScreen.saveState(outState);
		}
		calculator.saveState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		inBackground = true;
		if (currentScreen != null) {
			currentScreen.stop();
		}
		super.onStop();

		// Leaving for real locks at once, unless a delayed task such as the share revoke is
		// pending; in that case the one-minute lock scheduled by startShare applies.
		if (!isChangingConfigurations()) {
			// Activity is not recreated after this callback
			if (!DelayedTaskRunner.getInstance().hasPendingTask()) {
				// No delayed task pending
				lock();
			} 
		}
	}

	@Override
	protected void onDestroy() {
		// Receiver and listeners are removed so nothing calls back into a destroyed instance.
		unregisterReceiver(downloadReceiver);
		inactivityMonitor.stop();
		if (currentScreen != null) {
			currentScreen.notifyUnfocused();
		}

		SettingsManager.getInstance().removePanicListener(this);
		SettingsManager.getInstance().removeThemeListener(this);
		CollectionStore.getInstance().removeListener(pendingImportListener);
		if (adManager != null) {
			adManager.destroy();
			adManager = null;
		}
		super.onDestroy();
	}

	public boolean isStopped() {
		return inBackground;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Metrics are refreshed first because onThemeChanged and the rebuilt calculator read them.
		UiUtils.updateMetrics(this, newConfig);
		onThemeChanged();
		if (currentScreen != null) {
			currentScreen.dispatchConfigurationChanged(newConfig);
		}

		// Recreate calculator view
		calculator.rebuild();
		calculatorContainer = (ContentLinearLayout) calculator.getContainer();
		Bitmap bitmap = SettingsManager.getInstance().getBackgroundBitmap();
		int topY = UiUtils.getStatusBarHeight();
		calculatorContainer
				.setBackgroundDrawable(new ScaledBitmapDrawable(bitmap, UiUtils
						.getMetrics(), topY));
		lockDialog.setContentView(calculatorContainer);

		calculator.findView(R.id.calc_equal).setOnTouchListener(secretTouchListener);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Frees cached bitmaps and the current screen's resources.
		BitmapCache.getInstance().clear();
		if (currentScreen != null) {
			currentScreen.destroy();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The cache is cleared only at the critical level; the screen hears about every level.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
			BitmapCache.getInstance().clear();
		}
		if (currentScreen != null) {
			currentScreen.onTrimMemory(level);
		}
	}

	@Override
	public void onBackPressed() {
		// Leaves the app when there is no screen or the top one is home; otherwise pops the top
		// screen, unless touch is disabled or an overlay is showing.
		if (currentScreen == null || currentScreen.isFinishing()
				|| currentScreen.getTopChild() instanceof HomeState) {
			this.finish();
		} else if (!contentContainer.isTouchDisabled() 
				&& !currentScreen.isOverlayed()) {
			currentScreen.getTopChild().finish(true);
		}
	}

	/**
	 * Keeps the session unlocked while away, but message 3 clears the flag and locks after 60 000
	 * ms in any case.
	 */
	public void suppressLockTemporarily() {
		lockSuppressed = true;
		// Lock anyway after one minute
		scheduleLock(60 * 1000);
	}

	/**
	 * Before the camera opens: an ad-free app stays unlocked meanwhile and takes the capture in at
	 * once; otherwise it locks as on any leave, and the capture is taken in at the next unlock.
	 */
	public void prepareCapture() {
		if (ActivationChecker.getLicenseStatus() == 0) {
			suppressLockTemporarily();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (currentScreen != null) {
			currentScreen.dispatchActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		if (currentScreen != null) {
			currentScreen.startActionMode(mode);
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);
		if (currentScreen != null) {
			currentScreen.finishActionMode(mode);
		}
	}

	/**
	 * Does nothing after an error, when already locked, on the slide screen or while suppressed.
	 */
	public void lock() {
		if (!errorShown && isUnlocked() && !(currentScreen instanceof SlideState)
				&& !lockSuppressed) {
			cancelScheduledLock();
			app.setActive(false);

			// Stops any slide still running so the calculator is not left moving away while it is
			// shown again.
			calculatorContainer.animate().cancel();
			calculatorContainer.setVisibility(View.VISIBLE);

			contentContainer.setVisibility(View.INVISIBLE);

			setWindowBackground(plainBackground);

			if (!isFinishing()) {
				// The dialog may fail to attach if the window token is gone; this is logged
				// instead of crashing.
				try {
					lockDialog.show();
				} catch (WindowManager.BadTokenException e) {
					com.crashlytics.android.Crashlytics.logException(e);
				}
			}
			if (currentScreen != null) {
				currentScreen.pause();
			}
			// The store gets the runnable that posts message 4.
			CollectionStore.getInstance().setCloseCallback(sDismissRunnable);
		}
	}
	
	private void notifyScreenStarted() {
		if (currentScreen != null) {
			currentScreen.initialize();
		}
	}

	/**
	 * Runs at the end of the unlock slide.
	 */
	private void finishUnlock() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		if (currentScreen != null && !currentScreen.isFinishing()) {
			currentScreen.cleanup();
		} else {
			setWindowBackground(getPlainBackground());
		}

		if (adManager != null) {
			adManager.showInterstitial();
		}
	}

	public void onEvent(TaskOutput e) {
		if (currentScreen != null) {
			currentScreen.dispatchEvent(e);
		}
	}

	public void closeScreenIfActive(Class<? extends Screen> clazz) {
		if (currentScreen != null) {
			Screen top = currentScreen.getTopChild();
			// Matches the exact class only; a subclass of clazz does not count.
			if (top.getClass()
					.equals(clazz)) {
				top.finish(true);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Screen> T getScreenIfActive(Class<T> clazz) {
		if (currentScreen != null) {
			Screen active = currentScreen.getTopChild();
			if (active.getClass()
					.equals(clazz)) {
				return (T) active;
			}
		}
		return null;
	}

	/**
	 * The app is marked active first so isUnlocked() is already true while the screen starts. The
	 * calculator is drawn on a hardware layer with invalidation skipped while it slides down by
	 * its own height over 300 ms; the screen is started and resumed at once, not after the slide.
	 */
	protected void hideCalculatorAnimated() {
		app.setActive(true);
		calculatorContainer.setBackgroundDrawable(getBlurredBackground());
		calculatorContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		calculatorContainer.setSkipInvalidate(true);
		contentContainer.setVisibility(View.VISIBLE);
		notifyScreenStarted();
		calculatorContainer.animate().translationY(
				calculatorContainer.getHeight()).setDuration(300)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// Everything changed for the slide is undone, and the container is reset
						// to zero translation so the next lock shows it in place.
						calculatorContainer.setLayerType(
								View.LAYER_TYPE_NONE, null);
						calculatorContainer.setVisibility(View.GONE);
						calculatorContainer.setTranslationY(0);
						lockDialog.dismiss();
						calculator.clear();
						calculatorContainer.setSkipInvalidate(false);
						setWindowBackground(plainBackground);
						finishUnlock();
					}
				});
		if (currentScreen != null) {
			currentScreen.start();
			currentScreen.resume();
		}
	}

	public boolean isUnlocked() {
		return app.getActive();
	}

	public Drawable getBlurredBackground() {
		return blurredBackground;
	}

	public ScaledBitmapDrawable getPlainBackground() {
		return plainBackground;
	}

	@SuppressWarnings("deprecation")
	public void setWindowBackground(Drawable drawable) {
		getWindow().getDecorView().setBackgroundDrawable(drawable);
	}

	public ContentFrameLayout getContentContainer() {
		return contentContainer;
	}

	@Override
	public void onThemeChanged() {
		// A fresh toolbar takes the current action mode style.
		setSupportActionBar(new Toolbar(new ContextThemeWrapper(this,
				SettingsManager.getInstance().getActionModeStyle())));

		Bitmap bitmap = SettingsManager.getInstance().getBackgroundBitmap();
		// Both drawables are updated in place, so views already holding them pick up the new
		// bitmap; the plain one uses no offset, the blurred one the status bar height.
		plainBackground.setBitmap(bitmap);
		plainBackground.setScreenMetrics(UiUtils.getMetrics(), 0);
		blurredBackground.setBitmap(bitmap);
		blurredBackground.setScreenMetrics(
				UiUtils.getMetrics(),
				UiUtils.getStatusBarHeight());
		blurredBackground.invalidateSelf();
		
		// Null during the call from onCreate, before the calculator exists.
		if (calculator != null) {
			View calcContainer = calculator.getContainer();
			int top = UiUtils.getStatusBarHeight();
			calcContainer.setBackgroundDrawable(
					new ScaledBitmapDrawable(
							bitmap, 
							UiUtils.getMetrics(), 
							top));
		}
	}
	
	public void createAdManagerAsync() {
		// Routed through the handler so callers on other threads are safe to use it; messages 6
		// and 7 are handled in the order sent.
		sHandler.sendEmptyMessage(6);
	}
	
	public void releaseAdManagerAsync() {
		sHandler.sendEmptyMessage(7);
	}

	private void createAdManager() {
		if (adManager == null) {
			
			adManager = new AdManager(this);
			adManager.loadBanner();
			if (!(currentScreen instanceof SlideState) && adManager != null) {
				adManager.loadInterstitial();
			}
		}
	}

	private void releaseAdManager() {
		if (adManager != null) {
			// The field is cleared at once so a new manager can be created; the old one is kept in
			// a local and destroyed only after its banner has hidden.
			final AdManager released = adManager;
			adManager.hideBanner(new Runnable() {
				@Override
				public void run() {
					released.destroy();
				}
			});
			adManager = null;
		}
	}

	public AdManager getAdManager() {
		return adManager;
	}

	@Override
	public void onBannerLoaded(MoPubView banner) {
		// After an unexpected error in onCreate there is no screen to show the banner over.
		if (currentScreen != null && currentScreen.getTopChild().isUnlocked()) {
			if (adManager != null) {
				adManager.showBanner();
			}
		}
	}

	@Override
	public void onInterstitialReady() {
		// Shown only when unlocked, resumed and with a manager present.
		if (isUnlocked() && resumed && adManager != null) {
			adManager.showInterstitial();
		}
	}

	private final class ProximityListener implements SensorEventListener {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Ignore proximity events after an error or with the panic
			// gesture disabled
			if (errorShown || !SettingsManager.getInstance().isPanicGesture()) {
				return;
			}
			// A reading below the sensor's maximum range means something is near: the app locks
			// after 500 ms unless a far reading cancels it first. A far reading also drops any
			// other pending lock, such as the one-minute timer.
			if (event.values[0] < event.sensor.getMaximumRange()) {
				scheduleLock(500);
			} else {
				cancelScheduledLock();
			}
		}

		@Override
		public void onAccuracyChanged(android.hardware.Sensor sensor,
				int accuracy) {
		}
	}

	private void registerProximitySensor() {
		SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Devices without a proximity sensor get no listener; an existing listener is reused.
		Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		if (sensor != null) {
			if (proximityListener == null) {
				proximityListener = new ProximityListener();
			}
			sm.registerListener(proximityListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void unregisterProximitySensor() {
		if (proximityListener != null) {
			SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sm.unregisterListener(proximityListener);
		}
	}

	@Override
	public void onPanicGestureChanged(boolean isEnabled) {
		if (isEnabled) {
			registerProximitySensor();
		} else {
			unregisterProximitySensor();
			// Dropped so the next enable starts with a new listener.
			proximityListener = null;
		}
	}

	Screen getCurrentScreen() {
		return currentScreen;
	}

	void openDownloads() {
		// Only opens while unlocked and the main activity is resumed; if downloads is already on
		// top nothing happens.
		if (currentScreen != null && isUnlocked()
				&& KymsApp.getInstance().isMainResumed()) {			
			if (currentScreen.getTopChild() instanceof DownloadsState) {
				return;
			}
			
			// fromNotification is true unless the home screen is on top.
			boolean fromNotification = !(currentScreen.getTopChild() instanceof HomeState);
			
			Bundle bundle = new Bundle(2);
			bundle.putBoolean("fromNotification", fromNotification);
			bundle.putInt("homeButtonId", R.id.btn_home_downloads);
			currentScreen.getTopChild().push(
					DownloadsState.class, bundle);
		}
	}
	
	public void startShare(Intent intent, List<Uri> uris) {
		Log.v("MainActivity", "onShareStarting");
		// The intent must name an explicit component, since its package receives the URI grants
		// below.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// A pending delayed task keeps onStop from locking while the other app is in front.
		DelayedTaskRunner.getInstance().setTask(sRevokeRunnable);
		
		grantUriAccess(intent.getComponent().getPackageName(), uris);
		
		// Allow 60 seconds of inactivity while file sharing is in progress 
		scheduleLock(60 * 1000);
	}
	
	private void grantUriAccess(String packageName,List<Uri> uris){

      // Each URI gets read permission for the target package; sRevokeRunnable later withdraws the
      // grant.
      for (Uri uri:uris){
        grantUriPermission(packageName,uri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
	}
	
	private void showImportPendingDialog() {
		// At most one prompt at a time: the field is set after show() and cleared on dismiss.
		if (importDialog == null) {
			SimpleDialog d = new SimpleDialog(
					this, 
					R.string.import_pending_title, 
					R.string.import_pending_msg);
			d.setCancelable(false);
			d.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Yes starts the import, no marks the pending imports as failed.
					CollectionStore.getInstance().startImport();
				}
			});
			d.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CollectionStore.getInstance().failPendingImports();
				}
			});
			d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					importDialog = null;
				}
			});
			d.show();
			importDialog = d;
		}
	}
	
	private void showUnexpectedError(final Exception e) {
		// Marks the error permanently, which stops locking and resume handling.
		errorShown = true;
		com.crashlytics.android.Crashlytics.logException(e);
		
		// Not cancelable; its only button opens a mail chooser with the debug info and then
		// finishes the activity.
		SimpleDialog d = new SimpleDialog(
				this, 
				R.string.unexpected_error, 
				R.string.unexpected_error_msg, 
				R.drawable.ic_action_warning);
		d.setPositiveButton(R.string.SUPPORT_REQUEST, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.this.startActivity(Intent.createChooser(UiUtils
						.createEmailIntent("support@app.example",
								"KYMS Android - Support Request - " +
										"Unexpected error",
								UiUtils.getDebugInfo(e)),
						MainActivity.this.getText(R.string.send_mail_title)));
				finish();
			}
		});
		d.setCancelable(false);
		d.show();
	}
	
	private void showPinRecoveryDialog() {
		// Without a PIN only the stored hint is shown.
		if (!SettingsManager.getInstance().hasPin()) {
			String title = getString(R.string.HINT);
			String msg = getString(R.string.HINT) + ": <b>" + 
					SettingsManager.getInstance().getHint() +
					"</b>";
			Dialog d = new SimpleDialog(this, title, Html.fromHtml(msg));

			activeDialog = d;
			d.show();
		} else {
			// pin is set, ask for full password
			final InputDialog d = new InputDialog(this, R.string.PIN_RECOVERY_INFO,
					InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
			d.setTitle(R.string.PIN_RECOVERY);
			d.setCallback(new InputDialog.InputCallback() {
				@Override
				public int validate(CharSequence s) {
					int resId = 0;
					String oldPassword = s.toString();
					if (!SettingsManager.getInstance().
							verifyKey(oldPassword)) {
						String hint = getString(R.string.PIN_RECOVERY)
								+ "<br /><br /> <b>" + getString(R.string.HINT)
								+ "</b>: "
								+ SettingsManager.getInstance().getHint();
						d.setMessage(Html.fromHtml(hint));
						resId = R.string.WRONG_PASSWORD_PLESE_TRY_AGAIN;
					}
					return resId;
				}

				@Override
				public void onConfirm(CharSequence s) {
					ConfirmInputDialog cd = new ConfirmInputDialog(
							MainActivity.this, R.string.ENTER_NW_PIN,
							R.string.CONFIRM_NW_PIN, R.string.PIN_MISMATCH_CHANGE,
							InputType.TYPE_CLASS_NUMBER
									| InputType.TYPE_NUMBER_VARIATION_PASSWORD,
							4);
					cd.setTitle(R.string.PIN_RECOVERY);
					cd.setCallback(new ConfirmInputDialog.ConfirmInputCallback() {
						@Override
						public int validate(CharSequence s) {
							int resId = 0;
							if (s.length() != 4) {
								resId = R.string.pin_must_have_4;
							}
							return resId;
						}
						@Override
						public void onConfirm(CharSequence s) {
							SettingsManager.getInstance().initPassword(
									s.toString(), null);
							Toast.makeText(MainActivity.this,
									R.string.pin_changed, Toast.LENGTH_SHORT)
									.show();
						}
					});
					activeDialog = cd;
					cd.show();
				}
			});

			activeDialog = d;
			d.show();

		}
	}
}

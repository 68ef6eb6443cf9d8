package it.ixnenex.kyms.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.task.TaskOutput;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.ThreadPools;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A screen of the app. Screens form a stack in MainActivity's content container: the root is the
 * activity's current screen and every screen may have one child shown over it. A screen owns an
 * outer view holding its display view, which holds the content frame and, when showsToolbar(), a
 * toolbar. Transitions are run by the screens themselves: the entering or leaving screen gets
 * onShowStart, the screen below gets onShowEnd, and both sides end with dismissChild.
 */
public abstract class Screen {
	private static final String KEY_CLASS = "screenClass";
	private static final String KEY_ARGS = "screenArgs";
	private static final String KEY_STATE = "screenState";
	private static final String KEY_CHILD = "screenChild";
	private static final String KEY_REQUEST = "screenRequestCode";

	private static final int PUSH = 1;
	private static final int POP = 2;

	protected MainActivity activity;
	protected Resources resources;
	protected Screen parent;
	protected Screen child;
	protected ContentFrameLayout contentFrame;
	protected ViewGroup contentLayout;
	/**
	 * Served by the workers from createWorker() while the screen is resumed.
	 */
	protected final BlockingQueue<PooledObject> taskQueue = new LinkedBlockingQueue<PooledObject>();

	protected final Runnable disableTouch = new Runnable() {
		@Override
		public void run() {
			setTouchDisabled2(true);
		}
	};

	protected final Runnable enableTouch = new Runnable() {
		@Override
		public void run() {
			setTouchDisabled2(false);
		}
	};

	private FrameLayout outerView;
	private ContentFrameLayout displayView;
	private ActionBarContainer toolbar;
	private Dialog dialog;
	private Bundle args;
	private int requestCode = -1;
	private int resultCode = Activity.RESULT_CANCELED;
	private Bundle resultData;
	private boolean finishing;
	private boolean hidden = true;
	private boolean viewResumed;
	/**
	 * Set on a screen shown by push(): when its transition ends it replaces the whole stack.
	 */
	private boolean replacing;
	/**
	 * Pending transition sides: PUSH or POP, 0 when none.
	 */
	private int childSide, parentSide;
	private final ArrayList<TaskWorker> workers = new ArrayList<TaskWorker>();

	// ─── Creation and restore ───────────────────────────────────────────────

	public static Screen create(MainActivity activity, Class<? extends Screen> cls, Bundle args) {
		Screen screen = build(activity, cls, null, args, null);
		screen.addViews();
		return screen;
	}

	/**
	 * Rebuilds the stack written by saveState, or returns null when the bundle holds none.
	 */
	public static Screen restore(MainActivity activity, Bundle saved) {
		if (saved == null || saved.getString(KEY_CLASS) == null) {
			return null;
		}
		return restoreIn(activity, saved, false);
	}

	/**
	 * Restores one screen from a bundle written by saveState. A detached screen is neither added
	 * to the container nor given its saved children; attachChild adds it later.
	 */
	public static Screen restoreIn(MainActivity activity, Bundle saved, boolean detached) {
		return restoreChain(activity, saved, null, detached);
	}

	private static Screen restoreChain(MainActivity activity, Bundle saved, Screen parent, boolean detached) {
		Class<? extends Screen> cls;
		try {
			cls = Class.forName(saved.getString(KEY_CLASS)).asSubclass(Screen.class);
		} catch (ClassNotFoundException e) {
			return null;
		}
		Screen screen = build(activity, cls, parent, saved.getBundle(KEY_ARGS), saved.getBundle(KEY_STATE));
		screen.requestCode = saved.getInt(KEY_REQUEST, -1);
		if (!detached) {
			screen.addViews();
			Bundle childState = saved.getBundle(KEY_CHILD);
			if (childState != null) {
				screen.child = restoreChain(activity, childState, screen, false);
			}
		}
		return screen;
	}

	private static Screen build(MainActivity activity, Class<? extends Screen> cls, Screen parent, Bundle args, Bundle saved) {
		Screen screen;
		try {
			java.lang.reflect.Constructor<? extends Screen> ctor = cls.getDeclaredConstructor();
			ctor.setAccessible(true);
			screen = ctor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create screen " + cls.getName(), e);
		}
		screen.activity = activity;
		screen.resources = activity.getResources();
		screen.parent = parent;
		screen.args = args;
		screen.buildViews();
		screen.onCreate(args, saved);
		return screen;
	}

	private void buildViews() {
		outerView = new FrameLayout(activity);
		displayView = new ContentFrameLayout(activity);
		contentFrame = new ContentFrameLayout(activity);
		contentLayout = contentFrame;
		outerView.addView(displayView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		displayView.addView(contentFrame, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (showsToolbar()) {
			// The toolbar lies over the content; screens leave room for it in their layouts.
			displayView.addView(getToolbar(), new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
		}
	}

	/**
	 * Adds the outer view to the activity container, above the parent unless addsOnTop() is false.
	 */
	private void addViews() {
		ViewGroup container = activity.getContentContainer();
		if (outerView.getParent() != null) {
			return;
		}
		int index = -1;
		if (!addsOnTop()) {
			index = parent != null ? Math.max(0, container.indexOfChild(parent.getRoot().outerView)) : 0;
		}
		container.addView(outerView, index, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void removeViews() {
		ViewGroup container = (ViewGroup) outerView.getParent();
		if (container != null) {
			container.removeView(outerView);
		}
	}

	private Screen getRoot() {
		Screen s = this;
		while (s.parent != null && s.parent.child == s) {
			s = s.parent;
		}
		return s;
	}

	// ─── Stack ──────────────────────────────────────────────────────────────

	/**
	 * Shows the screen in place of the current ones. Under a saved root (e.g. the home screen)
	 * it replaces everything above the root; over a setup root it becomes the new root once its
	 * transition has ended.
	 */
	public void push(Class<? extends Screen> cls, Bundle args) {
		Screen root = getRoot();
		if (root.shouldSaveState() && !root.replacing) {
			root.pushAndKeep(cls, args);
		} else {
			Screen top = getTopChild();
			Screen screen = build(activity, cls, top, args, null);
			screen.replacing = true;
			top.attachChild(screen, true);
		}
	}

	public void pushAndKeep(Class<? extends Screen> cls, Bundle args) {
		attachChild(build(activity, cls, this, args, null), true);
	}

	public void pushForResult(Class<? extends Screen> cls, Bundle args, int requestCode) {
		Screen screen = build(activity, cls, this, args, null);
		screen.requestCode = requestCode;
		attachChild(screen, true);
	}

	/**
	 * Puts a screen over this one, for a new screen or a kept one (e.g. a cached browser).
	 */
	public void attachChild(final Screen screen, boolean animate) {
		if (child != null) {
			child.completePending();
			completePending();
			if (child != null) {
				child.removeNow();
			}
		}
		completePending();
		screen.parent = this;
		screen.finishing = false;
		screen.hidden = true;
		screen.resultCode = Activity.RESULT_CANCELED;
		screen.resultData = null;
		child = screen;
		screen.addViews();
		screen.outerView.setVisibility(animate ? View.INVISIBLE : View.VISIBLE);
		screen.onShow();
		if (screen.finishing || child != screen) {
			return;
		}
		screen.resumeIfActive();
		screen.childSide = PUSH;
		parentSide = PUSH;
		if (!animate) {
			dismissChild(true, false);
			screen.dismissChild(false, true);
		} else if (screen.displayView.getWidth() > 0) {
			startPush(screen);
		} else {
			// The transitions need the new screen's size, so they start after its first layout.
			screen.outerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					v.removeOnLayoutChangeListener(this);
					if (child == screen && screen.childSide == PUSH) {
						startPush(screen);
					}
				}
			});
		}
	}

	private void startPush(Screen screen) {
		screen.outerView.setVisibility(View.VISIBLE);
		screen.onShowStart(true);
		if (child == screen) {
			onShowEnd(false);
		}
	}

	public void setResult(int resultCode, Bundle data) {
		this.resultCode = resultCode;
		this.resultData = data;
	}

	/**
	 * Closes this screen and shows its parent again. Finishing the root finishes the activity.
	 */
	public void finish(boolean animate) {
		if (finishing) {
			return;
		}
		if (child != null) {
			child.removeNow();
		}
		completePending();
		beginFinish();
		final Screen p = parent;
		if (p == null || p.child != this) {
			activity.finish();
			return;
		}
		p.completePending();
		p.outerView.setVisibility(View.VISIBLE);
		childSide = POP;
		p.parentSide = POP;
		p.onShow();
		p.resumeIfActive();
		if (animate) {
			onShowStart(false);
			p.onShowEnd(true);
		} else {
			p.dismissChild(true, true);
			dismissChild(false, false);
		}
	}

	/**
	 * Ends one side of a transition. With parentSide true it is called on the screen below, with
	 * flag true when it shows again; otherwise on the entering or leaving screen, with flag true
	 * when it entered. Calls for sides that are not pending are ignored.
	 */
	public void dismissChild(boolean parentSide, boolean flag) {
		if (parentSide) {
			int side = this.parentSide;
			if (side == 0) {
				return;
			}
			this.parentSide = 0;
			if (side == POP) {
				hidden = false;
				onVisibilityChanged(true, true);
			} else {
				hidden = true;
				// The covered screen pauses once hidden, so a transition it runs into the child
				// (CollectionFragment's image cover) ends through the child first.
				pauseView(false);
				Screen top = child;
				if (top != null && top.isOpaque()) {
					outerView.setVisibility(View.INVISIBLE);
				}
				if (top != null && top.replacing) {
					top.replaceStack();
				}
			}
		} else {
			int side = childSide;
			if (side == 0) {
				return;
			}
			childSide = 0;
			if (side == PUSH) {
				hidden = false;
				outerView.setVisibility(View.VISIBLE);
				onVisibilityChanged(false, true);
			} else {
				detach();
			}
		}
	}

	private void completePending() {
		if (parentSide != 0) {
			dismissChild(true, parentSide == POP);
		}
		if (childSide != 0) {
			dismissChild(false, childSide == PUSH);
		}
	}

	/**
	 * Makes this screen the root, dropping the screens it was pushed over. Their child links stay,
	 * so callbacks still running on them can reach this screen.
	 */
	private void replaceStack() {
		replacing = false;
		for (Screen s = getRoot(); s != null && s != this; s = s.child) {
			s.beginFinish();
			s.release();
		}
		parent = null;
		activity.setCurrentScreen(this);
	}

	/**
	 * Takes this finished screen off its parent and hands a result to it.
	 */
	private void detach() {
		release();
		Screen p = parent;
		if (p != null && p.child == this) {
			p.child = null;
			if (requestCode >= 0) {
				p.onResult(requestCode, resultCode, resultData);
			}
			p.onChildAttached(this);
		}
	}

	private void beginFinish() {
		finishing = true;
		pauseView(true);
		onBeforeFinish();
	}

	/**
	 * Takes down what the screen holds: workers, dialog, views.
	 */
	private void release() {
		stopTaskWorkers();
		dismissDialog();
		removeViews();
		onDetach();
	}

	/**
	 * Closes this screen and the ones above it at once, without transitions.
	 */
	private void removeNow() {
		if (child != null) {
			child.removeNow();
		}
		completePending();
		if (!finishing) {
			beginFinish();
		}
		if (parent != null && parent.child == this) {
			parent.parentSide = 0;
			parent.outerView.setVisibility(View.VISIBLE);
			parent.hidden = false;
		}
		detach();
	}

	public Screen getTopChild() {
		Screen s = this;
		while (s.child != null) {
			s = s.child;
		}
		return s;
	}

	// ─── Activity events ────────────────────────────────────────────────────

	/**
	 * Shows the stack without transitions: the top screen is visible, screens under an opaque
	 * one are hidden.
	 */
	public void show(boolean animate) {
		for (Screen s = this; s != null; s = s.child) {
			s.addViews();
			if (s.child != null) {
				s.hidden = true;
				s.outerView.setVisibility(s.child.isOpaque() ? View.INVISIBLE : View.VISIBLE);
			} else {
				s.hidden = false;
				s.outerView.setVisibility(View.VISIBLE);
				s.onShow();
				if (!s.finishing) {
					s.onVisibilityChanged(false, false);
				}
			}
		}
	}

	/**
	 * Called when the unlock starts; cleanup() follows when it has ended.
	 */
	public void initialize() {
		getTopChild().onCreate2();
	}

	public void cleanup() {
		getTopChild().onCleanup();
	}

	public void start() {
		for (Screen s : stack()) {
			s.onStart();
		}
	}

	public void stop() {
		for (Screen s : stack()) {
			s.onStop();
		}
	}

	public void resume() {
		getTopChild().resumeView();
	}

	public void pause() {
		getTopChild().pauseView(false);
	}

	/**
	 * The vault was closed while locked: dialogs go and every screen drops its loaded data.
	 */
	public void onLeave() {
		for (Screen s : stack()) {
			s.dismissDialog();
			s.onDismissing();
		}
	}

	/**
	 * The activity is going away.
	 */
	public void notifyUnfocused() {
		for (Screen s : stack()) {
			s.stopTaskWorkers();
			s.dismissDialog();
			s.onUnfocus();
		}
	}

	/**
	 * Memory is low: every screen releases what it can.
	 */
	public void destroy() {
		for (Screen s : stack()) {
			s.onDestroy();
		}
	}

	public void onTrimMemory(int level) {
		for (Screen s : stack()) {
			s.onLowMemory(level);
		}
	}

	public void dispatchConfigurationChanged(Configuration config) {
		for (Screen s : stack()) {
			s.onConfigurationChanged2(config);
		}
	}

	public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
		for (Screen s : stack()) {
			s.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void dispatchEvent(TaskOutput event) {
		getTopChild().onEvent(event);
	}

	public void startActionMode(ActionMode mode) {
		getTopChild().onActionModeStarted(mode);
	}

	public void finishActionMode(ActionMode mode) {
		getTopChild().onActionModeFinished(mode);
	}

	/**
	 * Offers a back press to the top screen. True when the screen handled it itself; false lets
	 * the activity finish the top screen.
	 */
	public boolean isOverlayed() {
		return getTopChild().onBackPressed2();
	}

	public void saveState(Bundle outState) {
		if (!shouldSaveState()) {
			return;
		}
		outState.putString(KEY_CLASS, getClass().getName());
		outState.putBundle(KEY_ARGS, args);
		outState.putInt(KEY_REQUEST, requestCode);
		Bundle state = new Bundle();
		onSaveState(state);
		outState.putBundle(KEY_STATE, state);
		if (child != null && !child.finishing && !child.replacing) {
			Bundle childState = new Bundle();
			child.saveState(childState);
			if (childState.getString(KEY_CLASS) != null) {
				outState.putBundle(KEY_CHILD, childState);
			}
		}
	}

	private List<Screen> stack() {
		ArrayList<Screen> list = new ArrayList<Screen>();
		for (Screen s = this; s != null; s = s.child) {
			list.add(s);
		}
		return list;
	}

	private void resumeIfActive() {
		if (activity.resumed && activity.isUnlocked()) {
			resumeView();
		}
	}

	private void resumeView() {
		if (!viewResumed && !finishing) {
			viewResumed = true;
			startTaskWorkers();
			onResumed();
		}
	}

	private void pauseView(boolean dismissing) {
		if (viewResumed) {
			viewResumed = false;
			stopTaskWorkers();
			onPauseView(dismissing);
		}
	}

	// ─── Workers ────────────────────────────────────────────────────────────

	private void startTaskWorkers() {
		if (usesWorkers() && workers.isEmpty()) {
			for (int i = 0; i < ThreadPools.WORKER_POOL_SIZE; i++) {
				TaskWorker worker = createWorker();
				if (worker == null) {
					break;
				}
				workers.add(worker);
				ThreadPools.WORKER_EXECUTOR.execute(worker);
			}
		}
	}

	private void stopTaskWorkers() {
		for (TaskWorker worker : workers) {
			worker.cancel();
		}
		workers.clear();
	}

	/**
	 * The task fragment still running for the activity, or null.
	 */
	protected Fragment getCurrentTask() {
		for (Fragment f : activity.getFragmentManager().getFragments()) {
			if (f instanceof TaskOutput && f.isAdded() && !f.isRemoving()) {
				return f;
			}
		}
		return null;
	}

	// ─── Views ──────────────────────────────────────────────────────────────

	/**
	 * Inflates the layout into the content frame and returns its root.
	 */
	protected View inflate(int layoutRes) {
		View view = LayoutInflater.from(activity).inflate(layoutRes, contentFrame, false);
		contentFrame.addView(view);
		return view;
	}

	protected View inflate2(int layoutRes) {
		return inflate(layoutRes);
	}

	public View findView(int id) {
		return displayView.findViewById(id);
	}

	public void addContentView(View view) {
		contentFrame.addView(view);
	}

	public MainActivity getActivity() {
		return activity;
	}

	public Resources getActivityResources() {
		return activity.getResources();
	}

	public ViewGroup getActivityRoot() {
		return (ViewGroup) activity.findViewById(R.id.root);
	}

	public ContentFrameLayout getDisplayView() {
		return displayView;
	}

	public FrameLayout getOuterView() {
		return outerView;
	}

	public ContentFrameLayout getContentFrame() {
		return contentFrame;
	}

	@SuppressWarnings("deprecation")
	protected Drawable getDrawable(int resId) {
		return resources.getDrawable(resId);
	}

	public ActionBarContainer getToolbar() {
		if (toolbar == null) {
			toolbar = new ActionBarContainer(activity);
		}
		return toolbar;
	}

	public ActionBarContainer getActionBar() {
		return getToolbar();
	}

	public ActionBarContainer getActionBarContainer() {
		return getToolbar();
	}

	public ActionBarContainer getToolbarController() {
		return getToolbar();
	}

	/**
	 * Blocks touches on the whole content container.
	 */
	public void setTouchDisabled(boolean disabled) {
		activity.getContentContainer().setTouchDisabled(disabled);
	}

	/**
	 * Blocks touches on this screen only.
	 */
	public void setTouchDisabled2(boolean disabled) {
		displayView.setTouchDisabled(disabled);
	}

	// ─── Dialogs ────────────────────────────────────────────────────────────

	/**
	 * Registers the dialog as this screen's; callers show it themselves. It is dismissed when the
	 * screen goes.
	 */
	public void showDialog(Dialog dialog) {
		setDialog(dialog);
	}

	public void setDialog(Dialog dialog) {
		if (this.dialog != null && this.dialog != dialog && this.dialog.isShowing()) {
			this.dialog.dismiss();
		}
		this.dialog = dialog;
	}

	/**
	 * The registered dialog while it is showing, else null.
	 */
	public Dialog getDialog() {
		if (dialog != null && !dialog.isShowing()) {
			dialog = null;
		}
		return dialog;
	}

	public void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	// ─── State ──────────────────────────────────────────────────────────────

	public boolean isFinishing() {
		return finishing;
	}

	/**
	 * True until the screen's show transition has ended, and while another screen covers it.
	 */
	public boolean isHidden() {
		return hidden;
	}

	public boolean isResumed() {
		return viewResumed;
	}

	public boolean isUnlocked() {
		return activity.isUnlocked();
	}

	public boolean isAdFree() {
		return ActivationChecker.getLicenseStatus() == 0;
	}

	// ─── Activity services ──────────────────────────────────────────────────

	protected void log(String message) {
		Logger.log(getStateName() + " " + message);
	}

	public void showAd() {
		AdManager adManager = activity.getAdManager();
		if (adManager != null) {
			adManager.showBanner();
		}
	}

	/**
	 * Hides the banner and then runs the action; without ads the action runs at once.
	 */
	public void hideAdThen(Runnable action) {
		AdManager adManager = activity.getAdManager();
		if (adManager != null) {
			adManager.hideBanner(action);
		} else if (action != null) {
			action.run();
		}
	}

	/**
	 * Lets the user pick the app that receives the shared files; the pick goes through
	 * MainActivity.startShare, which grants it read access.
	 */
	public void showShareSheet(final Intent intent, final List<Uri> uris) {
		final PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> targets = pm.queryIntentActivities(intent, 0);
		if (targets.isEmpty()) {
			return;
		}
		CharSequence[] labels = new CharSequence[targets.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = targets.get(i).loadLabel(pm);
		}
		AlertDialog chooser = new AlertDialog.Builder(activity)
				.setItems(labels, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						ResolveInfo target = targets.get(which);
						intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
						activity.startShare(intent, uris);
						activity.startActivity(intent);
					}
				}).create();
		showDialog(chooser);
		chooser.show();
	}

	// ─── Hooks ──────────────────────────────────────────────────────────────

	protected String getStateName() {
		return getClass().getSimpleName();
	}

	/**
	 * Called once when the screen is made; builds it through onBuild.
	 */
	public void onCreate(Bundle args, Bundle savedState) {
		onBuild(args, savedState);
	}

	public void onBuild(Bundle args, Bundle savedState) {
	}

	protected void onCreate2() {
	}

	/**
	 * The screen comes to the top: after being created, or when its child starts to leave.
	 */
	public void onShow() {
	}

	/**
	 * Entering (show true) or leaving (false) transition; ends with dismissChild(false, show).
	 */
	public void onShowStart(boolean show) {
		dismissChild(false, show);
	}

	/**
	 * Transition of the screen below: covered (show false) or shown again (true). It ends with
	 * dismissChild(true, show), from here or from the child's transition.
	 */
	public void onShowEnd(boolean show) {
	}

	/**
	 * A transition has ended: returned is true when a child left, animated false for a show
	 * without transition.
	 */
	public void onVisibilityChanged(boolean returned, boolean animated) {
	}

	protected void onResumed() {
	}

	protected void onPauseView(boolean dismissing) {
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	protected void onCleanup() {
	}

	protected void onBeforeFinish() {
	}

	protected void onDetach() {
	}

	protected void onUnfocus() {
	}

	protected void onDismissing() {
	}

	protected void onDestroy() {
	}

	protected void onLowMemory(int level) {
	}

	protected void onSaveState(Bundle outState) {
	}

	protected void onConfigurationChanged2(Configuration config) {
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	protected void onResult(int requestCode, int resultCode, Bundle data) {
	}

	protected void onEvent(TaskOutput event) {
	}

	/**
	 * Called with a finished child that was just taken off this screen.
	 */
	protected void onChildAttached(Screen child) {
	}

	protected void onActionModeStarted(ActionMode mode) {
	}

	protected void onActionModeFinished(ActionMode mode) {
	}

	/**
	 * Back press for this screen. The default closes it; true means handled.
	 */
	protected boolean onBackPressed2() {
		finish(true);
		return true;
	}

	public boolean shouldSaveState() {
		return true;
	}

	public boolean showsToolbar() {
		return false;
	}

	public boolean hasOwnToolbar() {
		return false;
	}

	protected boolean supportsTransition() {
		return true;
	}

	protected boolean handlesTransition() {
		return true;
	}

	protected boolean addsOnTop() {
		return true;
	}

	protected boolean isOpaque() {
		return true;
	}

	public boolean usesWorkers() {
		return false;
	}

	public TaskWorker createWorker() {
		return null;
	}
}

/*
 * Hosts a full-screen image pager for one collection, drawn on a GL surface marked secure. A
 * toolbar and an optional ad banner are added over it as separate windows through the
 * WindowManager. The anonymous GalleryHost gives the gallery framework this screen's image list,
 * GL view, selection, state manager, lifecycle helper and toolbar listener. onBuild prepares views
 * and the menu, and onShow loads the images and starts a GalleryPageState at the requested image.
 * Resume, pause, unfocus and detach forward to the state manager while holding the GL view's lock,
 * and on finish the shown image's index is returned through setResult.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.BitmapCache;
import it.ixnenex.kyms.data.CollectionDeleteOperation;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.FileProvider;
import it.ixnenex.kyms.data.ImageItem;
import it.ixnenex.kyms.gallery.app.GalleryBaseState;
import it.ixnenex.kyms.gallery.app.GalleryController;
import it.ixnenex.kyms.gallery.app.GalleryHost;
import it.ixnenex.kyms.gallery.app.GalleryLifecycle;
import it.ixnenex.kyms.gallery.app.GalleryPageState;
import it.ixnenex.kyms.gallery.app.StateManager;
import it.ixnenex.kyms.gallery.app.ToolbarListener;
import it.ixnenex.kyms.gallery.data.BitmapPool;
import it.ixnenex.kyms.gallery.data.GalleryItem;
import it.ixnenex.kyms.gallery.data.ItemChangeListener;
import it.ixnenex.kyms.gallery.data.ItemProvider;
import it.ixnenex.kyms.gallery.util.GalleryInitializer;
import it.ixnenex.kyms.gallery.util.SelectionManager;
import it.ixnenex.kyms.gallery.ui.GLRootView;
import it.ixnenex.kyms.gallery.ui.GalleryView;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.ui.ShareActionProvider;
import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;
import it.ixnenex.kyms.util.UiUtils;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Field;
import java.util.List;

public class CollectionGalleryFragment extends Screen {

	/**
	 * Saved as false, so a rebuilt gallery knows it is not the first show; ImageList exposes it
	 * through isFirstShow.
	 */
	private boolean firstShow = true;
	private RelativeLayout galleryRoot;

	private long collectionId;
	/**
	 * Id of the image to open first; onShow turns it into a list index.
	 */
	private long currentImageId;

	private GLRootView glRootView;


	private ActionBarContainer toolbar2;
	private View bottomBar;
	/**
	 * Tracks whether bottomBar is attached to the window manager, so removeBottomBar removes it
	 * only when it is.
	 */
	private boolean bottomBarAdded;
	/**
	 * Each getter returns the field's value at call time, so getLifecycle yields null until
	 * onBuild assigns visibilityHelper.
	 */
	private final GalleryHost environment = new GalleryHost() {

		@Override
		public ItemProvider getItemProvider() {
			return imageModel;
		}

		@Override
		public Context getContext() {
			return activity;
		}

		@Override
		public Resources getResources() {
			return getActivityResources();
		}

		@Override
		public Window getWindow() {
			return activity.getWindow();
		}

		@Override
		public GalleryView getGlRootView() {
			return glRootView;
		}

		@Override
		public SelectionManager getSelectionManager() {
			return selectionManager;
		}

		@Override
		public StateManager getStateManager() {
			return stateManager;
		}

		@Override
		public GalleryLifecycle getLifecycle() {
			return visibilityHelper;
		}

		@Override
		public GalleryController getModeController() {
			return modeController;
		}

		@Override
		public ToolbarListener getToolbarListener() {
			return toolbarVisibility;
		}
	};
	
	/**
	 * Built with environment, so gallery states reach this screen's objects through it.
	 */
	private final StateManager stateManager = new StateManager(environment);
	private GalleryController modeController = new GalleryController();

	private final ColorDrawable transparentBackground = new ColorDrawable(Color.TRANSPARENT);

	private final SelectionManager selectionManager = new SelectionManager();
	private GalleryLifecycle visibilityHelper;

	private final ImageList imageModel = new ImageList();
	
	/**
	 * Guards CollectionFragment.onTransitionCleanup so it runs once, whether triggered by the
	 * first item change or by a configuration-change pause.
	 */
	private boolean notifiedParent;

	@Override
	public void onBuild(Bundle arguments, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			firstShow = savedInstanceState.getBoolean("stateFirstShow", true);
		}

		// The banner exists only when an ad manager is available; otherwise bottomBar stays null
		// and every banner step is skipped.
		AdManager adManager = activity.getAdManager();
		if (adManager != null) {
			bottomBar = adManager.getBannerView();
			bottomBar.setBackgroundColor(Color.TRANSPARENT);
		}

		final ActionBarContainer toolbar = new ActionBarContainer(activity, new ColorDrawable(0x80000000));
		toolbar.setNavigationIconRes(R.drawable.ic_expand_more_big_white_24dp);
		toolbar.setMenuListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				
				// Menu actions act on the top page state, and nothing happens when no such state
				// is active.
				final GalleryPageState tpageState = getTopPageState();
				if (tpageState != null) {
					// Share loads the provider with a content uri and mime type for the current
					// image; every other item goes to the page state.
					if (item.getItemId() == R.id.action_share) {
						ImageItem currentImgEntry  = (ImageItem)tpageState.getCurrentItem();
						if (currentImgEntry != null){
							
							Uri uri = FileProvider.buildUri(currentImgEntry);
							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);
							shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							shareIntent.setType(currentImgEntry.getMimeType());

							final ShareActionProvider actionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
							actionProvider.setShareIntent(shareIntent);
						}
					} else {
						tpageState.onMenuItemSelected(item.getItemId());  
					}
				}
				return true;
			}
		}, R.menu.collectiongallery);
		
		
		// The gallery framework is initialized before the layout holding the GL view is inflated.
		GalleryInitializer.initialize(activity);
		final MenuItem shareItem = toolbar.findMenuItem(R.id.action_share);
		ShareActionProvider shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
		// Picking a share target is handled by shareTargetListener, which hands the image uri to
		// the activity.
		shareProvider.setOnShareTargetSelectedListener(shareTargetListener);
		toolbar2 = toolbar;
		visibilityHelper  = new GalleryLifecycle(activity);

		// Missing arguments read as 0.
		collectionId = arguments.getLong("dataCollectionId");
		currentImageId = arguments.getLong("dataCurrentImageId");

		inflate2(R.layout.state_collectiongallery);
		galleryRoot = (RelativeLayout) findView(R.id.gallery_root);
		glRootView = (GLRootView) findView(R.id.gl_root_view);
		setSecureSurface(glRootView);
	}
	
	private static void setSecureSurface(SurfaceView pSurface){
		// From API 17 the public setSecure keeps the surface content out of screenshots and off
		// non-secure displays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			pSurface.setSecure(true);
		} else {
			// Older platforms: set FLAG_SECURE on the surface's hidden layout params
			try {
				Field field = SurfaceView.class.getDeclaredField("mLayout");
				field.setAccessible(true);
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) field.get(pSurface);
				// Null params, or any failure to reach the field, leave the surface unchanged.
				if (params != null) {
					params.flags |= 0x2000 ;
				}
			} catch (NoSuchFieldException | IllegalAccessException e) {
				return;
			}
		}
	}

	@Override
	public void onVisibilityChanged(boolean returned, boolean animated) {
		// Only animated changes slide the toolbar down and attach the banner window.
		if (animated) {
			getDisplayView().setVisibility(View.VISIBLE);
			toolbar2.animate().setListener(null).setDuration(200).translationY(0);
			if (bottomBar != null) {
				// The banner is shown in its own window on top of the content
				WindowManager.LayoutParams bottomParams = new WindowManager.LayoutParams(99, 40, PixelFormat.TRANSLUCENT);
				bottomParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
				int adBarHeight = UiUtils.getBottomBarDp();
				// The banner window height comes from UiUtils, and the banner starts pushed down
				// by that same amount; for example, 50 makes it slide from 50 to 0 over 200 ms.
				bottomParams.height = adBarHeight;
				((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).addView(bottomBar, bottomParams);
				bottomBarAdded = true;
				bottomBar.setVisibility(View.VISIBLE);
				bottomBar.setTranslationY(adBarHeight);
				bottomBar.animate().setDuration(200).translationY(0);
			}
		}
	}

	@Override
	public void onShowStart(boolean goingIn) {
		final ContentFrameLayout frame = getDisplayView();
		float to = frame.getHeight();
		// Only the exit is animated here: lights-out mode ends, the toolbar hides, and the frame
		// slides down by its height over 300 ms before dismissing through the parent.
		if (!goingIn) {
			
			glRootView.setLightsOutMode(false);
			toolbarVisibility.hideToolbar();
			
			frame.animate().setDuration(300).translationY(to).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					setTouchDisabled2(false);
					frame.setSkipInvalidate(false);
					frame.setLayerType(View.LAYER_TYPE_NONE, null);
					parent.dismissChild(true, true);
					dismissChild(false, false);
				}
			});
		}
	}

	@Override
	public void onShow() {
		
		/*
		 * Recupera dati immagine
		 */
		List<ImageItem> imgItems = CollectionStore.getInstance().getImages(collectionId);
		// A null list from the store means the collection cannot be shown, so the screen closes
		// without animation.
		imageModel.items = imgItems;
		if (imageModel.items == null) {
			finish(false);
			return;
		}
		// A gallery listener that is already attached is told about the newly loaded list.
		if (imageModel.listener != null) {
			imageModel.listener.onDataChanged();
		}

		/*
		 * Setup window flags
		 */

		activity.setWindowBackground(transparentBackground);
		
		// The toolbar starts hidden above the screen until onVisibilityChanged or showToolbar
		// slides it to 0.
		toolbar2.setTranslationY(-UiUtils.getActionBarHeight());
		
		// The toolbar is shown in its own window on top of the content
		WindowManager.LayoutParams topParams = new WindowManager.LayoutParams(99, 40, PixelFormat.TRANSLUCENT);
		topParams.gravity = Gravity.TOP | Gravity.START;
		int actionBarHeight = UiUtils.getActionBarHeight();
		topParams.height = actionBarHeight;
		// Added only when not yet attached, so a repeated onShow does not add the window twice.
		if (toolbar2.getParent() == null){
			WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
			wm.addView(toolbar2, topParams);	
		}


		
		//Start state at the correct current image
		final int maxImgCount = imageModel.getCount();
		// Linear search for currentImageId, falling back to index 0 when it is absent; for
		// example, ids 5, 9, 12 with a target of 9 give 1.
		int currentIdx = 0; 
		for (int imgPos=0; imgPos<maxImgCount; imgPos++) {
			if (((ImageItem) imageModel.getItem(imgPos)).id == currentImageId) {
				currentIdx = imgPos;
				break;
			}
		}
		final Bundle data = new Bundle(1);
		data.putInt("index-hint", currentIdx);
		// The index hint tells the page state which image to open first.
		stateManager.startState(GalleryPageState.class, 0, data);
	}
	
	@Override
	protected void onBeforeFinish() {
		// Returns the shown image's index under resuktKFilePos; no result is set when there is no
		// page state or no current item.
		selectionManager.clear();
		activity.setWindowBackground(activity.getPlainBackground());
		
		//Get current image index
		final GalleryPageState tpageState = getTopPageState();
		if (tpageState != null) {
			final ImageItem currentImg  = (ImageItem)tpageState.getCurrentItem();
			if (currentImg != null) {
				final Bundle data = new Bundle(1);
				data.putInt("resuktKFilePos", currentImg.index);
				setResult(0, data);
			}
		}
	}

	//
	// Lifecycle
	//
	
	private GalleryPageState getTopPageState() {
		// Returns the top state only when GalleryPageState is active and the top state is of that
		// type; otherwise null.
		if (stateManager.isActive(GalleryPageState.class)) {
			GalleryBaseState state = stateManager.getTopState();
			if (state != null) {
				if (state instanceof GalleryPageState) {
					return (GalleryPageState) state;
				}
			}
		}
		return null;
	}
	
	private void removeBottomBar() {
		if (bottomBar != null && bottomBarAdded) {
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(bottomBar); 
			bottomBarAdded = false;
		}
	}

	@Override
	protected void onDetach() {
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		// The toolbar window is added only after onShow loads images, so it is removed only in
		// that case.
		if (imageModel.items != null) {
			wm.removeViewImmediate(toolbar2);
		}
		
		removeBottomBar();
		// Stopping the states holds the GL view's lock, and the finally block releases it even if
		// stopAll throws.
		glRootView.lock();
		try {
			stateManager.stopAll();
		} finally {
			glRootView.unlock();
		}
		// Pooled bitmaps are dropped once the gallery states have stopped.
		BitmapPool.getInstance().clear();
	}

	@Override
	protected void onCleanup() {
		activity.setWindowBackground(transparentBackground);
	}

	@Override
	protected String getStateName() {
		return "CollectionGalleryState";
	}

	@Override
	public void onSaveState(Bundle b) {		
		// Any saved state means the next build is not a first show.
		b.putBoolean("stateFirstShow", false);
		glRootView.lock();
		try {
			stateManager.saveState(b);
		} finally {
			glRootView.unlock();
		}
	}

	@Override
	public void onResumed() {

		// Views become visible before the states resume, then the GL view and the lifecycle helper
		// resume.
		toolbar2.setVisibility(View.VISIBLE);
		glRootView.setVisibility(View.VISIBLE);
		
		glRootView.lock();
		try {
			stateManager.resume();
		} finally {
			glRootView.unlock();
		}
		
		glRootView.onResume();
		visibilityHelper.onResume();
	}

	@Override
	public void onPauseView(boolean isChangingConfigurations) {
		// During a configuration change the banner window stays attached.
		if (!isChangingConfigurations) {
			removeBottomBar();
		}
		visibilityHelper.onPause();
		glRootView.onPause();
		glRootView.lock();
		try {
			stateManager.pause();
		} finally {
			glRootView.unlock();
		}
		// A configuration-change pause also triggers the parent's one-time transition cleanup.
		if (isChangingConfigurations && !notifiedParent) {
			notifiedParent = true;
			((CollectionFragment) parent).onTransitionCleanup();
		}
		toolbar2.setVisibility(View.INVISIBLE);
		glRootView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onUnfocus() {
		
		glRootView.lock();
		try {
			// Losing focus stops every gallery state under the GL lock.
			stateManager.stopAll();
		} finally {
			glRootView.unlock();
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
	protected boolean isOpaque() {
		return false;
	}

	//
	// Listeners
	//
	
	private android.support.v7.widget.ShareActionProvider.OnShareTargetSelectedListener shareTargetListener = new android.support.v7.widget.ShareActionProvider.OnShareTargetSelectedListener() {
		@Override
		public boolean onShareTargetSelected(android.support.v7.widget.ShareActionProvider provider, Intent intent) {
			
			// Hands the chosen target intent and the current image's uri to the activity's share
			// start, and returns false on every path.
			final GalleryPageState tpageState = getTopPageState();
			if (tpageState == null) return false;
			ImageItem currentImgEntry  = (ImageItem)tpageState.getCurrentItem();
			if (currentImgEntry != null){
				final Uri tmpUri = FileProvider.buildUri(currentImgEntry);
				log("onShareStarting package "+intent.getComponent().getPackageName()+" KymsImage ext"+currentImgEntry.extension+"size"+currentImgEntry.size);
				getActivity().startShare(intent, ImmutableList.of(tmpUri));
			}
			
			return false;
		}
	};

	private final ToolbarListener toolbarVisibility = new ToolbarListener() {

		private final AnimatorListenerAdapter hideListener = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Made invisible once it has slid out, so it no longer draws or takes touches.
				toolbar2.setVisibility(View.INVISIBLE);

			}
		};
		

		@Override
		public void hideToolbar() {
			// The view's animator keeps the last listener set, so the show paths clear it first.
			toolbar2.animate().setDuration(200).translationY(-UiUtils.getActionBarHeight()).setListener(hideListener);
			if (bottomBar != null) {
				bottomBar.animate().setDuration(200).translationY(UiUtils.getBottomBarDp()).setListener(null);
			}
		}

		@Override
		public void showToolbar() {
			// Nothing is shown while isHidden() reports true; clearing the listener stops a
			// pending hideListener from hiding the toolbar again.
			if (!isHidden()) {
				toolbar2.setVisibility(View.VISIBLE);
				toolbar2.animate().setListener(null).setDuration(200).translationY(0);
				if (bottomBar != null) {
					bottomBar.setVisibility(View.VISIBLE);
					bottomBar.animate().setDuration(200).translationY(0).setListener(null);
				}
			}
		}

		@Override
		public void addMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener) {
		}

		@Override
		public void removeMenuVisibilityListener(ActionBar.OnMenuVisibilityListener listener) {
		}

		@Override
		public void setItemEnabled(int id, boolean enabled) {
			toolbar2.setItemEnabled(id, enabled);
		}

		@Override
		public void onVisibilityChanged(boolean isVisible, boolean fromAnimation) {
		}
	};

	//
	// Media model
	//

	private class ImageList implements ItemProvider {
		private boolean initialized = true;

		private List<ImageItem> items;
		private ItemChangeListener listener;

		@Override
		public void setListener2(ItemChangeListener listener2) {
			listener = listener2;
		}

		@Override
		public GalleryItem getItem(int index) {
			
			// Without a list, every item reads as null and the count as 0.
			return items != null ? items.get(index) : null;
		}

		@Override
		public int getCount() {
			return items != null ? items.size() : 0;
		}

		@Override
		public void rotateItem(GalleryItem p, int delta) {
			// Acts only when a listener is attached.
			if (listener != null) {
				glRootView.lock();
				try {
					final ImageItem img = (ImageItem) p;
					// Keeps the orientation within 0 to 359: 90 with delta -180 gives -90, which
					// is shifted to 270; 270 with delta 180 gives 450 % 360 = 90.
					int newOrientation = (img.orientation + delta) % 360;
					img.orientation = newOrientation < 0 ? newOrientation + 360 : newOrientation;
					// The cached bitmap is removed under the id produced by refreshId, after the
					// EXIF update has been queued.
					img.refreshId();
					CollectionStore.getInstance().updateExifRotationAsync(img);
					BitmapCache.getInstance().removeBitmap(img.id);
					listener.onDataChanged();
				} finally {
					glRootView.unlock();
				}
			}
		}

		@Override
		public void deleteItem(GalleryItem p) {
			final ImageItem img = (ImageItem) p;
			
			// Deletes only this image, keyed by its id with its index, through a batch on the
			// store.
			ParcelableLongSparseIntArray array = new ParcelableLongSparseIntArray(1);
			array.put(img.id, img.index);
			final CollectionDeleteOperation task = new CollectionDeleteOperation(img.albumId, array);
			task.running = false;
			CollectionStore.getInstance().startBatch(task);
			items.remove(img);
			// Removing the last image closes the gallery instead of notifying the listener.
			if (items.size() > 0) {
				listener.onDataChanged();
			} else {
				finish(true); // dismiss
			}
		}

		@Override
		public void onItemChanged(GalleryItem p) {
			// Only the first item change notifies the parent.
			if (!notifiedParent) {
				notifiedParent = true;
				((CollectionFragment) parent).onTransitionCleanup();
			}
		}

		@Override
		public boolean isFirstShow() {
			return firstShow;
		}
	}
}

/*
 * Shows a list of collections so the user can pick a destination, and returns the picked
 * collection's id through setResult before finishing. Unless the list is for choosing a download
 * destination, the result also says whether to copy or move. onBuild reads the arguments and any
 * saved state, builds the list, and filters one collection out; onShow configures the action bar.
 * onResumed and onPauseView start and stop a timer that refreshes one row's cover every 2.5
 * seconds. The cover index and cover ids are saved only across configuration changes and are
 * handed back to the adapter on rebuild.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.CollectionChooserAdapter;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.ui.CopyMoveToggle;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class CollectionChooserFragment extends Screen {

	private ListView listView;
	private CollectionChooserAdapter adapter;

	/**
	 * When true, no copy/move toggle is created and the enter/exit transitions slide sideways
	 * instead of vertically.
	 */
	private boolean downloadDestination;
	/**
	 * getLong returns 0 when the argument is absent, so in that case a collection with id 0 would
	 * be hidden.
	 */
	private long hideCollectionId;

	/**
	 * Created only when downloadDestination is false, and onShow and the click handler touch it
	 * only in that case.
	 */
	private CopyMoveToggle customView;

	/**
	 * -1 means no cover has been refreshed yet, so the first tick starts at child 0.
	 */
	private int lastCoverViewChangedIdx = -1;
	private final Handler handler = new Handler();
	// Periodically refreshes the cover of one visible row after another
	private final Runnable coverCycler = new Runnable() {
		@Override
		public void run() {
			// Visits the visible children in a round robin; for example, with 4 children the index
			// runs 0, 1, 2, 3, 0.
			lastCoverViewChangedIdx++;
			// Also wraps to 0 when scrolling has shrunk the child count below the stored index.
			if (lastCoverViewChangedIdx >= listView.getChildCount()) lastCoverViewChangedIdx = 0;
			final View v = listView.getChildAt(lastCoverViewChangedIdx);
			// getChildAt returns null when the list has no children; the refresh is then skipped,
			// but the timer is still reposted.
			if (v != null) {
				// Visible children are recycled views, so the child index must be turned into an
				// adapter position before refreshing.
				final int position = listView.getPositionForView(v);
				adapter.refreshItem(position, v);
			}
			// Reposts itself, and onPauseView removes it, so the cycle runs only while the screen
			// is resumed.
			handler.postDelayed(this, 2500);
		}
	};

	//
	// Lifecycle
	//

	@Override
	public void onBuild(Bundle arguments, Bundle savedInstanceState) {
		downloadDestination = arguments.getBoolean("isDownloadDestination", false);
		hideCollectionId = arguments.getLong("hideCollectionId");

		long[] coversId = null;
		if (savedInstanceState != null) {
			lastCoverViewChangedIdx = savedInstanceState.getInt("stateLastCoverViewChangedIdx", -1);
			coversId = savedInstanceState.getLongArray("stateCoversId");
		}

		if (!downloadDestination) {
			customView = new CopyMoveToggle(activity);
		}

		/*
		 * Setup listView
		 */
		listView = new ListView(activity);
		listView.setId(R.id.list);
		final int listSpacing = resources.getDimensionPixelSize(R.dimen.abslist_items_spacing);
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setDividerHeight(listSpacing);
		listView.setSelector(R.drawable.list_selector);
		// Letting rows draw into the padding allows them to scroll under the overlaid action bar.
		listView.setClipToPadding(false);

		listView.setOnScrollListener(new ScrollListener());

		// The top padding leaves room for the action bar plus one item gap, so the first row
		// starts below the bar.
		listView.setPadding(0, UiUtils.getActionBarHeight() + listSpacing, 0, 0);

		// Index 0 places the list beneath any other children of contentLayout.
		contentLayout.addView(listView, 0);

		/*
		 * Setup adapter
		 */
		adapter = new CollectionChooserAdapter(activity, taskQueue);

		// Copied so that removing the hidden collection does not change the store's own list.
		List<Folder> collections = new ArrayList<Folder>(CollectionStore.getInstance().getCollections());
		int size = collections.size();
		// Removes only the first match, and breaking right after remove keeps the loop from
		// reading past the shortened list.
		for (int l = 0; l < size; l++) {
			Folder c = collections.get(l);
			if (c.id == hideCollectionId) {
				collections.remove(l);
				break;
			}
		}

		// Saved cover ids, when present, let the adapter show the same covers as before a
		// rotation.
		adapter.updateItems(collections, coversId);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final Folder item = adapter.getItem(position);

				// The result holds the chosen id and, in copy/move mode, the toggle's choice; it
				// is sent with code 0, then the screen finishes with animation.
				Bundle result = new Bundle(2);
				result.putLong("resultKCollectionId", item.id);
				if (!downloadDestination) {
					result.putBoolean("resultIsCopy", customView.isCopySelected());
				}
					
				setResult(0, result);
				finish(true);
			}
		});
	}

	@Override
	public void onShow() {

		// A download destination gets a back chevron; copy/move gets a collapse arrow plus the
		// toggle as the bar's custom view.
		if (downloadDestination) {
			getActionBarContainer().setNavigationIconRes(R.drawable.ic_chevron_left_big_white_24dp); 
		} else {
			getActionBarContainer().setNavigationIconRes(R.drawable.ic_expand_more_big_white_24dp);
			getActionBarContainer().setCustomView(customView);
		}
	}
	
	@Override
	protected void onResumed() {
		// The first cover refresh happens 2.5 seconds after resuming.
		handler.postDelayed(coverCycler, 2500);
	}
	
	@Override
	protected void onPauseView(boolean isChangingConfigurations) {
		handler.removeCallbacks(coverCycler);
	}

	@Override
	public boolean shouldSaveState() {
		// State is kept only across configuration changes; a normal stop discards this screen in
		// onStop.
		return activity.isChangingConfigurations();
	}

	@Override
	protected void onConfigurationChanged2(Configuration newConfiguration) {
		final int listSpacing = resources.getDimensionPixelSize(R.dimen.abslist_items_spacing);
		// The action bar height can change with the configuration, so the top padding is
		// recomputed.
		listView.setPadding(0, UiUtils.getActionBarHeight() + listSpacing, 0, 0);
	}

	@Override
	protected String getStateName() {
		return "CollectionChooserState";
	}

	@Override
	protected void onSaveState(Bundle b) {
		b.putInt("stateLastCoverViewChangedIdx", lastCoverViewChangedIdx);

		// Cover ids are stored by position, and a null cover leaves 0 in its slot of the array.
		final MediaItem[] curCoversImges = adapter.getCoverItems();
		if (curCoversImges != null) {
			final int size = curCoversImges.length;
			final long[] ids = new long[size];
			for (int l = 0; l < size; l++) {
				final MediaItem img = curCoversImges[l];
				if (img != null) ids[l] = img.id;
			}
			b.putLongArray("stateCoversId", ids);
		}
	}

	@Override
	protected void onStop() {
		// Outside a configuration change, leaving the foreground closes the chooser without
		// animation.
		if (!activity.isChangingConfigurations()) {
			finish(false);
		}
	}

	//
	// Workers
	//

	@Override
	public TaskWorker createWorker() {
		return new TaskExecutor(taskQueue);
	}

	@Override
	public boolean usesWorkers() {
		return true;
	}

	//
	// Toolbar
	//

	@Override
	public boolean showsToolbar() {
		return true;
	}

	@Override
	public boolean hasOwnToolbar() {
		return true;
	}

	//
	// Transition management
	//

	@Override
	public void onShowStart(boolean won) {
		// Copy/move slides vertically and download destinations slide horizontally; both finish in
		// onSlideFinished.
		if (!downloadDestination) {
			slideVertically(won);
		} else {
			slideHorizontally(won);
		}
	}

	/**
	 * When won is true the frame enters from below, with translationY going from the root height
	 * to 0; otherwise it exits from 0 to the root height. For example, a root height of 1920
	 * animates 1920 to 0 over 300 ms.
	 */
	private void slideVertically(final boolean won) {
		final int toConvert = getActivityRoot().getHeight();
		int translationToZero = 0;
		float from = 0;
		float to = 0;
		if (won) {
			from = toConvert;
		} else {
			translationToZero = toConvert;
			to = translationToZero;
		}

		final ContentFrameLayout frame = getDisplayView();
		frame.setBackgroundDrawable(activity.getBlurredBackground());
		// Touch stays disabled until onSlideFinished re-enables it.
		setTouchDisabled2(true);
		if (!won) {
			// Only exits use a hardware layer and skip invalidation; onSlideFinished undoes both.
			frame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			frame.setSkipInvalidate(true);
		}
		frame.setTranslationY(from);
		frame.animate().setDuration(300).translationY(to).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				onSlideFinished(frame, won);
			}
		});
	}

	/**
	 * Mirrors slideVertically along the x axis, using the root width, so entry comes from the
	 * right.
	 */
	private void slideHorizontally(final boolean won) {
		final int toConvert = getActivityRoot().getWidth();
		int translationToZero = 0;
		float from = 0;
		float to = 0;
		if (won) {
			from = toConvert;
		} else {
			translationToZero = toConvert;
			to = translationToZero;
		}

		final ContentFrameLayout frame = getDisplayView();
		frame.setBackgroundDrawable(activity.getBlurredBackground());
		setTouchDisabled2(true);
		if (!won) {
			frame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			frame.setSkipInvalidate(true);
		}
		frame.setTranslationX(from);
		frame.animate().setDuration(300).translationX(to).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				onSlideFinished(frame, won);
			}
		});
	}
	
	/**
	 * Restores touch and layer settings and drops the blurred background, then dismisses through
	 * the parent and this screen with flags that depend on the direction.
	 */
	private void onSlideFinished(ContentFrameLayout frame, final boolean won) {
		setTouchDisabled2(false);
		if (!won) {
			frame.setSkipInvalidate(false);
			frame.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		frame.setBackgroundDrawable(null);

		parent.dismissChild(true, !won);
		dismissChild(false, won);
	}

	private class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The action bar separator is shown once content has scrolled under the bar.
			boolean isScrolled = false;
			final View firstChild = view.getChildAt(0);
			if (firstChild != null) {
				// Scroll code generico che conta le righe se è una GRIDVIEW...
				int firstPos;
				final int actionBarHeight = UiUtils.getActionBarHeight();
				final int elementAltezza = firstChild.getHeight();
				// eccesso is how far the first child's top lies above the bar's bottom edge; it is
				// positive once the child has moved under the bar.
				final int eccesso = actionBarHeight - firstChild.getTop();
				if (view instanceof GridView) {
					final GridView gv = (GridView) view;
					final int numCol = gv.getNumColumns();
					final int numRighe = gv.getFirstVisiblePosition() / numCol;
					// For example, with 3 columns, first position 7 and a row height of 200, there
					// are 2 rows above, so the offset is eccesso + 400.
					firstPos = eccesso + numRighe * elementAltezza;
				} else {
					// Assumes all rows share the first row's height. At rest, the top equals bar
					// height + spacing, so eccesso is -spacing, the result is negative, and no
					// separator is shown.
					firstPos = eccesso + view.getFirstVisiblePosition() * elementAltezza;
				}
				if (firstPos > 0) {
					isScrolled = true;
				}
				// Set on every scroll callback that has a child, even when the value has not
				// changed.
				getActionBarContainer().setSeparatorVisible(isScrolled, true);
			}
		}
	}
}

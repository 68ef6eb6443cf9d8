/*
 * Lets the user pick media to import, either whole buckets from three paged grids or single files
 * inside one open bucket. onBuild wires the listeners, and the first onShow runs setUpAdapters.
 * That call restores state from the retained RetainedState fragment or queues a bucket load on
 * taskQueue, whose callback fills the grids through populateGroups. A short tap opens a bucket as
 * a cursor-backed list through showBucketFiles, a long press selects the whole bucket, and back
 * returns to the grids. Whole-bucket picks (pageStates) and single-file picks (selectedItems) are
 * summed by countSelected for the title and the import button, and onSaveState passes both to
 * RetainedState across configuration changes.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsListView.RecyclerListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Checkable;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.Toast;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.BucketAdapter;
import it.ixnenex.kyms.adapter.DocumentAdapter;
import it.ixnenex.kyms.adapter.PhotoAdapter;
import it.ixnenex.kyms.adapter.VideoAdapter2;
import it.ixnenex.kyms.data.MediaBucket;
import it.ixnenex.kyms.task.MediaScanTask;
import it.ixnenex.kyms.ui.CheckMessageDialog;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.ui.SkipInvalidatable;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.UiUtils;

public class FilePicker extends Screen {
	/**
	 * One adapter per page, indexes 0 to 2. A null adapters[0] tells onShow that setUpAdapters has
	 * not yet run.
	 */
	private final BucketAdapter[] adapters = new BucketAdapter[3];
	/**
	 * Set by populateGroups; onVisibilityChanged reveals the pager only once groups exist.
	 */
	private boolean loaded = false;
	/**
	 * Whole-bucket selections per page, keyed by bucketId. The same objects are held by the
	 * adapters and by RetainedState.
	 */
	private SelectionArray[] pageStates;
	private MediaBucket selectedGroup;
	/**
	 * Files picked one by one, keyed by the list adapter's item id.
	 */
	private LongSparseArray<SelectedItem> selectedItems;
	private long collectionId;
	private String title;
	private Toast toast;
	private RetainedState retainedState;
	private CursorAdapter cursorAdapter;
	private FilePickerState layout;

	/**
	 * Runs when a grid or list cell is recycled. The pooled load tagged on the cell is cancelled
	 * only if it still points at this view, since a recycled target may already serve another
	 * cell. The tag is checked and cleared under the target's lock, and dispose runs only when
	 * remove actually took the target out of taskQueue.
	 */
	private final RecyclerListener recyclerListener = new RecyclerListener() {
		@Override
		public void onMovedToScrapHeap(final View view) {
			final PooledObject target = (PooledObject) view.getTag(R.id.kyms_message);

			if (target != null) {
				boolean remove = false;

				synchronized (target) {
					if (target.target == view) {
						target.cancelSignal.cancel();
						remove = taskQueue.remove(target);
					}

					view.setTag(R.id.kyms_message, null);
				}

				if (remove) {
					// Recycles it only if it was still in the queue
					target.dispose();
				}

				view.setTag(R.id.kyms_message, null);
			}
		}
	};

	/**
	 * A tap on a bucket that is selected as a whole unselects it; a tap on any other bucket opens
	 * its file list. Taps are ignored while a bucket is open or the screen is finishing.
	 */
	private final OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			if (selectedGroup != null || isFinishing()) {
				return;
			}

			final BucketAdapter adapter = (BucketAdapter) parent.getAdapter();
			final MediaBucket item = adapter.getItemAt(position);
			final SparseArray<MediaBucket> selections = adapter.getSelections();

			if (selections.get(item.bucketId) != null) {
				((Checkable) view).setChecked(false);
				selections.remove(item.bucketId);
				updateTitle();
			} else {
				// Pending grid loads are dropped before the file list replaces the grids.
				disposeQueuedTasks();
				selectedGroup = item;
				showBucketFiles();
			}
		}
	};

	/**
	 * A long press toggles whole-bucket selection. Selecting a bucket also removes any single
	 * files already picked from the same bucket and media kind, so countSelected does not count
	 * them twice. For example, a bucket with itemCount 10 and 2 files picked inside it counts 10,
	 * not 12.
	 */
	private final OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			final BucketAdapter adapter = (BucketAdapter) parent.getAdapter();
			final MediaBucket item = adapter.getItemAt(position);
			final SparseArray<MediaBucket> selections = adapter.getSelections();
			final Checkable checkable = (Checkable) view;

			checkable.toggle();

			final boolean checked = checkable.isChecked();
			final boolean existed = selections.get(item.bucketId) != null;

			if (checked && !existed) {
				selections.put(item.bucketId, item);

				// After removeAt, i and l both step back, so the element that shifted into slot i
				// is checked next and the bound stays valid.
				for (int i = 0, l = selectedItems.size(); i < l; ++i) {
					final SelectedItem item2 = selectedItems.valueAt(i);

					if (item2.mediaKind == item.mediaType && item.bucketId == item2.bucketId) {
						selectedItems.removeAt(i);
						--i;
						--l;
					}
				}
			} else if (!checked && existed) {
				selections.remove(item.bucketId);
			}

			updateTitle();
			return true;
		}
	};

	private final OnItemClickListener cursorItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Rows are keyed by the adapter item id. Column 1 of the cursor (the file path) is
			// stored as name.
			if (selectedGroup == null || cursorAdapter == null) {
				return;
			}

			// The cursor is moved to the tapped row so that column 1 is read from that row.
			final Cursor cursor = cursorAdapter.getCursor();
			cursor.moveToPosition(position);

			final Checkable checkable = (Checkable) view;
			checkable.toggle();

			final boolean checked = checkable.isChecked();
			final boolean existed = selectedItems.get(id) != null;

			// A file is added or removed only when the new check state and the map disagree, so a
			// repeated toggle cannot create duplicates.
			if (checked && !existed) {
				final SelectedItem item = new SelectedItem();
				item.id = id;
				item.bucketId = selectedGroup.bucketId;
				item.mediaKind = selectedGroup.mediaType;
				item.name = cursor.getString(1);
				selectedItems.put(id, item);
			} else if (!checked && existed) {
				selectedItems.remove(id);
			}

			updateTitle();
		}
	};

	@Override
	public void onBuild(final Bundle args, final Bundle state) {
		// The target collection id comes from the launch arguments and is passed on to the import
		// task.
		collectionId = args.getLong("dataCollectionId");
		layout = new FilePickerState(this);
		layout.buildViews();

		// All three grids share the same recycler, tap and long-press listeners, which tell the
		// pages apart through parent.getAdapter().
		for (final GridView grid : layout.gridViews) {
			grid.setRecyclerListener(recyclerListener);
			grid.setOnItemClickListener(itemClickListener);
			grid.setOnItemLongClickListener(itemLongClickListener);
		}

		layout.cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (getDialog() == null) {
					// Ensures no confirmation dialog is pending
					finish(true);
				}
			}
		});

		layout.importButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (getDialog() != null || isFinishing()) {
					// Ensures no confirmation dialog is pending and the screen is not finishing
					return;
				}

				final int total = countSelected();
				// The confirmation text uses the combined count of files and whole buckets. Its
				// checkbox choice is passed to the import task as the delete-after-import flag.
				final CheckMessageDialog dialog = new CheckMessageDialog(activity,
						resources.getQuantityString(R.plurals.filepicker_import_confirm, total, total),
						R.string.delete_files_after_import);

				dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int which) {
						// The task is shown under the tag "FilePickerImportTask", which onStop
						// looks up so the screen does not close while an import runs.
						MediaScanTask.create(activity, collectionId, pageStates, selectedItems, dialog
								.isChecked()).show(activity.getFragmentManager(), "FilePickerImportTask");
					}
				});

				dialog.setNegativeButton(R.string.CANCEL, null);
				setDialog(dialog);
				dialog.show();
			}
		});
	}

	@Override
	public void onShow() {
		super.onShow();
		title = resources.getString(R.string.title_file_picker);

		getToolbar().setTitle(title);
		getToolbar().setNavigationIconRes(R.drawable.ic_expand_more_big_white_24dp);

		// On the first show the pager stays hidden until groups load. Later shows only refresh the
		// title, because the adapters and selections persist.
		if (adapters[0] == null) {
			layout.pager.setVisibility(View.GONE);
			setUpAdapters();
		} else {
			updateTitle();
		}
	}

	private void setUpAdapters() {
		final FragmentManager manager = activity.getFragmentManager();
		// The retained fragment is found by tag. A newly created one has all fields null, which is
		// why each field is null-checked below.
		retainedState = (RetainedState) manager.findFragmentByTag("retainedState");

		if (retainedState == null) {
			retainedState = new RetainedState();
			manager.beginTransaction().add(retainedState, "retainedState").commit();
		}

		pageStates = retainedState.pageStates;

		if (pageStates == null) {
			pageStates = new SelectionArray[3];

			for (int i = 0; i < 3; ++i) {
				pageStates[i] = new SelectionArray();
			}
		}

		selectedItems = retainedState.selectedItems;

		if (selectedItems == null) {
			selectedItems = new LongSparseArray<SelectedItem>();
		}

		for (int i = 0; i < 3; ++i) {
			adapters[i] = new BucketAdapter(activity, taskQueue, i, pageStates[i]);
			layout.gridViews[i].setAdapter(adapters[i]);
		}

		// Groups kept from before a configuration change are shown again without a reload, and a
		// bucket that was open is reopened.
		if (retainedState.groups != null) {
			populateGroups(retainedState.groups);

			if (retainedState.selectedGroup != null) {
				selectedGroup = retainedState.selectedGroup;
				showBucketFiles();
			}
		} else {
			// With nothing retained, a kind 1 request goes to the worker, and its callback
			// receives one MediaBucket array per page.
			final PooledObject target = PooledObject.obtain();
			target.kind = 1;
			target.callback = new PooledObject.Callback() {
				@Override
				public void accept(final PooledObject result) {
					populateGroups((MediaBucket[][]) result.source);
				}
			};

			taskQueue.offer(target);
		}

		updateTitle();
	}

	/**
	 * Each page shows either its grid or its empty view, depending on whether it has any buckets.
	 * Comparing with retainedState.groups tells restored groups from a fresh load. Restored groups
	 * show the pager without animation. Fresh groups are stored and animated in only while the
	 * screen is visible; otherwise onVisibilityChanged does it later, guided by loaded.
	 */
	private void populateGroups(final MediaBucket[][] groups) {
		loaded = true;

		for (int i = 0; i < 3; ++i) {
			if (groups[i].length > 0) {
				layout.gridViews[i].setVisibility(View.VISIBLE);
				layout.emptyViews[i].setVisibility(View.GONE);
				layout.gridViews[i].requestLayout();
			} else {
				layout.gridViews[i].setVisibility(View.GONE);
				layout.emptyViews[i].setVisibility(View.VISIBLE);
			}

			adapters[i].setItems(groups[i]);
		}

		if (retainedState.groups == groups) {
			animateProgress(false);
		} else {
			retainedState.groups = groups;

			if (!isHidden()) {
				animateProgress(true);
			}
		}
	}

	@Override
	public void onVisibilityChanged(final boolean returned, final boolean animated) {
		// The pager is revealed here if groups loaded while the screen was hidden. The hint toast
		// is kept so onBeforeFinish can cancel it.
		if (animated) {
			if (loaded && layout.pager.getVisibility() != View.VISIBLE) {
				animateProgress(true);
			}

			toast = Toast.makeText(activity, resources.getString(R.string.filepicker_longpress_hint), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void animateProgress(final boolean forward) {
		// Swaps the progress bar for the pager; forward selects the animated transition.
		UiUtils.setVisibility(layout.pager, View.VISIBLE, forward, false, disableTouch, enableTouch);
		UiUtils.setVisibility(layout.progressBar, View.GONE, forward);
	}

	private void showBucketFiles() {
		// Switches the layout to list mode for the bucket's media type. The new cursor adapter
		// receives selectedItems.
		layout.setListMode(selectedGroup.mediaType);

		// mediaType 0, 1 and 2 each pick their own adapter. Only DocumentAdapter is built without
		// the task queue.
		switch (selectedGroup.mediaType) {
			case 0:
				cursorAdapter = new PhotoAdapter(activity, selectedGroup, selectedItems, taskQueue);
				break;
			case 1:
				cursorAdapter = new VideoAdapter2(activity, selectedGroup, selectedItems, taskQueue);
				break;
			case 2:
				cursorAdapter = new DocumentAdapter(activity, selectedGroup, selectedItems);
				break;
		}

		layout.listView.setAdapter(cursorAdapter);
		layout.listView.setOnScrollListener(new ListScrollListener());
		layout.listView.setRecyclerListener(recyclerListener);
		layout.listView.setOnItemClickListener(cursorItemClickListener);
		getToolbar().setNavigationIconRes(R.drawable.ic_chevron_left_big_white_24dp);

		// A cursor handed over through onSaveState is reused without reloading, and the grids are
		// hidden at once. The adapter now owns the cursor, so the field is cleared.
		if (retainedState.cursor != null) {
			layout.contentLayout.setVisibility(View.GONE);
			cursorAdapter.changeCursor(retainedState.cursor);
			retainedState.cursor = null;
		} else {
			// Touch and invalidation are suspended while the grids animate out.
			UiUtils.setVisibility(layout.contentLayout, View.GONE, true, true, new Runnable() {
				public void run() {
					setTouchDisabled2(true);
					layout.contentLayout.setSkipInvalidate(true);
				}
			}, new Runnable() {
				public void run() {
					setTouchDisabled2(false);
					layout.contentLayout.setSkipInvalidate(false);
				}
			});

			UiUtils.setVisibility(layout.progressBar, View.VISIBLE, true);
			layout.listView.setVisibility(View.GONE);
			// The adapter is captured so a late result can be recognised as stale.
			final CursorAdapter requestAdapter = cursorAdapter;
			final PooledObject target = PooledObject.obtain();
			target.kind = 3;
			target.tag = selectedGroup;
			target.callback = new PooledObject.Callback() {
				@Override
				public void accept(final PooledObject result) {
					final Cursor cursor = (Cursor) result.source;

					// The bucket may have been closed, or another opened, before the load finished.
					// The cursor then has no owner and must be closed here.
					if (requestAdapter != null && cursorAdapter == requestAdapter) {
						cursorAdapter.changeCursor(cursor);
						UiUtils.setVisibility(layout.progressBar, View.GONE, true);
						UiUtils.setVisibility(layout.listView, View.VISIBLE, true);
					} else {
						cursor.close();
					}
				}
			};

			taskQueue.offer(target);
		}
	}

	/**
	 * Drops the queued thumbnail loads of the list being left; onBackPressed2 rebinds the bucket
	 * grids afterwards so their thumbnails are asked for again.
	 */
	private void disposeQueuedTasks() {
		PooledObject target;

		while ((target = taskQueue.poll()) != null) {
			target.dispose();
		}
	}

	/**
	 * Adds the single-file picks to the itemCount of each whole-bucket pick on all three pages.
	 * For example, 3 files plus buckets of 10 and 4 give 17.
	 */
	private int countSelected() {
		int total = selectedItems.size();

		for (final BucketAdapter adapter : adapters) {
			final SparseArray<MediaBucket> states = adapter.getSelections();

			for (int i = 0, l = states.size(); i < l; ++i) {
				total += states.valueAt(i).itemCount;
			}
		}
		return total;
	}

	private void updateTitle() {
		final int total = countSelected();

		// With a total of 17 the title reads "title (17)" and import is enabled. With 0 the suffix
		// goes and import is disabled.
		if (total > 0) {
			layout.importButton.setEnabled(true);
			getToolbar().setTitle(title + " (" + String.valueOf(total) + ")");
		} else {
			layout.importButton.setEnabled(false);
			getToolbar().setTitle(title);
		}
	}

	@Override
	protected boolean onBackPressed2() {
		// Back is consumed without effect while the confirmation dialog is showing.
		if (getDialog() != null) {
			// Ensures no confirmation dialog is pending
			return true;
		}

		if (selectedGroup != null) {
			// Queued list loads are dropped, and the grids are rebound so their items are
			// requested again.
			disposeQueuedTasks();

			for (final BucketAdapter adapter : adapters) {
				adapter.notifyDataSetChanged();
			}

			// False when this bucket was reopened from retained state; in that case
			// contentLayout's invalidation is not suspended during the animation.
			final boolean movedToTop = retainedState.selectedGroup != selectedGroup;

			UiUtils.setVisibility(layout.contentLayout, View.VISIBLE, true, movedToTop, new Runnable() {
				public void run() {
					setTouchDisabled2(true);

					if (movedToTop) {
						layout.contentLayout.setSkipInvalidate(true);
					}
				}
			}, new Runnable() {
				public void run() {
					setTouchDisabled2(false);

					if (movedToTop) {
						layout.contentLayout.setSkipInvalidate(false);
					}
				}
			});

			// The view and adapter are captured because the fields are cleared below, before the
			// fade-out ends. The cursor is released and the view removed only after the animation.
			final AbsListView listView = layout.listView;
			final CursorAdapter lastAdapter = cursorAdapter;

			UiUtils.setVisibility(listView, View.GONE, true, true, new Runnable() {
				public void run() {
					setTouchDisabled2(true);
					((SkipInvalidatable) listView).setSkipInvalidate(true);
				}
			}, new Runnable() {
				public void run() {
					setTouchDisabled2(false);
					((SkipInvalidatable) listView).setSkipInvalidate(false);

					if (lastAdapter != null) {
						lastAdapter.changeCursor(null);
					}

					contentFrame.removeView(listView);
				}
			});

			UiUtils.setVisibility(layout.progressBar, View.GONE, true);
			getToolbar().setNavigationIconRes(R.drawable.ic_expand_more_big_white_24dp);
			getToolbar().setSeparatorVisible(false, true);
			layout.listView = null;
			cursorAdapter = null;
			retainedState.selectedGroup = null;
			selectedGroup = null;
		} else {
			finish(true);
		}

		// Always returns true: back either closes the open bucket or finishes the screen.
		return true;
	}

	@Override
	public boolean shouldSaveState() {
		// State is saved only when the activity is recreated for a configuration change.
		return activity.isChangingConfigurations();
	}

	@Override
	protected void onConfigurationChanged2(final Configuration config) {
		final FilePickerState layout = this.layout;
		layout.onConfigurationChanged(config);
	}

	@Override
	protected String getStateName() {
		return "FilePickerState";
	}

	@Override
	protected void onSaveState(final Bundle outState) {
		// During a configuration change, state goes to the retained fragment. swapCursor detaches
		// the cursor without closing it, so the next instance can reuse it. In any other case the
		// fragment is removed so stale state is not restored.
		if (!isFinishing()) {
			if (activity.isChangingConfigurations()) {
				retainedState.pageStates = pageStates;
				retainedState.selectedItems = selectedItems;
				retainedState.selectedGroup = selectedGroup;

				if (cursorAdapter != null) {
					retainedState.cursor = cursorAdapter.swapCursor(null);
				}
			} else {
				activity.getFragmentManager().beginTransaction().remove(retainedState).commit();
			}
		}
	}

	@Override
	protected void onBeforeFinish() {
		if (toast != null) {
			toast.cancel();
		}

		contentFrame.animate().cancel();

		// The retained fragment is dropped unless the activity is only being recreated.
		if (!activity.isChangingConfigurations()) {
			activity.getFragmentManager().beginTransaction().remove(retainedState).commit();
		}
	}

	@Override
	protected void onDetach() {
		if (cursorAdapter != null) {
			// changeCursor closes the current cursor. After onSaveState has swapped it out,
			// nothing is left here to close, so the retained cursor survives.
			cursorAdapter.changeCursor(null);
		}
	}

	@Override
	protected void onStop() {
		final boolean changingConfig = activity.isChangingConfigurations();
		final boolean children = activity.getFragmentManager().findFragmentByTag("FilePickerImportTask") != null;

		// Leaving the activity closes the picker without animation, except during recreation or
		// while the import task fragment exists.
		if (!changingConfig && !children) {
			finish(false);
		}
	}

	@Override
	public TaskWorker createWorker() {
		// The worker consumes this screen's taskQueue using the application's content resolver.
		return new MediaLoader(activity.getApplicationContext().getContentResolver(), taskQueue);
	}

	@Override
	public boolean usesWorkers() {
		return true;
	}

	@Override
	public void onShowStart(final boolean show) {
		// Slides the frame by the root height. Showing moves it from oh to 0, for example 1920 to
		// 0, and hiding from 0 to oh.
		final int oh = getActivityRoot().getHeight();
		final float start;
		final float end;

		if (show) {
			start = oh;
			end = 0.0F;
		} else {
			start = 0.0F;
			end = oh;
		}

		final ContentFrameLayout frame = getDisplayView();
		frame.setBackgroundDrawable(activity.getPlainBackground());
		// A hardware layer, blocked touch and skipped invalidation last for the 300 ms slide and
		// are undone in onAnimationEnd.
		frame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setTouchDisabled2(true);
		frame.setSkipInvalidate(true);
		frame.setTranslationY(start);

		frame.animate().setDuration(300L).translationY(end).setListener(
				new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animator) {
						setTouchDisabled2(false);
						frame.setSkipInvalidate(false);
						frame.setLayerType(View.LAYER_TYPE_NONE, null);
						frame.setBackgroundDrawable(null);
						// When the slide ends, the parent and this screen are each told to dismiss
						// their child; the show flag decides which side is affected.
						parent.dismissChild(true, !show);
						dismissChild(false, show);
					}
				});
	}

	@Override
	public boolean showsToolbar() {
		return true;
	}

	@Override
	public boolean hasOwnToolbar() {
		return true;
	}

	/**
	 * Estimates the scroll offset to decide whether the toolbar separator shows. The offset is the
	 * action-bar height, minus the first child's top, plus the rows above it times the child
	 * height. For example, a 3-column grid at position 7 with child height 200, top -50 and insets
	 * 56 gives y = 50 + 56 + 2 × 200 = 506.
	 */
	private class ListScrollListener implements OnScrollListener {
		@Override
		public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
				final int totalItemCount) {
			final View child = view.getChildAt(0);

			if (child == null) {
				return;
			}

			final int insets = UiUtils.getActionBarHeight();
			final int ch = child.getHeight();
			int y = -child.getTop() + insets;

			if (view instanceof GridView) {
				y += (view.getFirstVisiblePosition() / ((GridView) view).getNumColumns()) * ch;
			} else {
				y += view.getFirstVisiblePosition() * ch;
			}

			getToolbar().setSeparatorVisible(y > 0, true);
		}

		@Override
		public void onScrollStateChanged(final AbsListView view, final int scrollState) {
		}
	}

	/**
	 * One file picked on its own. bucketId and mediaKind let a later whole-bucket selection remove
	 * it.
	 */
	public static class SelectedItem {
		public long id;
		public int bucketId;
		public int mediaKind;
		public String name;
	}

	/**
	 * setRetainInstance keeps this instance across activity recreation. Its fields carry state
	 * from onSaveState to the next setUpAdapters.
	 */
	public static class RetainedState extends Fragment {
		public LongSparseArray<SelectedItem> selectedItems;
		public SelectionArray[] pageStates;
		/**
		 * The loaded buckets per page. When present, setUpAdapters skips the reload.
		 */
		public MediaBucket[][] groups;
		public MediaBucket selectedGroup;
		/**
		 * Holds the list cursor only from onSaveState until the next showBucketFiles takes it
		 * over.
		 */
		public Cursor cursor;

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
	}

	/**
	 * Names a concrete type so that an array of per-page selection maps can be created, which is
	 * not allowed for a generic SparseArray.
	 */
	public static class SelectionArray extends SparseArray<MediaBucket> {
	}
}

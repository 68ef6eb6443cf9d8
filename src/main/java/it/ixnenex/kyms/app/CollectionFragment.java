/*
 * Shows one collection's media in three paged grids, index 0 for images, 1 for videos and 2 for
 * documents, filled from CollectionStore. Store callbacks arrive through the DataListener methods
 * and are turned into handler messages, so the grids change only on the handler's thread and only
 * while the screen is resumed. Selection mode collects item ids in one checkedIds map shared by
 * all three adapters; that map drives share, export, move/copy and delete, which run as store
 * batches whose progress appears in a dialog. The call order is: onBuild creates the views,
 * adapters and store listener; onResumed attaches the adapters and loads data; onPauseView saves
 * scroll state for onSaveState. Opening an image first animates a cover from the thumbnail to the
 * full-screen rect, then pushes the gallery.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.ShareActionProvider;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.BaseGridAdapter;
import it.ixnenex.kyms.adapter.FilePickerAdapter;
import it.ixnenex.kyms.adapter.IconListAdapter;
import it.ixnenex.kyms.adapter.ImportAdapter;
import it.ixnenex.kyms.adapter.VideoAdapter;
import it.ixnenex.kyms.data.BitmapCache;
import it.ixnenex.kyms.data.CollectionCopyOperation;
import it.ixnenex.kyms.data.CollectionDeleteOperation;
import it.ixnenex.kyms.data.CollectionMoveOperation;
import it.ixnenex.kyms.data.CollectionOperation;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DataListener;
import it.ixnenex.kyms.data.DecryptOperation;
import it.ixnenex.kyms.data.DocumentItem;
import it.ixnenex.kyms.data.FileProvider;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.ImageItem;
import it.ixnenex.kyms.data.ImportStatus;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.MediaType;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.data.VideoItem;
import it.ixnenex.kyms.gallery.ui.GLRootView;
import it.ixnenex.kyms.ui.ExportProgressDialog;
import it.ixnenex.kyms.ui.InputDialog;
import it.ixnenex.kyms.ui.ProgressDialog;
import it.ixnenex.kyms.ui.SimpleDialog;
import it.ixnenex.kyms.ui.ThumbListener;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.CaptureHelper;
import it.ixnenex.kyms.util.ParcelableLongSparseIntArray;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as the toolbar's SelectionListener, receiving onMenuItemSelected and onSelectionEnd, and as
 * the store's DataListener.
 */
public class CollectionFragment extends Screen implements ActionBarContainer.SelectionListener, DataListener {

	/**
	 * Id of the shown collection: loaded items from other albums are filtered out by it, and it is
	 * the source collection of every batch started here.
	 */
	protected long collectionId;
	/**
	 * File to reveal after loading; when greater than 0, populateGrids switches to that file's
	 * page and scrolls its grid to the file's index.
	 */
	private long hintFileId;
	private String collectionTitle;

	/**
	 * Gives access to the pager, the three grids, their empty labels, the add button and its
	 * layout, and the progress bar.
	 */
	private CollectionFragment2 viewHolder;

	/**
	 * Indexed like viewHolder.grids, the pager pages and the groups list from getFilesByType: 0
	 * images, 1 videos, 2 documents.
	 */
	private BaseGridAdapter[] adapters;
	/**
	 * Set by populateGrids and cleared when a load or removal event arrives while paused, or on
	 * dismiss; add, move and change events are dropped while it is false, and onResumed reloads
	 * everything instead.
	 */
	private boolean dataLoaded;
	/**
	 * Per-grid scroll states taken in onPauseView or read from the saved bundle;
	 * applyPendingGridState uses them once and then sets this to null.
	 */
	private Parcelable[] savedGridStates;

	/**
	 * Initial pager page from the arguments, 0 when absent.
	 */
	private int pageIndex;
	/**
	 * Photo-grid position returned by the gallery; -1 means none, and restoreGridState applies it
	 * once.
	 */
	private int pendingSelection = -1;

    /**
     * If true, this grid uses as selection mode for exporting media
     */
	private boolean editMode;

	/**
	 * Maps each checked item id to its grid position. The same instance is handed to all three
	 * adapters in onBuild, so it is cleared in place rather than replaced.
	 */
	private ParcelableLongSparseIntArray checkedIds;
	/**
	 * Set when a batch starts and cleared when it finishes or is cancelled; while set, toolbar
	 * actions and new exports are refused. It is saved with the state so onResumed can close out a
	 * batch that ended while the screen was away.
	 */
	private boolean operationInProgress;
	/**
	 * Either a ProgressDialog or an ExportProgressDialog, created on demand by
	 * showPendingOperation and dropped when the batch ends.
	 */
	private AlertDialog progressDialog;
	/**
	 * Capture target path, kept here only so it survives onSaveState and onBuild.
	 */
	private File requestedCaptureFile;
	/**
	 * Created on the first photo or video request and reused afterwards; activity results reach it
	 * through onActivityResult.
	 */
	private CaptureImportHandler captureHelper;
	/**
	 * Content URIs built for the share in progress.
	 */
	private ArrayList<Uri> shareUris;
	/**
	 * Summary of the last share (item count, total size, mime types), used only in a log line.
	 */
	private String pendingPackage;
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * created the fragment. Codes: 0 data reset, 1 items loaded, 2 item changed, 3 item added at a
	 * position, 4 item removed, 5 item removed at a position, 6 batch finished, 7 batch progress,
	 * 8 hide the GL cover, 9 fake pager drag.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Try to hide the transition view even if not resumed
			if (msg.what == 8) {
				// The gallery's root may already be gone when the message runs.
				if (getGlRoot() != null)
					getGlRoot().hideCover();
				return;
			} else if (!isResumed()) {
				// Load and removal events lost while paused make the data stale, so onResumed
				// rebuilds from the store. Every other code is dropped.
				if (msg.what == 1 || msg.what == 4)
					dataLoaded = false;
				return;
			}

			switch (msg.what) {
			case 0:
				// Full rebuild from the store; true animates the swap from progress bar to pager.
				populateGrids(CollectionStore.getInstance().getFilesByType(collectionId), true);
				break;
			case 1:
				handleLoadedData((List<MediaItem>) msg.obj);
				break;
			case 2:
				onFileChanged((MediaItem) msg.obj);
				break;
			case 4:
				onFileDeleted((MediaItem) msg.obj);
				break;
			case 6:
				onOperationFinished((CollectionOperation) msg.obj);
				break;
			case 7:
				showPendingOperation();
				break;
			case 5:
				onFileUpdated((MediaItem) msg.obj, msg.arg1);
				break;
			case 3:
				onFileMoved((MediaItem) msg.obj, msg.arg1);
				break;
			case 9:
				// Moves the pager 300 pixels through a fake drag.
				viewHolder.pager.beginFakeDrag();
				viewHolder.pager.fakeDragBy(300.0F);
				break;
			}
		}
	};

	private final DynamicGridView.DragDropListener dragDropListener = new DynamicGridView.DragDropListener() {

		@Override
		public void onDragStarted(DynamicGridView view, int position) {
			// Paging is off during a drag so horizontal moves reorder cells instead of switching
			// pages.
			viewHolder.pager.setPagingEnabled(false);
		}

		@Override
		public void onDragDropped(DynamicGridView view, int oldPosition, int newPosition) {
			viewHolder.pager.setPagingEnabled(true);
			if (oldPosition != newPosition) {
				// After the grid's reorder the item sits at newPosition, so it is read there and
				// the store gets both slots; dragging from 2 to 5 reports moveFile(item, 2, 5).
				MediaItem item = (MediaItem) view.getItemAtPosition(newPosition);
				if (item != null)
					CollectionStore.getInstance().moveFile(item, oldPosition, newPosition);
			}
		}
	};

	/**
	 * When a thumbnail view goes to the scrap heap, a load still bound to that view is cancelled
	 * and pulled from taskQueue, so a recycled view never receives an old image.
	 */
	private final AbsListView.RecyclerListener recyclerListener = new AbsListView.RecyclerListener() {

		@Override
		public void onMovedToScrapHeap(View view) {
			PooledObject po = (PooledObject) view.getTag(R.id.kyms_message);
			if (po == null)
				return;
			boolean cancelled = false;
			// Locks the pooled object so its target cannot be rebound by another thread between
			// the check and the cancel.
			synchronized (po) {
				MediaItem target = (MediaItem) po.tag;
				// Only cancels when the pooled object still points at this view; if it was rebound
				// to another view, that view's load is left alone.
				if (po.target == view) {
					po.cancelSignal.cancel();
					cancelled = taskQueue.remove(po);
				}
			}

			// Disposed here only when it was still waiting in the queue.
			if (cancelled)
				po.dispose();
			// Forget the PooledObject
			view.setTag(R.id.kyms_message, null);
		}
	};

	/**
	 * Handles the thumbnail button that VideoAdapter and FilePickerAdapter receive. The clicked
	 * view's parent is the thumbnail, and the menu it opens offers a single Rename entry.
	 */
	private final View.OnClickListener addMediaClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ThumbListener thumb = (ThumbListener) v.getParent();
			final MediaItem item = thumb.getKFile();
			// Ignored while another dialog is up or when the thumbnail has no item bound.
			if (getDialog() != null || item == null)
				return;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			IconListAdapter adapter = new IconListAdapter(activity,
					Arrays.asList(new IconListAdapter.IconItem(activity.getText(R.string.RENAME).toString(), R.drawable.ic_edit_grey600_24dp)));

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dismissDialog();

					InputDialog inputDialog = new InputDialog(activity, R.string.RENAME);
					inputDialog.setCallback(new InputDialog.InputCallback() {

						@Override
						public int validate(CharSequence input) {
							// A non-zero return is the error text's resource id; 0 accepts the
							// input.
							return input.length() == 0 ? R.string.input_hack_empty : 0;
						}

						@Override
						public void onConfirm(CharSequence text) {
							// Input is trimmed, so whitespace-only text passes validate but
							// renames nothing.
							String newName = text.toString().trim();
							if (newName.length() > 0) {
								// The rename runs asynchronously; the thumbnail title changes at
								// once rather than waiting for a store event.
								CollectionStore.getInstance().renameFileAsync(item, newName);
								// Update thumb name on view
								thumb.setTitle(newName);
							}
						}
					});
					// The dialog opens with the current name filled in.
					inputDialog.setInputText(item.name);
					showDialog(inputDialog);
					inputDialog.show();
				}
			});

			AlertDialog dlg = builder.create();
			showDialog(dlg);
			dlg.show();
		}
	};

	/**
	 * Keeps editMode in step with the grids. Entering edit mode from a grid, such as after a long
	 * press, also puts the toolbar into selection via setSelectionMode(false).
	 */
	private final DynamicGridView.EditModeListener editModeListener = new DynamicGridView.EditModeListener() {
		@Override
		public void onEditModeChanged(DynamicGridView view, boolean editing) {
			if (editMode != editing) {
				editMode = editing;
				if (editing)
					setSelectionMode(false);
			}
		}
	};

	/**
	 * In edit mode a tap toggles selection. Otherwise a failed import offers a retry, images and
	 * videos open their viewers, and any other type is opened as a document.
	 */
	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
			MediaItem item = (MediaItem) list.getItemAtPosition(pos);
			if (editMode) {
				toggleItemSelection(item, view, id, pos);
			} else {
				if (item.state == ImportStatus.ERROR) {
					final ThumbListener thumb = (ThumbListener) view;
					showRetryDialog(thumb, item);
				} else if (item.type == MediaType.IMAGE) {
					openImage((ImageItem) item, view, pos);
				} else if (item.type == MediaType.VIDEO) {
					openVideo((VideoItem) item, view, pos);
				} else {
					openDocument((DocumentItem) item, view, pos);
				}
			}
		}
	};

	/**
	 * Retry clears the thumbnail image, shows it as importing and unchecked, then sets the item's
	 * status back to TOIMPORT_SCREENNAIL through the store.
	 */
	private void showRetryDialog(final ThumbListener thumb, final MediaItem item) {
		SimpleDialog dlg = new SimpleDialog(activity, R.string.MEDIA_ERROR_TITLE, R.string.MEDIA_ERROR_MESSAGE);
		dlg.setPositiveButton(R.string.RETRY, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				thumb.onThumbLoaded(0, null);
				thumb.setImporting(true);
				thumb.setItemSelected(0, false);
				CollectionStore.getInstance().updateStatusAsync(item, ImportStatus.TOIMPORT_SCREENNAIL);
			}
		});
		dlg.setNegativeButton(R.string.CANCEL, null);
		showDialog(dlg);
		dlg.show();
	}

	/**
	 * Long press toggles selection like a tap in edit mode. Returning false leaves the event
	 * unconsumed, so the grid's own long-press handling still runs.
	 */
	private final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> list, View view, int pos, long id) {
			MediaItem item = (MediaItem) list.getItemAtPosition(pos);
			toggleItemSelection(item, view, id, pos);
			return false;
		}
	};

	private final DialogInterface.OnClickListener addMediaMenuListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The sheet reports the chosen entry's menu id in which, not a list index.
			switch (which) {
			case R.id.addmedia_localfiles:
				Bundle args = new Bundle(1);
				args.putLong("dataCollectionId", collectionId);
				// The file picker receives the target collection id under the same key this screen
				// reads in onBuild.
				pushAndKeep(FilePicker.class, args);
				break;
			case R.id.addmedia_takephoto:
				trackCapture("Image");
				openCamera();
				break;
			case R.id.addmedia_recordvideo:
				trackCapture("Video");
				recordVideo();
				break;
			case R.id.addmedia_txtfile:
				showTextFileDialog();
				break;
			}
		}
	};

	/**
	 * Creates an empty text document with the entered name, adds it to this collection, moves the
	 * pager to the document page (2) and opens the editor at once; a null view and position -1
	 * mean no thumbnail is involved.
	 */
	private void showTextFileDialog() {
		InputDialog dlg = new InputDialog(activity, R.string.FILE_NAME);
		dlg.setCallback(new InputDialog.InputCallback() {

			@Override
			public int validate(CharSequence input) {
				return input.length() == 0 ? R.string.input_hack_empty : 0;
			}

			@Override
			public void onConfirm(CharSequence input) {
				String fileName = input.toString().trim();
				if (fileName.length() > 0) {
					// Input is trimmed here too, so a name of only spaces creates nothing.
					DocumentItem docItem = DocumentItem.createDocument(collectionId, fileName);
					CollectionStore.getInstance().addFiles(collectionId, Arrays.asList((MediaItem) docItem));
					viewHolder.pager.setCurrentItem(2, true);
					openDocument(docItem, null, -1);
				}
			}
		});
		showDialog(dlg);
		dlg.show();
	}

	/**
	 * Sends one analytics event in category CaptureMedia, with "Image" or "Video" as the action.
	 */
	private void trackCapture(String label) {
		KymsApp app = (KymsApp) activity.getApplication();
		app.getTracker().send(new HitBuilders.EventBuilder().setCategory("CaptureMedia").setAction(label).build());
	}

	/**
	 * When the user picks a share target, the intent and the collected URIs go to the activity's
	 * startShare, and the list is dropped. Returning false lets the provider go on with its normal
	 * handling.
	 */
	private ShareActionProvider.OnShareTargetSelectedListener shareListener = new ShareActionProvider.OnShareTargetSelectedListener() {
		@Override
		public boolean onShareTargetSelected(ShareActionProvider actionProvider, Intent shareIntent) {
			log("onShareStarting package " + shareIntent.getComponent().getPackageName() + " " + pendingPackage);
			getActivity().startShare(shareIntent, shareUris);
			shareUris = null;
			return false;
		}
	};

	@Override
	public void onBuild(Bundle kArgs, Bundle savedState) {
		collectionId = kArgs.getLong("dataCollectionId");
		collectionTitle = kArgs.getString("dataTitle");
		pageIndex = kArgs.getInt("dataShowPageIdx", 0);
		hintFileId = kArgs.getLong("dataHintKFileId", 0);

		viewHolder = new CollectionFragment2(this);
		viewHolder.initViews();
		viewHolder.pager.setCurrentItem(pageIndex);

		// Selection, scroll and operation flags are restored only when the store already has its
		// collections loaded; otherwise they keep their defaults. The capture path is restored in
		// both cases.
		if (savedState != null) {
			if (CollectionStore.getInstance().getCollections() != null) {
				editMode = savedState.getBoolean("stateIsEditMode");
				operationInProgress = savedState.getBoolean("stateOperationInProgress");
				// Saved grid scroll positions
				savedGridStates = savedState.getParcelableArray("stateFileGrids");
				checkedIds = (ParcelableLongSparseIntArray) savedState.getParcelable("stateCheckedIds");
			}
			// Gets the filename where to save the capture
			String requestedPath = savedState.getString("stateRequestedCaptureFile", null);
			if (requestedPath != null)
				requestedCaptureFile = new File(requestedPath);
		}

		// A fresh empty map when nothing was restored, so adapters and selection code never see
		// null.
		if (checkedIds == null)
			checkedIds = new ParcelableLongSparseIntArray();

		// Created after checkedIds is settled so each adapter gets the same map; they all share
		// taskQueue for thumbnail loads.
		adapters = new BaseGridAdapter[3];
		adapters[0] = new ImportAdapter(activity, taskQueue, checkedIds);
		adapters[1] = new VideoAdapter(activity, taskQueue, checkedIds, addMediaClickListener);
		adapters[2] = new FilePickerAdapter(activity, taskQueue, checkedIds, addMediaClickListener);

		// Attach listeners to grids
		for (final DynamicGridView grid : viewHolder.grids) {
			grid.setRecyclerListener(recyclerListener);
			grid.setOnItemClickListener(itemClickListener);
			grid.setOnDragDropListener(dragDropListener);
			grid.setOnEditModeChangedListener(editModeListener);
			grid.setOnItemLongClickListener(itemLongClickListener);
		}

		viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The add sheet is not offered while selecting.
				if (editMode == false)
					viewHolder.showAddMediaSheet(addMediaMenuListener);
			}
		});

		// Paired with removeListener in onUnfocus and onBeforeFinish.
		CollectionStore.getInstance().addListener(this);
	}

	@Override
	public void onShow() {
		contentFrame.setSkipInvalidate(false);
		getToolbar().setNavigationIconRes(R.drawable.ic_chevron_left_big_white_24dp);
		getToolbar().setTitle(collectionTitle);
		// The normal menu's item puts the screen into selection with nothing checked: actions
		// disabled and a count of 0.
		getToolbar().setMenuListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				setSelectionMode(false);
				setSelectionActionsEnabled(false);
				getToolbar().setSelectionCount(0);
				return true;
			}
		}, R.menu.collection);

		// A restored edit mode is re-entered only if the store has loaded; otherwise it is dropped
		// so the toolbar never selects items it cannot show.
		if (editMode) {
			if (CollectionStore.getInstance().isLoaded()) {
				setSelectionMode(true);
				updateSelectionCount();
			}
			// The data is not ready yet
			else
				editMode = false;
		}
	}

	/**
	 * Puts every grid into edit mode and opens the toolbar's selection menu with this fragment as
	 * listener. With animate true the add button is hidden at once; otherwise it slides down by
	 * the bottom bar height and is hidden when the slide ends.
	 */
	private void setSelectionMode(boolean animate) {
		for (DynamicGridView grid : viewHolder.grids)
			grid.startEditMode();

		// The toolbar receives the inverse of animate.
		getToolbar().startSelection(this, !animate, R.menu.collection_selection);

		// Move/copy needs another collection and a selection
		if (CollectionStore.getInstance().getCollectionCount() == 1 || checkedIds.size() == 0)
			getToolbar().setItemEnabled(R.id.action_movecopymedia, false);

		if (animate) {
			viewHolder.addButtonLayout.setVisibility(View.GONE);
		} else {
			viewHolder.addButtonLayout.animate().translationY(UiUtils.getBottomBarHeight()).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					viewHolder.addButtonLayout.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	public void onMenuItemSelected(int id) {
		// Ignored while a dialog is showing or a batch is running.
		if (getDialog() != null || operationInProgress)
			return;

		// Any drag in progress is stopped first so the grid order is settled before acting on the
		// selection.
		for (DynamicGridView grid : viewHolder.grids)
			grid.stopDrag();
		MediaItem item;

		switch (id) {
		case R.id.action_share:
			// Sharing only works in edit mode. Ids that the store cannot find in any collection
			// are skipped, so the URI list can be shorter than the selection.
			if (editMode) {
				Intent intent = new Intent();
				int count = checkedIds.size();
				shareUris = new ArrayList<Uri>(count);
				int itemCount = 0;
				long totalSize = 0;
				Set<String> mimeTypes = new HashSet<String>();

				for (int i = 0; i < count; i++) {
					item = CollectionStore.getInstance().findFileInAnyCollection(checkedIds.keyAt(i));
					if (item != null) {
						itemCount++;
						totalSize += item.size;
						shareUris.add(FileProvider.buildUri(item));
						mimeTypes.add(item.getMimeType());
					}
				}

				// Example summary: "count 2 totalSize 5000 mimeTypes image/jpeg;video/mp4;".
				pendingPackage = "count " + itemCount + " totalSize " + totalSize + " mimeTypes ";
				for (String mimeType : mimeTypes)
					pendingPackage += mimeType + ";";
				// One URI uses ACTION_SEND with that item's own mime type.
				if (shareUris.size() == 1) {
					intent.setAction(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
					intent.setType(mimeTypes.iterator().next());
				} else if (shareUris.size() > 1) {
					intent.setAction(Intent.ACTION_SEND_MULTIPLE);
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
					if (mimeTypes.size() == 1) {
						intent.setType(mimeTypes.iterator().next());
					} else {
						boolean onlyImages = true, onlyVideos = true;
						for (String mimeType : mimeTypes) {
							if (mimeType.startsWith("image"))
								onlyVideos = false;
							else if (mimeType.startsWith("video"))
								onlyImages = false;
							else
								onlyImages = onlyVideos = false;
						}
						if (onlyImages)
							intent.setType("image/*");
						else if (onlyVideos)
							intent.setType("video/*");
						else
							intent.setType("*/*");
					}
				}
				showShareSheet(intent, shareUris);
				shareUris = null;
			}
			break;
		case R.id.action_export:
			// The chooser is opened under this tag so onPauseView can find and remove it.
			DirectoryPickerFragment.newInstance2(R.string.collection_export_title, null).show(activity.getFragmentManager(),
					"CollectionExportDirectoryChooser");
			break;
		case R.id.action_movecopymedia:
			Bundle args = new Bundle(1);
			// The chooser is told to hide the current collection. Request code 2 brings the
			// destination back to onResult, which calls startCopyOrMove.
			args.putLong("hideCollectionId", collectionId);
			// Is a move/copy operation
			pushForResult(CollectionChooserFragment.class, args, 2);
			break;
		case R.id.action_delete:
			// The confirmation text is formatted with the number of checked items.
			SimpleDialog dlg = new SimpleDialog(activity, String.format(resources.getString(R.string.ARE_YOU_SURE_DELETE_MEDIA),
					checkedIds.size()));
			dlg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The flag is raised before the batch starts so further menu actions are
					// refused. showPendingOperation opens the progress dialog if the store already
					// reports the batch running.
					operationInProgress = true;
					CollectionStore.getInstance().startBatch(new CollectionDeleteOperation(collectionId, checkedIds));
					showPendingOperation();
				}
			});
			dlg.setNegativeButton(R.string.CANCEL, null);
			showDialog(dlg);
			dlg.show();
			break;
		}
	}

	@Override
	public void onSelectionEnd() {
		clearSelection();
	}

	/**
	 * Sposta o copia le immagini selezionate in una collection
	 * 
	 * @param isCopy
	 *            Se true copia, altrimenti sposta
	 */
	public void startCopyOrMove(long destCollectionId, boolean isCopy) {
		// Each operation receives checkedIds itself, along with the source and destination ids.
		operationInProgress = true;
		CollectionOperation op;
		if (isCopy)
			op = new CollectionCopyOperation(this.collectionId, checkedIds, destCollectionId);
		else
			op = new CollectionMoveOperation(this.collectionId, checkedIds, destCollectionId);

		CollectionStore.getInstance().startBatch(op);
		showPendingOperation();
	}

	/**
	 * Stops edit mode on all grids, empties the shared map in place and unchecks the attached
	 * child views; views not attached to a grid are not touched here. The add button then slides
	 * back up from below the bottom bar.
	 */
	private void clearSelection() {
		for (DynamicGridView grid : viewHolder.grids)
			grid.stopEditMode();
		checkedIds.clear();

		// Dalle view deseleziono gli item
		for (DynamicGridView grid : viewHolder.grids) {
			int childCount = grid.getChildCount();
			for (int i = 0; i < childCount; i++) {
				Checkable ckb = (Checkable) grid.getChildAt(i);
				ckb.setChecked(false);
			}
		}

		viewHolder.addButtonLayout.setTranslationY(UiUtils.getBottomBarHeight());
		viewHolder.addButtonLayout.setVisibility(View.VISIBLE);
		viewHolder.addButtonLayout.animate().translationY(0).setListener(null);
	}

	/**
	 * Move/copy additionally needs more than one collection, since the current one is hidden as a
	 * destination.
	 */
	private void setSelectionActionsEnabled(boolean enabled) {
		getToolbar().setItemEnabled(R.id.action_delete, enabled);
		getToolbar().setItemEnabled(R.id.action_export, enabled);
		getToolbar().setItemEnabled(R.id.action_share, enabled);
		getToolbar().setItemEnabled(R.id.action_movecopymedia, enabled && CollectionStore.getInstance().getCollectionCount() > 1);
	}

	private void toggleItemSelection(MediaItem item, View view, long id, int pos) {

		// The first item checked enables the actions.
		if (checkedIds.size() == 0)
			setSelectionActionsEnabled(true);

		Checkable ckb = (Checkable) view;
		// get returns null for an unchecked id; the grid position is stored as the value.
		if (checkedIds.get(id) == null) {
			checkedIds.put(id, pos);
			ckb.setChecked(true);

			// Selecting any item that is not fully imported disables export and move/copy.
			// Deselecting re-checks the whole selection through updateActionStates.
			if (item.state == ImportStatus.PENDING || item.state == ImportStatus.TOIMPORT_SCREENNAIL
					|| item.state == ImportStatus.TOIMPORT_FILE || item.state == ImportStatus.ERROR) {
				setExportMoveEnabled(false);
			}
		} else {
			checkedIds.delete(id);
			ckb.setChecked(false);
			// Maybe we can export again
			updateActionStates();
		}

		updateSelectionCount();
	}

	/**
	 * Only in edit mode. Scans the checked items of this collection and enables export and
	 * move/copy only when there is at least one and none is still importing or failed. For
	 * example, three checked with one in TOIMPORT_FILE leaves both disabled; deselecting that one
	 * enables them again.
	 */
	private void updateActionStates() {
		if (editMode) {
			int itemCount = checkedIds.size();
			MediaItem item;
			boolean allReady = true;
			for (int i = 0; i < itemCount; i++) {
				long id = checkedIds.keyAt(i);
				item = CollectionStore.getInstance().getFile(collectionId, id);
				if (item.state == ImportStatus.PENDING || item.state == ImportStatus.TOIMPORT_SCREENNAIL
						|| item.state == ImportStatus.TOIMPORT_FILE || item.state == ImportStatus.ERROR) {
					allReady = false;
					break;
				}
			}
			setExportMoveEnabled(allReady && itemCount > 0);
		}
	}

	/**
	 * Export follows the flag; move/copy also needs more than one collection. Share and delete are
	 * left as they are.
	 */
	private void setExportMoveEnabled(boolean enabled) {
		getToolbar().setItemEnabled(R.id.action_export, enabled);

		boolean moveEnabled = CollectionStore.getInstance().getCollectionCount() > 1;
		getToolbar().setItemEnabled(R.id.action_movecopymedia, moveEnabled && enabled);
	}

	/**
	 * An empty selection closes the toolbar's selection mode instead of showing a count of 0.
	 */
	private void updateSelectionCount() {
		int selCount = checkedIds.size();
		if (selCount == 0)
			getToolbar().endSelection();
		else
			getToolbar().setSelectionCount(selCount);
	}

	@Override
	public void onResumed() {
		// Imposta gli adapters alle grids
		for (int i = 0; i < 3; i++)
			viewHolder.grids[i].setAdapter(adapters[i]);

		if (dataLoaded == false) {
			List<List<? extends MediaItem>> groups = CollectionStore.getInstance().getFilesByType(collectionId);
			// The list is not ready yet
			if (groups == null) {
				UiUtils.setVisibility(viewHolder.pager, View.GONE, false);
				UiUtils.setVisibility(viewHolder.progressBar, View.VISIBLE, false);
			} else {
				populateGrids(groups, false);
			}
		} else {
			// When the data is loaded immediately restore the grid state.
			// otherwise if is restored upon data loading
			applyPendingGridState();
		}

		// If is shown a dialog last time re-create it
		if (showPendingOperation() == false && operationInProgress)
			onOperationFinished((CollectionOperation) null);
	}

	/**
	 * Applies the saved scroll states once. A stretching grid whose column width is still 0 has
	 * not been laid out, so its restore waits for the next global layout, and the listener removes
	 * itself so it fires only once.
	 */
	private void applyPendingGridState() {
		if (savedGridStates != null) {
			// Restore grids scroll position
			for (int i = 0; i < 3; i++) {
				final Parcelable state = savedGridStates[i];
				final DynamicGridView grid = viewHolder.grids[i];
				if (grid.getColumnWidth() <= 0 && grid.getStretchMode() == DynamicGridView.STRETCH_COLUMN_WIDTH) {
					grid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							grid.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							restoreGridState(grid, state);
						}
					});
				} else {
					restoreGridState(grid, state);
				}
			}
			savedGridStates = null;
		}
	}

	/**
	 * After restoring, the photo grid scrolls to the position the gallery returned. The scroll is
	 * posted so it runs after the restored state is laid out, and pendingSelection is reset so it
	 * happens only once.
	 */
	private void restoreGridState(final DynamicGridView grid, final Parcelable state) {
		grid.onRestoreInstanceState(state);
		// Scroll to the image position returned by the gallery
		if (grid == viewHolder.photoGrid && pendingSelection != -1) {
			final int selection = pendingSelection;
			grid.post(new Runnable() {
				@Override
				public void run() {
					grid.setSelection(selection);
				}
			});
			pendingSelection = -1;
		}
	}

	@Override
	protected void onPauseView(boolean keepInstanceState) {
		// Chiude eventuali dialog aperti
		dismissDialog();
		// Chiude il dialog di scelta cartella se aperto
		Fragment chooser = activity.getFragmentManager().findFragmentByTag("CollectionExportDirectoryChooser");
		if (chooser != null)
			activity.getFragmentManager().beginTransaction().remove(chooser).commit();

		cleanupTransition();

		// Salva la posizione dello scroll della grid
		savedGridStates = new Parcelable[3];
		for (int i = 0; i < 3; i++) {
			DynamicGridView grid = viewHolder.grids[i];
			savedGridStates[i] = grid.onSaveInstanceState();
		}

		// Libera il riferimento agli adapters dalle grids
		if (keepInstanceState == false)
			for (int i = 0; i < 3; i++)
				viewHolder.grids[i].setAdapter(null);
	}

	@Override
	protected void onConfigurationChanged2(Configuration config) {
		viewHolder.onConfigurationChanged(config);
	}

	@Override
	protected void onCleanup() {
		if (captureHelper != null)
			captureHelper.cancelPending();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (captureHelper != null)
			captureHelper.handleResult(requestCode, resultCode, data);
	}

	@Override
	protected String getStateName() {
		return "CollectionState";
	}

	@Override
	protected void onResult(int requestCode, int resultCode, Bundle data) {
		if (data != null) {
			// result from gallery
			if (requestCode == 1) {
				pendingSelection = data.getInt("resuktKFilePos", -1);
				// result from choose collection
			} else if (requestCode == 2) {
				startCopyOrMove(data.getLong("resultKCollectionId"), data.getBoolean("resultIsCopy"));
			}
		}
	}

	@Override
	protected void onSaveState(Bundle outState) {
		// Salva lo stato della selezione
		outState.putBoolean("stateIsEditMode", editMode);
		outState.putBoolean("stateOperationInProgress", operationInProgress);
		// Salva lo stato delle grids
		outState.putParcelableArray("stateFileGrids", savedGridStates);
		outState.putParcelable("stateCheckedIds", checkedIds);

		if (requestedCaptureFile != null)
			outState.putString("stateRequestedCaptureFile", requestedCaptureFile.getAbsolutePath());
	}

	/**
	 * Create lists in grids
	 * 
	 * @param groups
	 */
	private void populateGrids(List<List<? extends MediaItem>> groups, boolean animate) {
		dataLoaded = true;

		for (int i = 0; i < 3; i++) {
			List<? extends MediaItem> items = groups.get(i);
			adapters[i].setItems(items);
			adapters[i].notifyDataSetChanged();

			if (items.size() > 0) {
				viewHolder.grids[i].setVisibility(View.VISIBLE);
				viewHolder.emptyLabels[i].setVisibility(View.GONE);
			} else {
				viewHolder.grids[i].setVisibility(View.GONE);
				viewHolder.emptyLabels[i].setVisibility(View.VISIBLE);
			}
		}

		applyPendingGridState();

		UiUtils.setVisibility(viewHolder.progressBar, View.GONE, animate);
		UiUtils.setVisibility(viewHolder.pager, View.VISIBLE, animate);

		if (hintFileId > 0) {
			MediaItem item = CollectionStore.getInstance().findFileInAnyCollection(hintFileId);
			if (item != null) {
				// This local page index shadows the field of the same name.
				int pageIndex;
				switch (item.type) {
				case VIDEO:
					pageIndex = 1;
					break;
				case DOCUMENT:
					pageIndex = 2;
					break;
				case IMAGE:
				default:
					pageIndex = 0;
					break;
				}
				viewHolder.pager.setCurrentItem(pageIndex);
				viewHolder.grids[pageIndex].setSelection(item.index);
			}
		}
	}

	@Override
	protected boolean onBackPressed2() {
		if (editMode)
			getToolbar().endSelection();
		else
			finish(true);
		return true;
	}

	@Override
	protected void onUnfocus() {
		CollectionStore.getInstance().removeListener(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	protected void onDismissing() {
		dataLoaded = false;
		// Libera l'adapter dalle grids
		for (int i = 0; i < 3; i++) {
			adapters[i].setItems(null);
			adapters[i].notifyDataSetChanged();
			viewHolder.grids[i].setAdapter(null);
		}
	}

	@Override
	protected void onStart() {
	}

	@Override
	protected void onBeforeFinish() {
		CollectionStore.getInstance().removeListener(this);
	}

	@Override
	public boolean usesWorkers() {
		return true;
	}

	@Override
	public void onShowStart(final boolean fwd) {
		float initialX, finalX;
		int screenWidth = getActivityRoot().getWidth();
		if (fwd) {
			initialX = screenWidth;
			finalX = 0;
		} else {
			initialX = 0;
			finalX = screenWidth;
		}
		setTouchDisabled2(true);
		contentFrame.setTranslationX(initialX);
		contentFrame.animate().translationX(finalX).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setTouchDisabled2(false);
				dismissChild(false, fwd);
				// Reset value
				contentFrame.setTranslationX(0);
			}
		});
	}

	@Override
	public void onShowEnd(boolean fwd) {
		if (child instanceof FilePicker || child instanceof CollectionChooserFragment || child instanceof CollectionTextEditorState) {
			setTouchDisabled2(true);
			// Skip draw only if moving backward
			contentFrame.setSkipInvalidate(!fwd);
		} else if (child instanceof CollectionGalleryFragment) {
			// Nothing to do for the gallery
		} else if (child instanceof CollectionVideoPlayerState) {
			// Coming back from the video player puts the window background it cleared back.
			if (fwd)
				activity.setWindowBackground(activity.getPlainBackground());
		} else {
			dismissChild(true, fwd);
		}
	}

	@Override
	public void onVisibilityChanged(boolean returned, boolean animated) {
		// Reset touch events
		setTouchDisabled2(false);
		if (animated) {
			if (returned && (child instanceof CollectionGalleryFragment || child instanceof CollectionVideoPlayerState)) {
				transitionEnabled = true;
				if (getGlRoot() != null)
					handler.sendEmptyMessage(8);
			} else if (returned == false && playHintAnimation() == false && dataLoaded && CollectionStore.getInstance().getFiles(collectionId).size() == 0) {
				// When the collection is empty open directly the add menu
				viewHolder.addButton.callOnClick();
			}
			getToolbar().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns false once the hint has been seen. Otherwise it fake-drags the pager back and forth
	 * with touch disabled: the value runs from -1 to 1 over 500 ms and then reverses once, and
	 * each frame drags by value times -20 pixels; a value of 0.5 drags by -10. At the end the
	 * pager returns to page 0, the hint is marked seen and the add sheet opens.
	 */
	private boolean playHintAnimation() {
		boolean animPlayed = true;
		if (SettingsManager.getInstance().isCollectionHintShown() == true) {
			animPlayed = false;
		} else {
			final ViewPager pager = viewHolder.pager;
			ValueAnimator anim = ValueAnimator.ofFloat(-1f, 1f);
			anim.setDuration(500);
			anim.setRepeatCount(1);
			anim.setRepeatMode(ValueAnimator.REVERSE);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Updates are ignored unless the fake drag begun at animation start is active.
					if (pager.isFakeDragging())
						pager.fakeDragBy((Float) animation.getAnimatedValue() * -20f);
				}
			});
			anim.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// Disable touch screen events to the user
					setTouchDisabled2(true);
					pager.beginFakeDrag();
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					pager.endFakeDrag();
					pager.setCurrentItem(0);

					// Reenable touch events
					setTouchDisabled2(false);

					// Mark the hint as seen
					SettingsManager.getInstance().setCollectionHintShown(true);

					// Open the add dialog
					viewHolder.addButton.callOnClick();
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					pager.setCurrentItem(0);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					// With one repeat this runs once, switching the reverse half to the other
					// curve.
					if (((ValueAnimator) animation).getInterpolator() instanceof AccelerateInterpolator) {
						animation.setInterpolator(new DecelerateInterpolator());
					} else {
						animation.setInterpolator(new AccelerateInterpolator());
					}
				}
			});
			// Starts 50 ms late so the drag begins after the current frame.
			anim.setStartDelay(50);
			anim.start();
		}
		return animPlayed;
	}

	@Override
	public boolean showsToolbar() {
		return true;
	}

	@Override
	public TaskWorker createWorker() {
		return new ThumbnailWorker(taskQueue);
	}

	// ***************************************************************
	// * IMAGE OPENER FROM COLLECTION
	// ***************************************************************

	private RotatedBitmapView transitionCover;
	/**
	 * Window-level view made from the cover when its animation ends, added through the
	 * WindowManager; cleanupTransition removes it.
	 */
	private View snapshotView;
	/**
	 * Guards cleanupTransition so it runs once per opening; openImage resets it.
	 */
	private boolean closing;

	/**
	 * Returned by supportsTransition. It is false while a GL snapshot is pending and set back to
	 * true when the snapshot path is abandoned or cleaned up.
	 */
	private boolean transitionEnabled = true;

	@Override
	protected boolean supportsTransition() {
		return transitionEnabled;
	}

	/**
	 * Only fully imported images open. While a gallery GL root is still present, the transition
	 * waits for its snapshot; if the screen is no longer resumed by then, transitions are
	 * re-enabled and the cover hidden instead.
	 */
	private void openImage(final ImageItem item, final View group, final int pos) {
		if (item.state != ImportStatus.COMPLETED)
			return;

		setTouchDisabled2(true);
		closing = false;
		// Let the GL thread create the snapshot first
		if (getGlRoot() == null) {
			showImageTransition(item, group, pos);
		} else {
			transitionEnabled = false;
			getGlRoot().requestSnapshot(new Runnable() {
				@Override
				public void run() {
					// The user cancelled opening the image
					if (CollectionFragment.this.isResumed() == false) {
						transitionEnabled = true;
						getGlRoot().hideCover();
						return;
					}

					showImageTransition(item, group, pos);
				}
			});
		}
	}

	private void showImageTransition(final ImageItem item, final View containerView, final int pos) {
		// The screennail is loaded synchronously; without one the viewer opens with no animation.
		item.screenNail = item.loadScreenNail(null);
		if (item.screenNail == null) {
			openImageViewer(item);
			return;
		}

		// The start rect is the thumbnail's bounds, relative to its parent grid.
		Rect fromRect = new Rect();
		fromRect.set(containerView.getLeft(), containerView.getTop(), containerView.getRight(), containerView.getBottom());

		// The cover animates from the thumbnail rect to the fitted rect, drawing the screennail
		// with the item's rotation on the photo background color.
		final RotatedBitmapView cover = new RotatedBitmapView(activity, fromRect, computeTransitionRect(item, item.screenNail),
				item.screenNail, item.orientation, resources.getColor(R.color.photo_background));
		transitionCover = cover;
		transitionCover.setId(R.id.gl_root_cover);
		getActivityRoot().addView(cover);

		// Over 300 ms the cover's progress goes from 0 to 1.
		final ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
		anim.setDuration(300);

		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				cover.setProgress(animation.getAnimatedFraction());
			}
		});

		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// If the screen left during the animation, nothing more is done here;
				// cleanupTransition removes the cover.
				if (isResumed() == false)
					return;

				// The bitmap cache is cleared, then the cover's snapshot is placed in its own
				// translucent window at the top start corner before the viewer opens.
				BitmapCache.getInstance().clear();
				snapshotView = cover.getSnapshotView();

				WindowManager.LayoutParams params = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.LAST_APPLICATION_WINDOW, 0, PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.START;
				WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				wm.addView(snapshotView, params);

				// Posted so the snapshot window is added before the gallery is pushed, and checked
				// again in case the screen was paused in between.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (isResumed())
							openImageViewer(item);
					}
				});
			}
		});

		anim.start();
		// The thumbnail is hidden once the animation has started, so only the cover shows where it
		// was.
		containerView.setVisibility(View.GONE);
	}

	/**
	 * The gallery's GL root view while one is in the activity's views, else null.
	 */
	private GLRootView getGlRoot() {
		return (GLRootView) activity.findViewById(R.id.gl_root_view);
	}

	private void openImageViewer(ImageItem item) {
		// Request code 1 makes the gallery's result come back to onResult as the photo position to
		// scroll to.
		Bundle args = new Bundle(2);
		args.putLong("dataCollectionId", collectionId);
		args.putLong("dataCurrentImageId", item.id);
		pushForResult(CollectionGalleryFragment.class, args, 1);
	}

	private void openVideo(final VideoItem item, final View group, final int pos) {
		// Load the activity normally only if completed
		if (item.state != ImportStatus.COMPLETED)
			return;

		// Same snapshot wait as for images, but without a cover animation.
		if (getGlRoot() == null) {
			openVideoViewer(item, group, pos);
		} else {
			transitionEnabled = false;
			getGlRoot().requestSnapshot(new Runnable() {
				@Override
				public void run() {
					// The user cancelled opening the video
					if (isResumed() == false) {
						transitionEnabled = true;
						getGlRoot().hideCover();
						return;
					}

					openVideoViewer(item, group, pos);
				}
			});
		}
	}

	private void openVideoViewer(final VideoItem item, final View group, final int pos) {
		// The view and position are passed through but the player's arguments hold only the
		// collection and video ids.
		Bundle args = new Bundle(2);
		args.putLong("dataKCollectionId", collectionId);
		args.putLong("dataKVideoId", item.id);
		pushAndKeep(CollectionVideoPlayerState.class, args);
	}

	private void openDocument(DocumentItem item, View group, int pos) {
		// Load the activity normally only if completed
		if (item.state != ImportStatus.COMPLETED)
			return;

		// The editor needs only the document id.
		Bundle args = new Bundle(1);
		args.putLong("dataKDocId", item.id);
		pushAndKeep(CollectionTextEditorState.class, args);
	}

	/**
	 * Area occupata dall'immagine adattata al contenitore, tenendo conto della
	 * rotazione
	 */
	private Rect computeTransitionRect(ImageItem item, Bitmap bitmap) {
		int width = contentFrame.getWidth();
		int height = contentFrame.getHeight();
		RectF frameRect = new RectF(0, 0, width, height);
		int bitmapWidth;
		int bitmapHeight;
		// Sizes are swapped for 90 and 270 degree rotations, and the rotated size is fitted
		// centered in the frame. Example: a 1080x1920 frame and a 400x300 bitmap at 90 degrees is
		// treated as 300x400; the scale is min(3.6, 4.8) = 3.6, giving 1080x1440 offset down by
		// 240, so Rect(0, 240, 1080, 1680).
		if (item.orientation != 90 && item.orientation != 270) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		} else {
			bitmapWidth = bitmap.getHeight();
			bitmapHeight = bitmap.getWidth();
		}
		RectF imageRect = new RectF(0, 0, bitmapWidth, bitmapHeight);
		Matrix matrix = new Matrix();
		matrix.setRectToRect(imageRect, frameRect, Matrix.ScaleToFit.CENTER);
		matrix.mapRect(imageRect);
		Rect rect = new Rect();
		imageRect.round(rect);
		return rect;
	}

	/**
	 * Cleanup is posted so it runs on the handler's thread after the current work ends.
	 */
	protected void onTransitionCleanup() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				cleanupTransition();
			}
		});
	}

	/**
	 * With a child shown, the child is dismissed both from this screen and from itself; without
	 * one, transitions are re-enabled and the GL cover hidden. In either case the cover and
	 * snapshot views are removed and touch is enabled again.
	 */
	private void cleanupTransition() {
		if (closing == false) {
			closing = true; // Make sure do this cleanup only once

			if (child != null) {
				dismissChild(true, false);
				child.dismissChild(false, true);
			} else {
				transitionEnabled = true;
				if (getGlRoot() != null) {
					// Request the GL thread to hide the cover layout
					getGlRoot().hideCover();
				}
			}

			if (transitionCover != null) {
				getActivityRoot().removeView(transitionCover);
				transitionCover = null;
			}

			if (snapshotView != null) {
				WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
				// Removed immediately, so the window is gone before the method returns.
				wm.removeViewImmediate(snapshotView);
				snapshotView = null;
			}

			setTouchDisabled2(false);
		}
	}

	/**
	 * Mostra il progresso dell'operazione in corso
	 * 
	 * @return true se c'è un'operazione in corso
	 */
	private boolean showPendingOperation() {
		CollectionOperation op = CollectionStore.getInstance().getBatch();
		// No dialog is shown when there is no batch, when it was cancelled or when it is not
		// running.
		if (op == null || op.cancelToken.isCancelled() || op.running == false)
			return false;

		if (progressDialog == null)
			createOperationDialog(op);
		MediaItem item = op.currentItem;
		// The message shows the file in progress as name plus extension.
		if (item != null)
			progressDialog.setMessage(item.name + "." + item.extension);

		// A plain dialog tracks the processed count; the export dialog tracks both the file count
		// and the progress of the current file.
		if (progressDialog instanceof ProgressDialog) {
			ProgressDialog pd = ((ProgressDialog) progressDialog);
			pd.setProgress(op.processedCount);
		} else {
			ExportProgressDialog epd = ((ExportProgressDialog) progressDialog);
			epd.setFilesProcessed(op.processedCount);
			epd.setFileProgress(op.progress);
		}
		return true;
	}

	/**
	 * Delete, copy and move get a plain progress dialog with the item count as maximum; a decrypt
	 * (export) gets an export dialog whose per-file progress runs 0 to 100 and which has a Cancel
	 * button. Any other operation gets no dialog. The dialog cannot be dismissed with Back.
	 */
	private void createOperationDialog(CollectionOperation op) {
		int type;
		int titleResId;
		if (op instanceof CollectionDeleteOperation) {
			type = 0;
			titleResId = R.string.collection_progressdialog_delete;
		} else if (op instanceof CollectionCopyOperation) {
			type = 0;
			titleResId = R.string.collection_progressdialog_copy;
		} else if (op instanceof CollectionMoveOperation) {
			type = 0;
			titleResId = R.string.collection_progressdialog_move;
		} else if (op instanceof DecryptOperation) {
			type = 1;
			titleResId = R.string.collection_progressdialog_export;
		} else {
			return;
		}

		if (type == 0) {
			ProgressDialog dlg = new ProgressDialog(activity);
			dlg.setMax(op.itemCount);
			progressDialog = dlg;
		} else {
			final ExportProgressDialog dlg = new ExportProgressDialog(activity);
			dlg.setFileCount(op.itemCount);
			dlg.setMaxFileProgress(100);
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog1, int which) {
					// Cancel signals the store's current batch, clears the flag and closes the
					// dialog; the grids are left for the store's later events to refresh.
					CollectionOperation op = CollectionStore.getInstance().getBatch();
					if (op != null) {
						op.cancelToken.cancel();
						operationInProgress = false;
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					}
				}
			});
			progressDialog = dlg;
		}

		progressDialog.setTitle(titleResId);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	/**
	 * Aggiorna le grids alla fine dell'operazione
	 */
	private void onOperationFinished(CollectionOperation kop) {
		// The operation argument is not read, so onResumed can pass null. All three grids are
		// re-notified, each one or its empty label is shown by item count, the selection ends, and
		// the dialog and flag are cleared.
		for (int i = 0; i < 3; i++) {
			adapters[i].notifyDataSetChanged();
			if (adapters[i].getItemCount() > 0) {
				viewHolder.grids[i].setVisibility(View.VISIBLE);
				viewHolder.emptyLabels[i].setVisibility(View.GONE);
			} else {
				viewHolder.grids[i].setVisibility(View.GONE);
				viewHolder.emptyLabels[i].setVisibility(View.VISIBLE);
			}
		}
		if (editMode)
			getToolbar().endSelection();
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		operationInProgress = false;
	}

	protected void exportCollection(String destPath) {
		// Runs only in edit mode with items checked and no batch running. The summed size of the
		// checked files must fit at the destination, or a toast is shown and nothing starts.
		if (editMode && checkedIds.size() > 0 && operationInProgress == false) {
			// Check the total size
			if (UiUtils.hasFreeSpaceAt(destPath, CollectionStore.getInstance().sumFileSizes(collectionId, checkedIds)) == false) {
				Toast.makeText(activity, R.string.not_enough_space_to_export, Toast.LENGTH_SHORT).show();
				return;
			}
			operationInProgress = true;
			CollectionStore.getInstance().startBatch(new DecryptOperation(collectionId, checkedIds, destPath));
		}
	}

	// ***************************************************************
	// *
	// * Data listener
	// *
	// ***************************************************************

	@Override
	public void onDataReset() {
		// The DataListener callbacks do no UI work; they post handler codes so the grids change on
		// the handler's thread, and most are sent only while resumed.
		if (isResumed())
			handler.obtainMessage(0).sendToTarget();
	}

	@Override
	public void onFolderChanged(Folder folder) {
	}

	@Override
	public void onItemsLoaded(List<MediaItem> items) {
		// While paused the loaded list is not kept; the data is marked stale instead.
		if (isResumed())
			handler.obtainMessage(1, items).sendToTarget();
		else
			dataLoaded = false;
	}

	/**
	 * Aggiunge gli item caricati agli adapter e aggiorna la view
	 * 
	 * @param list
	 */
	private void handleLoadedData(List<MediaItem> list) {
		// Appends each loaded item of this collection to the list of the adapter for its type,
		// then refreshes only the grids that received something. Example: two images and one
		// document from this album refresh grids 0 and 2.
		MediaItem item;
		boolean changedPhoto = false;
		boolean changedVideo = false;
		boolean changedDocument = false;

		for (int i = 0, len = list.size(); i < len; i++) {
			item = list.get(i);
			// Items added to other collections do not belong in this grid
			if (item.albumId != collectionId)
				continue;

			switch (item.type) {
			case IMAGE:
				adapters[0].getItems().add(item);
				changedPhoto = true;
				break;
			case VIDEO:
				adapters[1].getItems().add(item);
				changedVideo = true;
				break;
			case DOCUMENT:
				adapters[2].getItems().add(item);
				changedDocument = true;
				break;
			}
		}

		if (changedPhoto)
			refreshGrid(0);
		if (changedVideo)
			refreshGrid(1);
		if (changedDocument)
			refreshGrid(2);
	}

	/**
	 * Cambia la visibilità del grid view rispetto le presenze di item
	 * @param type
	 */
	private void refreshGrid(int type) {
		// The argument is the grid index: 0 images, 1 videos, 2 documents.
		BaseGridAdapter adapter = adapters[type];

		if (adapter.getItemCount() > 0) {
			viewHolder.grids[type].setVisibility(View.VISIBLE);
			viewHolder.emptyLabels[type].setVisibility(View.GONE);
		} else {
			viewHolder.grids[type].setVisibility(View.GONE);
			viewHolder.emptyLabels[type].setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Viene aggiunto un file al corrente collectionId
	 */
	@Override
	public void onItemAdded(MediaItem item) {
		// Code 2 leads to onFileChanged, which re-renders the item and rechecks the export state.
		if (isResumed() && dataLoaded)
			handler.obtainMessage(2, item).sendToTarget();
	}

	@Override
	public void onItemAddedAt(final MediaItem item, final int position) {
		// Code 3 carries the position in arg1 and leads to onFileMoved, which binds the item at
		// that position.
		if (isResumed() && dataLoaded)
			handler.obtainMessage(3, position, 0, item).sendToTarget();
	}

	@Override
	public void onItemRemovedAt(final MediaItem item, final int position) {
		// Code 5 carries the position in arg1 and only refreshes the progress dialog.
		if (isResumed() && dataLoaded)
			handler.obtainMessage(5, position, 0, item).sendToTarget();
	}

	@Override
	public void onItemRemoved(MediaItem item) {
		// Code 4 removes the item from its grid; while paused the data is marked stale instead.
		if (isResumed() && dataLoaded)
			handler.obtainMessage(4, item).sendToTarget();
		else
			dataLoaded = false;
	}

	@Override
	public void onAlbumChanged(CollectionOperation op) {
		// Code 7 refreshes the progress dialog.
		if (isResumed() && dataLoaded)
			handler.obtainMessage(7, op).sendToTarget();
	}

	@Override
	public void onAlbumRemoved(CollectionOperation op) {
		// Sent even while paused; the handler then drops it, and onResumed closes out the batch
		// through the saved operationInProgress flag.
		handler.obtainMessage(6, op).sendToTarget();
	}

	private void onFileUpdated(MediaItem item, int position) {
		// Only the running batch's progress dialog is refreshed.
		showPendingOperation();
	}

	private void onFileChanged(MediaItem item) {
		// Se sono in modalità di selezione esporta, controlla se ora è possibile
		updateActionStates();
		DynamicGridView grid = gridForFile(item);
		BaseGridAdapter adapter = (BaseGridAdapter) grid.getAdapter();
		adapter.refreshItem(grid, item);
	}

	private void onFileMoved(MediaItem item, int position) {
		DynamicGridView grid = gridForFile(item);
		BaseGridAdapter adapter = (BaseGridAdapter) grid.getAdapter();
		adapter.bindItem(grid, item, position);
	}

	private void onFileDeleted(MediaItem item) {
		DynamicGridView grid = gridForFile(item);
		BaseGridAdapter adapter = (BaseGridAdapter) grid.getAdapter();
		adapter.remove(item);
		showPendingOperation();
	}

	/**
	 * Gives the grid for the item's type, or null for any other type.
	 */
	private DynamicGridView gridForFile(MediaItem item) {
		switch (item.type) {
		case VIDEO:
			return viewHolder.videoGrid;
		case IMAGE:
			return viewHolder.photoGrid;
		case DOCUMENT:
			return viewHolder.documentGrid;
		}

		return null;
	}

	// ***************************************************************
	// *
	// * CAPTURE
	// *
	// ***************************************************************

	private void openCamera() {
		// The helper is created with this fragment on first use and reused for later photo and
		// video captures; the activity is prepared before each launch.
		if (captureHelper == null)
			captureHelper = new CaptureImportHandler(this);
		activity.prepareCapture();
		captureHelper.launchCapture(CaptureHelper.TYPE_IMAGE);
	}

	private void recordVideo() {
		if (captureHelper == null)
			captureHelper = new CaptureImportHandler(this);
		activity.prepareCapture();
		captureHelper.launchCapture(CaptureHelper.TYPE_VIDEO);
	}

}

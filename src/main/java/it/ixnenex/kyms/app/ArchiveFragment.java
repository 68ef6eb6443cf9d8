/*
 * Shows the collections from CollectionStore in a reorderable grid and handles creating, renaming,
 * deleting, opening and reordering them. onBuild sets up the views, listeners and adapter.
 * onResumed attaches the adapter and either renders the store's collections at once or shows a
 * progress bar until a data reset arrives through the handler; it then starts a five-second cover
 * rotation that onPauseView stops. The dataLoaded flag holds back dialogs, navigation buttons and
 * incremental adds until showCollections has run, and onDismissing clears it together with the
 * adapter's items. Edit mode and the rotation index are saved in onSaveState and restored in
 * onBuild.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.google.common.collect.Lists;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.ArchiveCollectionAdapter;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DataListenerAdapter;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.ui.CollectionItemView;
import it.ixnenex.kyms.ui.InputDialog;
import it.ixnenex.kyms.ui.SimpleDialog;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.UiUtils;

import java.util.List;

/**
 * Grid screen listing the collections. Store and settings listeners are registered in onBuild and
 * removed again in removeListeners, which runs from onDetach and onUnfocus.
 */
public class ArchiveFragment extends TransitionFragment {
    /**
     * Restored from saved state in onBuild and used once by animateContent, which re-enters edit
     * mode after the data shows and then clears the flag.
     */
    private boolean wasInEditMode;

    /**
     * Set by showCollections and cleared by onDismissing; until it is true, folder changes from
     * the store, the transfer and sync buttons and the new-collection dialog do nothing.
     */
    private boolean dataLoaded;

    /**
     * Index of the grid child whose cover was last reloaded; -1 makes the first rotation start at
     * child 0.
     */
    private int lastCoverViewChangedIdx = -1;

    protected ArchiveCollectionAdapter adapter;

    private ArchiveState views;

    /**
     * Message 0 reloads the whole list on the thread that created this handler; dataListener posts
     * it on a data reset, and isResumed is checked again because the fragment may pause before the
     * message is handled.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (isResumed()) {
                        // reload the collections
                        List<Folder> collections = CollectionStore.getInstance()
                                .getCollections();
                        // The adapter gets a new list holding the store's folders rather than the
                        // store's own list object.
                        showCollections(Lists.newArrayList(collections), false);
                    }
                    break;
            }
        }
    };

    /**
     * Registered at the end of onBuild and removed in removeListeners.
     */
    private final DataListenerAdapter dataListener = new DataListenerAdapter() {
        @Override
        public void onDataReset() {
            if (isResumed()) {
                handler.obtainMessage(0).sendToTarget();
            }
        }

        @Override
        public void onFolderChanged(Folder collection) {
            // the new collection is added to the adapter
            if (dataLoaded && adapter != null) {
                // While data is loaded, every folder reported as changed is appended to the
                // adapter.
                adapter.add(collection);
                // we had no collections before, show the grid view
                if (adapter.getCount() == 1) {
                    views.grid.setVisibility(View.VISIBLE);
                    views.emptyText.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * This gets executed every N seconds and rotates the thumbnails of the rendered
     * collections.
     */
    private final Runnable coverRotator = new Runnable() {
        @Override
        public void run() {
            if (dataLoaded && isResumed()) {
                // With 6 visible children and the index at 5, the increment gives 6, which wraps
                // to 0; starting from -1, the first run reloads child 0.
                if (++lastCoverViewChangedIdx >= views.grid.getChildCount()) {
                    lastCoverViewChangedIdx = 0;
                }

                View child = views.grid.getChildAt(lastCoverViewChangedIdx);
                if (child != null) {
                    int pos = views.grid.getPositionForView(child);
                    // A child whose adapter position is not below the item count is skipped, so
                    // reloadItem only gets positions inside the item list.
                    if (pos < adapter.getCount()) {
                        adapter.reloadItem(pos, child);
                    }
                }
            }

            if (isResumed()) {
                // The runnable reschedules itself every 5000 ms only while resumed; onResumed
                // removes any pending copy before posting, so repeated resumes do not start a
                // second chain.
                handler.postDelayed(this, 5000L);
            }
        }
    };

    private final View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // No new dialog is opened while another one is showing.
            if (getDialog() == null) {
                showNewCollectionDialog();
            }
        }
    };

    private final Toolbar.OnMenuItemClickListener menuItemListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_add:
                    if (getDialog() == null) {
                        showNewCollectionDialog();
                    }
                    break;
                case R.id.action_edit:
                    // Starting edit mode fires the grid's edit mode listener set in onBuild, which
                    // hides the toolbar and starts the action bar selection.
                    views.grid.startEditMode();
                    break;
            }

            // Returns true for every item, including ids not handled above.
            return true;
        }
    };

    @Override
    public void onBuild(Bundle arguments, Bundle savedState) {
        super.onBuild(arguments, savedState);

        if (savedState != null) {
            wasInEditMode = savedState.getBoolean("wasInEditMode", false);
            lastCoverViewChangedIdx = savedState.getInt("stateLastCoverViewChangedIdx", -1);
        }

        // The views must exist before the listeners below are set, as they all go through
        // views.grid and views.toolbar.
        views = new ArchiveState(this);
        views.setupViews();

        // Both theme listeners added here are removed again in removeListeners.
        SettingsManager.getInstance().addThemeListener(getActionBarContainer());

        SettingsManager.getInstance().addThemeListener(views.toolbar);

        views.grid.setOnEditModeChangedListener(new DynamicGridView.EditModeListener() {
            @Override
            public void onEditModeChanged(DynamicGridView dynamicGridView, boolean enabled) {
                // Entering edit mode slides the toolbar down by the bottom bar height, hides it at
                // the end, and puts the action bar into selection mode; ending edit mode places
                // the toolbar at that offset, shows it and slides it back to 0.
                if (enabled) {
                    views.toolbar.animate()
                            .translationY(UiUtils.getBottomBarHeight())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    views.toolbar.setVisibility(View.GONE);
                                }
                            });

                    getActionBarContainer().startSelection(new ActionBarContainer.SelectionListener() {
                        @Override
                        public void onMenuItemSelected(int itemId) {
                        }

                        @Override
                        public void onSelectionEnd() {
                            // Ending the selection closes any open dialog before leaving edit
                            // mode.
                            dismissDialog();

                            views.grid.stopEditMode();
                        }
                    }, true);

                } else {
                    views.toolbar.setTranslationY(UiUtils.getBottomBarHeight());
                    views.toolbar.setVisibility(View.VISIBLE);
                    // Clearing the listener drops the hiding listener set when edit mode began,
                    // which would otherwise hide the toolbar again when this slide ends.
                    views.toolbar.animate().translationY(0f).setListener(null);

                    getActionBarContainer().endSelection();
                }
            }
        });

        // The scroll bar starts off; updateSeparator turns it on once the list has moved away from
        // the top.
        views.grid.setVerticalScrollBarEnabled(false);
        views.grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                updateSeparator();
            }
        });

        views.grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored in edit mode or while a dialog is open.
                if (views.grid.isEditMode() || getDialog() != null) {
                    return;
                }

                Folder collection = (Folder)adapter.getItem(position);
                openCollection(collection, false);
            }
        });

        views.wifiTransferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataLoaded) {
                    pushAndKeep(WebServerState.class, null);
                }
            }
        });

        views.syncDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataLoaded) {
                    pushAndKeep(WifiSyncState.class, null);
                }
            }
        });

        // The adapter is created here but only attached to the grid in onResumed; edit and delete
        // actions from item views open the rename and delete dialogs.
        adapter = new ArchiveCollectionAdapter(activity, taskQueue,
                new CollectionItemView.CollectionActionListener() {
                    @Override
                    public void onEdit(Folder info) {
                        showRenameDialog(info);
                    }

                    @Override
                    public void onDelete(Folder info) {
                        showDeleteDialog(info);
                    }
                });

        views.grid.setOnDragDropListener(new DynamicGridView.DragDropListener() {
            @Override
            public void onDragStarted(DynamicGridView gridView, int position) {

            }

            @Override
            public void onDragDropped(DynamicGridView gridView, int oldPosition, int newPosition) {

                /*
                 * Dropping an item where it was started does not make any sense to
                 * write to disk.
                 */
                if (oldPosition != newPosition) {
                    Folder newItem = (Folder)gridView.getItemAtPosition(newPosition);

                    CollectionStore.getInstance().moveCollection(
                            newItem, oldPosition, newPosition);
                }
            }
        });

        CollectionStore.getInstance().addListener(dataListener);
    }

    /**
     * Passes the folder's id and name to a CollectionFragment pushed on top while this fragment is
     * kept; reuseInstance is not read.
     */
    private void openCollection(Folder collection, boolean reuseInstance) {
        Bundle dataBundle = new Bundle(2);
        dataBundle.putLong("dataCollectionId", collection.id);
        dataBundle.putString("dataTitle", collection.name);

        pushAndKeep(CollectionFragment.class, dataBundle);
    }

    @Override
    public void onShowStart(boolean show) {
        // skip this over the downloads list, and when shown over the setup hint
        if (!(parent instanceof DownloadsState)
                && !(show && parent instanceof SetupHintState)) {
            super.onShowStart(show);
        }
    }

    @Override
    public void onShowEnd(final boolean show) {
        // slide the content frame when the child is a CollectionFragment
        if (child instanceof CollectionFragment) {
            // With a root width of 1080, showing slides the content from -1080 to 0 and hiding
            // slides it from 0 to -1080.
            int actRootWidth = getActivityRoot().getWidth();
            float startX = show ? -actRootWidth : 0;
            float endX = show ? 0 : -actRootWidth;

            // During the slide the frame uses a hardware layer and ignores touches and
            // invalidates; onAnimationEnd restores these before dismissing the child and resetting
            // the translation.
            contentFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            contentFrame.setTranslationX(startX);
            contentFrame.setTouchDisabled(true);
            contentFrame.setSkipInvalidate(true);
            contentFrame.animate().translationX(endX).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    contentFrame.setLayerType(View.LAYER_TYPE_NONE, null);
                    contentFrame.setTouchDisabled(false);
                    contentFrame.setSkipInvalidate(false);

                    dismissChild(/*keepOnStack =*/true, show);

                    contentFrame.setTranslationX(0);
                }
            });
        }
    }

    /**
     * This method hides or shows the top separator when scrolling through the grid view.
     * 
     * <p>
     * If the view is scrolled exactly to the top, the list's top and the actionbar's
     * bottom have no gap. If there's no line to separate them and the user scrolls down
     * then he just sees nothing until a line is scrolled below the actionbar. In that case
     * we want to enable it.
     * </p>
     */
    private void updateSeparator() {
        // The list top is estimated from the first child. Example: action bar height 56, child top
        // -20, first position 6 in 3 columns (row 2), row height 100, button size 48 gives 20 + 56
        // + 200 - 48 = 228, which is above 0, so the scroll bar and separator are shown.
        View child = views.grid.getChildAt(0);
        if (child != null) {
            int scrollViewOffset = UiUtils.getActionBarHeight();

            int rowHeight = child.getHeight();
            // Integer division turns the first visible position into its row index.
            int firstVisibleRow = views.grid.getFirstVisiblePosition() / views.grid.getNumColumns();

            // estimate top of list
            int listTop = -child.getTop() + scrollViewOffset + (firstVisibleRow * rowHeight);

            listTop -= views.actionButtonSize;

            boolean attached = listTop > 0;

            views.grid.setVerticalScrollBarEnabled(attached);
            getActionBarContainer().setSeparatorVisible(attached, true);
        }
    }

    @Override
    public void onShow() {
        Resources res = resources;

        ActionBarContainer actionBar = getActionBarContainer();
        actionBar.setNavigationIconRes(R.drawable.ic_menu_home_white_24dp);
        actionBar.setTitle(res.getString(R.string.ARCHIVE));
        actionBar.setMenuListener(menuItemListener, R.menu.archive);
    }

    @Override
    protected void onDetach() {
        removeListeners();
    }

    /**
     * An initial disk load shows the content without animation even while hidden; otherwise the
     * content is animated in, and only when the fragment is not hidden.
     */
    public void showCollections(List<Folder> files, boolean initalDiskLoad) {
        adapter.setItems(files);
        adapter.notifyDataSetChanged();

        dataLoaded = true;

        if (!isHidden() || initalDiskLoad) {
            animateContent(!initalDiskLoad);
        }
    }

    @Override
    public void onVisibilityChanged(boolean returned, boolean animated) {
        // After a transition, when loaded data has its grid not visible, the content is
        // revealed with animation.
        if (animated && dataLoaded && views.grid.getVisibility() != View.VISIBLE) {
            animateContent(/*animate =*/true);
        }
    }

    private void animateContent(boolean animate) {
        // The progress bar is always hidden; a non-empty list shows the grid and restores saved
        // edit mode once, while an empty list shows the empty text and hides the grid at once.
        UiUtils.setVisibility(views.progressBar, View.GONE, animate);

        if (adapter.getCount() > 0) {
            UiUtils.setVisibility(views.grid, View.VISIBLE, animate);
            UiUtils.setVisibility(views.emptyText, View.GONE, animate, true);

            if (wasInEditMode) {
                views.toolbar.setVisibility(View.GONE);
                views.grid.startEditMode();

                wasInEditMode = false;
            }

        } else {
            UiUtils.setVisibility(views.emptyText, View.VISIBLE, animate, true);
            views.grid.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean addsOnTop() {
        // Over a SetupHintState this fragment is not added on top.
        return !(parent instanceof SetupHintState);
    }

    @Override
    protected void onConfigurationChanged2(Configuration newConfiguration) {
        views.onConfigurationChanged(newConfiguration);
    }

    @Override
    protected String getStateName() {
        return "ArchiveState";
    }

    @Override
    protected void onSaveState(Bundle state) {
        super.onSaveState(state);

        // Saves the grid's current edit mode, which onBuild reads back into wasInEditMode.
        state.putBoolean("wasInEditMode", views.grid.isEditMode());
        state.putInt("stateLastCoverViewChangedIdx", lastCoverViewChangedIdx);
    }

    @Override
    public boolean onBackPressed2() {
        // Back first leaves edit mode and consumes the press; otherwise a zero scroll stops any
        // fling and false lets back go on.
        if (views.grid.isEditMode()) {
            views.grid.stopEditMode();
            return true;

        } else {
            // stop any running scroll
            views.grid.smoothScrollBy(0, 0);
            return false;
        }
    }

    @Override
    protected void onResumed() {
        // The adapter is re-attached only if it is missing, as onDismissing sets the grid's
        // adapter to null.
        if (views.grid.getAdapter() == null) {
            views.grid.setAdapter(adapter);
        }

        // On the first resume, null collections from the store mean the progress bar stays until a
        // data reset posts message 0; otherwise they are shown at once without animation. Later
        // resumes only refresh the visible thumbnails.
        if (!dataLoaded) {
            // see if we can render it immediately
            List<Folder> collections = CollectionStore.getInstance().getCollections();
            if (collections == null) {
                UiUtils.setVisibility(views.grid, View.GONE, /*animate=*/false);
                UiUtils.setVisibility(views.progressBar, View.VISIBLE, /*animate=*/false);
            } else {
                showCollections(Lists.newArrayList(collections), /*initialLoad=*/true);
            }

            updateSeparator();
        } else {
            adapter.refreshVisibleThumbnails((AbsListView)views.grid);
        }

        // Removing before posting keeps at most one pending rotation.
        handler.removeCallbacks(coverRotator);
        handler.postDelayed(coverRotator, 5000L);
    }

    @Override
    protected void onPauseView(boolean forReal) {
        handler.removeCallbacks(coverRotator);
    }

    @Override
    protected void onUnfocus() {
        removeListeners();
    }

    /**
     * Runs from both onDetach and onUnfocus, undoing the registrations made in onBuild.
     */
    private void removeListeners() {
        // stop listening for data and settings changes registered in onBuild()
        CollectionStore.getInstance().removeListener(dataListener);
        SettingsManager.getInstance().removeThemeListener(getActionBarContainer());
        SettingsManager.getInstance().removeThemeListener(views.toolbar);
    }

    @Override
    protected void onDismissing() {
        // Resetting the flag and clearing the items makes the next onResumed load from the store
        // again.
        dataLoaded = false;

        adapter.setItems((List<Folder>)null);
        adapter.notifyDataSetChanged();

        views.grid.setAdapter(null);
    }

    @Override
    public TaskWorker createWorker() {
        // Each worker downloads thumbnails from this fragment's task queue; usesWorkers returns
        // true so workers are used.
        return new ThumbnailDownloader(taskQueue);
    }

    @Override
    public boolean usesWorkers() {
        return true;
    }

    private void showNewCollectionDialog() {
        // validate returns an error string id for empty input and 0 otherwise; onConfirm trims, so
        // an input of two spaces passes validate but creates nothing.
        if (dataLoaded && getDialog() == null) {
            InputDialog dialog = new InputDialog(activity);
            dialog.setTitle(R.string.NEW_COLLECTION);
            dialog.setCallback(new InputDialog.InputCallback() {
                @Override
                public int validate(CharSequence collectionName) {
                    return collectionName.length() == 0 ? R.string.input_hack_empty : 0;
                }

                @Override
                public void onConfirm(CharSequence collectionName) {
                    String name = collectionName.toString().trim();
                    if (name.length() > 0) {
                        createCollection(name);
                    }
                }
            });

            showDialog(dialog);
            dialog.show();
        }
    }

    private void showRenameDialog(final Folder info) {
        if (getDialog() == null) {
            InputDialog dialog = new InputDialog(activity);
            dialog.setTitle(R.string.RENAME_COLLECTION);
            dialog.setCallback(new InputDialog.InputCallback() {
                @Override
                public int validate(CharSequence collectionName) {
                    return collectionName.length() == 0 ? R.string.input_hack_empty : 0;
                }

                @Override
                public void onConfirm(CharSequence collectionName) {
                    String name = collectionName.toString().trim();
                    if (name.length() > 0) {
                        renameCollection(info, name);
                    }
                }
            });

            // The input starts with the folder's current name.
            dialog.setInputText(info.name);
            showDialog(dialog);
            dialog.show();
        }
    }

    private void showDeleteDialog(final Folder info) {
        if (getDialog() == null) {
            SimpleDialog dialog = new SimpleDialog(activity, R.string.CONFIRM_DELETE_COLLECTION);
            dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button deletes; the negative button has no listener.
                    deleteCollection(info);
                }
            });

            dialog.setNegativeButton(R.string.CANCEL, null);
            showDialog(dialog);
            dialog.show();
        }
    }

    private void createCollection(String collectionName) {
        // Null or blank names are ignored; the folder the store returns is opened right away.
        if (collectionName == null || collectionName.trim().isEmpty()) {
            return;
        }

        String name = collectionName.trim();
        Folder collection = CollectionStore.getInstance().createCollection(name);

        openCollection(collection, true);
    }

    private void renameCollection(Folder info, String collectionName) {
        // The folder is changed in place, so the adapter shows the new name on redraw while the
        // store renames it asynchronously.
        info.name = collectionName;

        // rename collection on storage
        CollectionStore.getInstance().renameCollectionAsync(info.id, collectionName);

        // rename collection in UI
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void deleteCollection(Folder item) {
        CollectionStore.getInstance().deleteCollectionAsync(item);

        // The grid is told about the removed id before the item leaves the adapter.
        views.grid.animateLayoutChange(item.id);
        adapter.removeById(item.id);

        // this was the last collection
        if (adapter.getCount() == 0) {
            views.emptyText.setVisibility(View.VISIBLE);
            views.grid.stopEditMode();
            views.grid.setVisibility(View.GONE);
        }
    }
}

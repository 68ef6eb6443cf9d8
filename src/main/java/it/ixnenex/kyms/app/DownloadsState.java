/*
 * Keeps items in step with DownloadStore: refresh reloads the whole list, trims the selection to
 * entries still listed and toggles the empty text. The screen listens to the store only between
 * onResumed and onPauseView. Each store callback posts one refresh to the main thread, and a
 * pending refresh is dropped on pause. Selection mode is started by a long press and ended through
 * the action bar container, which also clears the set.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DownloadManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.DownloadsAdapter;
import it.ixnenex.kyms.data.DownloadListener2;
import it.ixnenex.kyms.data.DownloadStore;
import it.ixnenex.kyms.data.TransferItem;
import it.ixnenex.kyms.ui.ContentFrameLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The downloads list. A tap retries a failed download or opens the archive for a finished one; a
 * long press starts a selection that can be deleted. The store's callbacks come from worker
 * threads and are handled on the main thread.
 */
public class DownloadsState extends TransitionFragment implements DownloadsAdapter.OnItemActionListener, DownloadListener2 {
    /**
     * Bound to the main looper, so refreshes posted from store worker threads touch views on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The adapter gets this same list, so refresh changes it in place instead of replacing it.
     */
    private final List<TransferItem> items = new ArrayList<>();
    private final Set<TransferItem> selected = new HashSet<>();
    private DownloadStore store;
    private DownloadsAdapter adapter;
    private RecyclerView list;
    private TextView emptyText;
    /**
     * Opened over a screen other than Home, so the home button pivot is not there to scale from.
     */
    private boolean fromNotification;
    private boolean selecting;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            List<TransferItem> downloads = store.getDownloads();
            items.clear();
            // A null result from getDownloads counts as an empty list.
            if (downloads != null) {
                items.addAll(downloads);
            }
            // Drops selected entries that the store no longer returns, so a later delete only sees
            // listed downloads.
            selected.retainAll(items);
            adapter.notifyDataSetChanged();
            updateEmptyText();
        }
    };

    private final Toolbar.OnMenuItemClickListener menuListener = new Toolbar.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.action_clear_downloads) {
                List<TransferItem> finished = adapter.removeFinished();
                // The store is asked to delete only when the adapter actually removed some
                // finished items.
                if (!finished.isEmpty()) {
                    store.delete(finished);
                }
                updateEmptyText();
                return true;
            }
            return false;
        }
    };

    private final ActionBarContainer.SelectionListener selectionListener = new ActionBarContainer.SelectionListener() {
        @Override
        public void onMenuItemSelected(int id) {
            if (id == R.id.action_delete) {
                // A copy of the selection, made before endSelection, feeds both the adapter
                // removal and the store delete.
                List<TransferItem> removed = new ArrayList<>(selected);
                adapter.removeItems(removed);
                store.delete(removed);
                getActionBarContainer().endSelection();
            }
        }

        @Override
        public void onSelectionEnd() {
            // Runs however the selection ends, whether after a delete or on back, and resets the
            // mode, the set and the rows.
            selecting = false;
            selected.clear();
            adapter.notifyDataSetChanged();
            updateEmptyText();
        }
    };

    private void updateEmptyText() {
        emptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBuild(Bundle args, Bundle savedState) {
        super.onBuild(args, savedState);
        if (args != null) {
            // getBoolean gives false when the key is missing, so the screen keeps the usual
            // transition.
            fromNotification = args.getBoolean("fromNotification");
        }
        inflate2(R.layout.state_downloads);
        list = (RecyclerView) findView(R.id.downloads_list);
        emptyText = (TextView) findView(R.id.downloads_empty);

        store = DownloadStore.getInstance(activity);
        adapter = new DownloadsAdapter(activity, items, this);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Fills the list right away, before any listener is registered.
        refresh.run();
    }

    @Override
    public void onShow() {
        super.onShow();
        ActionBarContainer actionBar = getActionBarContainer();
        actionBar.setTitle(resources.getString(R.string.downloads_title));
        actionBar.setMenuListener(menuListener, R.menu.downloads);
    }

    @Override
    protected void onResumed() {
        super.onResumed();
        store.addListener(this);
        // Registers first and then refreshes, to pick up changes made while the screen was paused.
        refresh.run();
    }

    @Override
    protected void onPauseView(boolean suppressBackdropAnimation) {
        super.onPauseView(suppressBackdropAnimation);
        store.removeListener(this);
        // Removes a refresh that was posted just before the listener was unregistered.
        handler.removeCallbacks(refresh);
    }

    @Override
    protected boolean onBackPressed2() {
        // While selecting, back only ends the selection and the screen stays.
        if (selecting) {
            getActionBarContainer().endSelection();
            return true;
        }
        return super.onBackPressed2();
    }

    @Override
    protected String getStateName() {
        return "DownloadsState";
    }

    /**
     * Opened from a notification the screen slides up from the bottom instead.
     */
    @Override
    public void onShowStart(final boolean show) {
        if (!fromNotification) {
            super.onShowStart(show);
            return;
        }
        // When showing, the view starts one root height below the screen and slides to 0; when
        // hiding, it slides from 0 down to that height. Touch stays off for the 300 ms slide.
        final int height = getActivityRoot().getHeight();
        final ContentFrameLayout view = getDisplayView();
        setTouchDisabled2(true);
        view.setTranslationY(show ? height : 0);
        view.animate().setDuration(300).translationY(show ? 0 : height).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setTouchDisabled2(false);
                parent.dismissChild(true, !show);
                dismissChild(false, show);
            }
        });
    }

    /**
     * The archive runs no transition of its own over this list, so both sides end here at once.
     */
    @Override
    public void onShowEnd(boolean show) {
        // The same dismissChild pair that onShowStart calls, run at once and only when the child
        // is the archive.
        if (child instanceof ArchiveFragment) {
            Screen archive = child;
            dismissChild(true, show);
            archive.dismissChild(false, !show);
        }
    }

    // DownloadsAdapter.OnItemActionListener

    @Override
    public boolean isSelected(TransferItem item, int position) {
        return selected.contains(item);
    }

    @Override
    public void onItemClick(DownloadsAdapter.DownloadViewHolder holder, TransferItem item) {
        // While selecting, a tap toggles the row. Otherwise a failed download is retried and a
        // successful one opens the archive; taps in any other state do nothing.
        if (selecting) {
            toggleSelection(item);
        } else if (item.state == DownloadManager.STATUS_FAILED) {
            store.retry(item);
            adapter.notifyDataSetChanged();
        } else if (item.state == DownloadManager.STATUS_SUCCESSFUL) {
            pushAndKeep(ArchiveFragment.class, null);
        }
    }

    @Override
    public void onItemLongClick(DownloadsAdapter.DownloadViewHolder holder, TransferItem item) {
        // Only the first long press opens selection mode. Later ones just toggle the row.
        if (!selecting) {
            selecting = true;
            getActionBarContainer().startSelection(selectionListener, true, R.menu.downloads_selection);
        }
        toggleSelection(item);
    }

    private void toggleSelection(TransferItem item) {
        // remove returns false when the item was not in the set, so one call toggles it either
        // way.
        if (!selected.remove(item)) {
            selected.add(item);
        }
        getActionBarContainer().setSelectionCount(selected.size());
        adapter.notifyDataSetChanged();
    }

    // DownloadListener2, called from worker threads

    private void postRefresh() {
        // Removing before posting leaves at most one refresh pending. For example, three
        // onPercentChanged calls before the main thread runs give a single reload.
        handler.removeCallbacks(refresh);
        handler.post(refresh);
    }

    @Override
    public void onUpdated(TransferItem item) {
        postRefresh();
    }

    @Override
    public void onSpeedChanged(TransferItem item, long speed) {
        postRefresh();
    }

    @Override
    public void onPercentChanged(TransferItem item, int percent) {
        postRefresh();
    }

    @Override
    public void onLoaded() {
        postRefresh();
    }
}

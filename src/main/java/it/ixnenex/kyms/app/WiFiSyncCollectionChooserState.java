/*
 * Lists the collections fetched from the URL in "dataUrl" and opens the next chooser for a tapped
 * one. On resume, when no adapter is set yet, a FetchCollectionsTask fragment is added. Its result
 * arrives in onEvent, which installs the adapter and cross-fades from the progress bar to the
 * list. Row images are loaded by BitmapDownloader workers reading taskQueue. When a row is
 * scrapped, the recycler listener cancels that row's pending request. Tapping a row pushes
 * WiFiSyncCollectionChooserState2 with the URL and the collection's id, name and guid.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.CollectionChooserAdapter2;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.task.FetchCollectionsTask;
import it.ixnenex.kyms.task.TaskOutput;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;
import it.ixnenex.kyms.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFiSyncCollectionChooserState extends Screen {
    private String collectionUrl;
    private ListView collectionList;
    private ProgressBar progressBar;

    @Override
    protected String getStateName() {
        return "WiFiSyncCollectionChooserState";
    }

    @Override
    public void onBuild(Bundle state, Bundle savedInstanceState) {
        collectionUrl = state.getString("dataUrl");

        inflate2(R.layout.state_wifisynccollectionchooser);

        collectionList = (ListView) findView(R.id.lvw_collections);
        progressBar = (ProgressBar) findView(R.id.progress);

        collectionList.setRecyclerListener(recycleListener);
        collectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CollectionStore collectionStore = CollectionStore.getInstance();
                // Taps do nothing until the CollectionStore has loaded.
                if (collectionStore.isLoaded()) {
                    JSONObject collection = (JSONObject) collectionList.getItemAtPosition(position);
                    try {
                        Bundle state = new Bundle(4);
                        state.putString("dataUrl", collectionUrl);
                        // If "i_id", "name" or "guid" is missing, a JSONException is thrown, the
                        // stack trace is printed and no state is pushed.
                        state.putLong("dataRemoteKCollectionId", collection.getLong("i_id"));
                        state.putString("dataRemoteKCollectionName", collection.getString("name"));
                        state.putString("dataRemoteKCollectionGuid", collection.getString("guid"));
                        pushAndKeep(WiFiSyncCollectionChooserState2.class, state);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Pads the list by the action bar height so rows start below the toolbar;
        // onConfigurationChanged2 applies it again.
        applyTopPadding();
    }

    @Override
    public void onShow() {
        getActionBar().setNavigationIconRes(R.drawable.ic_chevron_left_big_white_24dp);
    }

    @Override
    protected void onResumed() {
        // The adapter is set only after a successful load, so resuming later does not fetch again,
        // while a load that returned no collections is retried on the next resume.
        if (collectionList.getAdapter() == null) {
            activity.getFragmentManager().beginTransaction().add(FetchCollectionsTask.create(collectionUrl),
                    "WiFiSyncCollectionsLoadTask").commit();
        }
    }

    @Override
    protected void onEvent(TaskOutput msg) {
        if (msg instanceof FetchCollectionsTask) {
            // collections loaded
            final FetchCollectionsTask task = (FetchCollectionsTask) msg;
            // With null collections, the progress bar stays visible and no adapter is set.
            if (task.collections != null) {
                CollectionChooserAdapter2 adapter = new CollectionChooserAdapter2(activity, taskQueue, collectionUrl,
                        task.collections);
                collectionList.setAdapter(adapter);
                UiUtils.crossFade(collectionList, progressBar, true);
            }
        }
    }

    private final AbsListView.RecyclerListener recycleListener = new AbsListView.RecyclerListener() {
        @Override
        public void onMovedToScrapHeap(View view) {
            // The row's pending image request is stored in the view tag kyms_message.
            final PooledObject msg = (PooledObject) view.getTag(R.id.kyms_message);
            if (msg != null) {
                boolean dispose = false;
                synchronized (msg) {
                    // The request is cancelled only if it still targets this view, under the lock
                    // on msg; once rebound to another row it is left alone.
                    if (msg.target == view) {
                        msg.cancelSignal.cancel();
                        // If the request is still queued, no worker holds it, so it is disposed
                        // here, outside the lock.
                        if (taskQueue.remove(msg)) {
                            dispose = true;
                        }
                    }
                }
                if (dispose) {
                    msg.dispose();
                }
                // The tag is cleared whether or not the request was cancelled.
                view.setTag(R.id.kyms_message, null);
            }
        }
    };

    @Override
    public TaskWorker createWorker() {
        // Each worker is a BitmapDownloader reading the same taskQueue the adapter fills.
        return new BitmapDownloader(taskQueue);
    }

    @Override
    public boolean usesWorkers() {
        return true;
    }

    @Override
    public boolean showsToolbar() {
        return true;
    }

    @Override
    public void onShowStart(final boolean stack) {
        int width = getActivityRoot().getWidth();
        float from, to;
        if (stack) {
            from = width;
            to = 0;
        } else {
            from = 0;
            to = width;
        }
        // Touch is disabled for the slide and enabled again when the animation ends.
        setTouchDisabled2(true);
        contentFrame.setTranslationX(from);
        contentFrame.animate().translationX(to).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                setTouchDisabled2(false);
                dismissChild(false, stack);
                // Resets the translation to 0 after dismissChild so the frame rests in place.
                contentFrame.setTranslationX(0);
            }
        });
    }

    @Override
    public void onShowEnd(final boolean stack) {
        int width = getActivityRoot().getWidth();
        float from, to;
        if (stack) {
            from = -width;
            to = 0;
        } else {
            from = 0;
            to = -width;
        }
        // Like WebServerState, the frame uses a hardware layer and skips invalidation and touches
        // while sliding, then undoes all three at the end.
        contentFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        contentFrame.setTranslationX(from);
        contentFrame.setTouchDisabled(true);
        contentFrame.setSkipInvalidate(true);
        contentFrame.animate().translationX(to).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                contentFrame.setLayerType(View.LAYER_TYPE_NONE, null);
                contentFrame.setTouchDisabled(false);
                contentFrame.setSkipInvalidate(false);
                dismissChild(true, stack);
                contentFrame.setTranslationX(0);
            }
        });
    }

    @Override
    protected void onConfigurationChanged2(Configuration newConfig) {
        applyTopPadding();
    }

    private void applyTopPadding() {
        final int h = UiUtils.getActionBarHeight();
        collectionList.setPadding(0, h, 0, 0);
    }
}

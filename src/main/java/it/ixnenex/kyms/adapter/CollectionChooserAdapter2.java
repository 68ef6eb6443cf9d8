/*
 * Lists collections from a JSON array as CollectionChooserItemView rows and loads each
 * collection's thumbnail through a shared request queue, keeping the results in a memory cache
 * keyed by the item's i_id. Binding a row either uses a cached bitmap or queues a PooledObject
 * request whose callback stores the bitmap and applies it. The view tag under R.id.kyms_message
 * records which request a row is waiting for. A result that arrives after the row was recycled for
 * another item is cached but not drawn.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.ui.CollectionChooserItemView;
import it.ixnenex.kyms.ui.CollectionChooserItemView.ItemStyle;
import it.ixnenex.kyms.util.PooledObject;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionChooserAdapter2 extends BaseAdapter {

    private final Context context;
    private final String baseUrl;
    /**
     * Requests are only offered here; thumbCallback reads the loaded bitmap from request.source.
     */
    private final BlockingQueue<PooledObject> requestQueue;
    // items json array of items
    private final JSONArray items;
    /**
     * Filled only by thumbCallback and read in bindView; keyed by i_id, not by position.
     */
    private final LongSparseArray<Bitmap> bitmapCache = new LongSparseArray<Bitmap>();
    private final int thumbHeight;
    private final int emptyColor;
    private final ItemStyle style;

    public CollectionChooserAdapter2(Context context, BlockingQueue<PooledObject> requestQueue,
                                     String baseUrl, JSONArray items) {
        this.context = context;
        this.requestQueue = requestQueue;
        this.baseUrl = baseUrl;
        this.items = items;
        final Resources res = context.getResources();
        thumbHeight = res.getDimensionPixelSize(R.dimen.list_collection_height);
        emptyColor = res.getColor(R.color.thumb_empty);
        style = CollectionChooserItemView.createStyle(context);
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the position holds no JSON object, for example past the end of the
        // array.
        JSONObject o = null;
        try {
            o = items.getJSONObject(position);
        } catch (JSONException e) {
        }
        return o;
    }

    @Override
    public final long getItemId(int position) {
        // Ids are plain positions, so they change whenever the array order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CollectionChooserItemView itemView = (CollectionChooserItemView) convertView;
        if (itemView == null) {
            itemView = new CollectionChooserItemView(context, style);
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                    thumbHeight));
            itemView.setThumbEmptyColor(emptyColor);
        }
        bindView(position, itemView, false);
        return itemView;
    }

    private void bindView(int position, CollectionChooserItemView itemView, boolean scrolling) {
        JSONObject item = (JSONObject) getItem(position);
        try {
            final long id = item.getLong("i_id");
            final Bitmap bmpThumb = bitmapCache.get(id);
            // Clears any request left from the item this recycled view showed before, so that
            // request's late result is not drawn here.
            itemView.setTag(R.id.kyms_message, null);
            if (bmpThumb == null) {
                // not cached yet: queue a request loading the thumbnail from the server
                final PooledObject request = PooledObject.obtain();
                request.kind = 1;
                request.offset = id;
                // resolve with an absolute path keeps the scheme and host of baseUrl but replaces
                // its path; for id 42 the path becomes /.collections/.thumbs/42.thumb.jpg.
                request.tag = new URI(baseUrl)
                        .resolve("/.collections/.thumbs/" + id + ".thumb.jpg").toURL();
                request.target = itemView;
                request.callback = thumbCallback;
                // set this request as the loader the target is waiting for
                itemView.setTag(R.id.kyms_message, request);
                requestQueue.offer(request);
            }
            itemView.bind(id, item.getString("name"),
                    item.getInt("photoCount"), item.getInt("videoCount"), item.getInt("docCount"));
            // Null when the thumbnail is not cached yet; the callback supplies it later.
            itemView.setThumb(bmpThumb);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private final PooledObject.Callback thumbCallback = new PooledObject.Callback() {
        @Override
        public void accept(PooledObject request) {
            // The id travels in offset and the row in target, as set in bindView.
            long i_id = request.offset;
            CollectionChooserItemView itemView = (CollectionChooserItemView) request.target;
            Bitmap bmp = (Bitmap) request.source;
            if (bmp != null) {
                // Cached even when the row has moved on, so the next bind of this id finds it.
                bitmapCache.put(i_id, bmp);
                // Applied only if the row still waits for this exact request; a rebind replaces or
                // clears the tag.
                if (itemView != null && itemView.getTag(R.id.kyms_message) == request) {
                    itemView.setTag(R.id.kyms_message, null);
                    itemView.setThumb(bmp);
                }
            }
        }
    };
}

/*
 * Shows one folder's cursor rows as grid cells whose thumbnails load through a shared request
 * queue. Nothing is counted or refreshed until setColumnCount gives a positive cell height, which
 * also builds the placeholder. Each bind resizes a recycled cell if needed, shows the placeholder
 * and the checked state from the shared cache, and queues a new request carrying the row id and
 * cell height. thumbCallback applies a result only while the cell still holds that request.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.FilePicker;
import it.ixnenex.kyms.data.MediaBucket;
import it.ixnenex.kyms.ui.CheckableOverlayImageView;
import it.ixnenex.kyms.ui.ColumnCountListener;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.UiUtils;

import java.util.concurrent.BlockingQueue;

public class PhotoAdapter extends CursorAdapter implements ColumnCountListener {

  private final Context context;
  private final MediaBucket folder;
  private final BlockingQueue<PooledObject> queue;
  private final int emptyColor;
  private final PooledObject.Callback thumbCallback = new PooledObject.Callback() {
    @Override
    public void accept(PooledObject item) {
      final Bitmap bitmap = (Bitmap) item.source;
      final CheckableOverlayImageView thumbView = (CheckableOverlayImageView) item.target;
      if (thumbView != null && thumbView.getTag(R.id.kyms_message) == item) {
        thumbView.setTag(R.id.kyms_message, null);
        thumbView.setBitmap(bitmap);
      }
    }
  };

  private final android.support.v4.util.LongSparseArray<FilePicker.SelectedItem> cache;

  private Bitmap placeholder;
  private int thumbSize;

  public PhotoAdapter(final Context context, final MediaBucket folder,
                      final android.support.v4.util.LongSparseArray<FilePicker.SelectedItem> cache, final BlockingQueue<PooledObject> queue) {
    super(context, null, false);
    this.context = context;
    this.cache = cache;
    this.folder = folder;
    this.queue = queue;

    this.emptyColor = context.getResources().getColor(R.color.thumb_empty);
  }
  
  @Override
  public void setColumnCount(final int columnCount) {
    // A new positive height rebuilds the placeholder, so going from 200 to 240 pixels redraws
    // every cell at the new size. A value of 0, or the same height again, does nothing.
    if ((this.thumbSize != columnCount) && (columnCount > 0)) {
      this.placeholder = UiUtils.createCheckImage(this.context, columnCount, false);
      this.thumbSize = columnCount;
      notifyDataSetChanged();
    }
  }
  
  @Override
  public void notifyDataSetChanged() {
    if (thumbSize > 0) {
      super.notifyDataSetChanged();
    }
  }
  
  @Override
  public int getCount() {
    // Reports an empty grid until a height is known, even when the cursor has rows.
    if (this.thumbSize == 0) {
      return 0;
    }
    return super.getCount();
  }
  
  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }

  @Override
  public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
    final CheckableOverlayImageView view = new CheckableOverlayImageView(context);
    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize));
    view.setEmptyColor(this.emptyColor);

    return view;
  }

  @Override
  public void bindView(final View view, final Context context, final Cursor cursor) {
    final CheckableOverlayImageView overlayView = (CheckableOverlayImageView) view;
    final long id = cursor.getLong(0);

    // Cells built before a height change keep their old height, so it is reset here.
    if (overlayView.getLayoutParams().height != this.thumbSize) {
      overlayView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, thumbSize));
    }
    overlayView.setImages(null, this.cache.get(id) != null, placeholder);

    // Every bind queues a fresh request. Any older request still pending for this cell then fails
    // the tag check in thumbCallback.
    final PooledObject request = PooledObject.obtain();
    request.kind = 4;
    request.offset = id;
    request.length = this.thumbSize;
    request.tag = this.folder;
    request.target = overlayView;
    request.callback = this.thumbCallback;

    // Assegno la richiesta come tag alla view, in modo che, durante il recycling, possa essere riusato
    overlayView.setTag(R.id.kyms_message, request);
    this.queue.offer(request);
  }

}

/*
 * Shows media folders as a grid of labelled tiles, each with an icon, an item count, a selection
 * mark and a thumbnail that is loaded outside the adapter. Nothing is shown until setColumnCount
 * supplies a positive tile height. Until then getCount returns 0 and change notifications are
 * dropped, so setItems may be called first. getView binds a recycled or new BucketView and, when a
 * thumbnail is needed, queues a PooledObject request. thumbCallback later applies the result only
 * if that view still carries the same request as its tag.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.FilePickerBucketHelper;
import it.ixnenex.kyms.data.MediaBucket;
import it.ixnenex.kyms.ui.BucketView;
import it.ixnenex.kyms.ui.BucketView.BucketStyle;
import it.ixnenex.kyms.ui.ColumnCountListener;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.UiUtils;

import java.util.concurrent.BlockingQueue;

public class BucketAdapter extends BaseAdapter implements ColumnCountListener {

  private final Context context;
  private final BlockingQueue<PooledObject> queue;
  /**
   * Keyed by bucket id; a bucket is drawn checked when it has an entry here. The caller's map is
   * stored, not copied, so its changes show on the next bind.
   */
  private final SparseArray<MediaBucket> selections;
  private final String cameraLabel;
  private final Bitmap photoIcon;
  private final Bitmap videoIcon;
  private final Bitmap folderIcon;
  /**
   * One style object is shared by every tile this adapter creates, so applyStyle fills it once,
   * before any view exists.
   */
  private final BucketStyle style = new BucketStyle();

  private MediaBucket[] items;
  /**
   * Tile height in pixels, set by setColumnCount; 0 means not yet known and keeps the grid empty.
   */
  private int thumbSize;
  private Bitmap placeholder;
  /**
   * Read in getView. 0 and 1 pick the photo and video icons for the camera bucket, and 2 uses a
   * file-type icon instead of queuing a thumbnail.
   */
  private final int mode;
  
  /**
   * Each bind gives a recycled view a new request tag. Comparing the tag with this request drops
   * results meant for the item the view showed before, and clearing the tag marks the request as
   * done.
   */
  private PooledObject.Callback thumbCallback = new PooledObject.Callback() {
    @Override
    public void accept(PooledObject item) {
      final Bitmap bitmap = (Bitmap) item.source;
      final BucketView view = (BucketView) item.target;
      if (view != null && view.getTag(R.id.kyms_message) == item) {
        view.setTag(R.id.kyms_message, null);
        view.setBitmap(bitmap);
      }
    }
  };
  
  public BucketAdapter(final Context context, final BlockingQueue<PooledObject> queue,
                       final int mode, final SparseArray<MediaBucket> selections) {
    this.context = context;
    this.queue = queue;
    this.mode = mode;
    this.selections = selections;
    
    final Resources r = this.context.getResources();
    this.cameraLabel = r.getString(R.string.filepicker_camera);
    this.folderIcon = BitmapFactory.decodeResource(r, R.drawable.ic_folder_white_18dp);
    this.photoIcon = BitmapFactory.decodeResource(r, R.drawable.ic_photo_camera_white_18dp);
    this.videoIcon = BitmapFactory.decodeResource(r, R.drawable.ic_videocam_white_18dp);
    applyStyle();
  }
  
  private void applyStyle() {
    final Resources r = this.context.getResources();
    final Typeface bucketTypeface = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(this.context, 2);
    final int labelSize = r.getDimensionPixelSize(R.dimen.txt_small_fixed);
    
    this.style.labelHeight = r.getDimensionPixelSize(R.dimen.filepicker_bucket_label_height);
    this.style.iconSize = r.getDimensionPixelSize(R.dimen.filepicker_bucket_icon_size);
    this.style.spacing = r.getDimensionPixelSize(R.dimen.ui_spacing_inner);
    this.style.emptyColor = r.getColor(R.color.filepicker_bucket_empty);

    style.labelBackgroundPaint.setColor(r.getColor(R.color.filepicker_bucket_label_background));
    style.labelTextPaint.setColor(r.getColor(R.color.default_text_normal));
    style.labelTextPaint.setTextSize(labelSize);

    style.countPaint.setColor(r.getColor(R.color.filepicker_bucket_label_count));
    style.countPaint.setTypeface(bucketTypeface);
    style.countPaint.setTextSize(labelSize);
  }
  
  public SparseArray<MediaBucket> getSelections() {
    return this.selections;
  }
  
  @Override
  public void setColumnCount(int columnCount) {
    // Only a new, positive value rebuilds the placeholder and refreshes. For example, 0 is
    // ignored, and two calls with 240 rebuild once.
    if ((this.thumbSize != columnCount) && (columnCount > 0)) {
      this.placeholder = UiUtils.createCheckImage(this.context, columnCount, true);
      this.thumbSize = columnCount;
      notifyDataSetChanged();
    }
  }

  public void setItems(MediaBucket[] items) {
    this.items = items;
    notifyDataSetChanged();
  }
  
  @Override
  public void notifyDataSetChanged() {
    // Notifications are swallowed while no height is known, since getCount would report 0 anyway;
    // setColumnCount notifies once the height arrives.
    if (this.thumbSize > 0) {
      super.notifyDataSetChanged();
    }
  }
  
  @Override
  public int getCount() {
    if ((this.items == null) || (this.thumbSize == 0)) {
      return 0;
    }
    return this.items.length;
  }
  
  public MediaBucket getItemAt(int position) {
    if (this.items == null) {
      return null;
    }
    return this.items[position];
  }

  @Override
  public Object getItem(int position) {
    return getItemAt(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {
    final MediaBucket folder = this.items[position];
    final BucketView bucketView;
    if (convertView != null) {
      bucketView = (BucketView) convertView;
      // A recycled view may still be sized for an older tile height, so its layout params are
      // replaced when the height has changed.
      if (bucketView.getLayoutParams().height != this.thumbSize) {
        bucketView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.thumbSize));
      }
    } else {
      bucketView = new BucketView(this.context, style);
      bucketView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.thumbSize));
    }
    
    String labelText;
    Bitmap icon;
    
    // The camera bucket gets its own label and an icon chosen by the picker mode
    if (folder.bucketId == FilePickerBucketHelper.CAMERA_BUCKET_ID) {
      labelText = this.cameraLabel;
      if (this.mode == 0) {
        icon = this.photoIcon;
      } else if (this.mode == 1) {
        icon = this.videoIcon;
      } else {
        icon = this.folderIcon;
      }
    } else {
      labelText = folder.displayName;
      icon = this.folderIcon;
    }
    
    final boolean bound = bucketView.bind(position, icon, labelText, String.valueOf(folder.itemCount),
                      null, this.placeholder, this.selections.get(folder.bucketId) != null);
    
    // Disegno il thumbnail, se richiesto è un documento inserisco un'icona (fornita dal mime type), altrimenti
    // provo a recuperare una immagine/video tra quelle contenute nella cartella.
    if (bound || (bucketView.getBitmap() == null)) {
      // Mode 2 sets the icon at once. Other modes queue a request only when the folder has a
      // preview file, so a previewFileId of 0 queues nothing.
      if (this.mode == 2) {
        bucketView.setThumbnail(UiUtils.getFileIcon(this.context.getResources(), folder.mimeType), true);
      } else if (folder.previewFileId != 0) {
        final PooledObject request = PooledObject.obtain();
        request.kind = 2;
        request.tag = folder;
        request.target = bucketView;
        request.callback = this.thumbCallback;
        
        // Assegno la richiesta come tag alla view, in modo che, durante il recycling, possa essere riusato
        bucketView.setTag(R.id.kyms_message, request);
        // offer returns at once instead of waiting for queue space, so getView never blocks here.
        this.queue.offer(request);
      }
    }
    return bucketView;
  }
}

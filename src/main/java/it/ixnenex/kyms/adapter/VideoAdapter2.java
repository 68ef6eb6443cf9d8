/*
 * Lists one folder's videos as rows with a 16:9 thumbnail, a base name, an extension badge, the
 * size with an optional duration, and a check mark. Each bind queues a thumbnail request unless
 * that row id failed before. thumbCallback puts a result on the row only while the row still
 * carries that request, and it records the ids whose result was a null bitmap. All rows share one
 * RowStyle whose derived sizes are computed once in initStyle. The adapter starts without a
 * cursor, so the caller supplies one later.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.FilePicker;
import it.ixnenex.kyms.data.MediaBucket;
import it.ixnenex.kyms.ui.CheckableRowView;
import it.ixnenex.kyms.ui.CheckableRowView.RowStyle;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.UiUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class VideoAdapter2 extends CursorAdapter {
  
  private final Context context;
  private final Resources resources;
  private final MediaBucket folder;
  private final BlockingQueue<PooledObject> queue;
  private final android.support.v4.util.LongSparseArray<FilePicker.SelectedItem> cache;
  private final RowStyle style = new RowStyle();
  /**
   * Row ids whose thumbnail came back null. They are kept for the adapter's lifetime, so those
   * rows are never requested again.
   */
  private final Set<Long> failedIds = new HashSet<>();
  private final PooledObject.Callback thumbCallback = new PooledObject.Callback() {
    @Override
    public void accept(PooledObject item) {
      final Bitmap bitmap = (Bitmap) item.source;
      final CheckableRowView view = (CheckableRowView) item.target;
      
      if (view != null) {
        if (view.getTag(R.id.kyms_message) == item) {
          view.setTag(R.id.kyms_message, null);
          view.setThumbBitmap(bitmap);
        }
        // The failure is recorded by id even when the row has since been rebound, because offset
        // still holds the id the request was made for.
        if (bitmap == null) {
          failedIds.add(Long.valueOf(item.offset));
        }
      }
    }
  };
  
  private final int itemHeight;

  public VideoAdapter2(final Context context, final MediaBucket folder,
                       final android.support.v4.util.LongSparseArray<FilePicker.SelectedItem> cache,
                       final BlockingQueue<PooledObject> queue) {
    super(context, null, false);
    this.context = context;
    this.resources = context.getResources();
    this.folder = folder;
    this.cache = cache;
    this.queue = queue;

    this.itemHeight = this.resources.getDimensionPixelSize(R.dimen.filepicker_video_height);

    initStyle();
  }
  
  /**
   * Base sizes and paints are set first, because badgeHeight needs badgeTextPaint's text size and
   * textX needs thumbnailWidth.
   */
  private void initStyle() {
    final Resources r = this.resources;
    final Typeface boldTypeface = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(this.context, 2);
    final int darkTextColor = r.getColor(R.color.default_text_normal);
    
    style.typeface = boldTypeface; 
    style.backgroundColor = r.getColor(R.color.filepicker_video_background);
    style.titleTextSize = r.getDimensionPixelSize(R.dimen.filepicker_video_name_txt_size);
    style.inset = r.getDimensionPixelSize(R.dimen.check_circle_size);
    style.margin = r.getDimensionPixelSize(R.dimen.filepicker_video_inner_spacing);
    style.thumbnailSize = r.getDimensionPixelSize(R.dimen.filepicker_video_thumb_height);
    style.borderWidth = r.getDimensionPixelSize(R.dimen.filepicker_video_thumb_border_size);
    style.badgeWidth = r.getDimensionPixelSize(R.dimen.filepicker_video_ext_box_width);
    style.badgeRadius = r.getDimensionPixelSize(R.dimen.filepicker_video_ext_box_radius);
    style.paddingY = r.getDimensionPixelSize(R.dimen.filepicker_video_txt_yoffset);
    // Width follows a 16:9 ratio from the height, so a thumbnail height of 90 gives a width of
    // 160.
    style.thumbnailWidth = ((float) (style.thumbnailSize) / 9f) * 16f;
    
    style.thumbnailBorderPaint = new Paint();
    style.thumbnailBorderPaint.setStyle(Paint.Style.STROKE);
    style.thumbnailBorderPaint.setColor(r.getColor(R.color.filepicker_video_thumb_border));
    style.thumbnailBorderPaint.setStrokeWidth(style.borderWidth);
    
    style.badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    style.badgePaint.setStyle(Paint.Style.STROKE);
    style.badgePaint.setColor(r.getColor(R.color.filepicker_video_ext_border));
    style.badgePaint.setStrokeWidth(r.getDimensionPixelSize(R.dimen.filepicker_video_ext_border_size));
    
    style.badgeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    style.badgeTextPaint.setColor(darkTextColor);
    style.badgeTextPaint.setTypeface(boldTypeface);
    style.badgeTextPaint.setTextSize(r.getDimensionPixelSize(R.dimen.filepicker_video_ext_txt_size));
    
    style.titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    style.titlePaint.setColor(darkTextColor);
    style.titlePaint.setTypeface(boldTypeface);
    style.titlePaint.setTextSize(r.getDimensionPixelSize(R.dimen.filepicker_video_size_txt_size));
    
    // Badge height is the text height plus padding above and below, rounded. A text height of 14.2
    // with padding 3 gives 20.
    style.badgeHeight = Math.round((style.badgeTextPaint.descent() - style.badgeTextPaint.ascent()) + 
        r.getDimensionPixelSize(R.dimen.filepicker_video_ext_box_tbpadding) * 2);
    
    // Text starts after margin, check inset, margin, thumbnail and margin. With margin 8, inset 24
    // and width 160 that is 208.
    style.textX = style.margin + style.inset + style.margin + style.thumbnailWidth + style.margin;
    
    final Bitmap[] bitmaps = UiUtils.getCheckCircleBitmaps(r);
    style.uncheckedIcon = bitmaps[0];
    style.checkedIcon = bitmaps[1];
  }
  
  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }
  
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final CheckableRowView rowView = new CheckableRowView(context, style);
    rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.itemHeight));
    return rowView;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    final CheckableRowView rowView = (CheckableRowView) view;
    // Columns read: 0 is the id, 1 the file name, 2 the size, and 5 a duration in milliseconds
    // that may be null.
    final long id = cursor.getLong(0);
    final String filename = cursor.getString(1);
    final String mainLabel2;
    final String subLabel1;
    String subLabel2;
    final long size = cursor.getLong(2);

    // subLabel2 contiene la dimensione formattata
    subLabel2 = UiUtils.formatSize(size);
    
    // Without a duration, only the size is shown.
    if (!cursor.isNull(5)) {
      // Valore in millisecondi, va convertito in mm:ss
      final long time = cursor.getLong(5);
      // Seconds are zero-padded, so 65000 ms becomes "1:05 min".
      subLabel2 = subLabel2 + " - " + String.format("%d:%02d min",
          TimeUnit.MILLISECONDS.toMinutes(time),
          TimeUnit.MILLISECONDS.toSeconds(time) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time))
          );
    }
    
    // "clip.mp4" gives the main label "clip" and the badge text "mp4". A name without a dot gives
    // an empty badge.
    mainLabel2 = org.apache.commons.io.FilenameUtils.getBaseName(filename);
    subLabel1 = org.apache.commons.io.FilenameUtils.getExtension(filename);
    rowView.bind(mainLabel2, subLabel2, subLabel1, null, this.cache.get(id) != null);
    
    // Thumbnails that failed to load once are not requested again
    if (!this.failedIds.contains(id)) {
      final PooledObject request = PooledObject.obtain();
      request.kind = 4;
      request.offset = id;
      request.length = this.itemHeight;
      request.tag = this.folder;
      request.target = rowView;
      request.callback = this.thumbCallback;
    
      // Assegno la richiesta come tag alla view, in modo che, durante il recycling, possa essere riusato
      rowView.setTag(R.id.kyms_message, request);
      // Every bind queues a fresh request. Any older request still pending for this row then fails
      // the tag check in thumbCallback.
      this.queue.offer(request);
    }
  }

}

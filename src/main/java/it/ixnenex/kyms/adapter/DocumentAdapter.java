/*
 * Lists the documents of one folder as fixed-height tiles showing a file name, a file-type icon
 * chosen from the mime type, and a check badge. The adapter starts with no cursor, so it shows
 * nothing until the caller hands it one through the CursorAdapter cursor methods. Selection is
 * read from the shared map by row id on every bind. All tiles draw with the single TileStyle built
 * in initStyle.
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
import it.ixnenex.kyms.ui.CheckableTileView;
import it.ixnenex.kyms.ui.CheckableTileView.TileStyle;
import it.ixnenex.kyms.util.UiUtils;

public class DocumentAdapter extends CursorAdapter {
  
  private final Context context;
  private final Resources resources;
  private final MediaBucket bucket;
  private final android.support.v4.util.LongSparseArray<FilePicker.SelectedItem> bitmapCache;
  private final TileStyle style = new TileStyle();
  
  private final int thumbHeight;

  public DocumentAdapter(final Context context, final MediaBucket bucket,
                         final android.support.v4.util.LongSparseArray<FilePicker.SelectedItem> bitmapCache) {
    super(context, null, false);
    this.context = context;
    this.resources = context.getResources();
    this.bucket = bucket;
    this.bitmapCache = bitmapCache;
    
    this.thumbHeight = this.resources.getDimensionPixelSize(R.dimen.filepicker_doc_height);
    
    initStyle();
  }
  
  /**
   * Computes the tile layout once. For example, padding 8 and margin 24 put the thumbnail at x 8
   * and y 8 + 12 = 20, and the text area starts at that y plus spacing plus padding.
   */
  private void initStyle() {
    final Resources r = this.resources;
    final Typeface boldTypeface = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(this.context, 2);

    style.typeface = boldTypeface;
    style.textSize = r.getDimensionPixelSize(R.dimen.filepicker_doc_name_txt_size);
    style.cornerRadius = r.getDimensionPixelSize(R.dimen.filepicker_doc_radius);
    style.margin = r.getDimensionPixelSize(R.dimen.check_circle_size);
    style.padding = r.getDimensionPixelSize(R.dimen.filepicker_doc_inner_spacing);
    style.spacing = r.getDimensionPixelSize(R.dimen.filepicker_doc_thumb_height);
    
    style.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    style.textPaint.setColor(0xFFFFFFFF);
    style.textPaint.setTypeface(boldTypeface);
    style.textPaint.setTextSize(r.getDimensionPixelSize(R.dimen.filepicker_video_size_txt_size));
    
    style.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    style.backgroundPaint.setColor(r.getColor(R.color.filepicker_doc_background));
    
    style.thumbnailX = style.padding;
    style.thumbnailY = style.padding + (float) (style.margin) / 2f;
    style.paddingX = style.padding;
    style.paddingY = style.thumbnailY + style.spacing + style.padding;
    
    // The first bitmap is used as the unchecked badge and the second as the checked one.
    final Bitmap[] bitmaps = UiUtils.getCheckCircleBitmaps(r);
    style.uncheckedBadge = bitmaps[0];
    style.checkedBadge = bitmaps[1];
  }
  
  @Override
  public long getItemId(int position) {
    return super.getItemId(position);
  }
  
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final CheckableTileView view = new CheckableTileView(context, this.style);
    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.thumbHeight));
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    final CheckableTileView tileView = (CheckableTileView) view;
    // Column 0 is read as the row id, column 1 as the file name or path, and column 3 as the mime
    // type.
    final long id = cursor.getLong(0);
    final String name = cursor.getString(1);
    final String mimeType = cursor.getString(3);

    // getName drops any directory part, so "docs/report.pdf" shows as "report.pdf". The tile is
    // checked when the map has an entry for this id.
    tileView.bind(org.apache.commons.io.FilenameUtils.getName(name), UiUtils.getFileIcon(this.resources, mimeType),
                  this.bitmapCache.get(id) != null);
  }

}

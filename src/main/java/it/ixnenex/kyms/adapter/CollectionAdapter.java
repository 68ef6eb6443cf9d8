/*
 * Shows import media items as ProgressCircleView cells, with thumbnails for media, a MIME-type
 * file icon for documents, and a progress overlay while an item is not done. One ProgressStyle
 * built from resources is shared by every cell. Nothing is counted or notified until
 * setColumnCount delivers a positive value, which also becomes the pixel height of newly created
 * cells. refreshItem lets callers update progress on the visible cells in place, without rebinding
 * the whole list.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.WiFiSyncCollectionChooserState2.MediaItem;
import it.ixnenex.kyms.data.MediaType;
import it.ixnenex.kyms.ui.ColumnCountListener;
import it.ixnenex.kyms.ui.ProgressCircleView;
import it.ixnenex.kyms.ui.ProgressCircleView.ProgressStyle;
import it.ixnenex.kyms.util.UiUtils;

public class CollectionAdapter extends FilterableArrayAdapter<MediaItem> implements ColumnCountListener {

    /**
     * Built once in the constructor and passed to every cell, so changing its paints affects all
     * cells.
     */
    private final ProgressStyle style;
    /**
     * Stays 0 until setColumnCount receives a positive value; while it is 0 the adapter reports no
     * items and skips change notifications.
     */
    private int columns;

    /**
     * Passes no list to the parent, so items is null until setItems supplies one.
     */
    public CollectionAdapter(Context context) {
        super(context);
        style = new ProgressStyle();
        applyStyle(context.getResources());
    }

    private void applyStyle(Resources res) {
        style.backgroundColor = res.getColor(R.color.collection_import_overlay);
        style.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        style.fillPaint.setStyle(Paint.Style.STROKE);
        style.fillPaint.setColor(res.getColor(R.color.collection_import_circle_stroke));
        style.fillPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.collection_import_circle_stroke));
        style.arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        style.arcPaint.setStyle(Paint.Style.FILL);
        style.arcPaint.setColor(res.getColor(R.color.collection_import_circle_fill));
        style.strokeRatio = 0.33f;
    }

    @Override
    public long idOf(MediaItem item) {
        return item.remoteId;
    }

    /**
     * Uses the same remoteId as idOf, which is what lets hasStableIds return true.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).remoteId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MediaItem item = getItem(position);
        ProgressCircleView itemView = (ProgressCircleView) convertView;
        if (itemView == null) {
            itemView = new ProgressCircleView(context, style);
            // The height is the columns value in pixels, applied only when the cell is first
            // created.
            itemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, columns));
        }
        itemView.setImporting(!item.done);
        if (!item.done) {
            itemView.setItemSelected(item.progress, false);
        }
        // Any item not coded as a document uses its own thumbnail; documents get an unscaled icon
        // picked from the MIME type of their extension.
        if (item.type != MediaType.DOCUMENT.getCode()) {
            itemView.setNoScaling(false);
            itemView.setBitmap(item.thumbnail);
        } else {
            itemView.setNoScaling(true);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension);
            itemView.setBitmap(UiUtils.getFileIcon(context.getResources(), mimeType));
        }
        return itemView;
    }

    public void refreshItem(AbsListView parent, MediaItem item) {
        int firstVisible = parent.getFirstVisiblePosition();
        // indexOf returns -1 for an unknown item, which gives a negative index that the check
        // below rejects. Example: if the first visible position is 10 and the item is at 13, the
        // child index is 3.
        int childIndex = indexOf(item) - firstVisible;
        // only items currently shown as children of the list are updated
        if (childIndex >= 0 &&  childIndex < parent.getChildCount()) {
            ProgressCircleView itemView = (ProgressCircleView) parent.getChildAt(childIndex);
            // finished items leave the importing state, the others show their progress
            if (item.done) {
                itemView.setImporting(false);
            } else {
                itemView.setItemSelected(item.progress, true);
            }
        }
    }

    @Override
    public int getCount() {
        // Hides all items until a column count has arrived.
        return columns == 0 ? 0 : super.getCount();
    }

    @Override
    public void setColumnCount(int countOrMode) {
        // Zero, negative or unchanged values are ignored, so columns never returns to 0 once it is
        // set.
        if (columns != countOrMode && countOrMode > 0) {
            columns = countOrMode;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Skipped while columns is 0; the first positive setColumnCount sends the notification
        // instead.
        if (columns > 0) {
            super.notifyDataSetChanged();
        }
    }
}

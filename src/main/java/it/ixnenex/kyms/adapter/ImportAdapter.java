package it.ixnenex.kyms.adapter;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.View;
import android.widget.AbsListView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.ImageItem;
import it.ixnenex.kyms.data.ImportService;
import it.ixnenex.kyms.data.ImportStatus;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.ui.CheckableThumbView;
import it.ixnenex.kyms.ui.ColumnCountListener;
import it.ixnenex.kyms.ui.ItemImportListener;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.UiUtils;

import java.util.concurrent.BlockingQueue;

/**
 * The adapter for the import Grid. Shows the import progress of each item.
 */
public class ImportAdapter extends BaseGridAdapter implements ColumnCountListener
{
    private final CheckableThumbView.CheckedProgressStyle viewStyle = new CheckableThumbView.CheckedProgressStyle();
    private final int emptyColor;
    /**
     * Holds the last positive value passed to setColumnCount and stays 0 until then. It is used as
     * the item height and as both thumbnail sizes.
     */
    private int currentSize;

    /**
     * The constructor.
     *
     * @param context
     *            The Context.
     * @param queue
     *            The queue used to retrieve available memory buffers for image decoding.
     * @param selection
     *            The collections with the IDs of the selected tiles and its status.
     */
    public ImportAdapter(Context context, BlockingQueue queue, android.support.v4.util.LongSparseArray selection)
    {
        super(context, queue, selection);

        emptyColor = context.getResources().getColor(R.color.thumb_empty);
        initPaints(context.getResources());
    }

    @Override
    public View createItemView(int position, View convertView, DynamicGridView parent, boolean showImportState)
    {
        return this.bindImportView(position, convertView, parent, showImportState);
    }

    @Override
    protected void bindItemView(int originalPosition, View view, DynamicGridView parent, MediaItem entry)
    {
        bindItemView(originalPosition, (CheckableThumbView) view, parent, entry);
    }

    @Override
    public boolean isReorderEnabled()
    {
        return false;
    }

    /**
     * Initializes all the potentially expensive objects.
     *
     * @param res
     *            The Resources object.
     */
    private void initPaints(Resources res)
    {
        Paint paint;

        // the check overlay
        this.viewStyle.backgroundColor = res.getColor(R.color.collection_import_overlay);

        // the circle paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(res.getColor(R.color.collection_import_circle_stroke));
        paint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.collection_import_circle_stroke));
        this.viewStyle.fillPaint = paint;

        // the arc paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(res.getColor(R.color.collection_import_circle_fill));
        this.viewStyle.arcPaint = paint;

        // The same ratio is used by VideoAdapter's progress style.
        this.viewStyle.strokeRatio = 0.33f;
    }

    @Override
    public void setColumnCount(int count)
    {
        // Only a new, positive size rebuilds the overlay
        if (currentSize == count || count <= 0)
        {
            return;
        }

        // The overlay is rebuilt for the new size before the rebind, so new views get the matching
        // image.
        viewStyle.overlay = UiUtils.createCheckImage(getContext(), count, false);
        currentSize = count;
        // This runs after currentSize is updated, so the gate in notifyDataSetChanged lets the
        // rebind through.
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Change notifications are dropped until a size is known. getCount reports 0 over the same
        // period, so no view is ever bound with a zero height.
        if (currentSize > 0)
        {
            super.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return currentSize == 0 ? 0 : super.getCount();
    }

    /**
     * Binds the View with the Data to be displayed, it plays the Import animation, and assigns the overlay.
     *
     * @param position
     *            The position on the Grid.
     * @param convertView
     *            The View to possibly recycle.
     * @param parent
     *            The ViewGroup parent.
     * @return the CheckableThumbView.
     */
    public CheckableThumbView bindImportView(int position, View convertView, DynamicGridView parent,
            boolean isChecked)
    {
        CheckableThumbView view = (CheckableThumbView) convertView;
        if (view == null)
        {
            view = new CheckableThumbView(context, viewStyle);
            // A new view takes the current size.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, currentSize));
            view.setEmptyColor(emptyColor);
        }
        // Fetching info for a given position
        ImageItem entry = (ImageItem) getItem(position);
        // Updating height
        if (view.getLayoutParams().height != currentSize)
        {
            // A recycled view created under an older size is resized here.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, currentSize));
        }

        if (entry.state != ImportStatus.ERROR)
        {
            // Every state except ERROR clears the overlay icon, so a view recycled from a failed
            // item loses its error mark.
            view.onThumbLoaded(0, null);
        }
        switch (entry.state)
        {
            case COMPLETED:
                view.setImporting(false);
                break;

            case PENDING:
            case TOIMPORT_SCREENNAIL:
                view.setImporting(true);
                break;

            case TOIMPORT_FILE:
                // The progress comes from ImportService for this item's id and is shown without
                // animation.
                int progress = ImportService.getProgress(entry.id);
                view.setItemSelected(progress, false);
                break;
            case ERROR:
                view.setImporting(false);
                ThumbnailFactory.setErrorThumb(context, view);
                break;
        }
        // The thumbnail is square, currentSize on each side, and is requested in every state.
        Bitmap bitmap = ThumbnailFactory.loadThumbnail(queue, entry, view, currentSize, currentSize, false);

        view.setThumb(bitmap);
        view.setChecked(selection.get(entry.id) != null);
        return view;
    }

    @Override
    public void updateOverlay(ItemImportListener listener, MediaItem item, int position)
    {
        // The item at this position is always reported as selected.
        listener.setItemSelected(position, true);
    }

    @Override
    public void onLayoutChanged(DynamicGridView view)
    {
    }

    @Override
    public View getItemView(int originalPosition, View recycled, DynamicGridView parent)
    {
        // A fresh view is always built with the import state shown, and the recycled view is
        // ignored.
        return bindImportView(originalPosition, null, parent, true);
    }

    @Override
    public void recycleView(View view)
    {
    }

    @Override
    public Animator createWobbleAnimator(View view)
    {
        // Returning null means no wobble animation is created.
        return null;
    }

    /**
     * Updates the import state of the given view and reloads its thumbnail once the item is completed or its file is
     * being imported.
     */
    protected void bindItemView(int position, CheckableThumbView view, DynamicGridView parent, MediaItem entry)
    {
        // Only COMPLETED and TOIMPORT_FILE reload the thumbnail. The other states change only the
        // overlay and import flags, and layout and checked state are left as they were.
        boolean loadThumb;

        if (entry.state != ImportStatus.ERROR)
        {
            view.onThumbLoaded(0, null);
        }

        switch (entry.state)
        {
            case COMPLETED:
                view.setImporting(false);
                loadThumb = true;
                break;

            case TOIMPORT_FILE:
                loadThumb = true;
                break;

            case ERROR:
                view.setImporting(false);
                ThumbnailFactory.setErrorThumb(context, view);
                loadThumb = false;
                break;

            default:
                loadThumb = false;
                break;
        }
        if (loadThumb)
        {
            Bitmap bitmap = ThumbnailFactory.loadThumbnail(this.queue, entry, view, currentSize, currentSize, false);
            view.setBitmap(bitmap);
        }
    }
}

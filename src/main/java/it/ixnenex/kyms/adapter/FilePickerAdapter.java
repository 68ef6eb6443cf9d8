/*
 * Shows the document items of the grid as checkable file rows. The constructor reads the row
 * height and builds one ItemStyle that every row view shares. bindDocView fills a new or recycled
 * CheckableFileItemView with the item's name, a mime-type icon and whether its ID is in the
 * selection. createItemView and getItemView both go through bindDocView, and getItemView always
 * builds a fresh view with the check circle shown. Reordering is switched off.
 */
package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AbsListView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.DocumentItem;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.ui.CheckableFileItemView;
import it.ixnenex.kyms.ui.ItemImportListener;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.UiUtils;

import java.util.concurrent.BlockingQueue;

/**
 * The adapter for the List that displays the Documents.
 */
public class FilePickerAdapter extends BaseGridAdapter
{

    /**
     * Filled once by initStyles and passed to every row view, so a change here affects all rows.
     */
    private final CheckableFileItemView.ItemStyle viewStyle = new CheckableFileItemView.ItemStyle();
    private final View.OnClickListener clickListener;
    private final Resources resources;

    /**
     * The height of each GridView item.
     */
    private final int itemHeight;

    /**
     * The constructor.
     *
     * @param context
     *            Context.
     * @param queue
     *            The queue used to retrieve available memory buffers for image decoding.
     * @param selection
     *            The Collection containing the IDs of the selected items.
     * @param clickListener
     *            The listener that reacts to clicks.
     */
    public FilePickerAdapter(Context context, BlockingQueue<PooledObject> queue,
                             android.support.v4.util.LongSparseArray<Integer> selection, View.OnClickListener clickListener)
    {
        super(context, queue, selection);

        // resources must be set before initStyles runs, because initStyles reads it.
        resources = context.getResources();
        itemHeight = resources.getDimensionPixelSize(R.dimen.filepicker_doc_height);
        this.clickListener = clickListener;
        initStyles();
    }

    /**
     * Style used in this View
     */
    private void initStyles()
    {
        Resources res = resources;
        Typeface typeface = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(context, 2);

        viewStyle.typeface = typeface;
        viewStyle.textSize = res.getDimensionPixelSize(R.dimen.filepicker_doc_name_txt_size);
        viewStyle.cornerRadius = res.getDimensionPixelSize(R.dimen.filepicker_doc_radius);
        viewStyle.iconSize = res.getDimensionPixelSize(R.dimen.check_circle_size);
        viewStyle.iconMargin = res.getDimensionPixelSize(R.dimen.filepicker_doc_inner_spacing);
        viewStyle.extraSpace = res.getDimensionPixelSize(R.dimen.filepicker_doc_thumb_height);
        viewStyle.backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        viewStyle.backgroundPaint.setColor(res.getColor(R.color.filepicker_doc_background));

        // The image sits one margin from the left and is pushed down by half the check icon; for
        // example iconMargin 8 and iconSize 24 give imageOffsetY 8 + 12 = 20.
        viewStyle.imageOffsetX = viewStyle.iconMargin;
        viewStyle.imageOffsetY = viewStyle.iconMargin + viewStyle.iconSize / 2f;

        viewStyle.paddingX = viewStyle.iconMargin;
        // Vertical padding adds the thumbnail height and a bottom margin to that offset; with
        // extraSpace 40 the example above gives 20 + 40 + 8 = 68.
        viewStyle.paddingY = viewStyle.imageOffsetY + viewStyle.extraSpace + viewStyle.iconMargin;

        // The helper's array is read as unchecked at index 0 and checked at index 1.
        Bitmap[] icons = UiUtils.getCheckCircleBitmaps(res);
        viewStyle.uncheckedIcon = icons[0];
        viewStyle.checkedIcon = icons[1];
    }

    @Override
    public boolean isReorderEnabled()
    {
        return false;
    }

    @Override
    public void onLayoutChanged(DynamicGridView view)
    {
        // Any layout change rebinds all visible rows.
        notifyDataSetChanged();
    }

    @Override
    public View getItemView(int originalPosition, View recycled, DynamicGridView parent)
    {
        // Passing null ignores recycled and forces a new view, and true shows the check circle.
        return bindDocView(originalPosition, null, parent, true);
    }

    @Override
    public void recycleView(View view)
    {
    }

    @Override
    public View createItemView(int position, View convertView, DynamicGridView parent, boolean showImportState)
    {
        return this.bindDocView(position, convertView, parent, showImportState);
    }

    @Override
    protected void updateOverlay(ItemImportListener listener, MediaItem item, int position)
    {
    }

    public CheckableFileItemView bindDocView(int position, View convertView, DynamicGridView parent,
            boolean isChecked)
    {
        // convertView must be null or a CheckableFileItemView, or this cast throws.
        CheckableFileItemView view = (CheckableFileItemView) convertView;
        if (view == null)
        {
            view = new CheckableFileItemView(context, viewStyle, clickListener);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // Every bound item must be a DocumentItem, or the cast throws.
        DocumentItem entry = (DocumentItem) getItem(position);
        // The label joins name and extension with a dot, and the row shows as checked when the
        // selection holds any entry for the item's ID, whatever its value.
        view.setItem(entry.name + "." + entry.extension, UiUtils.getFileIcon(resources, entry.getMimeType()),
                selection.get(entry.id) != null);
        // isChecked here only sets whether the check circle is visible, not the checked state
        // passed to setItem above.
        view.setCheckVisible(isChecked);

        return view;
    }
}

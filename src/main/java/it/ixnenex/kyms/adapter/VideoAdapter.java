/*
 * Binds video items to list rows that show a 16:9 thumbnail, the name, an extension badge, the
 * size and, once the file is importing or imported, the duration, with an import progress overlay
 * on the thumbnail. The constructor reads dimensions and colors, then initStyles fills one
 * ItemStyle that all rows share, including a nested progress style for the overlay. bindVideoView
 * serves both createItemView, which may reuse a convertView, and getItemView, which always builds
 * a new view. getItemView turns the name marquee off on the new view and on the recycled one, and
 * recycleView turns it back on. Each row's state follows its item's ImportStatus and whether its
 * ID is in the selection.
 */
package it.ixnenex.kyms.adapter;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import android.widget.AbsListView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.ImportService;
import it.ixnenex.kyms.data.ImportStatus;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.VideoItem;
import it.ixnenex.kyms.ui.ItemImportListener;
import it.ixnenex.kyms.ui.ListItemView;
import it.ixnenex.kyms.ui.ProgressCircleView;
import it.ixnenex.kyms.ui.dynamicgrid.DynamicGridView;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.UiUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The adapter for the videos List. Only the Import overlay and the video thumbnail are updated during the import
 * process.
 */
public class VideoAdapter extends BaseGridAdapter
{

    /**
     * The style shared by all the item views.
     */
    private final ListItemView.ItemStyle viewStyle = new ListItemView.ItemStyle();
    /**
     * Passed to each new ListItemView, so every row reports clicks to the same listener.
     */
    private final View.OnClickListener clickListener;

    /**
     * The height of each list item.
     */
    private final int itemHeight;
    /**
     * Given to each new row view through setThumbEmptyColor.
     */
    private final int emptyColor;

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
    public VideoAdapter(Context context, BlockingQueue<PooledObject> queue, android.support.v4.util.LongSparseArray<Integer> selection,
            View.OnClickListener clickListener)
    {
        super(context, queue, selection);

        this.clickListener = clickListener;
        this.itemHeight = context.getResources().getDimensionPixelSize(R.dimen.list_video_height);
        this.emptyColor = context.getResources().getColor(R.color.thumb_empty);

        // Initializing styles
        initStyles();
    }


    /**
     * Style used in this View
     */
    private void initStyles()
    {
        Resources res = getContext().getResources();
        Typeface typeface = com.devspark.robototextview.RobotoTypefaces.obtainTypeface(getContext(), 2);

        // Import overlay style: a stroked circle plus a filled arc, with the same colors and 0.33
        // stroke ratio that ImportAdapter uses for its grid.
        ProgressCircleView.ProgressStyle progressStyle = new ProgressCircleView.ProgressStyle();
        progressStyle.backgroundColor = res.getColor(R.color.collection_import_overlay);
        progressStyle.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressStyle.fillPaint.setStyle(Paint.Style.STROKE);
        progressStyle.fillPaint.setColor(res.getColor(R.color.collection_import_circle_stroke));
        progressStyle.fillPaint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.collection_import_circle_stroke));
        progressStyle.arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressStyle.arcPaint.setStyle(Paint.Style.FILL);
        progressStyle.arcPaint.setColor(res.getColor(R.color.collection_import_circle_fill));
        progressStyle.strokeRatio = 0.33f;

        // The progress style is nested in the row style, so every row draws its overlay with these
        // shared paints.
        viewStyle.thumbStyle = progressStyle;
        viewStyle.typeface = typeface;
        viewStyle.backgroundColor = res.getColor(R.color.list_video_background);
        viewStyle.textSize = res.getDimensionPixelSize(R.dimen.list_video_name_txt_size);
        viewStyle.thumbSize = res.getDimensionPixelSize(R.dimen.check_circle_size);
        viewStyle.margin = res.getDimensionPixelSize(R.dimen.list_video_inner_spacing);
        viewStyle.rowHeight = res.getDimensionPixelSize(R.dimen.list_video_thumb_height);
        viewStyle.borderWidth = res.getDimensionPixelSize(R.dimen.list_video_thumb_border_size);
        viewStyle.labelWidth = res.getDimensionPixelSize(R.dimen.list_video_ext_box_width);
        viewStyle.cornerRadius = res.getDimensionPixelSize(R.dimen.list_video_ext_box_radius);
        viewStyle.inset = res.getDimensionPixelSize(R.dimen.list_video_txt_yoffset);
        // The thumbnail width keeps a 16:9 ratio to the row height; for example a rowHeight of 90
        // gives 90 / 9 * 16 = 160.
        viewStyle.thumbWidth = viewStyle.rowHeight / 9f * 16f;

        int textColor = res.getColor(R.color.default_text_normal);

        // Initializing paints
        Paint paint;

        // Border paint
        paint = new Paint();
        // Unlike the other paints, this one is created without anti-aliasing; it strokes with the
        // border width read above.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(res.getColor(R.color.list_video_thumb_border));
        paint.setStrokeWidth(viewStyle.borderWidth);
        viewStyle.borderPaint = paint;

        // Badge paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(res.getColor(R.color.list_video_ext_border));
        paint.setStrokeWidth(res.getDimensionPixelSize(R.dimen.list_video_ext_border_size));
        viewStyle.badgePaint = paint;

        // Extension label paint
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setTextSize(res.getDimensionPixelSize(R.dimen.list_video_ext_txt_size));
        viewStyle.subtitlePaint = paint;

        // Size text paint
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(textColor);
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.list_video_size_txt_size));
        viewStyle.nameTextPaint = textPaint;

        // Label height
        viewStyle.labelHeight = Math.round(viewStyle.subtitlePaint.descent() - viewStyle.subtitlePaint.ascent()
                + res.getDimensionPixelSize(R.dimen.list_video_ext_box_tbpadding) * 2);

        // Check Circle bitmaps
        Bitmap[] bms = UiUtils.getCheckCircleBitmaps(res);
        // labelHeight above is the extension text's line height (descent minus ascent) plus top
        // and bottom padding, rounded; for example ascent -20, descent 5 and padding 4 give 25 + 8
        // = 33. Index 0 of the helper's array is used as unchecked, index 1 as checked.
        viewStyle.uncheckedBitmap = bms[0];
        viewStyle.checkedBitmap = bms[1];
    }

    public ListItemView bindVideoView(int position, View convertView, DynamicGridView parent, boolean showImportState)
    {
        // convertView must be null or a ListItemView, or this cast throws.
        ListItemView view = (ListItemView) convertView;
        if (view == null)
        {
            view = new ListItemView(context, viewStyle, clickListener);
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
            view.setThumbEmptyColor(emptyColor);
        }
        // Every bound item must be a VideoItem, or the cast throws.
        VideoItem entry = (VideoItem) getItem(position);

        // We prepare the strings for both States
        String size = UiUtils.formatSize(entry.size);

        // The onThumbLoaded(0, null) reset is skipped for ERROR items, which get the error
        // thumbnail in the switch below.
        if (entry.state != ImportStatus.ERROR)
        {
            view.onThumbLoaded(0, null);
        }
        switch (entry.state)
        {
            case COMPLETED:
                // A finished import clears the importing state.
                view.setImporting(false);
                break;

            // Items still pending or in state TOIMPORT_SCREENNAIL show the importing state.
            case PENDING:
            case TOIMPORT_SCREENNAIL:
                view.setImporting(true);
                break;

            case TOIMPORT_FILE:
                // While the file is importing, the overlay shows this ID's current progress as
                // read from ImportService.
                view.setItemSelected(ImportService.getProgress(entry.id), false);
                break;

            case ERROR:
                // Error items get the error thumbnail and drop the importing state.
                ThumbnailFactory.setErrorThumb(context, view);
                view.setImporting(false);
                break;
        }

        // Builds subtitle depending on the status of the video
        String subtitle = entry.state != ImportStatus.TOIMPORT_FILE && entry.state != ImportStatus.COMPLETED ? size
                : size + " - "
                        + String.format(
                                "%d:%02d min",
                                TimeUnit.MILLISECONDS.toMinutes(entry.duration),
                                TimeUnit.MILLISECONDS.toSeconds(entry.duration)
                                        - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(entry.duration))
                                );

        // showImportState only toggles whether the check circle is visible.
        view.setCheckVisible(showImportState);

        // Loading the bitmap
        Bitmap bitmap = ThumbnailFactory.loadThumbnail(queue, entry, view, (int) (viewStyle.thumbWidth + 0.5f),
                viewStyle.rowHeight, false);
        // The requested width is rounded by adding 0.5 before the int cast, so 160.4 becomes 160
        // and 160.6 becomes 161; the height is rowHeight.
        view.setThumb(bitmap);
        // The subtitle is the formatted size alone unless the state is TOIMPORT_FILE or COMPLETED;
        // then minutes and two-digit seconds of the duration follow, so 125000 ms gives 2 minutes
        // and 125 - 120 = 5 seconds, that is the size followed by " - 2:05 min". The row shows as
        // checked when the selection holds any entry for the ID.
        view.bind(entry.name, subtitle, entry.extension, bitmap, selection.get(entry.id) != null);
        // Bound rows scroll long names; getItemView turns this off again on the views it handles.
        view.setNameMarqueeEnabled(true);

        return view;
    }

    @Override
    public boolean isReorderEnabled()
    {
        return false;
    }

    @Override
    public void onLayoutChanged(DynamicGridView view)
    {
        // A layout change rebinds every visible row.
        notifyDataSetChanged();
    }

    @Override
    public void updateOverlay(ItemImportListener listener, MediaItem item, int position)
    {
        // Marks the row at position as selected through the listener; item is not consulted.
        listener.setItemSelected(position, true);
    }

    @Override
    public View getItemView(int originalPosition, View recycled, DynamicGridView parent)
    {
        // A null convertView always gives a new view, bound with the check circle visible.
        ListItemView view = this.bindVideoView(originalPosition, null, parent, true);
        // The marquee is stopped on both the new view and recycled, so recycled must be a non-null
        // ListItemView.
        view.setNameMarqueeEnabled(false);
        ((ListItemView) recycled).setNameMarqueeEnabled(false);
        return view;
    }

    /**
     * Restores the marquee that getItemView turned off.
     */
    @Override
    public void recycleView(View view)
    {
        ((ListItemView) view).setNameMarqueeEnabled(true);
    }

    @Override
    public View createItemView(int position, View convertView, DynamicGridView parent, boolean showImportState)
    {
        // Unlike getItemView, this may reuse convertView.
        return this.bindVideoView(position, convertView, parent, showImportState);
    }

    @Override
    public Animator createWobbleAnimator(View view)
    {
        // No wobble animation is created for video rows.
        return null;
    }
}

package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.MediaType;
import it.ixnenex.kyms.ui.CollectionChooserItemView;
import it.ixnenex.kyms.util.PooledObject;

import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Adapter of the List of folders.
 */
public class CollectionChooserAdapter extends FilterableArrayAdapter<Folder>
{

    /**
     * The queue is handed to ThumbnailFactory.loadThumbnail for every cover that is neither the
     * empty nor the document placeholder.
     */
    private final BlockingQueue<PooledObject> queue;
    private final int itemHeight;
    private final int emptyColor;
    private final CollectionChooserItemView.ItemStyle viewStyle;

    /**
     * The MediaItems used as covers for the folders.
     */
    private MediaItem[] coverItems;

    /**
     * The count of elements by type for a given folder, reused on each binding.
     */
    private final int[] counts = new int[3];

    private Bitmap documentBitmap;
    private Bitmap emptyBitmap;

    /**
     * Default constructor.
     *
     * @param context
     *            Context associated to this adapter.
     * @param queue
     *            Blocking queue used to retrieve available memory buffers for image decoding.
     */
    public CollectionChooserAdapter(Context context, BlockingQueue<PooledObject> queue)
    {
        super(context);

        this.queue = queue;

        // Factoring dimensions and ItemStyle
        Resources res = context.getResources();
        itemHeight = res.getDimensionPixelSize(R.dimen.list_collection_height);
        emptyColor = res.getColor(R.color.thumb_empty);
        viewStyle = CollectionChooserItemView.createStyle(context);
    }

    /**
     * Updates the underlying list of items and the thumbnail information. After the new list is updated the base
     * method is invoked to update the view.
     *
     * @param items
     *            the new list of Folder items.
     * @param thumbIds
     *            the IDs of the MediaItems to use as thumbnails for each folder or 0 if no items are available for the
     *            Folder at that position.
     */
    public void updateItems(List<Folder> items, long[] thumbIds)
    {
        // When thumbIds is not null it must hold at least one entry per folder, in the same order
        // as items.
        int length = items.size();

        // Building the list of MediaItems to be used as covers for folders.
        this.coverItems = new MediaItem[length];
        for (int i = 0; i < length; i++)
        {
            long folderId = items.get(i).id;
            // Without a thumbnail ID the store is asked for the first completed item of the folder
            if (thumbIds == null || thumbIds[i] == 0)
            {
                this.coverItems[i] = CollectionStore.getInstance().findNextCompleted(folderId, null);
            }
            else
            {
                this.coverItems[i] = CollectionStore.getInstance().getFile(folderId, thumbIds[i]);
            }
        }

        // coverItems is rebuilt before the base list is replaced, so any binding that the base
        // update triggers finds a cover slot for every position.
        super.setItems(items);
    }

    /**
     * Replaces the MediaItem to be used as thumbnail with the item that follows immediately after the one used so far.
     *
     * @param position
     *            the position of the Folder.
     * @param view
     *            the CollectionChooserItemView to be updated.
     */
    public void refreshItem(int position, View view)
    {
        // We ask the store for the next MediaItem to be used as thumbnail.
        MediaItem lastItem = this.coverItems[position];
        // The current cover is passed to the store so that it returns the item after it. position
        // must index the list given to the last updateItems.
        this.coverItems[position] = CollectionStore.getInstance().findNextCompleted(getItem(position).id, lastItem);
        // The rebind is animated, and a null thumbnail leaves the shown image in place.
        bindView(position, (CollectionChooserItemView) view, true);
    }

    @Override
    public long idOf(Folder entry)
    {
        return entry.id;
    }

    @Override
    public final long getItemId(int position)
    {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CollectionChooserItemView view = (CollectionChooserItemView) convertView;
        if (view == null)
        {
            view = new CollectionChooserItemView(context, viewStyle);
            // Height, style and empty colour are set only when the view is created. Recycled views
            // already carry them.
            view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
            view.setThumbEmptyColor(emptyColor);
        }

        bindView(position, view, false);

        return view;
    }

    /**
     * Returns the list of MediaItems to be used as covers for all folders displayed in this adapter.
     * 
     * @return the cover images used by this adapter.
     */
    public MediaItem[] getCoverItems()
    {
        return coverItems;
    }

    /**
     * Binds the Folder at the given position with the values retrieved from the backing store, namely the folder name
     * and the number of files it contains divided by type.
     *
     * @param position
     *            the position of the Folder.
     * @param view
     *            the CollectionChooserItemView to be updated.
     */
    private void bindView(int position, CollectionChooserItemView view, boolean withAnimator)
    {
        Folder entry = getItem(position);
        MediaItem item = this.coverItems[position];

        // Obtain the counts for the folder. The counts array is reused.
        CollectionStore.getInstance().countFilesByType(entry.id, counts);

        Bitmap bitmap;
        // The empty check comes first, so item.type is read only for folders that hold at least
        // one file.
        if (counts[0] + counts[1] + counts[2] == 0)
        {
            // The placeholder is built once, on first need, and shared by every empty row. The
            // same holds for the document placeholder below.
            if (emptyBitmap == null)
            {
                emptyBitmap = ThumbnailFactory.createEmptyThumbnail(getContext(), viewStyle.thumbHeight);
            }
            bitmap = emptyBitmap;
        }
        else if (item.type == MediaType.DOCUMENT)
        {
            if (documentBitmap == null)
            {
                documentBitmap = ThumbnailFactory.createDocumentThumbnail(getContext(), viewStyle.thumbHeight);
            }
            bitmap = documentBitmap;
        }
        else
        {
            bitmap = ThumbnailFactory.loadThumbnail(queue, item, view, viewStyle.thumbHeight, viewStyle.thumbHeight, true);
        }
        // A normal bind always sets the thumb, even to null, so a recycled row never keeps another
        // folder's image. An animated refresh with no bitmap keeps the current image.
        if (bitmap != null || !withAnimator)
        {
            view.setThumbImage(bitmap, withAnimator);
        }
        // The counts are passed by value because the shared array is overwritten by the next bind.
        view.bind(entry.id, entry.name, counts[0], counts[1], counts[2]);
    }
}

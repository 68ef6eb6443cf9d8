/*
 * Turns a file-picker selection into stored media items behind a progress dialog. On the data
 * executor it gathers paths from the single selected items and from every file of each selected
 * bucket. It builds a MediaItem for each existing file and adds the items to the collection only
 * if their total size fits the free space. The result is reported on the UI thread, as a toast on
 * failure or by closing the FilePicker screen.
 */
package it.ixnenex.kyms.task;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.LongSparseArray;
import android.widget.Toast;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.FilePicker;
import it.ixnenex.kyms.app.FilePicker.SelectedItem;
import it.ixnenex.kyms.app.FilePicker.SelectionArray;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.FilePickerBucketHelper;
import it.ixnenex.kyms.data.MediaBucket;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.util.ThreadPools;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanTask extends BackgroundDialog<List<MediaItem>> {

	private SelectionArray[] sources;
	private LongSparseArray<SelectedItem> selections;
	private ContentResolver resolver;
	private boolean includeHidden;
	private long collectionId;
	private boolean failed;

	@Override
	public void onResult(List<MediaItem> items) {
		showResult(items);
	}

	@Override
	public List<MediaItem> doInBackground() {
		return collectFiles();
	}
	
	public static MediaScanTask create(Context context, long collectionId, SelectionArray[] sources, LongSparseArray<SelectedItem> selections, boolean includeHidden) {
		MediaScanTask task = new MediaScanTask();
		task.autoStart = true;
		task.executor = ThreadPools.DATA_EXECUTOR;
		task.resolver = context.getApplicationContext().getContentResolver();
		task.collectionId = collectionId; 
		task.sources = sources; 
		task.selections = selections; 
		task.includeHidden = includeHidden;
		return task;
	}
	
	/**
	 * The count only sets the initial capacity of the path list; for example, 3 single selections
	 * plus buckets of 10 and 5 items give 18.
	 */
	private int countItems() {
		int size = selections.size();
		for (SelectionArray source : sources) {
			for (int j = 0, n2 = source.size(); j < n2; ++j) {
				MediaBucket bucket = source.valueAt(j);
				size += bucket.itemCount;
			}
		}
		
		return size;
	}
	
	public List<MediaItem> collectFiles() {
		List<String> selected = new ArrayList<String>(countItems());
		for (int i = 0, n = selections.size(); i < n; ++i) {
			SelectedItem item = selections.valueAt(i);
			selected.add(item.name);
		}
		
		for (SelectionArray source : sources) {
			for (int j = 0, n2 = source.size(); j < n2; ++j) {
				MediaBucket bucket = source.valueAt(j);
				Cursor cursor = FilePickerBucketHelper.queryBucketFiles(resolver, bucket);
				try {
					while (cursor.moveToNext()) {
						// Column 1 of the bucket query is read as the file path.
						selected.add(cursor.getString(1));
					}
				} finally {
					cursor.close();
				}
			}
		}
		
		List<MediaItem> items = new ArrayList<MediaItem>(selected.size());
		long totalSize = 0;
		for (int i = 0, n = selected.size(); i < n; ++i) {
			File file = new File(selected.get(i));
			if (!file.exists()) {
				// Paths whose file no longer exists are skipped and add nothing to totalSize.
				continue;
			}
			
			MediaItem item = MediaItem.createFromFile(collectionId, file, includeHidden);
			if (item == null) {
				// A null from createFromFile also skips the file without counting its size.
				continue;
			}
			
			items.add(item);
			totalSize += file.length();
		}
		
		// Nothing is stored when the files would not fit
		if(!UiUtils.hasFreeSpace(totalSize)){
			 failed = true;
			 // A null list marks the failure; showResult checks the failed flag, not the list.
			 items = null;
		 }
		else{
			CollectionStore.getInstance().addFiles(collectionId, items);
		}
		
		return items;
	}

	public void showResult(List<MediaItem> files) {
		// Nothing is shown while the activity is locked, even on failure.
		if (!activity.isUnlocked()) {
			return;
		}

		if (failed) {
			Toast.makeText(activity, R.string.MEDIA_ERROR_MESSAGE, Toast.LENGTH_SHORT).show();
		} else {
			activity.closeScreenIfActive(FilePicker.class);
		}
	}
	
}

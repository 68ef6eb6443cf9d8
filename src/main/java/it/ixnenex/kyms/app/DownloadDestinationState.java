/*
 * Full-screen step that asks for a file name and a destination collection before a download and
 * returns both to the screen that pushed it. The name field is prefilled from the arguments. When
 * collections exist, the new-collection field is replaced by a chooser row; that row opens
 * CollectionChooserFragment and shows the picked collection's counts and thumbnail. Done validates
 * the fields and finishes with RESULT_OK, back finishes with RESULT_CANCELED, and onShowStart
 * slides the screen in from the bottom or out to it.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.MediaType;
import it.ixnenex.kyms.adapter.ThumbnailFactory;
import it.ixnenex.kyms.ui.ActionBarSimpleView;
import it.ixnenex.kyms.ui.CollectionChooserItemView;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.util.TaskWorker;

import java.util.List;

public class DownloadDestinationState
		extends Screen
{
	/**
	 * Read from the arguments in onBuild to prefill the file name.
	 */
	static String KEY_DATA_FILENAME_HINT = "dataFilenameHint";
	/**
	 * Result keys: the file name is always set, plus either the id of an existing collection or
	 * the name for a new one.
	 */
	static String KEY_RESULT_FILENAME = "resultFilename";
	static String KEY_RESULT_COLLECTION_ID = "resultKCollectionId";
	static String KEY_RESULT_NEW_COLLECTION_NAME = "resultNewKCollectionName";

	private EditText filenameEdit;
	private EditText collectionNameEdit;
	private CollectionChooserItemView collectionItemView;

	/**
	 * Null until onShow or onResult picks a collection; while it is null, Done returns the
	 * new-collection name instead of an id.
	 */
	private Folder selectedCollection;

	@Override
	public void onBuild(Bundle args,
	                    Bundle savedState)
	{
		inflate2(R.layout.state_downloaddestination);

		filenameEdit = (EditText)findView(R.id.txtFileName);
		collectionNameEdit = (EditText)findView(R.id.txtCollectionName);
		collectionItemView = (CollectionChooserItemView)findView(R.id.collectionItemView);

		ActionBarSimpleView actionBar = (ActionBarSimpleView)findView(R.id.actionbar);
		actionBar.setBackDrawable(R.drawable.ic_close_white_24dp);
		actionBar.hideTitle();
		actionBar.setDoneText(R.string.btn_video_download);
		actionBar.setListener(new ActionBarSimpleView.ActionBarListener()
		{
			@Override
			public void onBack()
			{
				hideKeyboard();
				clearErrors();

				onBackPressed2();
			}

			@Override
			public void onDone()
			{
				// Fields are checked in order and only the first empty one gets an error; the
				// collection name counts only while its field is visible.
				if(filenameEdit.getText().length() == 0)
				{
					filenameEdit.setError(getActivityResources().getString(R.string.name_cannot_be_empty));
				}
				else if(collectionNameEdit.getVisibility() == View.VISIBLE && collectionNameEdit.getText().length() == 0)
				{
					collectionNameEdit.setError(getActivityResources().getString(R.string.name_cannot_be_empty));
				}
				else
				{
					hideKeyboard();
					clearErrors();

					Bundle result = new Bundle(2);
					result.putString(KEY_RESULT_FILENAME, filenameEdit.getText().toString());

					if(selectedCollection != null)
						result.putLong(KEY_RESULT_COLLECTION_ID, selectedCollection.id);
					else
						result.putString(KEY_RESULT_NEW_COLLECTION_NAME, collectionNameEdit.getText().toString());

					setResult(Activity.RESULT_OK, result);
					finish(true);
				}
			}
		});

		collectionItemView.setOnTouchListener(new View.OnTouchListener()
		{
			// Created on the first touch and reused after that.
			Drawable highlight;

			@Override
			public boolean onTouch(View v,
			                       MotionEvent event)
			{
				if(highlight == null)
					highlight = new ColorDrawable(getActivityResources().getColor(R.color.check_image_background));

				switch(event.getActionMasked())
				{
				case MotionEvent.ACTION_DOWN:
					collectionItemView.setBackgroundDrawable(highlight);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					collectionItemView.setBackgroundDrawable(null);
				}

				// Returning false lets the click listener still receive the tap.
				return false;
			}
		});

		collectionItemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With fewer than two collections there is nothing else to pick.
				if(CollectionStore.getInstance().getCollectionCount() < 2)
					return;

				clearErrors();
				Bundle parameters = new Bundle(2);
				// The current choice is passed so the chooser can leave it out; it is set whenever
				// the row is visible, because onShow selects the first collection.
				parameters.putLong("hideCollectionId", selectedCollection.id);
				parameters.putBoolean("isDownloadDestination", true);
				// Request code 0 is the one onResult matches.
				pushForResult(CollectionChooserFragment.class, parameters, 0);
			}
		});

		// A missing hint leaves the field empty.
		if(args != null)
			filenameEdit.setText(args.getString(KEY_DATA_FILENAME_HINT, ""));
	}

	private void hideKeyboard()
	{
		filenameEdit.clearFocus();

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(filenameEdit.getWindowToken(), 0);
	}

	private void clearErrors()
	{
		filenameEdit.setError(null);
		collectionNameEdit.setError(null);
	}

	@Override
	public void onShow()
	{
		getToolbarController().setNavigationIconRes(R.drawable.ic_close_white_24dp);

		List<Folder> collections = CollectionStore.getInstance().getCollections();
		// With no collections nothing changes here, so the new-collection name field stays in use.
		if(collections == null || collections.size() <= 0)
			return;

		collectionNameEdit.setVisibility(View.GONE);

		collectionItemView.setVisibility(View.VISIBLE);
		collectionItemView.showChevron();

		// A choice made earlier, including one returned from the chooser, is kept when the screen
		// is shown again.
		if(selectedCollection == null)
			showCollection(collections.get(0));
	}

	@Override
	protected boolean onBackPressed2()
	{
		clearErrors();

		// Back always reports RESULT_CANCELED with no data.
		setResult(Activity.RESULT_CANCELED, null);
		return super.onBackPressed2();
	}

	private void showCollection(Folder collection)
	{
		selectedCollection = collection;

		MainActivity activity = getActivity();
		int collectionThumbSize = collectionItemView.getThumbSize();

		// Three per-type counters filled by countFilesByType; their sum detects an empty
		// collection, and all three are passed to bind.
		int[] childCount = new int[3];
		CollectionStore.getInstance().countFilesByType(selectedCollection.id, childCount);
		MediaItem firstMediaItem = CollectionStore.getInstance().findNextCompleted(selectedCollection.id, (MediaItem)null);

		Bitmap collectionThumbnail = null;
		// An empty collection gets a placeholder, and a document as first completed item gets the
		// document image; otherwise that item's thumbnail is loaded through the task queue. When
		// there are files but no completed item, no thumbnail is chosen.
		if(childCount[0] + childCount[1] + childCount[2] == 0)
			collectionThumbnail = ThumbnailFactory.createEmptyThumbnail(activity, collectionThumbSize);
		else if(firstMediaItem != null)
		{
			if(firstMediaItem.type == MediaType.DOCUMENT)
				collectionThumbnail = ThumbnailFactory.createDocumentThumbnail(activity, collectionThumbSize);
			else
			{
				collectionThumbnail = ThumbnailFactory.loadThumbnail(taskQueue, firstMediaItem, collectionItemView, collectionThumbSize, collectionThumbSize, true);
			}
		}
		// A null thumbnail leaves the view's current image in place.
		if(collectionThumbnail != null)
			collectionItemView.setThumbImage(collectionThumbnail, false);

		collectionItemView.bind(selectedCollection.id, selectedCollection.name, childCount[0], childCount[1], childCount[2]);
	}

	@Override
	public TaskWorker createWorker()
	{
		return new TaskExecutor(taskQueue);
	}

	@Override
	public boolean usesWorkers()
	{
		return true;
	}

	@Override
	public boolean showsToolbar()
	{
		return false;
	}

	@Override
	public boolean hasOwnToolbar()
	{
		return true;
	}

	@Override
	public boolean shouldSaveState()
	{
		// State is kept only across configuration changes such as rotation.
		return getActivity().isChangingConfigurations();
	}

	@Override
	protected String getStateName()
	{
		return "DownloadDestinationState";
	}

	@Override
	protected void onResult(int requestCode,
	                        int resultCode,
	                        Bundle result)
	{
		// Only the collection chooser's reply, request 0, is handled; a null bundle keeps the
		// current choice.
		if(result != null && requestCode == 0)
		{
			long collectionId = result.getLong(KEY_RESULT_COLLECTION_ID);
			Folder newCollection = CollectionStore.getInstance().getCollection(collectionId);
			showCollection(newCollection);
		}
	}

	@Override
	public void onShowStart(final boolean show)
	{
		// Example: with a 1920-pixel root, showing animates translationY from 1920 to 0, and
		// hiding animates it from 0 to 1920, over 300 ms.
		int height = getActivityRoot().getHeight();

		final float start;
		final float end;
		if(show)
		{
			start = height;
			end = 0.0f;
		}
		else
		{
			start = 0.0f;
			end = height;
		}

		final ContentFrameLayout frame = getDisplayView();
		frame.setBackgroundDrawable(activity.getBlurredBackground());

		// Touches stay blocked until the animation ends.
		setTouchDisabled2(true);

		if(!show)
		{
			// While sliding out, the frame draws from a hardware layer and skips invalidation;
			// both are undone when the animation ends.
			frame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			frame.setSkipInvalidate(true);
		}
		frame.setTranslationY(start);
		frame.animate()
		     .setDuration(300)
		     .translationY(end)
		     .setListener(new AnimatorListenerAdapter()
		     {
			     @Override
			     public void onAnimationEnd(Animator animation)
			     {
				     setTouchDisabled2(false);
				     if(!show)
				     {
					     frame.setSkipInvalidate(false);
					     frame.setLayerType(View.LAYER_TYPE_NONE, null);
				     }
				     parent.dismissChild(true, !show);
				     dismissChild(false, show);
			     }
		     });
	}
}

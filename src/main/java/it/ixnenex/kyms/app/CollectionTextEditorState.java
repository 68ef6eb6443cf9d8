/*
 * Loads a document's text through a decrypt task, lets the user edit it, and saves it through an
 * encrypt task after a confirmation dialog. onResumed starts the load once per showing. onEvent
 * receives the decrypted text and shows it at once, or keeps it in pendingText until
 * onVisibilityChanged sees the animated show. Each edit sets dirty; back or the toolbar menu then
 * offer to save. A save result clears dirty and finishes the screen if back asked to leave, and
 * onDismissing resets everything so the next showing loads afresh.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DocumentItem;
import it.ixnenex.kyms.task.DecryptNoteTask;
import it.ixnenex.kyms.task.EncryptNoteTask;
import it.ixnenex.kyms.task.TaskOutput;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.ui.CstScrollView;
import it.ixnenex.kyms.ui.SimpleDialog;
import it.ixnenex.kyms.util.UiUtils;

public class CollectionTextEditorState extends Screen {

	/**
	 * Looked up by id across all collections; when no file matches it stays null, onShow closes
	 * the screen and onResumed never starts a load.
	 */
	private DocumentItem	doc;
	private EditText		editor;
	private ProgressBar		progressBar;
	private CstScrollView	scrollView;
	/**
	 * Decrypted text waiting to be put into the editor; cleared once copied there or when the
	 * screen is dismissed.
	 */
	private String			pendingText;
	/**
	 * Keeps onResumed from adding a second decrypt task until onDismissing clears it.
	 */
	private boolean			loadStarted;
	private boolean			dirty;
	/**
	 * Set when back opened the save dialog, so that a finished save or Cancel also leaves the
	 * screen.
	 */
	private boolean			exitPending;


	@Override
	protected void onConfigurationChanged2(final Configuration newConfig) {
		// The top padding adds the action bar height so the first line of text starts below the
		// toolbar.
		int padding = this.activity.getResources().getDimensionPixelSize(R.dimen.texteditor_padding);
		this.scrollView.setPadding(padding, UiUtils.getActionBarHeight() + padding, padding, padding);
	}

	@Override
	protected String getStateName() {
		return "CollectionTextEditorState";
	}

	@Override
	public void onBuild(Bundle show, Bundle restore) {
		long fileId = show.getLong("dataKDocId");
		this.doc = (DocumentItem) CollectionStore.getInstance().findFileInAnyCollection(fileId);

		inflate2(R.layout.state_collectiontexteditor);
		this.scrollView = (CstScrollView) findView(R.id.scrollview);
		this.editor = (EditText) findView(R.id.editor);
		this.progressBar = (ProgressBar) findView(R.id.progress);

		// Applies the initial padding; the method ignores its argument, so null is fine here.
		onConfigurationChanged2(null);

		// Marks the text as modified on every edit
		editor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				dirty = true;
			}
		});

		scrollView.setOnScrollViewListener(new CstScrollView.OnScrollViewListener() {

			@Override
			public void onScrolled(CstScrollView scrollView, int x, int y, int oldx, int oldy) {
				// The toolbar separator shows only while the content is scrolled away from the top
				// (y > 0).
				getToolbar().setSeparatorVisible(y > 0, true);
			}
		});
	}

	@Override
	public void onVisibilityChanged(boolean returned, boolean animated) {
		// Text that arrived while the screen was hidden is applied here on the animated show; the
		// visibility check keeps it from being applied again once the scroll view is already
		// showing.
		if (animated && loadStarted && pendingText != null && scrollView.getVisibility() != View.VISIBLE) {
			showLoadedText();
		}
		// An editor with no text gets the focus and the soft keyboard straight away.
		if (animated && editor.length() == 0) {
			editor.requestFocus();

			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	@Override
	public void onShowStart(final boolean show) {
		// Slides the whole display vertically, from the root height down to 0 when showing and
		// back up to the root height when hiding.
		float end, start;
		if(show) {
			start = getActivityRoot().getHeight();
			end = 0;
		}
		else {
			start = 0;
			end = getActivityRoot().getHeight();
		}

		final ContentFrameLayout layout = getDisplayView();
		// For the 300 ms slide the layout uses a blurred background, a hardware layer, no touch
		// and skipped invalidation; the end listener undoes all four.
		layout.setBackgroundDrawable(activity.getBlurredBackground());
		layout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setTouchDisabled2(true);
		layout.setSkipInvalidate(true);

		layout.setTranslationY(start);
		layout.animate().setDuration(300).translationY(end).setListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationEnd(Animator animation) {
				setTouchDisabled2(false);
				layout.setSkipInvalidate(false);
				layout.setLayerType(View.LAYER_TYPE_NONE, null);
				layout.setBackgroundDrawable(null);
				// The parent receives !show while this screen receives show.
				parent.dismissChild(true, !show);

				dismissChild(false, show);
			}
		});
	}

	@Override
	public void onShow() {
		if (doc == null) {
			finish(false);
		}
		else {
			getToolbar().setNavigationIconRes(R.drawable.ic_expand_more_big_white_24dp);
			getToolbar().setTitle(doc.name);
			getToolbar().setMenuListener(new Toolbar.OnMenuItemClickListener() {
				@Override public boolean onMenuItemClick(MenuItem item) {
					// Every menu item opens the save prompt, which appears only when there are
					// unsaved edits and no task is running.
					confirmUnsavedChanges();
					return true;
				}
			}, R.menu.collectiontexteditor);
		}
	}

	@Override
	protected boolean onBackPressed2() {
		// When the dialog appeared, back is consumed and exitPending makes the later Save or
		// Cancel close the screen; otherwise default back handling runs.
		if (confirmUnsavedChanges())
			exitPending = true;
		else
			return super.onBackPressed2();

		return true;
	}

	@Override
	protected void onBeforeFinish() {
		hideKeyboard();
	}

	@Override
	protected void onResumed() {
		if (loadStarted == false && doc != null) {
			loadStarted = true;
			// The task is added as a fragment without a container; onEvent takes its text when it
			// reports back as a DecryptNoteTask.
			activity.getFragmentManager().beginTransaction().add(DecryptNoteTask.create(doc), "KDocTextLoadTask").commit();
		}
	}

	/**
	 * Hides the soft keyboard if the editor has the focus.
	 */
	private void hideKeyboard() {
		if (activity.getCurrentFocus() == editor && editor != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
		}
	}

	@Override
	protected void onPauseView(boolean finishing) {
		hideKeyboard();
	}

	/**
	 * Asks whether to save unsaved changes.
	 * Returns true if the dialog was shown.
	 */
	private boolean confirmUnsavedChanges() {
		boolean result = false;
		// No prompt while a load or save task runs or when nothing changed; returning false then
		// lets back proceed normally.
		if (getCurrentTask() == null && dirty) {
			SimpleDialog sd = new SimpleDialog(activity, R.string.confirm_save_changes);
			sd.setPositiveButton(R.string.SAVE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The editor text is read when Save is tapped, not when the dialog opened.
					EncryptNoteTask.create(doc, editor.getText().toString()).show(activity.getFragmentManager(), "KDocTextSaveTask");
				}
			});
			sd.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel keeps the edits; it leaves the screen only if back opened the dialog.
					if (exitPending)
						finish(true);
				}
			});
			showDialog(sd);
			sd.show();
			result = true;
		}
		return result;
	}

	/**
	 * Shows the loaded text in place of the progress bar.
	 */
	private void showLoadedText() {
		editor.setText(pendingText);
		pendingText = null;
		// setText above fires the text watcher and sets dirty, so it must be reset after the copy,
		// not before.
		dirty = false;

		UiUtils.crossFade(scrollView, progressBar, true);
	}

	@Override
	protected void onDismissing() {
		// Returns to the loading layout (progress bar shown, editor hidden and empty) so the next
		// showing starts a fresh load.
		loadStarted = false;
		editor.setText("");
		pendingText = null;
		dirty = false;
		scrollView.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onEvent(TaskOutput e) {
		if (e instanceof DecryptNoteTask) {
			pendingText = ((DecryptNoteTask) e).text;
			// While hidden the text stays in pendingText until onVisibilityChanged shows it.
			if (!isHidden())
				showLoadedText();
		}
		else if (e instanceof EncryptNoteTask) {
			dirty = false;
			if (exitPending)
				finish(true);
		}
	}

	@Override
	public boolean showsToolbar() {
		return true;
	}

	@Override
	public boolean hasOwnToolbar() {
		return true;
	}
}

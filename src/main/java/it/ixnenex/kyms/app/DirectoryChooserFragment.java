/*
 * Shows a browsable list of the readable subfolders of one directory and lets the user confirm a
 * writable one, either as a dialog or embedded in a screen. The choice is reported through
 * onDirectorySelected, and then the fragment dismisses itself. Every navigation goes through
 * changeDirectory, which rebuilds the File array and the parallel name list behind the adapter,
 * moves the FileObserver to the new folder, and refreshes the confirm button and the options menu.
 * The observer posts relistings to the UI thread when folders appear or vanish, and it is stopped
 * and restarted with onPause and onResume. The current path survives recreation through the saved
 * instance state.
 */
package it.ixnenex.kyms.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;
import it.ixnenex.kyms.util.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Dialog that allows the user to navigate the directory hierarchy and select
 * a folder.
 */
public abstract class DirectoryChooserFragment extends DialogFragment {

	private static final String TAG = DirectoryChooserFragment.class.getSimpleName();

	/**
	 * String resource for the label above the selected path; 0 keeps the layout's own text.
	 */
	private int titleResId;

	/**
	 * Path to open first: the INITIAL_DIRECTORY argument, or the directory saved across
	 * recreation, which takes precedence.
	 */
	private String currentDirectoryPath;

	private Button confirmButton;
	private Button cancelButton;
	private ImageButton navUpButton;
	private ImageButton createFolderButton;
	private TextView selectedFolderText;
	private ListView directoryList;

	private ArrayAdapter<String> directoryAdapter;
	/**
	 * Backing list for directoryAdapter, kept in the same order as subDirectories so that one list
	 * position indexes both.
	 */
	private ArrayList<String> directoryNames;

	private File currentDirectory;
	/**
	 * Readable subfolders of currentDirectory, sorted to match directoryNames; null until the
	 * first successful listing.
	 */
	private File[] subDirectories;
	/**
	 * Watches only currentDirectory and is replaced whenever the directory changes.
	 */
	private FileObserver directoryObserver;
	/**
	 * Folder-name prompt while it is showing, so onDestroy can dismiss it; set back to null when
	 * it is dismissed.
	 */
	private Dialog createFolderDialog;

	/**
	 * Called with the absolute path of the confirmed directory just before the fragment dismisses
	 * itself.
	 */
	protected abstract void onDirectorySelected(String directory);

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Until a listing has succeeded no path is stored, and the restored fragment then starts
		// from external storage.
		if(currentDirectory != null)
			outState.putString("CURRENT_DIRECTORY", currentDirectory.getAbsolutePath());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are required, because the title id and the initial path are read from them.
		if(this.getArguments() == null) {
			throw new IllegalArgumentException("You must create DirectoryChooserFragment via newInstance().");
		}

		titleResId = getArguments().getInt("TITLE_RES_ID");
		currentDirectoryPath = getArguments().getString("INITIAL_DIRECTORY");
		if(savedInstanceState != null) {
			// On recreation the last browsed directory replaces the initial one.
			currentDirectoryPath = savedInstanceState.getString("CURRENT_DIRECTORY");
		}

		// When embedded rather than shown as a dialog, the fragment adds a new-folder menu item in
		// place of its in-layout button.
		if(!this.getShowsDialog()) {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		assert getActivity() != null;
		// Views are inflated against the configured dialog theme rather than the host activity's
		// theme.
		ContextThemeWrapper contextThemeWrapper =
				new ContextThemeWrapper(getActivity(), SettingsManager.getInstance().getDialogStyle());
		LayoutInflater localInflater = LayoutInflater.from(contextThemeWrapper);
		View view = localInflater.inflate(R.layout.directory_chooser, container, false);
		if(titleResId != 0) {
			((TextView)view.findViewById(R.id.txtvSelectedFolderLabel)).setText(titleResId);
		}
		confirmButton = (Button)view.findViewById(R.id.btnConfirm);
		cancelButton = (Button)view.findViewById(R.id.btnCancel);
		navUpButton = (ImageButton)view.findViewById(R.id.btnNavUp);
		createFolderButton = (ImageButton)view.findViewById(R.id.btnCreateFolder);
		selectedFolderText = (TextView)view.findViewById(R.id.txtvSelectedFolder);
		directoryList = (ListView)view.findViewById(R.id.directoryList);

		{
			Drawable divider = ResourcesCompat.getDrawable(getResources(), R.drawable.abc_list_divider_mtrl_alpha, getActivity().getTheme());
			Drawable wrapDivider = DrawableCompat.wrap(divider);
			// An alpha of 0.16 of 255 gives 40.8, which rounds to 41; the same wrapped drawable
			// backs both dividers.
			wrapDivider.setAlpha(Math.round(255f * 0.16f));
			DrawableCompat.setTint(wrapDivider, Color.BLACK);

			view.findViewById(R.id.divider).setBackgroundDrawable(wrapDivider);
			view.findViewById(R.id.footer_divider).setBackgroundDrawable(wrapDivider);
		}

		confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked again at click time, since the folder may have lost write access after
				// the button was enabled.
				if(isWritableDirectory(currentDirectory)) {
					returnSelectedDirectory();
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DirectoryChooserFragment.this.dismiss();
			}
		});

		directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				logFormatted("Selected index: %d", position);
				// The position indexes subDirectories directly because both lists share one sort
				// order.
				if(subDirectories != null && position >= 0 && position < subDirectories.length) {
					changeDirectory(subDirectories[position]);
				}
			}
		});

		navUpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(currentDirectory != null) {
					// At the filesystem root getParentFile is null, and the button then does
					// nothing.
					File parentDirectory = currentDirectory.getParentFile();
					if(parentDirectory != null) {
						changeDirectory(parentDirectory);
					}
				}
			}
		});

		createFolderButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCreateFolderDialog();
			}
		});

		// Outside a dialog, folder creation is offered through the options menu instead
		if(!getShowsDialog()) {
			createFolderButton.setVisibility(View.GONE);
		}

		this.directoryNames = new ArrayList<String>();
		this.directoryAdapter =
				new ArrayAdapter<String>(contextThemeWrapper, android.R.layout.simple_list_item_1, directoryNames) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						TextView item = (TextView)super.getView(position, convertView, parent);

						// The folder icon is attached only when a row is first created; recycled
						// rows already carry it.
						if(convertView == null) {
							Drawable iconDir = DrawableCompat.wrap(
									ResourcesCompat.getDrawable(getResources(),
											R.drawable.ic_folder_black_24dp, getActivity().getTheme()));
							DrawableCompat.setTint(
									iconDir, getResources().getColor(R.color.button_material_dark));

							item.setCompoundDrawablePadding(UiUtils.dpToPx(4));
							item.setCompoundDrawablesWithIntrinsicBounds(iconDir, null, null, null);
						}

						return item;
					}
				};
		directoryList.setAdapter(directoryAdapter);

		File initialDir = null;
		// Falls back to the external storage root when no path was given or the path is not a
		// writable directory.
		if(currentDirectoryPath != null && isWritableDirectory(new File(currentDirectoryPath))) {
			initialDir = new File(currentDirectoryPath);
		} else {
			initialDir = Environment.getExternalStorageDirectory();
		}

		// The first listing also installs the observer and sets the button state.
		changeDirectory(initialDir);
		return view;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AppCompatDialog dialog = null;

		dialog = new AppCompatDialog(getActivity(), SettingsManager.getInstance().getDialogStyle());

		// The window title is removed; the layout shows its own label and the selected path.
		dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Watching stops while paused, and onResume restarts the same observer.
		if(directoryObserver != null) {
			directoryObserver.stopWatching();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A folder prompt that is still open is dismissed so it does not outlive the fragment.
		if(createFolderDialog != null) {
			createFolderDialog.dismiss();
			createFolderDialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(directoryObserver != null) {
			directoryObserver.startWatching();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.directory_chooser, menu);
		MenuItem newDirMenu = menu.findItem(R.id.new_folder_item);
		if(newDirMenu != null) {
			// Shown only when the current folder passes the write test; updateButtonState
			// invalidates the menu after each directory change, so this check runs again.
			newDirMenu.setVisible(isWritableDirectory(currentDirectory));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		if(item.getItemId() == R.id.new_folder_item) {
			showCreateFolderDialog();
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	/**
	 * Builds the folder-name prompt; its confirm button calls createFolder and shows the returned
	 * message as a toast, whether it reports success or an error. Nothing here relists the folder;
	 * the observer's CREATE event does that.
	 */
	private void showCreateFolderDialog() {
		ContextThemeWrapper contextThemeWrapper =
				new ContextThemeWrapper(getActivity(), SettingsManager.getInstance().getDialogStyle());
		final EditText txtNewFolder = new EditText(contextThemeWrapper);

		ViewGroup.MarginLayoutParams lp =
				new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = UiUtils.dpToPx(20);
		lp.rightMargin = lp.leftMargin;
		txtNewFolder.setLayoutParams(lp);

		txtNewFolder.setSingleLine();
		createFolderDialog = new AlertDialog.Builder(
				getActivity(), SettingsManager.getInstance().getDialogStyle())
				.setTitle(R.string.create_folder_label)
				.setView(txtNewFolder)
				.setNegativeButton(R.string.CANCEL, null)
				.setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name is trimmed, so input made only of spaces becomes empty and
						// yields the generic error.
						int err_string_res_id = createFolder(txtNewFolder.getText().toString().trim());
						Toast.makeText(getActivity(), err_string_res_id, Toast.LENGTH_SHORT).show();
					}
				})
				.create();
		createFolderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				createFolderDialog = null;
			}
		});
		// The keyboard opens together with the prompt.
		createFolderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		createFolderDialog.show();
	}

	private void logFormatted(String message, Object... args) {
		Log.d(TAG, String.format(message, args));
	}

	/**
	 * Lists dir and makes it current only if the listing succeeds; a null, non-directory or
	 * unlistable dir leaves the previous state as it was, apart from refreshing the buttons.
	 */
	private void changeDirectory(File dir) {
		if(dir == null) {
			logFormatted("Could not change folder: dir was null");
		} else if(!dir.isDirectory()) {
			logFormatted("Could not change folder: dir is no directory");
		} else {
			final File[] contents = dir.listFiles();
			if(contents != null) {
				// The first pass counts the readable subfolders to size the array.
				int numDirectories = 0;
				for(File f : contents) {
					if(f.isDirectory() && f.canRead()) {
						Log.v(TAG, f.getAbsolutePath() + " canExecute " + f.canExecute());
						numDirectories++;
					}
				}
				subDirectories = new File[numDirectories];
				directoryNames.clear();
				int index = 0;
				int i = 0;
				// The second pass copies them in listing order and stops once the counted number
				// is filled.
				while(i < numDirectories) {
					File f = contents[index];
					if(f.isDirectory() && f.canRead()) {
						subDirectories[i] = f;
						directoryNames.add(f.getName());
						i++;
					}
					index++;
				}
				// Both sorts are stable and case-insensitive, and every path shares the same
				// parent prefix. Ordering by path therefore equals ordering by name, so row i of
				// directoryNames stays subDirectories[i]; for example, Music, docs and Photos sort
				// to docs, Music, Photos in both lists.
				Arrays.sort(subDirectories, new Comparator<Object>() {
					@Override
					public int compare(Object object1, Object object2) {
						return compareByPath((File)object1, (File)object2);
					}

					public int compareByPath(File file1, File file2) {
						return file1.getPath().compareToIgnoreCase(file2.getPath());
					}
				});
				Collections.sort(directoryNames, String.CASE_INSENSITIVE_ORDER);

				// A refresh of the same directory keeps its watcher.
				if(directoryObserver == null || !dir.equals(currentDirectory)) {
					if(directoryObserver != null) {
						directoryObserver.stopWatching();
					}
					// Otherwise the old observer is stopped before a new one watches dir, so only
					// one directory is watched at a time.
					directoryObserver = createFileObserver(dir.getAbsolutePath());
					directoryObserver.startWatching();
				}
				currentDirectory = dir;
				selectedFolderText.setText(dir.getAbsolutePath());
				directoryAdapter.notifyDataSetChanged();
				logFormatted("Changed directory to %s", dir.getAbsolutePath());
			} else {
				logFormatted("Could not change folder: contents of dir were null");
			}
		}
		// Runs even after a failed change, so the buttons reflect the unchanged current directory.
		updateButtonState();
	}

	/**
	 * Lists the directory again when folders are created, deleted or moved in it.
	 */
	private FileObserver createFileObserver(String path) {
		return new FileObserver(path, FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM
				| FileObserver.MOVED_TO) {
			@Override
			public void onEvent(int event, final String file) {
				// Only folders matter. This also skips the temporary file isWritableDirectory
				// creates on every listing, which would otherwise trigger the next listing.
				if(file == null) {
					return;
				}
				// The directory test runs on the observer's thread; only the relist is posted to
				// the UI thread.
				final boolean isDirectory = new File(path, file).isDirectory();
				// Events that arrive after the fragment is detached are dropped.
				final Activity activity = getActivity();
				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A deleted or moved-away folder no longer exists as a directory, so
							// its name in the current list is what triggers the relist.
							if(isDirectory || directoryNames.contains(file)) {
								// Relists whatever is current, which may differ from path if
								// navigation happened after the event.
								changeDirectory(currentDirectory);
							}
						}
					});
				}
			}
		};
	}

	private void updateButtonState() {
		// Skipped when detached, since the menu belongs to the activity.
		if(getActivity() != null) {
			if(currentDirectory != null) {
				confirmButton.setEnabled(isWritableDirectory(currentDirectory));
				getActivity().invalidateOptionsMenu();
			}
		}
	}

	/**
	 * The callback runs before dismiss; a null directory still dismisses, but without a result.
	 */
	private void returnSelectedDirectory() {
		if(currentDirectory != null) {
			logFormatted("Returning %s as result", currentDirectory.getAbsolutePath());
			onDirectorySelected(currentDirectory.getAbsolutePath());
		}
		dismiss();
	}

	/**
	 * Creates a folder inside the current directory and returns the string
	 * resource id of the message describing the outcome.
	 */
	private int createFolder(String folderName) {
		int messageResId = R.string.create_folder_error;
		// Example: an empty name in a writable folder returns the generic error, while in a
		// read-only folder the no-write-access message wins whatever the name.
		if(folderName != null && folderName.length() > 0 && currentDirectory != null && currentDirectory.canWrite()) {
			File newDirectory = new File(currentDirectory, folderName);
			if(!newDirectory.exists()) {
				// A failed mkdir keeps the generic error id.
				if(newDirectory.mkdir()) {
					messageResId = R.string.create_folder_success;
				}
			} else {
				messageResId = R.string.create_folder_error_already_exists;
			}
		} else if(currentDirectory != null && !currentDirectory.canWrite()) {
			messageResId = R.string.create_folder_error_no_write_access;
		}
		return messageResId;
	}

	private boolean isWritableDirectory(File directory) {
		boolean writable;
		// All four checks must pass before the write test is attempted.
		if(directory != null && directory.isDirectory() && directory.canRead() && directory.canWrite()) {
			writable = true;
		} else {
			writable = false;
		}
		if(writable) {
			// Verify by actually creating and removing a temporary file
			try {
				// Any IOException from creating the file marks the folder as not writable.
				File.createTempFile("writable", null, directory).delete();
			} catch(IOException e) {
				writable = false;
			}
		}
		return writable;
	}
}

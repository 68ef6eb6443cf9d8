/*
 * A directory chooser whose selection exports the active collection. newInstance2 stores the title
 * resource and starting directory as arguments, and onDirectorySelected passes the chosen path to
 * CollectionFragment.exportCollection, but only when both the activity and that screen are
 * present.
 */
package it.ixnenex.kyms.app;

import android.os.Bundle;

public class DirectoryPickerFragment extends DirectoryChooserFragment {


	public static DirectoryChooserFragment newInstance2(int pTitleRes, String pInitialDirectory) {
		DirectoryChooserFragment directoryFragment = new DirectoryPickerFragment();
		Bundle args = new Bundle();
		args.putInt("TITLE_RES_ID", pTitleRes);
		args.putString("INITIAL_DIRECTORY", pInitialDirectory);
		directoryFragment.setArguments(args);
		return directoryFragment;
	}

	@Override
	protected void onDirectorySelected(String pSelectedFile) {
		MainActivity mActivity = (MainActivity) getActivity();
		if (mActivity!= null){
			final CollectionFragment currentFragment = mActivity.getScreenIfActive(CollectionFragment.class);
			if (currentFragment!= null){
				currentFragment.exportCollection(pSelectedFile);
			}
		}
	}
}

/*
 * Shows a non-cancelable progress dialog while a subclass's doInBackground runs through
 * AsyncTask2, then hands the value to onResult and removes the fragment. Subclasses set autoStart
 * and executor before the fragment is added, because onCreate reads them to start the task. The
 * instance is retained, so the running task survives activity recreation. finish records
 * completion in finished but removes the fragment only while it is resumed; otherwise onResume
 * removes it later through finishIfReady.
 */
package it.ixnenex.kyms.task;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ProgressBar;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.MainActivity;
import it.ixnenex.kyms.util.AsyncTask2;

import java.util.concurrent.Executor;

public abstract class BackgroundDialog<Result> extends DialogFragment {
	
	protected MainActivity activity;
	
	protected boolean finished;
	
	protected boolean autoStart;
	
	protected Executor executor;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Any host activity other than MainActivity makes this cast throw ClassCastException.
	    this.activity = (MainActivity) activity;
	}
	
	@Override
	public void onDetach() {
	    super.onDetach();
	    this.activity = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setCancelable(false);
		// With the instance retained, onCreate runs once per instance, so the task is not started
		// again after a configuration change.
		setRetainInstance(true);
		if (autoStart) {
			// Without an explicit executor the task runs on its default one
			AsyncTask2<Void, Void, Result> task = new BackgroundTask();
			if (executor == null) {
				task.execute(new Void[] { null });
			} else {
				task.executeOnExecutor(executor, new Void[] { null });
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		finishIfReady();
	}
	
	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message keeps the view teardown of a configuration change from
			// dismissing this retained dialog.
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressBar progress = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
		progress.setIndeterminate(false);
		progress.setProgress(50);
		
		Dialog dialog = new Dialog(getActivity(), R.style.TransparentDialog);
		dialog.setContentView(progress);
	    return dialog;
	}
	
	public boolean isFinished() {
		return finished;
	}

	public void finish() {
		finished = true;
		if (isResumed()) {
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}
	
	public void finishIfReady() {
		// When autoStart is false no task exists, so the fragment removes itself at its first
		// resume.
		if (!autoStart || isFinished()) {
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}
	
	public abstract Result doInBackground();
	
	public abstract void onResult(Result result);

	private class BackgroundTask extends AsyncTask2<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... unused) {
			return BackgroundDialog.this.doInBackground();
		}
		
		@Override
		protected void onPostExecute(Result result) {
			// The result is delivered before removal, and only while the activity is attached.
			if (activity != null) {
				BackgroundDialog.this.onResult(result);
			}
			BackgroundDialog.this.finish();
		}
	}

}

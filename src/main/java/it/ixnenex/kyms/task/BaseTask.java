/*
 * Runs a subclass's doInBackground on a worker thread through AsyncTask2 as a retained fragment
 * with no UI, delivers the value to onResult and then removes itself. Subclass factories set
 * autoStart and executor before the fragment is added, because onCreate reads them once to start
 * the task. finish marks finished and removes the fragment only while it is resumed. A result that
 * arrives while paused is left for onResume, which removes the fragment through finishIfReady.
 */
package it.ixnenex.kyms.task;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import it.ixnenex.kyms.app.MainActivity;
import it.ixnenex.kyms.util.AsyncTask2;

import java.util.concurrent.Executor;

public abstract class BaseTask<Result> extends Fragment {
	
	protected boolean finished;
	
	protected boolean autoStart;
	
	protected Executor executor;
	
	protected MainActivity activity;

	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Subclasses call into this field from onResult, so the host has to be a MainActivity; any
	    // other activity fails this cast.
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
		
		setRetainInstance(true);
		if (autoStart) {
			// Without an explicit executor the task runs on its default one
			AsyncTask2<Void, Void, Result> task = new AsyncWorker();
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
		if (!autoStart || isFinished()) {
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}
	
	public abstract Result doInBackground();
	
	public abstract void onResult(Result result);

	private class AsyncWorker extends AsyncTask2<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... unused) {
			return BaseTask.this.doInBackground();
		}
		
		@Override
		protected void onPostExecute(Result result) {
			// onResult runs before finish and only while attached, so the activity is set when the
			// result is handled.
			if (activity != null) {
				BaseTask.this.onResult(result);
			}
			BaseTask.this.finish();
		}
	}

}

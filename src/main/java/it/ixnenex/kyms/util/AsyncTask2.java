package it.ixnenex.kyms.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on an executor and hands its result to onPostExecute on the main thread.
 * execute() runs tasks one at a time in submission order; BACKGROUND_EXECUTOR runs them in
 * parallel.
 */
public abstract class AsyncTask2<Params, Progress, Result> {
	public static final ExecutorService BACKGROUND_EXECUTOR =
			Executors.newCachedThreadPool(new NamedThreadFactory("KymsBackground", Process.THREAD_PRIORITY_BACKGROUND));

	private static final ExecutorService SERIAL_EXECUTOR =
			Executors.newSingleThreadExecutor(new NamedThreadFactory("KymsAsync", Process.THREAD_PRIORITY_BACKGROUND));

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AsyncTask2<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	@SafeVarargs
	public final AsyncTask2<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				sHandler.post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}

package it.ixnenex.kyms.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;

/**
 * Takes requests from a screen's task queue on a worker thread and processes them. Each processed
 * request is handed to its callback on the main thread, unless cancelled, and then disposed.
 */
public abstract class TaskWorker implements Runnable {
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	protected final BlockingQueue<PooledObject> queue;

	private boolean cancelled;
	private boolean waiting;
	private Thread thread;

	public TaskWorker(BlockingQueue<PooledObject> queue) {
		this.queue = queue;
	}

	public abstract void process(PooledObject object);

	/**
	 * Stops the loop. A worker waiting for a request stops at once; one processing a request stops
	 * after it.
	 */
	public void cancel() {
		synchronized (this) {
			cancelled = true;
			if (waiting && thread != null) {
				thread.interrupt();
			}
		}
	}

	@Override
	public void run() {
		synchronized (this) {
			thread = Thread.currentThread();
		}
		try {
			while (true) {
				PooledObject object;
				synchronized (this) {
					if (cancelled) {
						break;
					}
					waiting = true;
				}
				try {
					object = queue.take();
				} catch (InterruptedException e) {
					break;
				} finally {
					synchronized (this) {
						waiting = false;
					}
					Thread.interrupted();
				}
				synchronized (this) {
					if (cancelled) {
						// Left for the next worker of the screen.
						queue.offer(object);
						break;
					}
				}
				if (!object.cancelSignal.isCancelled()) {
					process(object);
				}
				deliver(object);
			}
		} finally {
			synchronized (this) {
				thread = null;
			}
		}
	}

	private static void deliver(final PooledObject object) {
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				PooledObject.Callback callback = object.callback;
				if (callback != null && !object.cancelSignal.isCancelled()) {
					callback.accept(object);
				}
				object.dispose();
			}
		});
	}
}

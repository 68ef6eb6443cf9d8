/*
 * Checks TaskWorker with PooledObject requests. The worker thread takes requests from a
 * BlockingQueue, calls process off the main thread, and delivers each live request's callback on
 * the main looper. A request whose cancelSignal was cancelled before it was taken is neither
 * processed nor delivered, and its callback field ends up null. Cancelling a waiting worker ends
 * its thread and leaves later requests in the queue.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.runUntil;
import static org.junit.Assert.*;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;

@RunWith(RobolectricTestRunner.class)
public class ScreenTaskWorkerTest {

	@Test
	public void requestsAreProcessedInTheBackgroundAndOnlyLiveOnesReachTheirCallback() throws Exception {
		BlockingQueue<PooledObject> queue = new LinkedBlockingQueue<PooledObject>();
		final List<String> delivered = new ArrayList<String>();
		final List<Integer> processed = new ArrayList<Integer>();
		TaskWorker worker = new TaskWorker(queue) {
			@Override
			public void process(PooledObject request) {
				// process runs on the worker thread while the test reads the list, hence the lock.
				synchronized (processed) {
					processed.add(request.kind);
				}
				// Records which thread ran process, for the delivered string.
				request.source = Thread.currentThread() != Looper.getMainLooper().getThread() ? "background" : "main";
			}
		};
		PooledObject.Callback callback = new PooledObject.Callback() {
			@Override
			public void accept(PooledObject request) {
				assertSame(Looper.getMainLooper(), Looper.myLooper());
				delivered.add(request.kind + " " + request.source);
			}
		};
		Thread thread = new Thread(worker);
		thread.start();

		PooledObject live = PooledObject.obtain();
		live.kind = 1;
		live.callback = callback;
		PooledObject cancelled = PooledObject.obtain();
		cancelled.kind = 2;
		cancelled.callback = callback;
		cancelled.cancelSignal.cancel();
		// The cancelled request is queued first, to show that skipping it does not hold up the
		// live one.
		queue.offer(cancelled);
		queue.offer(live);

		runUntil(() -> delivered.size() == 1 && cancelled.callback == null, 5000);
		assertEquals("1 background", delivered.get(0));
		synchronized (processed) {
			assertEquals(1, processed.size());
		}

		// A waiting worker stops at once when cancelled, and leaves later requests in the queue.
		worker.cancel();
		thread.join(2000);
		assertFalse(thread.isAlive());
		PooledObject later = PooledObject.obtain();
		queue.offer(later);
		// The request offered after cancel is still at the head of the queue, untaken.
		assertSame(later, queue.peek());
	}
}

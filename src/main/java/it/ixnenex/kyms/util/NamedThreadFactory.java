/*
 * Builds threads that set their own priority once started, then run the task; a shared atomic
 * counter keeps names unique under concurrent calls.
 */
package it.ixnenex.kyms.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads name-1, name-2 ... and runs them at the given android.os.Process priority.
 */
public class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final int priority;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String name, int priority) {
		this.name = name;
		this.priority = priority;
	}

	@Override
	public Thread newThread(final Runnable r) {
		return new Thread(new Runnable() {
			@Override
			public void run() {
				// Called inside the new thread, since this call changes the calling thread's
				// priority.
				android.os.Process.setThreadPriority(priority);
				r.run();
			}
		}, name + "-" + count.incrementAndGet());
	}
}

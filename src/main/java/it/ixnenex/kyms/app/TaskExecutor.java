/*
 * An ImageDecodeWorker built on a given queue of pooled tasks, adding no behaviour of its own.
 */
package it.ixnenex.kyms.app;

import java.util.concurrent.BlockingQueue;

import it.ixnenex.kyms.util.PooledObject;

public class TaskExecutor extends ImageDecodeWorker {
	public TaskExecutor(BlockingQueue<PooledObject> queue) {
		super(queue);
	}
}

/*
 * Worker that passes its queue to ImageDecodeWorker and adds no behaviour of its own.
 */
package it.ixnenex.kyms.app;

import it.ixnenex.kyms.util.PooledObject;

import java.util.concurrent.BlockingQueue;

public class ThumbnailDownloader extends ImageDecodeWorker {

	public ThumbnailDownloader(BlockingQueue<PooledObject> queue) {
		super(queue);
	}

}

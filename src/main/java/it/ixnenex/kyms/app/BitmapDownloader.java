/*
 * Worker that takes a queued element whose tag is a URL, fetches it with an HTTP GET and decodes
 * the body into element.source as a bitmap. The element's cancel signal is checked before
 * connecting. It is then wired to the decoder, so a cancel that arrives later aborts decoding.
 */
package it.ixnenex.kyms.app;

import android.graphics.BitmapFactory;

import it.ixnenex.kyms.ui.ThumbnailReceiver;
import it.ixnenex.kyms.util.CancelSignal;
import it.ixnenex.kyms.util.PooledObject;
import it.ixnenex.kyms.util.TaskWorker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;

public class BitmapDownloader extends TaskWorker {
	public BitmapDownloader(BlockingQueue<PooledObject> queue) {
		super(queue);
	}

	@Override
	public void process(PooledObject element) {
		final int flags = element.kind;
		URL url = (URL) element.tag;
		final ThumbnailReceiver target = (ThumbnailReceiver) element.target;
		final CancelSignal signal = element.cancelSignal;
		if (signal.isCancelled()) {
			return;
		}

		try {
			// Any IOException is swallowed and leaves element.source untouched; an error status
			// makes getInputStream throw before the switch, so it also ends up in the catch.
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setReadTimeout(10000);
				connection.setConnectTimeout(15000);
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.connect();
				InputStream stream = connection.getInputStream();
				try {
					switch (connection.getResponseCode()) {
					case HttpURLConnection.HTTP_OK:
					case HttpURLConnection.HTTP_NOT_MODIFIED:
						final BitmapFactory.Options options = new BitmapFactory.Options();
						// A cancel during decoding makes decodeStream stop early and return null.
						signal.setListener(new CancelSignal.CancelListener() {
							@Override
							public void onCancel() {
								options.requestCancelDecode();
							}
						});
						element.source = BitmapFactory.decodeStream(stream, null, options);
						break;
					}
				} finally {
					// The stream is closed before the connection is disconnected, on success and
					// on failure alike.
					stream.close();
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A failed download leaves the element without a bitmap
		}
	}
}

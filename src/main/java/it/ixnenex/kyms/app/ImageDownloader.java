package it.ixnenex.kyms.app;

import android.os.Handler;
import android.os.Message;
import android.util.LruCache;
import android.webkit.CookieManager;

import java.io.IOException;

/**
 * <p>
 * This class asynchronously downloads URLs and calls back on the main thread when the
 * download has finished.
 * </p>
 * 
 * <p>
 * A simple LRU in-memory caching is performed for <tt>5</tt> entries. Use
 * {@link #load(String, String, EntryCallback)} to fetch a certain URL, and provide an
 * {@link EntryCallback} instance to get notified when the download is complete.
 * </p>
 */
public class ImageDownloader {
    /**
     * One entry per URL. The download callback writes its fields while holding the entry's lock.
     */
    public static class CacheEntry {
        /** The content type of the response body. */
        com.squareup.okhttp.MediaType contentType;

        /** The length (size) of the body. */
        long length;

        /** The <tt>Content-Location</tt> response header. */
        String contentLocation;

        /** The <tt>Content-Disposition</tt> response header. */
        String contentDisposition;

        /** The URL body was loaded from or about to download. */
        String url;

        /** The title the entry was requested for. */
        String title;

        /** The callback to call once the image has been downloaded. */
        private EntryCallback callback;

        /** <tt>true</tt> once the request for this entry has finished. */
        private boolean complete;
    }

    interface EntryCallback {
        public void onEntryReady(CacheEntry entry);
    }

    /**
     * The limit counts entries, not bytes, so at most 5 URLs are kept.
     */
    private final LruCache<String, CacheEntry> cache = new LruCache<String, CacheEntry>(5) {
        @Override
        protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue,
                CacheEntry newValue) {
            // LruCache calls this both on eviction and when put or remove replaces an entry.
            evict(evicted, key, oldValue, newValue);
        }

        protected void evict(boolean evicted, String key, CacheEntry oldValue,
                CacheEntry newValue) {

            super.entryRemoved(evicted, key, oldValue, newValue);

            // In both cases, an entry whose request has not finished is passed to the client.
            if (!oldValue.complete) {
                // the removed entry is still loading
                client.cancel(oldValue);
            }
        }
    };

    private final com.squareup.okhttp.Callback downloadCallback =
            new com.squareup.okhttp.Callback() {
                @Override
                public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                    CacheEntry entry = (CacheEntry)request.tag();

                    // A failed request never calls back. The entry is complete with a null content type,
                    // so the next load of the URL requests it again.
                    synchronized (entry) {
                        entry.callback = null;
                        entry.complete = true;
                    }
                }

                @Override
                public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                    try {
                        CacheEntry entry = (CacheEntry)response.request().tag();

                        synchronized (entry) {
                            entry.complete = true;

                            // Without this branch the entry is complete with no content type, so a later
                            // load retries it.
                            if (response.isSuccessful()) {
                                entry.length = response.body().contentLength();
                                entry.contentType = response.body().contentType();
                                entry.contentDisposition = response.header("Content-Disposition");
                                entry.contentLocation = response.header("Content-Location");

                                // The callback runs on the delivery handler's thread, not on the
                                // network callback thread.
                                deliveryHandler.obtainMessage(0, entry).sendToTarget();
                            }

                        }

                    } finally {
                        response.body().close();
                    }
                }
            };

    /**
     * Delivers finished entries to their callbacks on the handler's thread.
     */
    private final Handler deliveryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    CacheEntry entry = (CacheEntry)msg.obj;
                    // The callback is cleared after its first call, so each entry delivers at most
                    // once.
                    if (entry.callback != null) {
                        entry.callback.onEntryReady(entry);
                        entry.callback = null;
                    }
                    break;
            }
        }
    };

    private final com.squareup.okhttp.OkHttpClient client;

    public ImageDownloader(com.squareup.okhttp.OkHttpClient client) {
        this.client = client;
    }

    private static EntryCallback both(final EntryCallback first, final EntryCallback second) {
        return new EntryCallback() {
            @Override
            public void onEntryReady(CacheEntry entry) {
                first.onEntryReady(entry);
                second.onEntryReady(entry);
            }
        };
    }

    public void load(String url, String forTitle, EntryCallback callback) {
        CacheEntry entry = cache.get(url);
        boolean triggerLoad = true;
        if (entry == null) {
            entry = new CacheEntry();
            entry.callback = callback;
            entry.url = url;
            entry.title = forTitle;

            cache.put(url, entry);

        } else {
            synchronized (entry) {
                if (!entry.complete) {
                    /*
                     * Entry is still loading; no new request, this caller is notified on completion.
                     */
                    entry.callback = entry.callback == null ? callback : both(entry.callback, callback);
                    return;
                } else if (entry.contentType != null) {
                    /*
                     * Entry is already loaded; no new request.
                     */
                    triggerLoad = false;
                } else {
                    entry.callback = callback;
                    entry.complete = false;
                }
            }
        }

        if (triggerLoad) {
            com.squareup.okhttp.Request.Builder b = new com.squareup.okhttp.Request.Builder().head().url(url).tag(entry);

            // The WebView cookie store's cookies for this URL are sent as the Cookie header.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                b.header("Cookie", cookie);
            }

            client.newCall(b.build()).enqueue(downloadCallback);

        } else {
            callback.onEntryReady(entry);
        }
    }
}

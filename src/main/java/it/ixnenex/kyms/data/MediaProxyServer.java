/*
 * HTTP server on the loopback interface that serves one media item, passing every request together
 * with that item to ProxyRequestHandler.
 */
package it.ixnenex.kyms.data;

import android.net.Uri;

import it.ixnenex.kyms.util.HttpServer;

public class MediaProxyServer extends HttpServer {

    /**
     * Must match the host and port given to the superclass so that clients reach this server.
     */
    private final Uri proxyUri = Uri.parse("http://127.0.0.1:53478");
    private final MediaItem item;
    private final String itemPath;

    public MediaProxyServer(MediaItem item) {
        super("127.0.0.1", 53478);

        this.item = item;

        itemPath = CollectionStore.getInstance().getMediaFile(this.item).getAbsolutePath();
    }

    public Uri getProxyUri() {
        return proxyUri;
    }

    public MediaItem getItem() {
        return item;
    }

    @Override
    public HttpResponse serve(HttpRequest request) {
        return ProxyRequestHandler.handle(request, item);
    }

}

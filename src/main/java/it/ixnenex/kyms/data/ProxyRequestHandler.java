/*
 * Answers a request for one media item from its encrypted file in the collection store. A missing
 * file gives 404, and a Range header that parses picks a byte window. The body is a
 * DecryptInputStream advanced to the start of that window. Only the first range of a list is used;
 * a header that fails to parse is ignored and the whole item is served with 200.
 */
package it.ixnenex.kyms.data;

import it.ixnenex.kyms.crypto.DecryptInputStream;
import it.ixnenex.kyms.util.HttpServer.HttpRequest;
import it.ixnenex.kyms.util.HttpServer.HttpResponse;
import it.ixnenex.kyms.util.HttpServer.HttpResponse.Status;

import java.io.File;
import java.io.IOException;

/**
 * Serves the decrypted content of a media item, honouring a single "bytes=" Range.
 */
public class ProxyRequestHandler {

    public static HttpResponse handle(HttpRequest request, MediaItem item) {
        File file = CollectionStore.getInstance().getMediaFile(item);
        if (!file.exists()) {
            return WebResponses.notFound();
        }
        String mimeType = WebResponses.mimeTypeOf(item.extension);
        // The decrypted length comes from item.size, not from the file, and end is inclusive, so a
        // 1000-byte item spans 0-999.
        long total = item.size;
        long start = 0;
        long end = total - 1;
        String range = request.getHeaders().get("range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String spec = range.substring(6).trim();
            int comma = spec.indexOf(',');
            if (comma >= 0) {
                spec = spec.substring(0, comma).trim();
            }
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    // Suffix form: "bytes=-500" on a 1000-byte item gives start 500 and end 999; a
                    // suffix longer than the item starts at 0.
                    start = Math.max(0, total - Long.parseLong(spec.substring(1)));
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        // An end past the item is clipped, and "bytes=100-" keeps end at total -
                        // 1.
                        end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            } catch (RuntimeException e) {
                partial = false;
                start = 0;
                end = total - 1;
            }
            if (partial && (start >= total || start > end)) {
                HttpResponse response = WebResponses.newResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response.addHeader("Content-Range", "bytes */" + total);
                return response;
            }
        }

        DecryptInputStream stream = new DecryptInputStream(item.encryptionKey, file.getAbsolutePath());
        long skipped = 0;
        try {
            long n = 1;
            // skip may move fewer bytes than asked, so this loops until start is reached or a call
            // advances nothing.
            while (skipped < start && n > 0) {
                n = stream.skip(start - skipped);
                skipped += Math.max(n, 0);
            }
        } catch (IOException e) {
            skipped = -1;
        }
        // If start is not reached, through an IOException or an early end, the stream is closed
        // and the answer is 404.
        if (skipped != start) {
            stream.close();
            return WebResponses.notFound();
        }
        // The range is inclusive, so start 500 and end 999 give a 500-byte body.
        long length = end - start + 1;
        HttpResponse response = WebResponses.newResponse(partial ? Status.PARTIAL_CONTENT : Status.OK,
                mimeType, stream, length);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        return response;
    }
}

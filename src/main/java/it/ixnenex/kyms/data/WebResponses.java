/*
 * Builds HttpResponse objects for the web server. String bodies become UTF-8 bytes wrapped in a
 * stream with their exact length, while streams and ContentWriters pass straight to the response
 * constructors. Media requests go to ProxyRequestHandler, and file extensions map to MIME types
 * through a fixed table.
 */
package it.ixnenex.kyms.data;

import it.ixnenex.kyms.util.HttpServer.HttpRequest;
import it.ixnenex.kyms.util.HttpServer.HttpResponse;
import it.ixnenex.kyms.util.HttpServer.HttpResponse.ContentWriter;
import it.ixnenex.kyms.util.HttpServer.HttpResponse.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Response factory for the web server.
 */
public class WebResponses {

    /**
     * Keys are lower-case extensions without a dot, matching the lower-casing done in mimeTypeOf;
     * the static block below fills the entries once.
     */
    public static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("html", "text/html");
        MIME_TYPES.put("htm", "text/html");
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("json", "application/json");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("ico", "image/x-icon");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("webm", "video/webm");
        MIME_TYPES.put("zip", "application/zip");
    }

    public static String mimeTypeOf(String extension) {
        // Lookup lower-cases with Locale.US, so "JPG" matches "jpg" whatever the device language;
        // a null or unknown extension, such as "mkv", falls back to application/octet-stream.
        String mime = extension == null ? null : MIME_TYPES.get(extension.toLowerCase(Locale.US));
        return mime != null ? mime : "application/octet-stream";
    }

    public static HttpResponse notFound() {
        return newResponse(Status.NOT_FOUND, "text/plain", "Not Found");
    }

    public static HttpResponse newResponse(Status status, String mimeType, String body) {
        // The length passed on is the byte count, not the character count: "Not Found" is 9 bytes,
        // while a non-ASCII character such as é counts as 2.
        byte[] bytes = body.getBytes(Charset.forName("UTF-8"));
        return newResponse(status, mimeType, new ByteArrayInputStream(bytes), bytes.length);
    }

    public static HttpResponse newResponse(Status status, String mimeType, InputStream data, long length) {
        return new HttpResponse(status, mimeType, data, length);
    }

    public static HttpResponse newResponse(Status status, String mimeType, ContentWriter writer) {
        return new HttpResponse(status, mimeType, writer);
    }

    public static HttpResponse serveMedia(HttpRequest request, MediaItem item) {
        return ProxyRequestHandler.handle(request, item);
    }
}

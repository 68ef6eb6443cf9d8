/*
 * Serves the app's collections to a browser on the local network: HTML pages filled in from
 * bundled asset templates, JSON listings, decrypted thumbnails, resized images and media,
 * multipart uploads imported into a collection, and a zip download of chosen items. serve
 * dispatches on prefixes of the request path, tested in order, and falls back to bundled files
 * under webserver/ in the assets. start opens the HTTP listener and then announces it as an
 * _http._tcp mDNS service while holding a Wi-Fi multicast lock; stop closes the listener, undoes
 * the announcement on a background thread and shuts down the request pool. A zip download is a
 * call sequence: /initZipFile, then /addMediaToZip once per item, then /closeZipFile, all sharing
 * zipOutputStream, zipEntryNames and one cache file. Resized images go through bitmapLock, which
 * stays held until the response body has been written.
 */
package it.ixnenex.kyms.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.AppInfo;
import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.crypto.DecryptInputStream;
import it.ixnenex.kyms.gallery.util.MathUtils;
import it.ixnenex.kyms.util.BitmapScaler;
import it.ixnenex.kyms.util.Closer;
import it.ixnenex.kyms.util.HttpServer;
import it.ixnenex.kyms.util.HttpServer.HttpResponse.ContentWriter;
import it.ixnenex.kyms.util.HttpServer.HttpResponse.Status;
import it.ixnenex.kyms.util.NamedThreadFactory;
import it.ixnenex.kyms.util.ThreadPools;
import it.ixnenex.kyms.util.UiUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.io.FilenameUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer extends HttpServer
{

    /**
     * Tag used for every Log call in this class.
     */
    private static final String LOG_TAG = "KWebServer";

    private final Context context;
    /**
     * Absolute path of the upload directory in app-private storage; the base server's temp files
     * and the raw copies of uploaded parts are both created here.
     */
    private final String uploadDir;
    private final AssetManager assets;
    /**
     * One cache file reused by every zip download; resetZipState deletes it between sequences.
     */
    private final File zipFile;
    /**
     * Base names already written into the current zip, used to give repeated names a numeric
     * suffix; cleared by resetZipState.
     */
    private final Set<String> zipEntryNames = new HashSet<>();
    /**
     * Runs each request the base server hands to the AsyncRunner set in the constructor; with 4
     * CPUs the pool has 2 * 4 + 1 = 9 threads. stop shuts it down.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2 * ThreadPools.CPU_COUNT + 1,
            new NamedThreadFactory("KWebServer", 0));
    /**
     * Makes the background register and unregister tasks run one at a time, so jmDns is never
     * created and closed at once.
     */
    private final Object jmDnsLock = new Object();
    private final ReentrantLock bitmapLock = new ReentrantLock();
    /**
     * Non-null only between /initZipFile and /closeZipFile, or until resetZipState closes it.
     */
    private ZipOutputStream zipOutputStream;
    private JmDNS jmDns;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Volatile because the background registration task reads it; a stop that comes before that
     * task runs makes it return without creating jmDns.
     */
    private volatile boolean running;

    public WebServer(Context context)
    {
        // Listens on port 12000, the same port registerService advertises over mDNS.
        super(12000);
        File uploadDirFile = new File(context.getFilesDir(), "webserver_upload");
        // The directory is created once and reused; later files are added to it, not cleared here.
        if (!uploadDirFile.exists())
        {
            uploadDirFile.mkdir();
        }
        uploadDir = uploadDirFile.getAbsolutePath();
        zipFile = new File(context.getCacheDir(), "webserver_download.zip");
        // At construction zipOutputStream is still null, so this only deletes a zip file left in
        // the cache and clears the name set.
        resetZipState();

        // Request-body temp files go into uploadDir; clear is empty, so this manager removes
        // nothing when a request ends.
        setTempFileManagerFactory(new TempFileManagerFactory()
        {
            @Override
            public TempFileManager create()
            {
                return new TempFileManager()
                {
                    @Override
                    public TempFile createTempFile() throws IOException
                    {
                        return new DefaultTempFile(uploadDir);
                    }

                    @Override
                    public void clear()
                    {
                    }
                };
            }
        });
        // Each request runs on the fixed pool above.
        setAsyncRunner(new AsyncRunner()
        {
            @Override
            public void exec(Runnable code)
            {
                executor.execute(code);
            }
        });
        // Only the application context is kept; the passed context is used just for the directory
        // lookups above.
        this.context = context.getApplicationContext();
        this.assets = context.getApplicationContext().getAssets();
    }

    // ///////////////////////////////// init

    @Override
    public void start() throws IOException
    {
        // The listener starts before the announcement, so the advertised service can accept
        // connections; if super.start throws, nothing is registered.
        super.start();
        registerService();
    }

    private void registerService()
    {
        // Set before the task is queued, so a stop that follows can flip it back and the queued
        // task returns early.
        running = true;
        final WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi interface address the mDNS responder binds to.
        final InetAddress address = Closer.getWifiInetAddress(wifi);
        // Devices filter multicast packets unless a multicast lock is held, and mDNS needs them;
        // with reference counting off, the single release in unregisterService frees it.
        multicastLock = wifi.createMulticastLock(getClass().getName());
        multicastLock.setReferenceCounted(false);
        multicastLock.acquire();

        // JmDNS.create and registerService do network I/O, so they run on the AsyncTask pool, off
        // the caller's thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (jmDnsLock)
                {
                    if (!running)
                    {
                        return;
                    }
                    try
                    {
                        String serviceName = "KYMS (Android - " + AppInfo.appName + ")";
                        // The responder is named with the spaces removed; the service itself keeps
                        // the full name with spaces as its instance name.
                        jmDns = JmDNS.create(address, serviceName.replace(" ", ""));
                        // Type "_http._tcp.local." on port 12000 with empty text; a client
                        // browsing for HTTP services on the LAN sees serviceName.
                        ServiceInfo serviceInfo = ServiceInfo.create("_http._tcp.local.", serviceName, 12000, "");
                        jmDns.registerService(serviceInfo);
                    }
                    catch (IOException e)
                    {
                        // On failure the HTTP server keeps running, only without an announcement,
                        // and jmDns may stay null.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    // ///////////////////////////////// cleanup

    private void unregisterService()
    {
        // Cleared first so a registration task still waiting for jmDnsLock sees it and skips
        // creating jmDns.
        running = false;
        // The field is copied and cleared at once, so the task releases the lock taken by the
        // latest registration even if start runs again meanwhile.
        final WifiManager.MulticastLock lockRef = multicastLock;
        multicastLock = null;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (jmDnsLock)
                {
                    // jmDns is null when registration failed, was skipped or has not run.
                    if (jmDns != null)
                    {
                        MathUtils.closeQuietly(jmDns);
                        jmDns = null;
                    }
                    if (lockRef != null)
                    {
                        lockRef.release();
                    }
                }
            }
        });
    }

    @Override
    public void stop()
    {
        // Order: stop accepting connections, withdraw the announcement, then stop the pool;
        // shutdown lets queued requests finish but accepts no new ones.
        super.stop();
        unregisterService();
        executor.shutdown();
    }

    // ///////////////////////////////// request handling

    @Override
    protected boolean isUploadRequest(String uri)
    {
        // Marks /upload paths as uploads for the base server; the /upload branch of serve reads
        // the multipart body itself from request.getInputStream().
        return uri.startsWith("/upload");
    }

    @Override
    public HttpResponse serve(final HttpRequest request)
    {
        // Header names are looked up in lower case below (content-length, content-type) by the
        // upload context.
        final Map<String, String> headers = request.getHeaders();
        final Map<String, String> parms = request.getParameters();
        // Prefix tests use the raw URI string; the parsed Uri supplies path segments. Order
        // matters: "/.collections/.thumbs/" must be tested before "/.collections/", and the asset
        // fallback comes last.
        String path = request.getUri();
        Uri uri = Uri.parse(request.getUri());
        String uriPath = uri.getPath();
        if (path.equals("/"))
        {
            return renderCollectionList();
        }
        else if (path.startsWith("/thumb/"))
        {
            // The item id is the last segment, e.g. /thumb/42 renders item 42.
            return renderThumbnail(Long.parseLong(uri.getLastPathSegment()));
        }
        else if (path.startsWith("/collection/"))
        {
            // Expects /collection/{id}/{type}, e.g. /collection/7/videos gives segments
            // [collection, 7, videos]; any other count is 404, and an unknown type falls out to
            // the 404 at the end.
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments.size() != 3)
            {
                return WebResponses.notFound();
            }
            long collectionId = Long.parseLong(pathSegments.get(1));
            String collectionType = pathSegments.get(2);
            if (collectionType.equalsIgnoreCase("photos"))
            {
                return renderPhotosPage(collectionId);
            }
            else if (collectionType.equalsIgnoreCase("videos"))
            {
                return renderVideosPage(collectionId);
            }
            else if (collectionType.equalsIgnoreCase("docs"))
            {
                return renderDocumentsPage(collectionId);
            }
        }
        else if (path.startsWith("/imgs/"))
        {
            // width and height are query parameters, e.g. /imgs/42?width=800&height=600.
            return renderResizedImage(Long.parseLong(uri.getLastPathSegment()),
                    Integer.parseInt(parms.get("width")), Integer.parseInt(parms.get("height")));
        }
        else if (path.startsWith("/media/"))
        {
            long mediaId = Long.parseLong(uri.getLastPathSegment());
            // The id is searched in every collection, not just one.
            MediaItem file = CollectionStore.getInstance().findFileInAnyCollection(mediaId);
            if (file == null)
            {
                return WebResponses.notFound();
            }
            return WebResponses.serveMedia(request, file);
        }
        else if (path.startsWith("/upload"))
        {
            // Target collection comes from the query string, e.g. /upload?collectionId=7.
            long collectionId = Long.parseLong(parms.get("collectionId"));
            Map<String, String> map = new HashMap<>();
            try
            {
                // create a new request context
                UploadContext ctx = new UploadContext()
                {
                    @Override
                    public long contentLength()
                    {
                        // The total body size comes from the Content-Length header.
                        return Long.parseLong(headers.get("content-length"));
                    }

                    @Override
                    public String getCharacterEncoding()
                    {
                        // A null character encoding leaves FileUpload to use its default for part
                        // headers.
                        return null;
                    }

                    @Override
                    public String getContentType()
                    {
                        return headers.get("content-type");
                    }

                    @Override
                    public int getContentLength()
                    {
                        // Only the long contentLength above carries the real size.
                        return 0;
                    }

                    @Override
                    public InputStream getInputStream()
                    {
                        return request.getInputStream();
                    }
                };
                // parse!
                FileUpload upload = new FileUpload();
                // Streaming API: parts are read from the request stream one after another, and
                // advancing the iterator makes the previous part's stream unusable, so each file
                // part is copied to disk before the next call to hasNext. Form fields are skipped.
                FileItemIterator it = upload.getItemIterator(ctx);
                while (it.hasNext())
                {
                    FileItemStream item = it.next();
                    if (!item.isFormField())
                    {
                        InputStream stream = item.openStream();
                        byte[] buf = new byte[8192];
                        // The temp path is put in the map before copying, so if the copy fails
                        // deletePartialUpload still finds and deletes the partial file. The map
                        // pairs this path with the client's file name.
                        File file = File.createTempFile("NanoHTTPD-", "", new File(uploadDir));
                        map.put(file.getAbsolutePath(), item.getName());
                        OutputStream out = new FileOutputStream(file);
                        try
                        {
                            int len;
                            // Copies until end of stream (-1); a read of zero bytes just loops
                            // again.
                            while ((len = stream.read(buf, 0, buf.length)) > -1)
                            {
                                out.write(buf, 0, len);
                            }
                        }
                        finally
                        {
                            out.close();
                        }
                    }
                }
                // Import starts only after every part has been written to disk.
                for (Map.Entry<String, String> entry : map.entrySet())
                {
                    // the plaintext copy is deleted once imported; an unsupported file is dropped
                    MediaItem file = MediaItem.createFromFile(collectionId, new File(entry.getKey()),
                            entry.getValue(), true);
                    // A null result means createFromFile did not accept the file, so its temp copy
                    // is deleted and the next one is tried.
                    if (file == null)
                    {
                        new File(entry.getKey()).delete();
                        continue;
                    }
                    // Import is queued asynchronously, so the OK below is sent before the items
                    // appear in the collection.
                    CollectionStore.getInstance().addFilesAsync(collectionId, Arrays.asList(file));
                }
                return WebResponses.newResponse(Status.OK, "text/plain", "OK");
            }
            catch (FileUploadException e)
            {
                Log.e(LOG_TAG, "upload error", e);
                // Deletes every temp file recorded so far, then falls through to the 404 at the
                // end.
                deletePartialUpload(map);
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "upload error", e);
                deletePartialUpload(map);
            }
        }
        else if (path.startsWith("/newPhotos"))
        {
            // lastId is the largest id the page already shows; only newer items come back.
            return jsonNewPhotos(Long.parseLong(parms.get("collectionId")), Long.parseLong(parms.get("lastId")));
        }
        else if (path.startsWith("/newVideos"))
        {
            return jsonNewVideos(Long.parseLong(parms.get("collectionId")), Long.parseLong(parms.get("lastId")));
        }
        else if (path.startsWith("/newDocuments"))
        {
            return jsonNewDocuments(Long.parseLong(parms.get("collectionId")), Long.parseLong(parms.get("lastId")));
        }
        else if (path.startsWith("/checkSpace"))
        {
            // {"OK" : 1}
            try
            {
                // Parses the request body so its form fields join the parameters; media is a
                // comma-separated id list, e.g. "12,15".
                request.parseBody(null);
                String[] ids = request.getParameters().get("media").trim().split(",");
                long totalFileSize = 0;
                for (String idStr : ids)
                {
                    MediaItem file = CollectionStore.getInstance().findFileInAnyCollection(Long.parseLong(idStr));
                    totalFileSize += file.size;
                }
                // Requires twice the summed size free: items of 30 MB and 20 MB need 100 MB.
                if (!UiUtils.hasFreeSpace(2 * totalFileSize))
                { 
                    return WebResponses.newResponse(Status.OK, "application/json", "{\"OK\" : 0}");
                }
                else
                { 
                	return WebResponses.newResponse(Status.OK, "application/json", "{\"OK\" : 1}");
                }
            }
            catch (Exception e)
            {
                // Any failure is logged and falls through to the 404 at the end.
                Log.e(LOG_TAG, "checkSpace error", e);
            }
        }
        else if (path.startsWith("/initZipFile"))
        {
            // Starting a new sequence closes any unfinished zip, deletes the old file and clears
            // the name set.
            resetZipState();
            try
            {
                // Opens a new, empty zip file in the cache, buffered for the many small writes
                // below.
                zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
                return WebResponses.newResponse(Status.OK, "application/json", "{\"OK\" : 1}");
            }
            catch (FileNotFoundException e)
            {
                Log.e(LOG_TAG, "initZipFile error", e);
            }
        }
        else if (path.startsWith("/addMediaToZip"))
        {
            long mediaId = Long.parseLong(request.getParameters().get("mediaId"));
            MediaItem mediaItem = CollectionStore.getInstance().findFileInAnyCollection(mediaId);
            // Names are made unique by base name: three items named "a" become a, a_1 and a_2.
            // Extensions are ignored here, so photo.jpg then photo.png become photo.jpg and
            // photo_1.png.
            String baseName = mediaItem.name;
            int i = 1;
            while (zipEntryNames.contains(baseName))
            {
                baseName = mediaItem.name + "_" + i;
                i++;
            }
            zipEntryNames.add(baseName);

            ZipEntry e = new ZipEntry(baseName + "." + mediaItem.extension);
            try
            {
                // Needs an open zip from /initZipFile; after /closeZipFile the field is null
                // again.
                zipOutputStream.putNextEntry(e);
                byte[] buf = new byte[8192];
                // The stored file is decrypted as it is read, so plaintext exists only inside the
                // zip entry.
                DecryptInputStream stream = new DecryptInputStream(mediaItem.encryptionKey, CollectionStore
                        .getInstance().getMediaFile(mediaItem).getAbsolutePath());
                try
                {
                    int c;
                    // Copying ends on a read of 0 or -1.
                    while ((c = stream.read(buf, 0, buf.length)) > 0)
                    {
                        zipOutputStream.write(buf, 0, c);
                    }
                    zipOutputStream.closeEntry();
                }
                finally
                {
                    Closer.closeQuietly(stream);
                }
                // One OK per item; the client then asks for the next item or for /closeZipFile.
                return WebResponses.newResponse(Status.OK, "application/json", "{\"OK\" : 1}");
            }
            catch (IOException ex)
            {
                Log.e(LOG_TAG, "addMediaToZip error", ex);
            }
        }
        else if (path.startsWith("/closeZipFile"))
        {
            try
            {
                // Closing writes the zip's central directory; only then is the file complete and
                // its length final for the response below.
                zipOutputStream.close();
                zipOutputStream = null;
                // The body stream's close also runs resetZipState, so once the download has been
                // sent the cache file is deleted and the name set cleared.
                HttpResponse response = WebResponses.newResponse(Status.OK,
                        WebResponses.mimeTypeOf("zip"), new FileInputStream(zipFile)
                        {
                            @Override
                            public void close() throws IOException
                            {
                                super.close();
                                resetZipState();
                            }
                        }, zipFile.length());
                // Tells the browser to save the body as media.zip instead of showing it.
                response.addHeader("Content-Disposition", "attachment; filename=media.zip");
                return response;
            }
            catch (IOException e)
            {
                Log.e(LOG_TAG, "closeZipFile error", e);
            }
        }
        else if (path.startsWith("/jsonCollections"))
        {
            // Lists every collection with per-type counts as JSON.
            return jsonCollections();
        }
        else if (path.startsWith("/jsonMedia"))
        {
            // Lists every item of one collection as JSON.
            return jsonMedia(Long.parseLong(request.getParameters().get("collectionId")));
        }
        else if (path.startsWith("/.collections/.thumbs/"))
        {
            // For /.collections/.thumbs/42.thumb.jpg the id is 42; the redirect points at the
            // thumbnail of whatever item findNextCompleted returns, whose id can differ from 42.
            long mediaId = Long.parseLong(uri.getLastPathSegment().replace(".thumb.jpg", ""));
            MediaItem mediaItem = CollectionStore.getInstance().findNextCompleted(mediaId, null);
            if (mediaItem != null)
            {
                // A 302 with a Location header; the small HTML body is for clients that don't
                // follow it.
                HttpResponse response = WebResponses.newResponse(Status.FOUND, "text/html",
                        "<html><body>Redirected</body></html>");
                response.addHeader("Location", "/thumb/" + mediaItem.id);
                return response;
            }
            else
            {
                return WebResponses.notFound();
            }
        }
        else if (path.startsWith("/.collections/"))
        {
            // Nested paths such as /.collections/abc/.thumbs/5.thumb.jpg reach here, since only
            // .thumbs directly under /.collections/ is caught above.
            String dirName = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
            if (dirName.equalsIgnoreCase(".thumbs"))
            {
                // return image thumb
                String mediaId = uri.getLastPathSegment().replace(".thumb.jpg", "");
                HttpResponse response = WebResponses.newResponse(Status.FOUND, "text/html",
                        "<html><body>Redirected</body></html>");
                response.addHeader("Location", "/thumb/" + mediaId);
                return response;
            }
            else
            {
                // return full image
                String mediaId = FilenameUtils.removeExtension(uri.getLastPathSegment());
                HttpResponse response = WebResponses.newResponse(Status.FOUND, "text/html",
                        "<html><body>Redirected</body></html>");
                response.addHeader("Location", "/media/" + mediaId);
                return response;
            }
        }
        else if (path.startsWith("/oldBrowser"))
        {
            // Serves the template for older browsers straight from the assets, without filling any
            // placeholders.
            return serveAsset(new File("webserver", "template/oldBrowser.html").getPath());
        }
        else
        {
            // Any other path maps into the webserver asset folder, e.g. /css/site.css reads
            // webserver/css/site.css; a missing asset becomes 404 in serveAsset.
            return serveAsset(new File("webserver", path).getPath());
        }
        // Reached by branches that did not return, such as an unknown collection type or a caught
        // error.
        return WebResponses.notFound();
    }

    /**
     * Deletes the temp copies listed as keys; the client file names in the values are not used.
     */
    private static void deletePartialUpload(Map<String, String> files)
    {
        for (String path : files.keySet())
        {
            new File(path).delete();
        }
    }

    /**
     * Called at construction, at /initZipFile and when a zip download's body stream is closed.
     */
    private void resetZipState()
    {
        zipEntryNames.clear();
        if (zipOutputStream != null)
        {
            MathUtils.closeQuietly(zipOutputStream);
            zipOutputStream = null;
        }
        if (zipFile.exists())
        {
            zipFile.delete();
        }
    }

    private HttpResponse serveAsset(String uri)
    {
        try
        {
            // The asset path is relative to the assets root, e.g. webserver/index.html.
            InputStream stream = assets.open(uri);
            // The response length is whatever available() reports for the asset stream.
            long length = stream.available();
            // The extension picks the MIME type, e.g. "css" for site.css.
            String extension = FilenameUtils.getExtension(uri);
            return WebResponses.newResponse(Status.OK, WebResponses.mimeTypeOf(extension),
                    stream, length);
        }
        catch (IOException e)
        {
            return WebResponses.notFound();
        }
    }

    private HttpResponse renderPhotosPage(long collectionId)
    {
        Folder collection = CollectionStore.getInstance().getCollection(collectionId);
        StringBuilder sb = new StringBuilder();
        // Tracks the largest id shown; it fills %%LAST_ID%%, the value the /newPhotos handler
        // takes as lastId.
        long lastId = 0;
        String productTemplate = loadGalleryItemTemplate();
        for (MediaItem mediaItem : CollectionStore.getInstance().getFiles(collectionId))
        {
            // Only images whose import has completed are shown; others are skipped.
            if (mediaItem.type != MediaType.IMAGE || mediaItem.state != ImportStatus.COMPLETED)
            {
                continue;
            }
            String productMarkup = renderPhotoItem(mediaItem, productTemplate);
            sb.append(productMarkup);

            if (mediaItem.id > lastId)
            {
                lastId = mediaItem.id;
            }
        }
        // The upload area template gets this collection's id before it is placed into the page.
        String uploadArea = readAsset("webserver/template/uploadArea.html").replace("%%COLLECTION_ID%%",
                String.valueOf(collectionId));
        // Placeholders are replaced one after another in the page template; the collection name is
        // inserted as it is stored.
        String collectionPageStr = readAsset("webserver/template/collectionPhotos.html")
                .replace("%%COLLECTION_ID%%", String.valueOf(collectionId))
                .replace("%%COLLECTION_NAME%%", collection.name).replace("%%GALLERY_ITEMS%%", sb.toString())
                .replace("%%UPLOAD_AREA%%", uploadArea).replace("%%LAST_ID%%", String.valueOf(lastId));
        return WebResponses.newResponse(Status.OK, "text/html", collectionPageStr);
    }

    private HttpResponse renderDocumentsPage(long collectionId)
    {
        Folder collection = CollectionStore.getInstance().getCollection(collectionId);
        StringBuilder sb = new StringBuilder();
        // Same largest-id tracking as the photo page, matched by /newDocuments.
        long lastId = 0;
        String productTemplate = loadDocumentItemTemplate();
        for (MediaItem mediaItem : CollectionStore.getInstance().getFiles(collectionId))
        {
            if (mediaItem.type != MediaType.DOCUMENT || mediaItem.state != ImportStatus.COMPLETED)
            {
                continue;
            }
            String productMarkup = renderDocumentItem(mediaItem, productTemplate);
            sb.append(productMarkup);
            if (mediaItem.id > lastId)
            {
                lastId = mediaItem.id;
            }
        }
        // Same upload area as on the photo page, bound to this collection.
        String uploadArea = readAsset("webserver/template/uploadArea.html").replace("%%COLLECTION_ID%%",
                String.valueOf(collectionId));
        String collectionPageStr = readAsset("webserver/template/collectionDocuments.html")
                .replace("%%COLLECTION_ID%%", String.valueOf(collectionId))
                .replace("%%COLLECTION_NAME%%", collection.name).replace("%%DOCUMENT_ITEMS%%", sb.toString())
                .replace("%%UPLOAD_AREA%%", uploadArea).replace("%%LAST_ID%%", String.valueOf(lastId));
        return WebResponses.newResponse(Status.OK, "text/html", collectionPageStr);
    }

    private HttpResponse renderVideosPage(long collectionId)
    {
        Folder collection = CollectionStore.getInstance().getCollection(collectionId);
        // Same largest-id tracking as the photo page, matched by /newVideos.
        long lastId = 0;
        StringBuilder sb = new StringBuilder();
        String productTemplate = loadVideoItemTemplate();
        int i = 0;
        for (MediaItem mediaItem : CollectionStore.getInstance().getFiles(collectionId))
        {
            if (mediaItem.type != MediaType.VIDEO || mediaItem.state != ImportStatus.COMPLETED)
            {
                continue;
            }
            String productMarkup = renderVideoItem(mediaItem, productTemplate);
            sb.append(productMarkup);
            if (mediaItem.id > lastId)
            {
                lastId = mediaItem.id;
            }
            // Counts only the videos rendered; after every fourth one a clearing break is added,
            // e.g. 9 videos get breaks after the 4th and 8th.
            if (++i % 4 == 0)
            {
                sb.append("<br \\ style=\"clear: both;\">");
            }
        }
        String uploadArea = readAsset("webserver/template/uploadArea.html").replace("%%COLLECTION_ID%%",
                String.valueOf(collectionId));
        String collectionPageStr = readAsset("webserver/template/collectionVideos.html")
                .replace("%%COLLECTION_ID%%", String.valueOf(collectionId))
                .replace("%%COLLECTION_NAME%%", collection.name).replace("%%VIDEO_ITEMS%%", sb.toString())
                .replace("%%UPLOAD_AREA%%", uploadArea).replace("%%LAST_ID%%", String.valueOf(lastId));
        return WebResponses.newResponse(Status.OK, "text/html", collectionPageStr);
    }

    /**
     * Reads the per-photo markup template, shared by the page and by /newPhotos.
     */
    private String loadGalleryItemTemplate()
    {
        return readAsset("webserver/template/galleryItem.html");
    }

    private static String renderPhotoItem(MediaItem mediaItem, String template)
    {
        // Fills in the item id and its human-readable size.
        return template.replace("%%I_ID%%", String.valueOf(mediaItem.id)).replace("%%PHOTO_FILE_SIZE%%",
                UiUtils.formatSize(mediaItem.size));
    }

    private String loadVideoItemTemplate()
    {
        return readAsset("webserver/template/videoItem.html");
    }

    private static String renderVideoItem(MediaItem mediaItem, String template)
    {
        // The file name is HTML-escaped because it is placed into markup.
        String videoFileName = TextUtils.htmlEncode(mediaItem.name + "." + mediaItem.extension);
        return template.replace("%%I_ID%%", String.valueOf(mediaItem.id))
                .replace("%%VIDEO_FILE_NAME%%", videoFileName)
                .replace("%%VIDEO_FILE_SIZE%%", UiUtils.formatSize(mediaItem.size));

    }

    private String loadDocumentItemTemplate()
    {
        return readAsset("webserver/template/documentItem.html");
    }

    private static String renderDocumentItem(MediaItem mediaItem, String template)
    {
        String docFileName = TextUtils.htmlEncode(mediaItem.name + "." + mediaItem.extension);
        // The icon is always web_txt.png, whatever the document's extension.
        StringBuilder icon = new StringBuilder("web_txt");
        return template.replace("%%I_ID%%", String.valueOf(mediaItem.id)).replace("%%DOC_FILE_NAME%%", docFileName)
                .replace("%%DOC_FILE_SIZE%%", UiUtils.formatSize(mediaItem.size))
                .replace("%%DOC_ICON%%", icon.append(".png").toString());
    }

    private HttpResponse jsonNewPhotos(long collectionId, long refId)
    {
        String productTemplate = null;
        // lastId starts at refId, so when nothing is new the client gets its own value back and an
        // empty list.
        long lastId = refId;
        JSONArray jResultItems = new JSONArray();
        for (MediaItem mediaItem : CollectionStore.getInstance().getFiles(collectionId))
        {
            if (mediaItem.type != MediaType.IMAGE || mediaItem.state != ImportStatus.COMPLETED
                    || mediaItem.id <= refId)
            {
                continue;
            }
            // The template is read only when there is at least one new item, so empty polls touch
            // no assets.
            if (productTemplate == null)
            { // lazy load for no-change responses
                productTemplate = loadGalleryItemTemplate();
            }
            String resultItem = renderPhotoItem(mediaItem, productTemplate);
            jResultItems.put(resultItem);
            // Becomes the id of the last matching item in getFiles order; with refId 10 and new
            // items 11 and 14 the response is lastId 14 and two markup strings.
            lastId = mediaItem.id;
        }
        return jsonResponse(lastId, jResultItems);
    }

    private HttpResponse jsonNewVideos(long collectionId, long refId)
    {
        String productTemplate = null;
        // Same scheme as jsonNewPhotos, for completed videos.
        long lastId = refId;
        JSONArray jResultItems = new JSONArray();
        for (MediaItem mediaItem : CollectionStore.getInstance().getFiles(collectionId))
        {
            if (mediaItem.type != MediaType.VIDEO || mediaItem.state != ImportStatus.COMPLETED
                    || mediaItem.id <= refId)
            {
                continue;
            }
            if (productTemplate == null)
            { // lazy load for no-change responses
                productTemplate = loadVideoItemTemplate();
            }
            String resultItem = renderVideoItem(mediaItem, productTemplate);
            jResultItems.put(resultItem);
            lastId = mediaItem.id;
        }
        return jsonResponse(lastId, jResultItems);
    }

    private HttpResponse jsonNewDocuments(long collectionId, long refId)
    {
        String productTemplate = null;
        // Same scheme as jsonNewPhotos, for completed documents.
        long lastId = refId;
        JSONArray jResultItems = new JSONArray();
        for (MediaItem mediaItem : CollectionStore.getInstance().getFiles(collectionId))
        {
            if (mediaItem.type != MediaType.DOCUMENT || mediaItem.state != ImportStatus.COMPLETED
                    || mediaItem.id <= refId)
            {
                continue;
            }
            if (productTemplate == null)
            { // lazy load for no-change responses
                productTemplate = loadDocumentItemTemplate();
            }
            String resultItem = renderDocumentItem(mediaItem, productTemplate);
            jResultItems.put(resultItem);
            lastId = mediaItem.id;
        }
        return jsonResponse(lastId, jResultItems);
    }

    private HttpResponse jsonResponse(long lastId, JSONArray jResultItems)
    {
        // Response shape is {"lastId": n, "newMedia": [...]}, where newMedia holds ready-made HTML
        // strings, not objects.
        JSONObject jResponse = new JSONObject();
        try
        {
            jResponse.put("lastId", lastId);
            jResponse.put("newMedia", jResultItems);
            return WebResponses.newResponse(Status.OK, "application/json", jResponse.toString());
        }
        catch (JSONException e)
        {
            return WebResponses.notFound();
        }
    }

    // image and media functions

    private HttpResponse renderThumbnail(long mediaId)
    {
        // Documents get a fixed drawable; images and videos decode their encrypted screen nail.
        // Any other type is 404.
        Bitmap bitmap;
        int orientation = 0;
        // Target box is length by 100: 100x100 for images, 150x100 for videos.
        int length = 100;
        MediaItem mediaItem = CollectionStore.getInstance().findFileInAnyCollection(mediaId);
        if (mediaItem == null)
        {
            return WebResponses.notFound();
        }
        switch (mediaItem.type)
        {
        case DOCUMENT:
            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_cover_doc);
            break;
        case IMAGE:
            // Only images carry an orientation; it is applied when scaling below.
            orientation = ((ImageItem)mediaItem).orientation;
            bitmap = null;
            break;
        case VIDEO:
            length = 150;
            bitmap = null;
            break;
        default:
            return WebResponses.notFound();
        }
        if (bitmap == null)
        {
            // The screen nail on disk is encrypted with the item's key.
            File thumb = CollectionStore.getInstance().getScreenNail(mediaItem);
            if (!thumb.exists())
            {
                return WebResponses.notFound();
            }
            CryptoSession cc = new CryptoSession();
            try
            {
                // The buffer is sized to the encrypted file; getDecryptedSize tells how many bytes
                // of it hold plaintext.
                byte[] decBytes = new byte[(int)thumb.length()];
                boolean ok = cc.decryptFileToBytes(mediaItem.encryptionKey, thumb.getAbsolutePath(),
                        decBytes);
                if (!ok)
                {
                    return WebResponses.notFound();
                }
                Bitmap b2 = null;
                try
                {
                    // Decodes only the first getDecryptedSize bytes, sampled toward the target
                    // box; a failure is logged and leaves b2 null, which ends in 404.
                    b2 = UiUtils.decodeSampledBitmap(null, length, 100, decBytes, cc.getDecryptedSize(), null);
                }
                catch (Exception e)
                {
                    Log.w(LOG_TAG, "decodePurgeableSampledByShorterSide failed", e);
                }
                try
                {
                    if (b2 != null)
                    {
                        // Scaling also applies the image orientation.
                        bitmap = new BitmapScaler().scale(b2, null, length, 100, orientation, true, false);
                    }
                }
                finally
                {
                    if (b2 != null)
                    {
                        // The intermediate bitmap is recycled once scaling is done.
                        b2.recycle();
                    }
                }
            }
            finally
            {
                // Runs on every exit, the early 404 returns included.
                cc.destroy();
            }
        }
        if (bitmap != null)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
            // PNG is lossless, so the quality value of 100 has no effect; the buffer starts at 32
            // KB and grows as needed.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            byte[] imgData = bos.toByteArray();
            return WebResponses.newResponse(Status.OK, WebResponses.MIME_TYPES.get("png"),
                    new ByteArrayInputStream(imgData), imgData.length);
        }
        else
        {
            return WebResponses.notFound();
        }
    }

    private HttpResponse renderResizedImage(long mediaId, int reqWidth, int reqHeight)
    {
        // The cast requires the id to belong to an image item; null means no such item.
        ImageItem img = (ImageItem)CollectionStore.getInstance().findFileInAnyCollection(mediaId);
        if (img == null)
        {
            return WebResponses.notFound();
        }
        File sourceImage = CollectionStore.getInstance().getMediaFile(img);
        if (sourceImage.exists())
        {
            // held until the response has been written, or released below on every other path
            bitmapLock.lock();
            // Becomes true once the response owns the lock; finish then unlocks it after writing,
            // and the finally below skips its own unlock.
            boolean writerUnlocks = false;
            DecryptInputStream is = new DecryptInputStream(img.encryptionKey, sourceImage.getAbsolutePath());
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled false keeps the decoder from rescaling for screen density.
                options.inScaled = false;
                options.inSampleSize = 1;
                options.inPurgeable = true;
                // Integer ratios pick the sample: a 4000x3000 image at 800x800 gives 5 and 3, so
                // the smaller, 3, goes to calculateSampleSize.
                int s = img.width / reqWidth;
                int s2 = img.height / reqHeight;
                int sample = Math.min(s, s2);
                if (sample > 1)
                {
                    options.inSampleSize = Closer.calculateSampleSize(sample);
                }
                final Bitmap b = BitmapFactory.decodeStream(is, null, options);
                Bitmap scaled = null;
                try
                {
                    if (b != null)
                    {
                        // The smaller ratio fits the whole image in the box with aspect kept:
                        // 1333x1000 into 800x800 gives min(0.6, 0.8) = 0.6, so 800x600.
                        scaled = new BitmapScaler().scale(b, Math.min(reqWidth / (float)b.getWidth(),
                                reqHeight / (float)b.getHeight()), img.orientation, true);
                    }
                    if (scaled != null)
                    {
                        // response
                        final Bitmap finalScaled = scaled;
                        // Set just before the response is built, so from here the lock is released
                        // only by finish.
                        writerUnlocks = true;
                        return WebResponses.newResponse(Status.OK, WebResponses.MIME_TYPES.get("jpg"),
                                new ContentWriter()
                        {
                            @Override
                            public void write(OutputStream os)
                            {
                                // JPEG at quality 70 is written straight to the connection when
                                // the body is sent.
                                finalScaled.compress(Bitmap.CompressFormat.JPEG, 70, os);
                            }

                            @Override
                            public void finish()
                            {
                                // Runs after the body is written: frees the scaled bitmap and lets
                                // the next resize request decode.
                                finalScaled.recycle();
                                bitmapLock.unlock();
                            }
                        });
                    }
                    else
                    {
                        return WebResponses.notFound();
                    }
                }
                finally
                {
                    if (b != null)
                    {
                        // The decoded full-size bitmap is freed on every path once scaling is
                        // done.
                        b.recycle();
                    }
                }
            }
            finally
            {
                if (!writerUnlocks)
                {
                    bitmapLock.unlock();
                }
                // Decoding is finished by now, so closing the decrypting stream here does not
                // affect the writer.
                Closer.closeQuietly(is);
            }
        }
        else
        {
            return WebResponses.notFound();
        }
    }

    // ///////////////////////////////// json

    private HttpResponse jsonCollections()
    {
        JSONArray jCollectionItems = new JSONArray();
        List<Folder> collections = CollectionStore.getInstance().getCollections();
        // Reused for every collection; countFilesByType fills it, and index 0, 1, 2 are sent as
        // photo, video and document counts.
        int[] inArray = new int[3];
        for (Folder collectionItem : collections)
        {
            CollectionStore.getInstance().countFilesByType(collectionItem.id, inArray);
            JSONObject jItem = new JSONObject();
            try
            {
                jItem.put("i_id", collectionItem.id);
                jItem.put("name", collectionItem.name);
                jItem.put("photoCount", inArray[0]);
                jItem.put("videoCount", inArray[1]);
                jItem.put("docCount", inArray[2]);
                // The guid is sent in upper case; a JSONException drops only this collection from
                // the list.
                jItem.put("guid", collectionItem.uuid.toUpperCase());
                jCollectionItems.put(jItem);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return WebResponses.newResponse(Status.OK,
                "application/json",
                jCollectionItems.toString());
    }

    private HttpResponse jsonMedia(long collectionId)
    {
        JSONArray jMediaItems = new JSONArray();
        List<MediaItem> items = CollectionStore.getInstance().getFiles(collectionId);
        for (MediaItem item : items)
        {
            JSONObject jItem = new JSONObject();
            try
            {
                jItem.put("i_id", item.id);
                jItem.put("fileName", item.name);
                jItem.put("extension", item.extension);
                // dataIndex is always 0 here.
                jItem.put("dataIndex", 0);
                jItem.put("guid", item.uuid.toUpperCase());
                // The type is sent as its code, not its enum name.
                jItem.put("type", item.type.getCode());
                jMediaItems.put(jItem);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return WebResponses.newResponse(Status.OK,
                "application/json",
                jMediaItems.toString());
    }

    // ///////////////////////////////// collections

    private HttpResponse renderCollectionList()
    {
        StringBuilder sb = new StringBuilder();
        // One row template is filled per collection and the rows are joined.
        String productTemplate = readAsset("webserver/template/collectionrow.html");
        List<Folder> collections = CollectionStore.getInstance().getCollections();
        int[] counts = new int[3];
        for (Folder collectionItem : collections)
        {
            CollectionStore.getInstance().countFilesByType(collectionItem.id, counts);
            // Supplies the row thumbnail; with no item returned the row uses /images/blank.gif.
            MediaItem firstGoodItem = CollectionStore.getInstance().findNextCompleted(collectionItem.id, null);

            String thumbUrl = "/images/blank.gif";
            if (firstGoodItem != null)
            {
                thumbUrl = "/thumb/" + firstGoodItem.id;
            }

            sb.append(productTemplate
                    .replace("%%COLLECTION_IID%%", String.valueOf(collectionItem.id))
                    .replace("%%COLLECTION_NAME%%", collectionItem.name)
                    .replace("%%COLLECTION_THUMB_URL%%", thumbUrl)
                    .replace("%%COLLECTION_PHOTOS_COUNT%%", String.valueOf(counts[0]))
                    .replace("%%COLLECTION_VIDEOS_COUNT%%", String.valueOf(counts[1]))
                    .replace("%%COLLECTION_DOCUMENTS_COUNT%%", String.valueOf(counts[2])));
        }
        // All rows go into the single %%COLLECTIONS_ROWS%% slot of the page template.
        String galleryStr = readAsset("webserver/template/collections.html").replace("%%COLLECTIONS_ROWS%%",
                sb.toString());
        return WebResponses.newResponse(Status.OK, "text/html", galleryStr);
    }

    private String readAsset(String filePath)
    {
        // Returns null when the asset cannot be opened or read; the error is logged.
        String result = null;
        try
        {
            result = readStreamAsString(assets.open(filePath));
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "readAssetAsString", e);
        }
        return result;
    }

    private static String readStreamAsString(InputStream is)
    {
        try
        {
            // Reads available() bytes with one read call and decodes them with the platform
            // default charset; closeQuietly in finally also covers the error path.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String text = new String(buffer);
            return text;
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "readInputStreamAsString", e);
            return null;
        }
        finally
        {
            MathUtils.closeQuietly(is);
        }
    }

}

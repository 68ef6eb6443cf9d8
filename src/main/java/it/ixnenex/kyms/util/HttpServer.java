/*
 * Wraps one NanoHTTPD instance so subclasses deal only with HttpRequest and HttpResponse. Each
 * incoming session goes through handle, which wraps it, parses POST and PUT bodies unless
 * isUploadRequest claims the path, then calls the subclass's serve. Any exception along that path
 * becomes a logged 500 plain-text reply. A response can carry a ContentWriter, whose output is
 * buffered in full at send time. The temp file and async runner setters adapt this file's small
 * interfaces to NanoHTTPD's.
 */
package it.ixnenex.kyms.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Small embedded HTTP server on top of NanoHTTPD. Request bodies of upload URIs are left unread so
 * serve can stream them.
 */
public abstract class HttpServer {

    private static final String LOG_TAG = "HttpServer";

    /**
     * Its serve callback forwards every session to handle, so NanoHTTPD never calls subclass code
     * directly.
     */
    private final NanoHTTPD server;

    public HttpServer(int port) {
        this(null, port);
    }

    public HttpServer(String host, int port) {
        server = new NanoHTTPD(host, port) {
            @Override
            public Response serve(IHTTPSession session) {
                return handle(session);
            }
        };
    }

    /**
     * Any IOException from NanoHTTPD's start, such as a failure to bind the port, reaches the
     * caller.
     */
    public void start() throws IOException {
        server.start();
    }

    public void stop() {
        server.stop();
    }

    /**
     * Runs on NanoHTTPD's serving thread after handle has parsed the body where that applies;
     * anything it throws becomes a 500 response.
     */
    public abstract HttpResponse serve(HttpRequest request);

    /**
     * Checked against the decoded path of POST and PUT requests only; the default false means
     * every such body is parsed before serve runs.
     */
    protected boolean isUploadRequest(String uri) {
        return false;
    }

    /**
     * Each manager NanoHTTPD asks for is backed by a fresh one from factory, and the filename hint
     * NanoHTTPD passes is dropped.
     */
    public void setTempFileManagerFactory(final TempFileManagerFactory factory) {
        server.setTempFileManagerFactory(new NanoHTTPD.TempFileManagerFactory() {
            @Override
            public NanoHTTPD.TempFileManager create() {
                final TempFileManager manager = factory.create();
                return new NanoHTTPD.TempFileManager() {
                    @Override
                    public void clear() {
                        manager.clear();
                    }

                    @Override
                    public NanoHTTPD.TempFile createTempFile(String filenameHint) throws Exception {
                        return manager.createTempFile();
                    }
                };
            }
        });
    }

    public void setAsyncRunner(final AsyncRunner runner) {
        server.setAsyncRunner(new NanoHTTPD.DefaultAsyncRunner() {
            @Override
            public void exec(NanoHTTPD.ClientHandler clientHandler) {
                // Adding the handler to the running list first keeps it tracked by
                // DefaultAsyncRunner, even though runner decides where it runs.
                getRunning().add(clientHandler);
                runner.exec(clientHandler);
            }
        });
    }

    private NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session) {
        try {
            HttpRequest request = new HttpRequest(session);
            NanoHTTPD.Method method = session.getMethod();
            // Parsing here fills getParameters with url-encoded fields; upload paths skip it so
            // their input stream is still unread when serve gets it.
            if ((method == NanoHTTPD.Method.POST || method == NanoHTTPD.Method.PUT)
                    && !isUploadRequest(session.getUri())) {
                request.parseBody(null);
            }
            return serve(request);
        } catch (Exception e) {
            Log.e(LOG_TAG, "serve failed for " + session.getUri(), e);
            byte[] body = "Internal Server Error".getBytes();
            return new HttpResponse(HttpResponse.Status.INTERNAL_ERROR, "text/plain",
                    new ByteArrayInputStream(body), body.length);
        }
    }

    /**
     * Thin view of one NanoHTTPD session; bodyParsed lets both handle and serve call parseBody
     * without reading the stream twice.
     */
    public static class HttpRequest {
        private final NanoHTTPD.IHTTPSession session;
        private boolean bodyParsed;

        HttpRequest(NanoHTTPD.IHTTPSession session) {
            this.session = session;
        }

        /**
         * Header names are lower case.
         */
        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        /**
         * Query parameters, plus the url-encoded body once it is parsed.
         */
        @SuppressWarnings("deprecation")
        public Map<String, String> getParameters() {
            return session.getParms();
        }

        /**
         * The decoded path, without the query.
         */
        public String getUri() {
            return session.getUri();
        }

        public InputStream getInputStream() {
            return session.getInputStream();
        }

        /**
         * Reads the body once; later calls do nothing.
         */
        public void parseBody(Map<String, String> files) throws IOException {
            if (bodyParsed) {
                return;
            }
            // Set before parsing, so a parse that throws is not retried by a later call.
            bodyParsed = true;
            try {
                // A null map becomes an empty one the caller never sees; pass a map to receive
                // what the session records for uploaded parts.
                session.parseBody(files != null ? files : new HashMap<String, String>());
            } catch (NanoHTTPD.ResponseException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    public static class HttpResponse extends NanoHTTPD.Response {

        /**
         * getDescription builds the status line text, for example NOT_FOUND gives "404 Not Found".
         */
        public enum Status implements NanoHTTPD.Response.IStatus {
            OK(200, "OK"),
            PARTIAL_CONTENT(206, "Partial Content"),
            FOUND(302, "Found"),
            NOT_FOUND(404, "Not Found"),
            RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satisfiable"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String text;

            Status(int code, String text) {
                this.code = code;
                this.text = text;
            }

            @Override
            public String getDescription() {
                return code + " " + text;
            }

            @Override
            public int getRequestStatus() {
                return code;
            }
        }

        /**
         * Writes the body on the serving thread; finish follows the write on the same thread.
         */
        public interface ContentWriter {
            void write(OutputStream out) throws IOException;

            void finish();
        }

        private final ContentWriter writer;

        public HttpResponse(Status status, String mimeType, InputStream data, long length) {
            super(status, mimeType, data, length);
            writer = null;
        }

        /**
         * Sent with chunked transfer, as the length is known only after writing.
         */
        public HttpResponse(Status status, String mimeType, ContentWriter writer) {
            // The empty stream and length -1 are replaced in send by the body the writer produces.
            super(status, mimeType, new ByteArrayInputStream(new byte[0]), -1);
            this.writer = writer;
        }

        @Override
        protected void send(OutputStream out) {
            if (writer != null) {
                // The whole body is held in memory, starting at 64 KiB, so the writer completes
                // before the status line goes out.
                ByteArrayOutputStream body = new ByteArrayOutputStream(64 * 1024);
                try {
                    writer.write(body);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "content writer failed", e);
                    // Nothing has been sent yet, so a failed write can still turn the status into
                    // 500 and drop partial output, leaving an empty body.
                    setStatus(Status.INTERNAL_ERROR);
                    body.reset();
                } finally {
                    // Runs even when write threw, and before any byte of the body is sent.
                    writer.finish();
                }
                setData(new ByteArrayInputStream(body.toByteArray()));
            }
            // A response built from a stream skips the block above and sends its data as given.
            super.send(out);
        }
    }

    /**
     * Receives each client connection's handler through setAsyncRunner and chooses the thread it
     * runs on.
     */
    public interface AsyncRunner {
        void exec(Runnable code);
    }

    /**
     * Extends NanoHTTPD.TempFile, so files from a TempFileManager can be handed straight to
     * NanoHTTPD.
     */
    public interface TempFile extends NanoHTTPD.TempFile {
    }

    /**
     * Creates its file in the directory at tempDir through NanoHTTPD's default temp file.
     */
    public static class DefaultTempFile extends NanoHTTPD.DefaultTempFile implements TempFile {
        public DefaultTempFile(String tempDir) throws IOException {
            super(new File(tempDir));
        }
    }

    /**
     * createTempFile gets no filename hint, and clear is called whenever NanoHTTPD clears its
     * adapted manager.
     */
    public interface TempFileManager {
        TempFile createTempFile() throws Exception;

        void clear();
    }

    public interface TempFileManagerFactory {
        TempFileManager create();
    }
}

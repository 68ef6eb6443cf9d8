package it.ixnenex.kyms.crypto;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts to an input stream.  You must call constructor followed by
 * close().
 *
 */
public class DecryptInputStream extends InputStream {
    /**
     * Native stream state from nativeConstructor, released by close.
     */
    private long handle;
    private boolean closed;
    private final Object closeLock = new Object();  // Guards the closed state
    /**
     * Creates a new decryption stream object.  Don't forget to close after
     * reading.
     * @param key key
     * @param inFilePath input file path
     */
    public DecryptInputStream(byte[] key, String inFilePath) {
        handle = nativeConstructor(key, inFilePath);
    }

    /**
     * Closes open file and frees all resources.  You must call close() before
     * letting go of the final reference.
     */
    @Override
    public void close() {
        // The closed flag makes close idempotent, so the native stream is freed only once.
        synchronized (closeLock) {
            if (!closed) {
                nativeClose(handle);
                closed = true;
            }
        }
    }

    @Override
    public int read() {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }


    @Override
    public int read(byte[] outBuffer, int offset, int n) {
        synchronized (closeLock) {
            if (closed) {
                return -1;
            }
            return nativeRead(handle, outBuffer, offset, n);
        }
    }

    @Override
    public void reset() throws IOException {
        synchronized (closeLock) {
            if (closed) {
                throw new IOException("stream closed");
            }
            nativeReset(handle);
        }
    }

    @Override
    public long skip(long n) throws IOException {
        // skip and reset refuse to touch the handle after close and report that case as
        // IOException.
        synchronized (closeLock) {
            if (closed) {
                throw new IOException("stream closed");
            }
            return nativeSkip(handle, n);
        }
    }


    // Natives

    private static native long nativeConstructor(byte[] key, String inFile);

    private static native int nativeRead(long handle, byte[] outBuffer, int offset, int length);

    private static native long nativeSkip(long handle, long byteCount);

    private static native void nativeReset(long handle);

    private static native void nativeClose(long handle);

}

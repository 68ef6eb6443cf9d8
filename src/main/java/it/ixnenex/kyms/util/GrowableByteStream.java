package it.ixnenex.kyms.util;

import java.io.IOException;
import java.io.OutputStream;

public class GrowableByteStream extends OutputStream {

    /**
     * The byte array containing the bytes written.
     */
    public byte buf[];

    /**
     * The number of bytes written.
     */
    public int count;

    /**
     * Constructs a new stream with a default size of 32
     * bytes. If more than 32 bytes are written to this instance, the underlying
     * {@code byte array} will expand to accommodate.
     */
    public GrowableByteStream() {
        buf = new byte[32];
    }

    /**
     * Constructs a new stream with a size of {@code size}
     * bytes. If more than {@code size} bytes are written to this instance, the
     * underlying {@code byte array} will expand to accommodate.
     *
     * @param size the initial size.
     * @throws IllegalArgumentException if {@code size < 0}.
     */
    public GrowableByteStream(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size < 0");
        }
        buf = new byte[size];
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    /**
     * Grows to twice the needed size. For example, count 30 with 10 extra gives an 80-byte array.
     * Only the first count bytes are copied over.
     */
    private void ensureCapacity(int extra) {
        if (count + extra > buf.length) {
            int newCapacity = (count + extra) * 2;
            byte[] newArray = new byte[newCapacity];
            System.arraycopy(buf, 0, newArray, 0, count);
            buf = newArray;
        }
    }

    /**
     * Resets this stream to the beginning of the underlying byte array. All
     * subsequent writes will overwrite any bytes previously stored in this stream.
     */
    public synchronized void reset() {
        // Keeps the array and its capacity. Old bytes stay until they are overwritten.
        count = 0;
    }

    @Override
    public String toString() {
        // Decodes with the platform default charset.
        return new String(buf, 0, count);
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int len) {
        // Checks the range before copying, so a bad range throws and leaves the stream unchanged.
        RangeChecks.checkOffsetAndCount(buffer.length, offset, len);
        if (len == 0) {
            return;
        }
        ensureCapacity(len);
        System.arraycopy(buffer, offset, buf, count, len);
        count += len;
    }

    @Override
    public synchronized void write(int oneByte) {
        // Grows only when the array is full. ensureCapacity(1) then at least doubles it.
        if (count == buf.length) {
            ensureCapacity(1);
        }
        buf[count++] = (byte) oneByte;
    }
}

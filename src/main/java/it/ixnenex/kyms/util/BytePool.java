package it.ixnenex.kyms.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * A pool of byte arrays
 *
 */
public class BytePool {
    /**
     * Orders buffers by length only, so arrays of equal length compare as equal. Lengths are never
     * negative, so the subtraction cannot overflow.
     */
    protected static final Comparator<byte[]> SIZE_COMPARATOR = new Comparator<byte[]>() {
        @Override
        public int compare(byte[] lhs, byte[] rhs) {

            return compareSizes(lhs, rhs);

        }

        public int compareSizes(byte[] lhs, byte[] rhs) {

            return lhs.length - rhs.length;
        }
    };

    /**
     * Buffers in the order they were recycled. The head is the oldest and is the first one trim()
     * drops.
     */
    private List<byte[]> lruBuffers = new LinkedList<byte[]>();

    /**
     * Holds the same buffers as lruBuffers, sorted by ascending length, so the first fit found in
     * obtain() is the smallest one.
     */
    private List<byte[]> sizeSortedBuffers = new ArrayList<byte[]>(64);

    private int currentSize = 0;

    /**
     * Size limit of the pool length in bytes. Once our buffer list exceeds this
     * size, old byte arrays will be discarded.
     */
    private final int sizeLimit;

    /**
     * minimum size of the buffer which will be allocated in case requested buffer size is less than this.
     */
    private int minBufferSize;

    public BytePool(int sizeLimit, int minBufferSize) {

        this.sizeLimit = sizeLimit;
        this.minBufferSize = minBufferSize;
    }

    /**
     * Obtain a byte array from the pool.
     */
    public synchronized byte[] obtain(int len) {

        // Scans from the smallest buffer. The returned array can be longer than len, so callers
        // must track the length they use.
        for (int i = 0; i < sizeSortedBuffers.size(); i++) {
            byte[] buf = sizeSortedBuffers.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                sizeSortedBuffers.remove(i);
                lruBuffers.remove(buf);

                return buf;
            }
        }
        // When nothing fits, allocates at least minBufferSize. For example, a minimum of 4096 and
        // len 100 gives a 4096-byte array that is not added to the pool.
        return new byte[Math.max(minBufferSize, len)];
    }

    /**
     * Returns a byte array to the pool.
     */
    public synchronized void recycle(byte[] buf) {
        if (buf == null)
            return;
        if (buf.length > sizeLimit) {
            // No sense in putting back the buffer if it will be dropped
            // immediately
            return;
        }
        lruBuffers.add(buf);

        // When no equal length exists, binarySearch returns -(insertionPoint) - 1. Any index among
        // equal lengths keeps the list sorted.
        int pos = Collections.binarySearch(sizeSortedBuffers, buf, SIZE_COMPARATOR);
        if (pos < 0) {
            pos = -pos - 1;
        }
        sizeSortedBuffers.add(pos, buf);
        currentSize += buf.length;

        // The new buffer is last in lruBuffers and no longer than sizeLimit, so trim() always
        // evicts older buffers before it.
        trim();
    }

    /**
     * Removes oldest buffers to keep pool size within configured limit
     */
    private synchronized void trim() {
        while (currentSize > sizeLimit) {
            byte[] buf = lruBuffers.remove(0);
            sizeSortedBuffers.remove(buf);
            currentSize -= buf.length;
        }
    }

}

package it.ixnenex.kyms.util;

public class RangeChecks {
    /**
     * Validates that a sub-range of a byte array is within the bounds of that byte array.
     *
     * @param arrayLength the length of the byte array
     * @param offset      the start offset of the sub-range
     * @param count       the length of the sub-range
     * @throws IndexOutOfBoundsException if the range is out of bounds
     */
    public static void checkOffsetAndCount(int arrayLength, int offset, int count) {
        // (offset | count) < 0 catches a negative value in either argument with one test.
        // Comparing arrayLength - offset with count, instead of offset + count with arrayLength,
        // avoids int overflow.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new RegionOutOfBoundsException(arrayLength, offset, count);
        }
    }
}

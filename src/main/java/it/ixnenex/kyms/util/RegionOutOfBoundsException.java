/*
 * Reports an out-of-range sub-region, for example "length=10; regionStart=8; regionLength=4".
 */
package it.ixnenex.kyms.util;

public class RegionOutOfBoundsException extends IndexOutOfBoundsException {

    public RegionOutOfBoundsException() {

    }

    public RegionOutOfBoundsException(int length, int offset, int count) {
        super("length=" + length + "; regionStart=" + offset + "; regionLength=" + count);
    }
}

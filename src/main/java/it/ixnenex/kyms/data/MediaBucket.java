/*
 * Plain holder for one media folder; equality and hash use bucketId alone, so buckets with the
 * same id are equal whatever their type or count.
 */
package it.ixnenex.kyms.data;

public class MediaBucket {
    public int bucketId;
    public int mediaType;
    public String displayName;
    public String mimeType;
    public int itemCount;
    public long previewFileId = -1;

    @Override
    public int hashCode() {
        return bucketId;
    }
    @Override
    public boolean equals(Object object) {
        if (object instanceof MediaBucket) {
            MediaBucket that = (MediaBucket) object;
            return this.bucketId == that.bucketId;
        }
        return false;
    }
}

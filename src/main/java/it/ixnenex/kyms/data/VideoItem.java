/*
 * Video entry that adds a duration, read from cursor column 14 and carried over by copy.
 */
package it.ixnenex.kyms.data;

import android.database.Cursor;

public class VideoItem extends MediaItem {
    public long duration;

    @Override
    protected void readFromCursor(Cursor cursor) {
        this.duration = cursor.getLong(14);
    }

    @Override
    public MediaItem copy() {
        VideoItem result = new VideoItem();
        copyTo(result);
        result.duration = this.duration;
        return result;
    }
}

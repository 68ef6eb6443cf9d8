/*
 * Text document entry: it has no extra cursor columns, copies only the shared MediaItem fields,
 * and can be created directly for an album.
 */
package it.ixnenex.kyms.data;

import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

public class DocumentItem extends MediaItem {
    @Override
    protected void readFromCursor(Cursor cursor) {

    }

    @Override
    public MediaItem copy() {
        DocumentItem result = new DocumentItem();
        copyTo(result);
        return result;
    }

    /**
     * Builds a finished .txt entry with a new uuid and the current date; fileName becomes the name
     * as given, without stripping any extension, and id stays 0.
     */
    public static DocumentItem createDocument(long albumId, String fileName) {
        DocumentItem result = new DocumentItem();
        result.type = MediaType.DOCUMENT;
        result.uuid = UUID.randomUUID().toString();
        result.name = fileName;
        result.extension = "txt";
        result.state = ImportStatus.COMPLETED;
        result.date = new Date();
        result.albumId = albumId;
        return result;
    }
}

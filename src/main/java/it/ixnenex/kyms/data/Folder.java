/*
 * One folder's data, either created new in memory or rebuilt from a database row.
 */
package it.ixnenex.kyms.data;

import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

public class Folder {
    public long id;
    public String name;
    public String uuid;
    public int sortOrder;
    public Date dateCreated;

    private Folder() {
    }

    /**
     * A new folder gets a random uuid, sort order 0 and the current time; id is left at 0.
     */
    public Folder(String name) {
        this.name = name;
        this.uuid = UUID.randomUUID().toString();
        this.sortOrder = 0;
        this.dateCreated = new Date();
    }

    /**
     * Reads columns 0 to 4 as id, name, uuid, sort order and creation time in epoch milliseconds.
     */
    public static Folder fromCursor(Cursor cursor) {
        Folder result = new Folder();
        result.id = cursor.getLong(0);
        result.name = cursor.getString(1);
        result.uuid = cursor.getString(2);
        result.sortOrder = cursor.getInt(3);
        result.dateCreated = new Date(cursor.getLong(4));
        return result;
    }
}

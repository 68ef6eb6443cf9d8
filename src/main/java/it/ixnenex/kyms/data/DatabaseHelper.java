/*
 * Defines the schema of the SQLCipher database "kyms.db" at version 2. onCreate builds the
 * collections, files, downloads, history and bookmarks tables on a fresh database. onUpgrade adds
 * the three newer tables to a database being moved to version 2. Both paths use the same create
 * helpers, so those tables come out identical. Time columns default to Unix seconds through
 * strftime('%s', 'now').
 */
package it.ixnenex.kyms.data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * The null factory selects the default cursor factory. The version 2 decides whether onCreate
     * or onUpgrade runs.
     */
    public DatabaseHelper(Context context) {
        super(context, "kyms.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // position orders collections, and SQLite fills in creation_date when it is not given.
        db.execSQL("CREATE TABLE IF NOT EXISTS collections (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "uuid TEXT NOT NULL," +
                "position INTEGER NOT NULL," +
                "creation_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now')));");
        // The status default is fixed when the table is created. Changing the ImportStatus code
        // later does not change it in existing databases.
        db.execSQL("CREATE TABLE IF NOT EXISTS files (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT NOT NULL," +
                "uuid TEXT NOT NULL," +
                "source_uri TEXT," +
                "extension TEXT NOT NULL," +
                "size INTEGER," +
                "width INTEGER," +
                "height INTEGER," +
                "status INTEGER NOT NULL DEFAULT " + ImportStatus.TOIMPORT_SCREENNAIL.getCode() + "," +
                "file_type INTEGER NOT NULL," +
                "position INTEGER NOT NULL," +
                "insert_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))," +
                "collection_id INTEGER NOT NULL," +
                "exif_rotation INTEGER," +
                "video_duration INTEGER," +
                "delete_after_import BOOLEAN NOT NULL DEFAULT 0," +
                "iv BLOB NOT NULL" +
                ");");

        // Same helpers as onUpgrade, so new and upgraded databases get matching downloads, history
        // and bookmarks tables.
        createDownloadsTable(db);
        createHistoryTable(db);
        createBookmarksTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Keyed on the target version: any upgrade that ends at version 2 creates the three
        // tables. IF NOT EXISTS keeps the table statements harmless when a table is already there.
        switch (newVersion) {
            case 2:
                createDownloadsTable(db);
                createHistoryTable(db);
                createBookmarksTable(db);
        }
    }

    /**
     * Column order matters because DownloadStore.load reads these columns by position, so new
     * columns belong at the end.
     */
    private static void createDownloadsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uri TEXT NOT NULL," +
                "name TEXT NOT NULL," +
                "extension TEXT NOT NULL," +
                "mime_type TEXT NOT NULL," +
                "size INTEGER NOT NULL," +
                "status INTEGER NOT NULL," +
                "reason INTEGER," +
                "collection_id INTEGER NOT NULL," +
                "file_id INTEGER NULL," +
                "insert_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))," +
                "headers TEXT," +
                "downloadmanager_id INTEGER," +
                "notification_dismissed BOOLEAN DEFAULT 0" +
                ");");
    }

    /**
     * visits starts at 1, and last_visited orders the history suggestions, newest first.
     */
    private static void createHistoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS history (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "url TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "last_visited INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))," +
                "visits INTEGER NOT NULL DEFAULT 1" +
                ");");
        // Unique on url, so each page has at most one history row.
        db.execSQL("CREATE UNIQUE INDEX idx_history_url ON history(url);");
    }

    /**
     * The column order 0 _id, 1 url, 2 name is what BookmarkStore.toBookmark reads by position.
     */
    private static void createBookmarksTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "url TEXT NOT NULL, " +
                "name TEXT NOT NULL, " +
                "insert_date INTEGER NOT NULL DEFAULT (strftime('%s', 'now'))" +
                ");");
        // A second bookmark with a url that already exists is rejected by this index.
        db.execSQL("CREATE UNIQUE INDEX idx_bookmarks_url ON bookmarks(url);");
    }

}

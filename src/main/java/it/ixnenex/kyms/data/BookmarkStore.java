/*
 * Keeps browser bookmarks in the bookmarks table of the encrypted app database and exposes them
 * through a BookmarkProvider. Each provider call wraps its SQL in a DatabaseTask that runs on
 * ThreadPools.DATA_EXECUTOR. Results are posted back to the caller's callback on the main thread
 * through handler. Bookmark objects carry their row id, so update and delete need items that came
 * from loadBookmarks or from a successful addBookmark.
 */
package it.ixnenex.kyms.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.Lists;

import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import it.ixnenex.browser.BookmarkProvider;
import it.ixnenex.kyms.util.ThreadPools;

/**
 * Manages persistence of {@link Bookmark}s stored.
 */
public class BookmarkStore {

  /**
   * Single shared instance, created lazily under LOCK by getInstance.
   */
  private static BookmarkStore instance;

  private static final Object LOCK = new Object();

  /**
   * Synchronizing on LOCK keeps concurrent first calls to one store. The application context is
   * kept so that an Activity passed in is not held.
   */
  public static BookmarkStore getInstance(Context context) {
    synchronized (LOCK) {
      // Create a new instance if necessary.
      if (instance == null) {
        instance = new BookmarkStore(context.getApplicationContext());
      }
      return instance;
    }
  }

    /**
     * Main-looper handler that delivers every callback on the UI thread once the database work
     * finishes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

  private final Context context;

  private BookmarkStore(Context context) {
    this.context = context;
  }

  /**
   * In-memory bookmark. id holds the bookmarks._id row id: 0 until the bookmark is loaded or
   * inserted, and -1 after a failed insert.
   */
  public static final class Bookmark implements BookmarkProvider.Item {

    long id;

    String name;

    String url;

    public Bookmark(String name, String url) {
      this.name = name;
      this.url = url;
    }

    @Override
    public String getUrl() {
      return url;
    }

    @Override
    public void setUrl(String url) {
      this.url = url;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public void setName(String name) {
      this.name = name;
    }
  }


  /**
   * Base for the background jobs. run fetches the shared database and skips the work, including
   * any callback, when getDatabase returns null.
   */
  abstract static class DatabaseTask implements Runnable {
    @Override
    public final void run() {
      SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
      if (database != null) {
        runOnDatabase(database);
      }
    }

    abstract void runOnDatabase(SQLiteDatabase database);
  }

  /**
   * Reads columns by position in the bookmarks table order defined in DatabaseHelper: 0 is _id, 1
   * is url, 2 is name.
   */
  private static Bookmark toBookmark(Cursor cursor) {
    Bookmark bookmark = new Bookmark(cursor.getString(2), cursor.getString(1));
    bookmark.id = cursor.getLong(0);
    return bookmark;
  }

  /**
   * Only name and url are written; the table fills in _id and insert_date.
   */
  private static ContentValues toContentValues(Bookmark bookmark) {
    ContentValues values = new ContentValues(2);
    values.put("name", bookmark.getName());
    values.put("url", bookmark.getUrl());
    return values;
  }

  private final BookmarkProvider store = new BookmarkProvider() {

    @Override
    public BookmarkProvider.Item createBookmark(String name, String url) {
      return new Bookmark(name, url);
    }

    @Override
    public void loadBookmarks(final BookmarkProvider.LoadCallback callback) {
      // A null callback means nobody wants the result, so no query is run at all.
      if (callback != null) {
        ThreadPools.DATA_EXECUTOR.execute(new DatabaseTask() {
          @Override
          void runOnDatabase(SQLiteDatabase database) {
            Cursor cursor = database.rawQuery("SELECT * FROM bookmarks", null);
            final List<BookmarkProvider.Item> list;
            try {
              // Sized from the row count so the list does not grow while the rows are read.
              list = Lists.newArrayListWithCapacity(cursor.getCount());
              while (cursor.moveToNext()) {
                list.add(toBookmark(cursor));
              }
            } finally {
              cursor.close();
            }
                // The finished list is handed over on the main thread, after the cursor has
                // already been closed.
                handler.post(new Runnable() {
                @Override
                public void run() {
                  callback.onLoaded(list);
                }
              });
          }
        });
      }
    }

    @Override
    public void addBookmark(final BookmarkProvider.Item item, final BookmarkProvider.AddCallback callback) {
        // The cast requires items made by createBookmark or loadBookmarks; any other Item
        // implementation throws ClassCastException here, on the caller's thread.
        final Bookmark bookmark = (Bookmark) item;
      ThreadPools.DATA_EXECUTOR.execute(new DatabaseTask() {
        @Override
        void runOnDatabase(SQLiteDatabase database) {
          // insert returns -1 when the row is rejected, for example a url already present, because
          // the table has a unique index on url; in that case no callback is sent.
          bookmark.id = database.insert("bookmarks", null, toContentValues(bookmark));
          if (bookmark.id != -1 && callback != null) {
                handler.post(new Runnable() {
              @Override
              public void run() {
                callback.onAdded(item);
              }
            });
          }
        }
      });
    }

    @Override
    public void updateBookmark(BookmarkProvider.Item item, final BookmarkProvider.UpdateCallback callback) {
        final Bookmark bookmark = (Bookmark) item;
      ThreadPools.DATA_EXECUTOR.execute(new DatabaseTask() {
        @Override
        void runOnDatabase(SQLiteDatabase database) {
          // Rows are matched by id only, and the callback fires whether or not a row changed.
          database.update("bookmarks", toContentValues(bookmark), "_id = ?",
              new String[]{String.valueOf(bookmark.id)});
          if (callback != null) {
                handler.post(new Runnable() {
              @Override
              public void run() {
                callback.onUpdated(bookmark);
              }
            });
          }
        }
      });
    }

    @Override
    public void deleteBookmark(BookmarkProvider.Item item, final BookmarkProvider.DeleteCallback callback) {
        final Bookmark bookmark = (Bookmark) item;
      ThreadPools.DATA_EXECUTOR.execute(new DatabaseTask() {
        @Override
        void runOnDatabase(SQLiteDatabase database) {
          // Same id match as update; deleting an id with no row still reports onDeleted.
          database.delete("bookmarks", "_id = ?", new String[]{String.valueOf(bookmark.id)});
          if (callback != null) {
                handler.post(new Runnable() {
              @Override
              public void run() {
                callback.onDeleted(bookmark);
              }
            });
          }
        }
      });
    }

  };

  /**
   * Returns the one provider object backed by this store.
   */
  public BookmarkProvider getStore() {
    return store;
  }

}

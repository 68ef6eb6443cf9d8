/*
 * Records browser visits in a history table of the database exposed by CollectionStore and offers
 * them through a HistoryModel for browsing and deleting by day. Recording, loading, day deletion
 * and clearing are posted to the shared data executor, so listeners run on that thread. Each
 * operation does nothing if the database is not available. Visit times are stored in seconds since
 * the epoch. A day is the window of 86400 seconds starting at the given Date.
 */
package it.ixnenex.kyms.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import it.ixnenex.browser.HistoryModel;
import it.ixnenex.kyms.util.ThreadPools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Holds the web browser history. Uses secure storage provided by the
 * {@link CollectionStore} instance.  
 */
public class HistoryManager 
{
  private static final String TAG = "HistoryManager";
  
  /**
   * Creates the single instance lazily under lock, keeping only the application context so a
   * passed activity is not held.
   */
  public static HistoryManager getInstance(Context context)
  {
    synchronized (lock)
    {
      if (instance == null)
      {
        instance = new HistoryManager(context.getApplicationContext());
      }
      return instance;
    }
  }
  
  private static HistoryManager instance;
  private static final Object lock = new Object();
  private static final List<Object> items = com.google.common.collect.Lists.newArrayList();
  
  
  /**
   * Record the visit to the given http link.
   * 
   * @param title the page title
   * @param url the page url
   */
  public void recordVisit(final String title, final String url) 
  {
    // A null title or url is dropped before any work is queued.
    if (title == null || url == null)
    {
      return;
    }
    
    // Stored in seconds, not milliseconds, to match date(last_visited, 'unixepoch', 'localtime') in
    // loadDays and the second-based day windows below.
    final long visitTime = System.currentTimeMillis() / 1000L;
    // The time was taken on the caller's thread, so the queued write keeps the moment of the visit
    // even if the executor runs it later.
    ThreadPools.DATA_EXECUTOR.execute(new Runnable() 
    {
      @Override
      public void run() 
      {
        boolean updatedCorrectly = false;
        SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
        if (database != null) 
        {
          // Update first: an existing row for the url gets the new title, one more visit and the
          // new time; only when no row matched is a new row inserted below.
          SQLiteStatement ss = database.compileStatement("UPDATE history SET title = ?, visits = visits + 1," +
                                                         " last_visited = ? WHERE url = ?");
          try 
          {
            ss.bindString(1, title);
            ss.bindLong(2, visitTime);
            ss.bindString(3, url);
            int rowsUpdated = ss.executeUpdateDelete();
            updatedCorrectly = rowsUpdated > 0;
          } 
          finally 
          {
            // Closed before the possible insert, even if binding or executing throws.
            ss.close();
          }
          if (!updatedCorrectly) 
          {
            ContentValues contentValues = new ContentValues(3);
            contentValues.put("url", url);
            contentValues.put("title", title);
            contentValues.put("last_visited", visitTime);
            database.insert("history", null, contentValues);
          }
        }
      }
    });
  }
  
  
  /**
   * Clear all history entries.
   */
  public void clearHistory()
  {
    ThreadPools.DATA_EXECUTOR.execute(new Runnable()
    {
      @Override
      public void run()
      {
        SQLiteDatabase db = CollectionStore.getInstance().getDatabase();
        if (db != null)
        {
          // A null where clause deletes every row.
          db.delete("history", null, null);
        }
      }
    });
  }
  
  
  /**
   * Implements the {@link HistoryModel} to allow browsing and editing of the
   * already recorded history entries.
   */
  private final HistoryModel browserHistory = new HistoryModel()
  {
    @Override
    public void loadDays(final DaysListener listener)
    {
      ThreadPools.DATA_EXECUTOR.execute(new Runnable()
      {
        @Override
        public void run()
        {
          SQLiteDatabase db = CollectionStore.getInstance().getDatabase();
          if (db != null)
          {
            // Days come back newest first, as local dates like the local-midnight windows below;
            // a value that fails to parse is logged and skipped, so the list can be shorter than the
            // cursor count.
            Cursor c = db.rawQuery("SELECT DISTINCT date(last_visited, 'unixepoch', 'localtime')" +
                                   " AS day FROM history ORDER BY day DESC", null);
            try
            {
              // Matches the yyyy-MM-dd text of SQLite date(); parsing uses the default time zone,
              // so each Date is local midnight.
              SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
              List<Date> days = com.google.common.collect.Lists.newArrayListWithCapacity(c.getCount());
              while (c.moveToNext())
              {
                try
                {
                  days.add(fmt.parse(c.getString(0)));
                }
                catch (ParseException e)
                {
                  Log.e(TAG, "date parse exception " + c.getString(0), e);
                }
              }
              // Called also when the list is empty, on the executor thread.
              listener.onDaysLoaded(days);
            }
            finally
            {
              c.close();
            }
          }
        }
      });
    }

    @Override
    public void loadEntries(final Date date, final EntriesListener listener)
    {
      ThreadPools.DATA_EXECUTOR.execute(new Runnable()
      {
        @Override
        public void run()
        {
          SQLiteDatabase db = CollectionStore.getInstance().getDatabase();
          if (db != null)
          {
            // Seconds at the start of the day, e.g. a Date of 1000000000000 ms gives start
            // 1000000000 and end 1000086399.
            final long start = date.getTime() / 1000;
            // Subtracting one keeps both bounds inclusive without the next day's first second.
            final long end = start + 24 * 60 * 60 - 1;
            Cursor c = db.rawQuery("SELECT * FROM history WHERE last_visited >= ? AND " +
                                   "last_visited <= ? ORDER BY last_visited DESC", 
                                   new String[] {String.valueOf(start), String.valueOf(end)});
            try
            {
              List<HistoryEntry> entries = com.google.common.collect.Lists.newArrayListWithCapacity(c.getCount());
              while (c.moveToNext())
              {
                // Columns are read by position: 0 becomes the value HistoryItem returns as its
                // time, 1 the url and 2 the title, so this depends on the history table's column
                // order.
                final long time = c.getLong(0);
                final String title = c.getString(2);
                final String url = c.getString(1);
                entries.add(new HistoryItem(time, title, url));
              }
              listener.onEntriesLoaded(date, entries);
            }
            finally
            {
              c.close();
            }
          }
        }
      });
    }

    @Override
    public void deleteDay(final Date date)
    {
      ThreadPools.DATA_EXECUTOR.execute(new Runnable()
      {
        @Override
        public void run()
        {
          SQLiteDatabase db = CollectionStore.getInstance().getDatabase();
          if (db != null)
          {
            // Same window as loadEntries, so deleting a day removes the entries that loadEntries
            // would list for it.
            final long start = date.getTime() / 1000;
            final long end = start + 24 * 60 * 60 - 1;
            db.delete("history", "last_visited >= ? AND last_visited <= ?",
                      new String[] {String.valueOf(start), String.valueOf(end)});
          }
        }
      });
    }

    @Override
    public void deleteEntry(HistoryEntry entry)
    {
      // Unlike the other operations this one runs on the calling thread.
      SQLiteDatabase db = CollectionStore.getInstance().getDatabase();
      if (db != null)
      {
        // _id is matched against getTime, which for HistoryItem is the value read from column 0 in
        // loadEntries.
        db.delete("history", "_id = ?", new String[] {String.valueOf(entry.getTime())});
      }
    }
    

    @Override
    public void clear()
    {
      // Delegates to clearHistory, so it is asynchronous too.
      HistoryManager.this.clearHistory();
    }
    
  };
  
  public HistoryModel getBrowserHistory()
  {
    return browserHistory;
  }
  
  
  /**
   * Value object for one history row; getTime returns the id field.
   */
  static class HistoryItem implements HistoryModel.HistoryEntry
  {
    final long id;
    final String title;
    final String url;

    HistoryItem(long id, String title, String url)
    {
      this.id = id;
      this.title = title;
      this.url = url;
    }

    @Override
    public long getTime()
    {
      return id;
    }
    
    @Override
    public String getTitle()
    {
      return title;
    }

    @Override
    public String getUrl()
    {
      return url;
    }
    
  }
  
  
  private HistoryManager(Context context)
  {
    this.context = context;
  }
  
  private final Context context;
  
}

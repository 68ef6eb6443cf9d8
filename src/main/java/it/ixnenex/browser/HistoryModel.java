/*
 * Describes the history store behind the history screen. It loads days, and a day's entries,
 * through listener callbacks and deletes by entry, by day or all at once.
 */
package it.ixnenex.browser;

import java.util.Date;
import java.util.List;

public interface HistoryModel {
  void loadDays(DaysListener listener);

  void clear();

  void loadEntries(Date day, EntriesListener listener);

  void deleteDay(Date day);

  void deleteEntry(HistoryEntry entry);

  interface DaysListener {
    void onDaysLoaded(List<Date> days);
  }

  interface EntriesListener {
    void onEntriesLoaded(Date day, List<HistoryEntry> entries);
  }

  interface HistoryEntry {
    String getTitle();

    String getUrl();

    long getTime();
  }
}

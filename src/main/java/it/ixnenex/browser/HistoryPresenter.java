/*
 * Drives the history screen, which has two levels: a list of days and, once a day is picked, that
 * day's entries. It inflates its layout through the host, asks the model for days, and shows
 * loaded data by posting to a Handler, so views are touched on the thread that built the
 * presenter. selectedDay tells which level is active: tapping a day sets it, onBackPressed clears
 * it, and entries arriving for any other day are ignored. Row deletions update the adapter and
 * then the model. The clear button empties all history after a confirmation dialog.
 */
package it.ixnenex.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import it.ixnenex.kyms.R;

public class HistoryPresenter implements BrowserScreen, HistoryModel.DaysListener,
                                               HistoryModel.EntriesListener {
  /**
   * Bound to the looper of the thread that constructs the presenter. Construction must therefore
   * happen on a thread that has a looper.
   */
  private final Handler handler = new Handler();
  private final HistoryHost host;
  private final HistoryModel model;
  private final DateFormat dateFormat;
  private final String title;

  private Toolbar toolbar;
  private ProgressBar progressBar;
  private TextView emptyView;
  private RecyclerView daysList;
  private RecyclerView entriesList;
  private Button clearButton;
  /**
   * Null while the days list is shown. Otherwise it holds the day whose entries are shown or still
   * loading.
   */
  private Date selectedDay;

  private Drawable expandIcon;
  private Drawable collapseIcon;

  private DayHistoryAdapter dayAdapter;
  private EntryHistoryAdapter entryAdapter;

  private EntrySelectionListener entrySelectionListener;

  /**
   * Picking a day swaps the days list for the progress bar, hides the clear container and starts
   * loading. Taps while a day is already selected are ignored, so a second tap during loading
   * starts no second load.
   */
  private final DayHistoryAdapter.DayListener dayActionListener = new DayHistoryAdapter.DayListener() {
    @Override
    public void onDaySelected(Date day) {
      if (selectedDay == null) {
        selectedDay = day;
        toolbar.setNavigationIcon(collapseIcon);
        ViewUtils.crossFade(progressBar, daysList, true);
        host.findView(R.id.clear_history_container).setVisibility(View.GONE);

        model.loadEntries(day, HistoryPresenter.this);
      }
    }

    // The row disappears at once and the model deletion follows. Nothing reloads the list, so the
    // adapter and model stay in step only through these two calls.
    @Override
    public void onDayDeleted(Date day) {
      dayAdapter.removeDay(day);
      model.deleteDay(day);
    }
  };
  private final EntryHistoryAdapter.EntryListener entryActionListener = new EntryHistoryAdapter.EntryListener() {
    @Override
    public void onEntryOpened(HistoryModel.HistoryEntry entry) {
      // Opening an entry does nothing until setEntrySelectionListener has been called.
      if (entrySelectionListener != null) {
        entrySelectionListener.onEntrySelected(entry);
      }
    }

    @Override
    public void onEntryDeleted(HistoryModel.HistoryEntry entry) {
      entryAdapter.removeEntry(entry);
      model.deleteEntry(entry);
    }
  };

  /**
   * Prepares the date format, title and white-tinted navigation icons up front. Views are looked
   * up only in onCreate, so every view field stays null until then.
   */
  public HistoryPresenter(HistoryHost host) {
    this.host = host;
    this.model = host.getHistoryModel();

    Context context = host.getContext();
    dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
    title = context.getString(R.string.menu_history);

    expandIcon = ViewUtils.loadTintedDrawable(context, R.drawable.ic_expand_more_big_black_24dp,
                                          Color.WHITE);
    collapseIcon = ViewUtils.loadTintedDrawable(context, R.drawable.ic_chevron_left_big_black_24dp,
                                            Color.WHITE);
  }

  @Override
  public void onCreate(Bundle bundle) {
    // The layout must be set before the findView calls below, which look views up in it.
    host.setContentView(R.layout.browser_history);

    toolbar = (Toolbar) host.findView(R.id.toolbar);
    toolbar.setBackgroundDrawable(host.getBackgroundDrawable());
    progressBar = (ProgressBar) host.findView(R.id.progress);
    emptyView = (TextView) host.findView(android.R.id.empty);
    daysList = (RecyclerView) host.findView(R.id.daysRecyclerView);
    entriesList = (RecyclerView) host.findView(R.id.entriesRecyclerView);
    clearButton = (Button) host.findView(R.id.clear_history);

    ViewUtils.setupRecycler(daysList);
    ViewUtils.setupRecycler(entriesList);

    toolbar.setTitle(title);
    // The expand icon marks the days level. onDaySelected swaps it for the collapse icon while a
    // day is open.
    toolbar.setNavigationIcon(expandIcon);
    // At either level, the navigation button hands control to the host's navigateBack.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        host.navigateBack();
      }
    });
    clearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        new AlertDialog.Builder(v.getContext(), host.getDialogTheme())
            .setMessage(R.string.ARE_YOU_SURE_DELETE_HISTORY)
            .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // After the model is cleared, the days list is emptied by detaching its adapter
                // rather than by reloading, and the empty view takes its place.
                model.clear();
                dayAdapter = null;
                daysList.setAdapter(null);
                ViewUtils.crossFade(emptyView, daysList, true);
                host.findView(R.id.clear_history_container).setVisibility(View.GONE);
              }
            })
            .setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {

              }
            }).show();
      }
    });

    // Loading starts last, once every view and listener exists, because the result is shown
    // through showDays.
    model.loadDays(this);
  }

  public void setEntrySelectionListener(EntrySelectionListener listener) {
    entrySelectionListener = listener;
  }

  @Override
  public void onDestroy() {

  }

  /**
   * A null or empty result shows the empty view. Otherwise the clear container becomes visible and
   * a new adapter takes the list, removing from it directly on deletions.
   */
  private void showDays(List<Date> days) {
    if (days == null || days.size() == 0) {
      ViewUtils.crossFade(emptyView, progressBar, true);
    } else {
      host.findView(R.id.clear_history_container).setVisibility(View.VISIBLE);
      dayAdapter = new DayHistoryAdapter(host.getContext(), days, dayActionListener);
      daysList.setAdapter(dayAdapter);
      ViewUtils.crossFade(daysList, progressBar, true);
    }
  }

  private void showEntries(Date day, List<HistoryModel.HistoryEntry> entries) {
    // Entries for any day but the selected one are dropped. For example, if the user went back and
    // picked another day before the first load finished, the late result is ignored.
    if (day.equals(selectedDay)) {
      toolbar.setTitle(dateFormat.format(day));
      entryAdapter = new EntryHistoryAdapter(host.getContext(), entries, entryActionListener);
      entriesList.setAdapter(entryAdapter);
      ViewUtils.crossFade(entriesList, progressBar, true);
    }
  }

  @Override
  public void onDaysLoaded(final List<Date> days) {
    // Posting moves the view work onto the handler's thread, whatever thread the model calls back
    // on.
    handler.post(new Runnable() {
      @Override
      public void run() {
        showDays(days);
      }
    });
  }

  @Override
  public void onEntriesLoaded(final Date day, final List<HistoryModel.HistoryEntry> entries) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        showEntries(day, entries);
      }
    });
  }

  @Override
  public boolean onBackPressed() {
    // Returning false at the days level leaves the back press to the caller.
    if (selectedDay == null) return false;
    selectedDay = null;
    // While entries are still loading, the progress bar is showing instead of the entries list, so
    // it is the view swapped out.
    if (progressBar.getVisibility() == View.VISIBLE) {
      ViewUtils.crossFade(daysList, progressBar, true);
    } else {
      ViewUtils.crossFade(daysList, entriesList, true);
    }
    host.findView(R.id.clear_history_container).setVisibility(View.VISIBLE);
    // The entries adapter is detached so the next day starts empty. A late result for the old day
    // fails the equals check in showEntries, since selectedDay is now null.
    entryAdapter = null;
    entriesList.setAdapter(null);
    toolbar.setTitle(title);
    toolbar.setNavigationIcon(expandIcon);
    return true;
  }

  @Override
  public BrowserHost2 getHost() {
    return host;
  }

  /**
   * The host this presenter needs: the common host operations plus the history model.
   */
  interface HistoryHost extends BrowserHost2 {
    HistoryModel getHistoryModel();
  }

  interface EntrySelectionListener {
    void onEntrySelected(HistoryModel.HistoryEntry entry);
  }
}

/*
 * Shows history days in a RecyclerView, one row per Date, with each title formatted in the
 * context's long date format and led by a white folder icon. Each row's title and delete button
 * report clicks to a DayListener, passing the Date at the row's current adapter position. The
 * adapter keeps a reference to the list it is given, not a copy. Changes to that list must
 * therefore go through removeDay or be followed by a notify call. removeDay takes a deleted day
 * out of the list and animates its row away.
 */
package it.ixnenex.browser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import it.ixnenex.kyms.R;

public class DayHistoryAdapter extends RecyclerView.Adapter<DayHistoryAdapter.DayViewHolder> {
  private final List<Date> days;
  private final LayoutInflater inflater;
  private final DayListener listener;
  private final Context context;
  private final DateFormat dateFormat;

  public DayHistoryAdapter(Context context, List<Date> days, DayListener listener) {
    this.context = context;
    this.days = days;
    this.listener = listener;
    this.inflater = LayoutInflater.from(context);
    this.dateFormat = android.text.format.DateFormat.getLongDateFormat(context);
  }


  @Override
  public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Listeners are set once per holder rather than in onBindViewHolder. They read the position at
    // click time, so a recycled holder still reports the day it currently shows.
    final DayViewHolder holder = new DayViewHolder(inflater.inflate(R.layout.adapter_history_days,
                                                                    parent, false));
    holder.title.setCompoundDrawablesWithIntrinsicBounds(loadTintedIcon(context,
                                                                        R.drawable.ic_folder_black_24dp,
                                                                        Color.WHITE),
                                                         null, null, null);
    holder.title.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // NO_POSITION occurs while the row is being removed or the data is changing. Such clicks
        // are ignored instead of indexing the list with -1.
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
          listener.onDaySelected(days.get(holder.getAdapterPosition()));
        }
      }
    });
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
          listener.onDayDeleted(days.get(holder.getAdapterPosition()));
        }
      }
    });
    return holder;
  }

  /**
   * Removes the first element equal to day; Date.equals compares the millisecond value. An unknown
   * day changes nothing. The index is taken before removal so notifyItemRemoved animates the right
   * row.
   */
  public void removeDay(Date day) {
    int indexOf = days.indexOf(day);
    if (indexOf != -1) {
      days.remove(indexOf);
      notifyItemRemoved(indexOf);
    }
  }

  @Override
  public void onBindViewHolder(DayViewHolder holder, int i) {
    Date day = days.get(i);

    holder.title.setText(dateFormat.format(day));
  }

  @Override
  public int getItemCount() {
    return days.size();
  }

  /**
   * Loads the drawable with the context's theme and wraps it with DrawableCompat, so setTint
   * applies through the support library rather than the platform call.
   */
  private static Drawable loadTintedIcon(Context context, int resource, int tint) {
    Drawable d = android.support.v4.graphics.drawable.DrawableCompat.wrap(android.support.v4.content.res.ResourcesCompat.getDrawable(context.getResources(), resource,
                                                                           context.getTheme()));

    android.support.v4.graphics.drawable.DrawableCompat.setTint(d, tint);
    return d;
  }

  /**
   * Receives row clicks. A deletion only removes the row if the implementation also calls
   * removeDay.
   */
  interface DayListener {
    void onDaySelected(Date day);
    void onDayDeleted(Date day);
  }

  public static class DayViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    ImageButton deleteButton;

    public DayViewHolder(View itemView) {
      super(itemView);

      // The item layout must contain views with ids android.R.id.title and delete_button.
      // Otherwise these fields are null and onCreateViewHolder fails when it sets their listeners.
      title = (TextView) itemView.findViewById(android.R.id.title);
      deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button);
    }
  }
}

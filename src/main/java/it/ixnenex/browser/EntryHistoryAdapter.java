/*
 * Lists one day's history entries in a RecyclerView, each row showing the entry's title and URL.
 * Tapping the row opens the entry, and its delete button asks for deletion. Both actions go
 * through an EntryListener with the entry at the holder's current position. The adapter works on
 * the caller's list itself, and removeEntry takes an entry out of it and animates the row away.
 */
package it.ixnenex.browser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.List;
import it.ixnenex.kyms.R;

public class EntryHistoryAdapter extends RecyclerView.Adapter<EntryHistoryAdapter.EntryViewHolder> {
  private final LayoutInflater inflater;
  private final EntryListener listener;
  private final Context context;
  private final List<HistoryModel.HistoryEntry> entries;

  public EntryHistoryAdapter(Context context, List<HistoryModel.HistoryEntry> entries, EntryListener listener) {
    this.context = context;
    this.entries = entries;
    this.listener = listener;
    this.inflater = LayoutInflater.from(context);
  }


  @Override
  public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The open listener goes on the title's parent view, so the whole block holding title and URL
    // responds, not just the title text. This relies on the layout nesting the title inside that
    // parent.
    final EntryViewHolder holder = new EntryViewHolder(inflater.inflate(R.layout.adapter_history_entries,
                                                                        parent, false));

    ((View) holder.titleView.getParent()).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The position is read at click time so a recycled holder reports its current entry.
        // NO_POSITION means the row is mid-removal, and the click is dropped.
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          listener.onEntryOpened(entries.get(position));
        }
      }
    });
    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
          listener.onEntryDeleted(entries.get(position));
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(EntryViewHolder holder, int i) {
    HistoryModel.HistoryEntry entry = entries.get(i);

    holder.titleView.setText(entry.getTitle());
    holder.urlView.setText(entry.getUrl());
  }

  @Override
  public int getItemCount() {
    return entries.size();
  }

  /**
   * Removes the first entry equal to the given one by its equals method and notifies the row at
   * its former index. An entry not in the list leaves everything unchanged.
   */
  public void removeEntry(HistoryModel.HistoryEntry entry) {
    int indexOf = entries.indexOf(entry);

    if (indexOf != -1) {
      entries.remove(indexOf);
      notifyItemRemoved(indexOf);
    }
  }

  /**
   * Callbacks for a row's open and delete clicks.
   */
  interface EntryListener {
    void onEntryOpened(HistoryModel.HistoryEntry entry);
    void onEntryDeleted(HistoryModel.HistoryEntry entry);
  }

  public static class EntryViewHolder extends RecyclerView.ViewHolder {
    TextView titleView;
    TextView urlView;
    ImageButton deleteButton;

    public EntryViewHolder(View itemView) {
      super(itemView);

      // Title and URL come from the standard text1 and text2 ids of the item layout.
      titleView = (TextView) itemView.findViewById(android.R.id.text1);
      urlView = (TextView) itemView.findViewById(android.R.id.text2);
      deleteButton = (ImageButton) itemView.findViewById(R.id.delete_button);
    }
  }
}

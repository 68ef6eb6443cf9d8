/*
 * Binds a list of download records to RecyclerView rows showing a type icon, the name with its
 * extension, a state icon, progress, total size and speed. Running downloads read percent and
 * speed from the shared DownloadStore, while finished ones get fixed values. Clicks, long clicks
 * and whether a row is drawn activated are all handed to the OnItemActionListener. The adapter
 * holds the caller's list itself, so removeFinished and removeItems change that list and then
 * refresh every row.
 */
package it.ixnenex.kyms.adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.DownloadStore;
import it.ixnenex.kyms.data.TransferItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {

  private final Context context;
  private final OnItemActionListener listener;
  private final LayoutInflater inflater;
  private final List<TransferItem> items;
  private final DownloadStore store;

  public DownloadsAdapter(final Context context, final List<TransferItem> items, final OnItemActionListener listener) {
    this.context = context;
    this.items = items;
    this.listener = listener;
    this.inflater = LayoutInflater.from(this.context);
    this.store = DownloadStore.getInstance(this.context);
  }

  @Override
  public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final View view = this.inflater.inflate(R.layout.adapter_downloads, parent, false);
    view.setBackgroundResource(R.drawable.list_selector);

    final DownloadViewHolder holder = new DownloadViewHolder(view);
    // The position is looked up at click time rather than captured at bind time, so it stays
    // correct after rows are removed. NO_POSITION means the row is no longer bound to data, and
    // the click is ignored.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
          return;
        }
        listener.onItemClick(holder, items.get(position));
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
          // The long click is consumed even when ignored, so it never falls through to a normal
          // click.
          return true;
        }
        listener.onItemLongClick(holder, items.get(position));
        return true;
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(DownloadViewHolder holder, final int position) {
    final TransferItem item = this.items.get(position);
    // These defaults cover every state the switch does not name: a pause icon, no progress, and a
    // speed of -1 that blanks the speed text.
    int icon = R.drawable.ic_pause_white_24dp;
    int progress = 0;
    long speed = -1;

    switch (item.state) {
      case DownloadManager.STATUS_RUNNING:
        icon = R.drawable.ic_file_download_white_24dp;
        progress = this.store.getPercent(item);
        speed = this.store.getSpeed(item);
        break;
      case DownloadManager.STATUS_SUCCESSFUL:
        icon = R.drawable.ic_done_white_24dp;
        progress = 100;
        break;
      case DownloadManager.STATUS_FAILED:
        icon = R.drawable.ic_error_white_24dp;
        break;
    }

    String title = item.title;
    // A non-null extension is appended after a dot, so title "report" with extension "pdf" shows
    // "report.pdf".
    if (item.extension != null) {
      title = title + "." + item.extension;
    }

    holder.icon.setImageDrawable(getMimeIcon(this.context, item.mimeType));
    holder.title.setText(title);
    holder.title.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(this.context, icon, Color.WHITE), null, null, null);
    holder.progress.setProgress(progress);

    // A size of 0 or less is treated as unknown and shows "N/D".
    if (item.totalBytes > 0) {
      holder.size.setText(Formatter.formatFileSize(this.context, item.totalBytes));
    } else {
      holder.size.setText("N/D");
    }

    if (speed >= 0) {
      // Speed is treated as bytes per second and formatted like a file size, with "/s" appended.
      holder.speed.setText(Formatter.formatFileSize(this.context, speed) + "/s");
    } else {
      holder.speed.setText("");
    }

    // Activation is rechecked on every bind, so a recycled row does not keep another item's
    // highlight.
    holder.itemView.setActivated(this.listener.isSelected(item, position));
  }

  @Override
  public long getItemId(int position) {
    return this.items.get(position).id;
  }

  @Override
  public int getItemCount() {
    return this.items == null ? 0 : this.items.size();
  }

  /**
   * Removes the completed and failed items from the list.
   *
   * @return the removed items
   */
  public List<TransferItem> removeFinished() {
    final List<TransferItem> finished = new ArrayList<>();

    // Removing through the iterator avoids ConcurrentModificationException. The removed items keep
    // their list order in the result.
    for (final Iterator<TransferItem> iterator = this.items.iterator(); iterator.hasNext();) {
      final TransferItem item = iterator.next();
      if ((item.state == DownloadManager.STATUS_FAILED) || (item.state == DownloadManager.STATUS_SUCCESSFUL)) {
        final int position = this.items.indexOf(item);
        iterator.remove();
        finished.add(item);
      }
    }
    notifyDataSetChanged();
    return finished;
  }

  /**
   * Items are matched with equals, and every occurrence found in the list is removed.
   */
  public void removeItems(final Collection<TransferItem> items) {
    this.items.removeAll(items);
    notifyDataSetChanged();
  }

  private static Drawable getMimeIcon(final Context context, final String mimeType) {
    // Only the part before the first slash decides, so "image/png" gets the image icon and
    // "application/pdf" gets the generic one.
    final String[] type = mimeType.split("/");
    int icon;

    if ("image".equals(type[0])) {
      icon = R.drawable.ic_doc_image_alpha;
    } else if ("text".equals(type[0])) {
      icon = R.drawable.ic_doc_text_am_alpha;
    } else if ("video".equals(type[0])) {
      icon = R.drawable.ic_doc_video_am_alpha;
    } else {
      icon = R.drawable.ic_doc_generic_am_alpha;
    }
    return tintDrawable(context, icon, Color.WHITE);
  }

  private static Drawable tintDrawable(final Context context, final int id, final int color) {
    // Wrapping through DrawableCompat lets setTint work on platform versions without native
    // drawable tinting.
    final Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(
        android.support.v4.content.res.ResourcesCompat.getDrawable(context.getResources(), id, context.getTheme()));
    android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, color);
    return drawable;
  }

  public static class DownloadViewHolder extends RecyclerView.ViewHolder {

    ImageView icon;
    TextView title;
    ProgressBar progress;
    TextView speed;
    TextView size;

    /**
     * Views are looked up once here and reused on every bind.
     */
    public DownloadViewHolder(View itemView) {
      super(itemView);
      this.icon = (ImageView) itemView.findViewById(android.R.id.icon);
      this.title = (TextView) itemView.findViewById(android.R.id.title);
      this.progress = (ProgressBar) itemView.findViewById(android.R.id.progress);
      this.speed = (TextView) itemView.findViewById(R.id.speed);
      this.size = (TextView) itemView.findViewById(R.id.size);
    }
  }

  /**
   * isSelected is asked on every bind. The click callbacks receive the holder and the item at the
   * row's current position.
   */
  public interface OnItemActionListener {
    boolean isSelected(TransferItem item, int position);
    void onItemClick(DownloadViewHolder holder, TransferItem item);
    void onItemLongClick(DownloadViewHolder holder, TransferItem item);
  }
}

package it.ixnenex.kyms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List-backed adapter that can be filtered by prefix.
 * <p/>
 * Once a filter has been applied, the methods changing the list act on the copy of the items
 * taken before filtering, while {@link #items} holds the list published by the filter.
 * Subclasses should therefore change the list only through the methods of this class.
 */
public abstract class FilterableArrayAdapter<T> extends BaseAdapter implements Filterable {

    /**
     * Guards items and filteredItems, which performFiltering reads on the filter's worker thread
     * while the list methods run on the caller's thread.
     */
    private final Object lock = new Object();
    private ArrayList<T> filteredItems; // list storing the items before the filter is applied
    protected List<T> items; // current filtered / unfiltered items list
    private ItemFilter filter;
    private boolean notifyOnChange = true;

    protected Context context;
    protected LayoutInflater inflater;

    public FilterableArrayAdapter(Context context) {
        init(context, null);
    }

    public FilterableArrayAdapter(Context context, List<T> items) {
        init(context, items);
    }

    /**
     * Ids from here are what getItemById and removeById compare; when two items share an id, the
     * first one in the published list wins.
     */
    public abstract long idOf(T item);

    /**
     * Stores the given list itself without copying, and does not notify. Before any filter has
     * run, add, remove and sort change the caller's list.
     */
    public void setItems(List<T> items) {
        synchronized (lock) {
            this.items = items;
        }
    }

    public List<T> getItems() {
        synchronized (lock) {
            return items;
        }
    }

    public void add(T object) {
        synchronized (lock) {
            // Once filtered, changes go to the pre-filter copy so the next filter pass includes
            // them. The shown list only changes when the filter runs again. Before any filter,
            // items must not be null: the one-argument constructor leaves it null until setItems.
            if (filteredItems != null) {
                filteredItems.add(object);
            } else {
                items.add(object);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (lock) {
            if (filteredItems != null) {
                filteredItems.addAll(collection);
            } else {
                items.addAll(collection);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void insert(T object, int index) {
        synchronized (lock) {
            if (filteredItems != null) {
                filteredItems.add(index, object);
            } else {
                items.add(index, object);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void remove(T object) {
        synchronized (lock) {
            if (filteredItems != null) {
                filteredItems.remove(object);
            } else {
                items.remove(object);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void removeAt(int position) {
        synchronized (lock) {
            if (filteredItems != null) {
                filteredItems.remove(position);
            } else {
                items.remove(position);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void removeById(long id) {
        // The lookup uses the published list, so an item hidden by the current filter is not found
        // and not removed.
        if (getItemById(id) != null) {
            remove(getItemById(id));
        }
    }

    public T getItemById(long id) {
        // Scans the published list without taking the lock; returns the first match, or null when
        // no item has the id.
        for (T item : items) {
            if (idOf(item) == id) {
                return item;
            }
        }
        return null;
    }

    public void clear() {
        synchronized (lock) {
            if (filteredItems != null) {
                filteredItems.clear();
            } else {
                items.clear();
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (lock) {
            if (filteredItems != null) {
                Collections.sort(filteredItems, comparator);
            } else {
                Collections.sort(items, comparator);
            }
        }
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any notification turns automatic notification back on, including one from
        // publishResults. So setNotifyOnChange(false) lasts only until the next notify.
        notifyOnChange = true;
    }

    /**
     * Control whether methods that change the list ({@link #add(Object)},
     * {@link #addAll(java.util.Collection)}, {@link #insert(Object, int)}, {@link #remove(Object)},
     * {@link #clear()}, {@link #sort(java.util.Comparator)}) automatically call {@link #notifyDataSetChanged}.
     * If set to false, caller must manually call notifyDataSetChanged() to have the changes
     * reflected in the attached view.
     * <p/>
     * The default is true, and calling notifyDataSetChanged() resets the flag to true.
     *
     * @param notifyOnChange if true, modifications to the list will
     *                       automatically call {@link
     *                       #notifyDataSetChanged}
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    private void init(Context context, List<T> items) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
    }

    /**
     * Returns the context associated with this adapter.
     *
     * @return The Context associated with this adapter.
     */
    public Context getContext() {
        return context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getCount() {
        // items is null until setItems when built without a list; report zero rather than throw.
        return items == null ? 0 : items.size();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getItem(int position) {
        // position refers to the published list, which after filtering may be shorter than the
        // pre-filter copy.
        return items.get(position);
    }

    /**
     * Returns the position of the specified item in the array.
     *
     * @param item The item to retrieve the position of.
     * @return The position of the specified item.
     */
    public int indexOf(T item) {
        return items.indexOf(item);
    }

    /**
     * Returns a filter that can be used to constrain data with a filtering
     * pattern.
     *
     * @return a filter used to constrain data
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    /**
     * <p>An array filter constrains the content of the array adapter with
     * a prefix. Each item in the array is expected to be able to be
     * converted to a CharSequence for comparison against the prefix.</p>
     * <p/>
     * <p>Prefix match is made case-insensitive.</p>
     * <p/>
     * <p>An item will be kept if its string representation, or one of its
     * space separated words, starts with the specified prefix.</p>
     *
     * @see android.widget.Filter
     */
    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first pass snapshots the full list, and every later pass filters that snapshot.
            // For example, typing "ab" and then deleting "b" filters the full set again, not the
            // "ab" result.
            if (filteredItems == null) {
                synchronized (lock) {
                    filteredItems = new ArrayList<T>(items);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                ArrayList<T> list;
                synchronized (lock) {
                    // A fresh copy is published so items never shares a list with filteredItems.
                    // Otherwise later list changes would also alter the shown list.
                    list = new ArrayList<T>(filteredItems);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<T> values;
                synchronized (lock) {
                    values = new ArrayList<T>(filteredItems);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();

                // Example: with prefix "ro", "Rock Band" matches on its whole text and "Hard Rock"
                // on its second word, while "Baroque" matches neither way.
                for (int i = 0; i < count; i++) {
                    final T value = values.get(i);
                    final String valueText = value.toString().toLowerCase();

                    // First match against the whole, non-splitted, value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Splits on single spaces only. A double space yields an empty word, which
                        // never matches a non-empty prefix.
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        // Start at index 0, in case prefix
                        // contains the first word
                        for (int j = 0; j < wordCount; j++) {
                            if (words[j].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        @SuppressWarnings("unchecked") // the values are always the list built by performFiltering
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread and replaces the list the adapter shows with the filter's new
            // list.
            items = (List<T>) results.values;
            // An empty result invalidates rather than reporting a change, so the attached view
            // treats the data as no longer available.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}

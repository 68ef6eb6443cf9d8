/*
 * Turns the list that the location bar fills into list rows and reports taps to the click
 * listener. A row is inflated only when there is no convertView to reuse, and its click listener
 * is attached then. Every bind sets the row's tag, left padding, text, URL visibility and colour
 * again, because a reused row keeps whatever its last suggestion left on it. The layout's own URL
 * colours are read from the first inflated row, so they can be put back when no override colour is
 * set.
 */
package it.ixnenex.browser.omnibox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import it.ixnenex.kyms.R;


/**
 * Rows for the location bar's suggestion list, over the list the bar fills in place. Search
 * suggestions show only their text; the others also show their URL in the suggestion URL colour.
 */
public class SuggestionAdapter extends BaseAdapter {
  private final LayoutInflater inflater;
  private final LocationBar locationBar;
  private final List<Suggestion> suggestions;
  private final OnSuggestionClickListener listener;
  /**
   * Holds 0 until setSuggestionUrlColor is called. While it is 0, the layout colours in
   * layoutUrlColors are used instead.
   */
  private int suggestionUrlColor;
  /**
   * Read once from the first inflated row. Without it, a reused row would keep an override colour
   * after the override went back to 0.
   */
  private ColorStateList layoutUrlColors;

  public SuggestionAdapter(Context context, LocationBar locationBar, List<Suggestion> suggestions,
      OnSuggestionClickListener listener) {
    this.inflater = LayoutInflater.from(context);
    this.locationBar = locationBar;
    this.suggestions = suggestions;
    this.listener = listener;
  }

  /**
   * A colour of 0 keeps the layout's colour.
   */
  public void setSuggestionUrlColor(int color) {
    suggestionUrlColor = color;
    // Rebinds the visible rows so that they pick up the new colour straight away.
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return suggestions.size();
  }

  @Override
  public Suggestion getItem(int position) {
    return suggestions.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is just the position, so it changes whenever the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    if (row == null) {
      row = inflater.inflate(R.layout.browser_suggestion, parent, false);
      if (layoutUrlColors == null) {
        layoutUrlColors = ((TextView) row.findViewById(android.R.id.text2)).getTextColors();
      }
      // The listener reads the row's tag at click time, so a reused row reports the suggestion it
      // was bound to last, not the one it was inflated for.
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onSuggestionClick((Suggestion) v.getTag());
        }
      });
    }
    final Suggestion suggestion = suggestions.get(position);
    row.setTag(suggestion);
    // Text starts where the url bar's text starts.
    row.setPadding(locationBar.getUrlBarTextLeftPosition(), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());

    TextView title = (TextView) row.findViewById(android.R.id.text1);
    TextView url = (TextView) row.findViewById(android.R.id.text2);
    title.setText(suggestion.getTitle());
    if (suggestion.getType() == Suggestion.Type.SEARCH_SUGGEST_GOOGLE) {
      // This branch hides the URL line, so the else branch has to make it VISIBLE again on a
      // reused row.
      url.setVisibility(View.GONE);
    } else {
      url.setVisibility(View.VISIBLE);
      url.setText(suggestion.getUrl());
      // An override colour wins. Otherwise the captured layout colours are put back.
      if (suggestionUrlColor != 0) {
        url.setTextColor(suggestionUrlColor);
      } else if (layoutUrlColors != null) {
        url.setTextColor(layoutUrlColors);
      }
    }
    return row;
  }

  public interface OnSuggestionClickListener {
    void onSuggestionClick(Suggestion suggestion);
  }
}

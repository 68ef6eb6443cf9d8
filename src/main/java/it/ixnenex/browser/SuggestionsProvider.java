/*
 * Contract for a source of search suggestions: query starts a lookup that reports to a
 * SuggestionsCallback, and cancel stops the pending one.
 */
package it.ixnenex.browser;

import java.util.List;

import it.ixnenex.browser.omnibox.Suggestion;

public interface SuggestionsProvider {

  void query(final String query, final SuggestionsCallback callback);

  void cancel();

  public interface SuggestionsCallback {
    /**
     * Called when suggestions are ready.
     */
    public void onSuggestionsReady(SuggestionsProvider provider, final String query, List<Suggestion> suggestions);
  }
}

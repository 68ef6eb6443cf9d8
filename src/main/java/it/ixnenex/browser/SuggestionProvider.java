package it.ixnenex.browser;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import it.ixnenex.browser.omnibox.Suggestion;

/**
 * Asks every registered source for suggestions and hands the combined list to the listeners on the
 * main thread. Results for any query other than the last one asked for are dropped.
 */
public class SuggestionProvider implements SuggestionsProvider.SuggestionsCallback {
  private static SuggestionProvider instance;

  public static synchronized SuggestionProvider getInstance(Context context) {
    if (instance == null) {
      instance = new SuggestionProvider();
    }
    return instance;
  }

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<SuggestionsProvider> providers = new ArrayList<>();
  private final List<SuggestionListener> listeners = new ArrayList<>();
  /**
   * Latest results per source; they are merged in the order of providers, so history rows come
   * before search rows.
   */
  private final Map<SuggestionsProvider, List<Suggestion>> results = new HashMap<>();
  private String currentQuery;

  private SuggestionProvider() {
  }

  public void addProvider(SuggestionsProvider provider) {
    providers.add(provider);
  }

  public void addListener(SuggestionListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public void removeListener(SuggestionListener listener) {
    listeners.remove(listener);
  }

  /**
   * The first argument is not used.
   */
  public void requestSuggestions(String unused, String query) {
    currentQuery = query;
    results.clear();
    for (SuggestionsProvider provider : providers) {
      provider.query(query, this);
    }
  }

  /**
   * Cancels the running queries; results still arriving for them are dropped.
   */
  public void clear() {
    currentQuery = null;
    results.clear();
    for (SuggestionsProvider provider : providers) {
      provider.cancel();
    }
  }

  @Override
  public void onSuggestionsReady(final SuggestionsProvider provider, final String query, final List<Suggestion> suggestions) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!query.equals(currentQuery)) {
          return;
        }
        results.put(provider, suggestions);
        List<Suggestion> merged = new ArrayList<>();
        Set<String> urls = new HashSet<>();
        for (SuggestionsProvider source : providers) {
          List<Suggestion> list = results.get(source);
          if (list != null) {
            for (Suggestion suggestion : list) {
              if (urls.add(suggestion.getUrl())) {
                merged.add(suggestion);
              }
            }
          }
        }
        for (SuggestionListener listener : new ArrayList<>(listeners)) {
          listener.showSuggestions(merged);
        }
      }
    });
  }

  /**
   * What Enter opens for the typed text: the text itself when it is a URL (http:// is added when
   * it has no scheme), else a search for it. Null for blank text or when no search source exists.
   */
  public Suggestion getSuggestion(String typed) {
    final String text = typed.trim();
    if (text.isEmpty()) {
      return null;
    }
    if (text.indexOf(' ') < 0) {
      if (Uri.parse(text).getScheme() != null && text.contains("://")) {
        return new Suggestion(Suggestion.Type.URL, text, text);
      }
      if (Patterns.WEB_URL.matcher(text).matches()) {
        return new Suggestion(Suggestion.Type.URL, text, "http://" + text);
      }
    }
    for (SuggestionsProvider provider : providers) {
      if (provider instanceof GoogleSuggestionsProvider) {
        return new Suggestion(Suggestion.Type.SEARCH_SUGGEST_GOOGLE, text,
            ((GoogleSuggestionsProvider) provider).buildSearchUrl(text));
      }
    }
    return null;
  }

  public interface SuggestionListener {
    void showSuggestions(List<Suggestion> suggestions);
  }
}

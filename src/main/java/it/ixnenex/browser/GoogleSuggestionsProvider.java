/*
 * Fetches Google search-completion suggestions over HTTP and turns them into omnibox suggestions
 * that open Google result pages. A DomainResolver, sharing the same client, supplies the base
 * domain for both the completion and the search URLs, so both follow whatever domain it has
 * resolved by then. The client's dispatcher allows one request at a time, and each new query
 * cancels the previous call. Results are handled on the HTTP client's callback thread. They reach
 * the SuggestionsCallback only when at least one suggestion survives filtering.
 */
package it.ixnenex.browser;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import it.ixnenex.browser.omnibox.Suggestion;

public class GoogleSuggestionsProvider implements SuggestionsProvider {
  /**
   * One client for suggestion requests and domain lookups; its dispatcher is replaced in the
   * constructor.
   */
  final private com.squareup.okhttp.OkHttpClient client = new com.squareup.okhttp.OkHttpClient();
  private DomainResolver domainResolver;
  private com.squareup.okhttp.Call call;

  private boolean strictModeEnabled;

  public GoogleSuggestionsProvider(SharedPreferences preferences) {
    com.squareup.okhttp.Dispatcher dispatcher = new com.squareup.okhttp.Dispatcher();
    // The limit of one covers the whole client, so the DomainResolver's lookup also queues with
    // suggestion calls.
    dispatcher.setMaxRequests(1);

    client.setDispatcher(dispatcher);

    domainResolver = new DomainResolver(client, preferences);
    // Starts the domain lookup early so it may finish before the first query. Until it does,
    // getDomain returns the saved or default domain.
    domainResolver.fetchDomain();
  }

  private String buildCompleteUrl(final String query) {
    final Locale locale = Locale.getDefault();
    return Uri.parse(domainResolver.getDomain())
        .buildUpon()
        .appendEncodedPath("complete/search")
        .appendQueryParameter("client", "iphonesafari")
        .appendQueryParameter("gl", locale.getCountry())
        .appendQueryParameter("hl", locale.getLanguage())
        .appendQueryParameter("q", query)
        .build()
        .toString();
  }

  /**
   * Builds the result-page URL that a suggestion opens, with the same domain and locale
   * parameters. For example, query cats gives .../search?espv=1&gl=US&hl=en&q=cats.
   */
  String buildSearchUrl(final String query) {
    final Locale locale = Locale.getDefault();
    return Uri.parse(domainResolver.getDomain())
        .buildUpon()
        .appendEncodedPath("search")
        .appendQueryParameter("espv", "1")
        .appendQueryParameter("gl", locale.getCountry())
        .appendQueryParameter("hl", locale.getLanguage())
        .appendQueryParameter("q", query)
        .build()
        .toString();
  }

  @Override
  public void query(final String query, final SuggestionsCallback callback) {
    // Relax the thread policy once
    if (!strictModeEnabled) {
      // LAX replaces the policy of the calling thread, so it affects whichever thread first calls
      // query.
      StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
      strictModeEnabled = true;
    }
    // The previous request is cancelled even when the new text is blank, so clearing the input
    // also stops the old lookup.
    if (call != null) {
      call.cancel();
    }

    // Retries the domain lookup if an earlier attempt failed. It does nothing once the domain is
    // resolved or while a lookup is pending.
    domainResolver.fetchDomain();

    // Blank or whitespace-only text sends no request and never calls the callback. A null query
    // throws on trim.
    if (TextUtils.isEmpty(query.trim())) {
      return;
    }

    final com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder().url(buildCompleteUrl(query)).build();
    call = client.newCall(request);
    call.enqueue(new com.squareup.okhttp.Callback() {
      @Override public void onFailure(com.squareup.okhttp.Request request, IOException e) {
        Log.e("GoogleSuggestionsProvider", "onFailure", e);
      }

      @Override public void onResponse(com.squareup.okhttp.Response response) throws IOException {
        final com.squareup.okhttp.ResponseBody responseBody = response.body();
        try {
          // Responses outside the 2xx range are dropped without calling the callback.
          if (!response.isSuccessful()) {
            return;
          }
          // Expects a JSON array whose element at index 1 is the array of suggested query strings.
          // An array of fewer than two elements yields nothing.
          final JSONArray results = new JSONArray(responseBody.string());
          if (results.length() < 2) {
            return;
          }
          final JSONArray queries = results.getJSONArray(1);
          List<Suggestion> suggestions = new ArrayList<>(3);
          // Only the first three suggestions are examined, so skipping an exact match leaves at
          // most two. For example, query cat with results [cat, cats, cat food, cat toys] keeps
          // only cats and cat food.
          for (int i = 0, length = queries.length(); i < length && i < 3; i++) {
            final String searchQuery = queries.getString(i);
            // Don't offer to search for the same text as the user entered.
            if (searchQuery.equalsIgnoreCase(query)) {
              continue;
            }
            suggestions.add(new Suggestion(Suggestion.Type.SEARCH_SUGGEST_GOOGLE, searchQuery,
                                                   buildSearchUrl(searchQuery)));
          }
          // When nothing is left after filtering, the callback is not called at all.
          if (suggestions.size() > 0) {
            callback.onSuggestionsReady(GoogleSuggestionsProvider.this, query, suggestions);
          }
        } catch (JSONException | ArrayIndexOutOfBoundsException e) {
          // Malformed JSON is wrapped in an IOException and logged through the same onFailure path
          // as network errors.
          onFailure(response.request(), new IOException(e));
        } finally {
          // The body is closed on every path, including the early returns above.
          com.squareup.okhttp.internal.Util.closeQuietly(responseBody);
        }
      }
    });
  }

  /**
   * Cancels only the latest suggestion call; the DomainResolver's lookup keeps running.
   */
  @Override
  public void cancel() {
    if (call != null) {
      call.cancel();
    }
  }
}

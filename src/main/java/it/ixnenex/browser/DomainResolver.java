package it.ixnenex.browser;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;

/**
 * Resolves the country specific Google domain and remembers it in the shared preferences.
 */
public class DomainResolver implements com.squareup.okhttp.Callback {
  private final com.squareup.okhttp.OkHttpClient client;
  private final SharedPreferences preferences;
  private volatile com.squareup.okhttp.Call call;
  /**
   * Volatile so values set in the response handlers are visible to threads calling getDomain or
   * fetchDomain.
   */
  private volatile boolean resolved;
  private volatile String domain;

  public DomainResolver(com.squareup.okhttp.OkHttpClient client, SharedPreferences preferences) {
    super();

    this.client = client;
    this.preferences = preferences;

    // Start from the last domain saved in the shared preferences, or google.com
    domain = preferences.getString("googleUrl", "https://www.google.com");
  }

  /**
   * Fetches the country domain from Google unless it was already resolved
   * or a request is still pending.
   */
  public void fetchDomain() {
    // Keeps at most one lookup in flight; after a success no further requests are made.
    if (!resolved && call == null) {
      com.squareup.okhttp.Request googleSearchDomain = new com.squareup.okhttp.Request.Builder()
          .url("https://www.google.com/searchdomaincheck?format=url&type=chrome")
          .build();
      call = client.newCall(googleSearchDomain);
      call.enqueue(DomainResolver.this);
    }
  }

  public String getDomain() {
    fetchDomain();
    // Falls back to google.com while domain is null.
    return (domain == null) ? "https://www.google.com" : domain;
  }

  @Override public void onFailure(com.squareup.okhttp.Request request, IOException e) {
    // Clearing call lets the next fetchDomain retry; resolved stays false.
    call = null;
  }

  @Override public void onResponse(com.squareup.okhttp.Response response) throws IOException {
    com.squareup.okhttp.ResponseBody responseBody = response.body();
    try {
      // A body that is not a valid URL throws here, leaving domain unchanged and resolved false,
      // while finally still clears call so a retry can happen.
      URL redirectUrl = new URL(responseBody.string());

      domain = redirectUrl.toString().replace("http://", "https://");
      resolved = true;

      // Saved so the next instance starts from this domain instead of google.com.
      preferences.edit().putString("googleUrl", domain).apply();
    } finally {
      call = null;
      responseBody.close();
    }
  }
}

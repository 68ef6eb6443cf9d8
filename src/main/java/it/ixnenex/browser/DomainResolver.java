package it.ixnenex.browser;

import android.content.SharedPreferences;

import java.io.IOException;
import java.net.URL;

/**
 * Resolves the country specific Google domain and remembers it in the shared preferences.
 */
public class DomainResolver implements com.squareup.a.f {
  private final com.squareup.a.u client;
  private final SharedPreferences preferences;
  private volatile com.squareup.a.e_2 call;
  /**
   * Volatile so values set in the response handlers are visible to threads calling getDomain or
   * fetchDomain.
   */
  private volatile boolean resolved;
  private volatile String domain;

  public DomainResolver(com.squareup.a.u client, SharedPreferences preferences) {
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
      com.squareup.a.w googleSearchDomain = new com.squareup.a.w.a_2()
          .a("https://www.google.com/searchdomaincheck?format=url&type=chrome")
          .b();
      call = client.a(googleSearchDomain);
      call.a(DomainResolver.this);
    }
  }

  public String getDomain() {
    fetchDomain();
    // Falls back to google.com while domain is null.
    return (domain == null) ? "https://www.google.com" : domain;
  }

  @Override public void a(com.squareup.a.w request, IOException e) {
    // Clearing call lets the next fetchDomain retry; resolved stays false.
    call = null;
  }

  @Override public void a(com.squareup.a.y response) throws IOException {
    com.squareup.a.z responseBody = response.h();
    try {
      // A body that is not a valid URL throws here, leaving domain unchanged and resolved false,
      // while finally still clears call so a retry can happen.
      URL redirectUrl = new URL(responseBody.f());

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

package it.ixnenex.browser.omnibox;

/**
 * One row of the location bar's results: a title and the URL opened when it is picked.
 */
public class Suggestion {
  public enum Type {
    URL, HISTORY, SEARCH_SUGGEST_GOOGLE
  }

  private final Type type;
  private final String title;
  private final String url;

  public Suggestion(Type type, String title, String url) {
    this.type = type;
    this.title = title;
    this.url = url;
  }

  public Type getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }

  public String getUrl() {
    return url;
  }
}

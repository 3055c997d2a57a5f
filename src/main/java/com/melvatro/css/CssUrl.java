/*
 * Pairs a url(...) reference with the base URL of its stylesheet, which callers can use to resolve
 * it.
 */
package com.melvatro.css;

import java.net.URL;

/**
 * A url(...) value with the base URL of the stylesheet it came from (may be null).
 */
public class CssUrl extends CssValue {

  private final String url;
  private final URL baseUrl;

  public CssUrl(String url, URL baseUrl) {
    this.url = url;
    this.baseUrl = baseUrl;
  }

  public String getUrl() {
    return url;
  }

  public URL getBaseUrl() {
    return baseUrl;
  }

  @Override
  public boolean equals(Object o) {
    // Equality and hash use only the url text, so one reference read from two sheets with
    // different bases compares equal.
    return o instanceof CssUrl && ((CssUrl) o).url.equals(url);
  }

  @Override
  public int hashCode() {
    return url.hashCode();
  }

  @Override
  public String toString() {
    return "url(" + url + ")";
  }
}

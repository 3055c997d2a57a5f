/*
 * Holds the target and media of one @import; toString prints "@import url(target) media", showing
 * "null" when media is null.
 */
package com.melvatro.css;

/**
 * An @import rule. media is the media list as written ("all" when none was given), or null when
 * the list names none of the media the parser was made for.
 */
public class ImportRule {

  public final String url;
  public final String media;

  public ImportRule(String url, String media) {
    this.url = url;
    this.media = media;
  }

  @Override
  public String toString() {
    return "@import url(" + url + ") " + media;
  }
}

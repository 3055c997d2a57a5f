/*
 * Holds CSS text as one string; equality, hash code and toString all use that string alone, so two
 * instances with the same text are interchangeable.
 */
package com.melvatro.css;

/**
 * A quoted string (held without its quotes), or a run of words joined into one name.
 */
public class CssText extends CssValue {

  private final String text;

  public CssText(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CssText && ((CssText) o).text.equals(text);
  }

  @Override
  public int hashCode() {
    return text.hashCode();
  }

  @Override
  public String toString() {
    return text;
  }
}

package com.melvatro.css;

/**
 * A value kept as its source text because it is evaluated elsewhere or not at all: the legacy
 * expression(...) form.
 */
public class CssExpression extends CssValue {

  private final String text;

  public CssExpression(String text) {
    this.text = text;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CssExpression && ((CssExpression) o).text.equals(text);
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

/*
 * Holds an ordered array of values with one separator; equality and hash cover the separator and
 * every element, each compared with its own equals.
 */
package com.melvatro.css;

import java.util.Arrays;

/**
 * Several values with their separator: ' ' (space), ',' (comma) or '/' (slash).
 */
public class CssValueList extends CssValue {

  private final char separator;
  public final CssValue[] values;

  public CssValueList(char separator, CssValue[] values) {
    this.separator = separator;
    this.values = values;
  }

  public char getSeparator() {
    return separator;
  }

  public int size() {
    return values.length;
  }

  public CssValue get(int i) {
    return values[i];
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CssValueList && ((CssValueList) o).separator == separator && Arrays.equals(((CssValueList) o).values, values);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(values) * 31 + separator;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < values.length; i++) {
      if (i > 0) {
        // Only a comma gets a following space: values a and b give "a, b" for ',', "a b" for ' '
        // and "a/b" for '/'.
        sb.append(separator == ',' ? ", " : String.valueOf(separator));
      }
      sb.append(values[i]);
    }
    return sb.toString();
  }
}

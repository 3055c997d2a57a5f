package com.melvatro.css;

/**
 * A #rgb or #rrggbb colour; rgb holds 0xrrggbb.
 */
public class CssColor extends CssValue {

  public final int rgb;

  public CssColor(int rgb) {
    this.rgb = rgb;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CssColor && ((CssColor) o).rgb == rgb;
  }

  @Override
  public int hashCode() {
    return rgb;
  }

  @Override
  public String toString() {
    return String.format("#%06x", rgb);
  }
}

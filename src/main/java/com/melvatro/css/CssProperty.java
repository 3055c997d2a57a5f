package com.melvatro.css;

/**
 * The value of an element attribute as the renderers read it; toString() gives it as text.
 */
public class CssProperty {

  private final Object value;

  public CssProperty(Object value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}

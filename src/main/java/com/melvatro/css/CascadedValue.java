package com.melvatro.css;

/**
 * The value that won the cascade for one property, with the importance it won with.
 */
public class CascadedValue {

  private final Object value;
  private final boolean important;

  CascadedValue(Object value) {
    this.important = value instanceof WrappedCssValue;
    this.value = important ? ((WrappedCssValue) value).getWrapped() : value;
  }

  /**
   * The value: a CssValue still to be converted, or a value the resolver converted already.
   */
  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value) + (important ? " !important" : "");
  }
}

package com.melvatro.css;

/**
 * A unitless number. Whole numbers are held as Integer, others as Double.
 */
public class CssNumber extends CssValue {

  private final Number number;

  public CssNumber(Number number) {
    this.number = number;
  }

  public Number getNumber() {
    return number;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CssNumber && ((CssNumber) o).number.doubleValue() == number.doubleValue();
  }

  @Override
  public int hashCode() {
    return Double.hashCode(number.doubleValue());
  }

  @Override
  public String toString() {
    return number.toString();
  }
}

package com.melvatro.css;

/**
 * A number with a unit, such as 12px or 50% (unit "%").
 */
public class CssDimension extends CssValue {

  private final double value;
  private final String unit;

  public CssDimension(double value, String unit) {
    this.value = value;
    this.unit = unit;
  }

  public double getValue() {
    return value;
  }

  public String getUnit() {
    return unit;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CssDimension && ((CssDimension) o).value == value && ((CssDimension) o).unit.equals(unit);
  }

  @Override
  public int hashCode() {
    return Double.hashCode(value) * 31 + unit.hashCode();
  }

  @Override
  public String toString() {
    return (value == (long) value ? Long.toString((long) value) : Double.toString(value)) + unit;
  }
}

/*
 * Wraps another CssValue as a marker, and defers equality, hashing and printing to the wrapped
 * value, with " !important" appended to the printed text.
 */
package com.melvatro.css;

/**
 * Marks a declaration value given with !important. The parser hands it to
 * ValueResolver.resolveWrapped, and the cascade ranks it above normal declarations.
 */
public class WrappedCssValue extends CssValue {

  private final CssValue wrapped;

  public WrappedCssValue(CssValue wrapped) {
    this.wrapped = wrapped;
  }

  public CssValue getWrapped() {
    return wrapped;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof WrappedCssValue && ((WrappedCssValue) o).wrapped.equals(wrapped);
  }

  @Override
  public int hashCode() {
    // Adding one keeps the wrapper's hash apart from that of the bare value, which the wrapper
    // never equals.
    return wrapped.hashCode() + 1;
  }

  @Override
  public String toString() {
    return wrapped + " !important";
  }
}

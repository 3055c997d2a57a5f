package com.melvatro.css.util;

import com.melvatro.css.CssValue;

/**
 * Turns a parsed declaration value into what is stored for it: a converted value, or a map from
 * longhand names to their values when the property is a shorthand. Returning null drops the
 * declaration.
 */
public interface ValueResolver {

  /** A normal declaration. */
  Object resolveValue(String name, CssValue value);

  /** An !important declaration; value is a WrappedCssValue and the results stay wrapped. */
  Object resolveWrapped(String name, CssValue value);
}

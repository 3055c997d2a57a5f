package com.melvatro.css.util;

/**
 * The attributes of an element as selector matching reads them.
 */
public interface AttributeSource {

  /** The value of the attribute (name in lower case), or null when the element has none. */
  String getAttribute(String name);
}

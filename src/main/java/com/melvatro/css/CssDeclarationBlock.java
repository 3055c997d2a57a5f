package com.melvatro.css;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Property names with their values, in the order given. A later value for a name replaces the
 * earlier one, unless the earlier one is !important and the later one is not.
 */
public class CssDeclarationBlock {

  private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

  public Iterator<String> propertyNames() {
    return properties.keySet().iterator();
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  void setProperty(String name, Object value) {
    if (properties.get(name) instanceof WrappedCssValue && !(value instanceof WrappedCssValue)) {
      return;
    }
    properties.remove(name);
    properties.put(name, value);
  }

  boolean isEmpty() {
    return properties.isEmpty();
  }
}

/*
 * Copies SAX attributes into a map keyed by lower-cased name, so lookups must use lower-case names
 * and later changes to the source list are not seen.
 */
package com.melvatro.css.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * The attributes of an element, copied from SAX attributes when the element opens, so that a
 * later change of the list does not alter what its selectors matched against.
 */
public class SaxAttributeSource implements AttributeSource {

  private final Map<String, String> values = new HashMap<String, String>();

  public SaxAttributeSource(Attributes attributes) {
    for (int i = 0; i < attributes.getLength(); i++) {
      String name = attributes.getQName(i);
      if (name != null) {
        String value = attributes.getValue(i);
        // A null value is stored as the empty string, so a present attribute never reads as
        // absent; of names equal but for case, the last one wins.
        values.put(name.toLowerCase(Locale.ROOT), value == null ? "" : value);
      }
    }
  }

  public String getAttribute(String name) {
    return values.get(name);
  }
}

/*
 * Answers null for every name, as for an element without attributes.
 */
package com.melvatro.css.util;

/**
 * The attributes of an element that has none.
 */
public class EmptyAttributeSource implements AttributeSource {

  public String getAttribute(String name) {
    return null;
  }
}

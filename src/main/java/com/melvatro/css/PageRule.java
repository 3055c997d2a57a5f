/*
 * Pairs an optional page selector with a declaration block, forwarding name iteration and lookups
 * to the block; the rule itself holds only pageSelector.
 */
package com.melvatro.css;

import java.util.Iterator;

/**
 * An @page rule. pageSelector is the pseudo-class or page name after @page ("first", "left",
 * "right", "blank", a name), or null. "size" is kept as parsed; other values are resolved.
 */
public class PageRule {

  public final String pageSelector;
  private final CssDeclarationBlock declarations;

  public PageRule(String pageSelector, CssDeclarationBlock declarations) {
    this.pageSelector = pageSelector;
    this.declarations = declarations;
  }

  public Iterator<String> propertyNames() {
    return declarations.propertyNames();
  }

  public Object getProperty(String name) {
    return declarations.getProperty(name);
  }
}

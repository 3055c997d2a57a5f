/*
 * Wraps an @font-face declaration block and forwards name iteration and lookups to it unchanged;
 * the rule keeps no state of its own.
 */
package com.melvatro.css;

import java.util.Iterator;

/**
 * An @font-face rule. "src" is kept as parsed (url, local(), format() values); other values are
 * resolved.
 */
public class FontFaceRule {

  private final CssDeclarationBlock declarations;

  public FontFaceRule(CssDeclarationBlock declarations) {
    this.declarations = declarations;
  }

  public Iterator<String> propertyNames() {
    return declarations.propertyNames();
  }

  public Object getProperty(String name) {
    return declarations.getProperty(name);
  }
}

/*
 * Holds a parsed stylesheet as one ordered list of rule objects of mixed types. The parser appends
 * through add, and callers walk or prune the list through the iterator, whose removals change the
 * stylesheet itself.
 */
package com.melvatro.css;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A parsed stylesheet: its rules in source order (style rules, ImportRule, PageRule,
 * FontFaceRule). Rules of @media blocks for the parser's media are in line with the others.
 */
public class Stylesheet {

  private final List<Object> rules = new ArrayList<Object>();

  /** The rules; the iterator supports remove(). */
  public Iterator<Object> rules() {
    return rules.iterator();
  }

  void add(Object rule) {
    rules.add(rule);
  }

  /** Selectors with their declarations. */
  static final class StyleRule {
    /**
     * The selector list and declaration block are kept as passed, not copied.
     */
    final List<Selector> selectors;
    final CssDeclarationBlock declarations;

    StyleRule(List<Selector> selectors, CssDeclarationBlock declarations) {
      this.selectors = selectors;
      this.declarations = declarations;
    }
  }
}

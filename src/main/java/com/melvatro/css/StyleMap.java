/*
 * Indexes style rules by the rightmost compound of each selector and keeps a stack of open
 * elements that selectors are matched against while a document streams. addStylesheet fills the
 * index; for each element, applyRules pushes a node and gathers its matching rules,
 * addDeclarations and setProperty may then add to that node's cascade, and pop closes it and
 * records it as a sibling for later matches. The node's Cascade then merges hints, rule values and
 * style attributes into one declaration block. All per-element calls act on whichever node is on
 * top, so they belong between its applyRules and its pop.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The style rules of one origin (built-in or author) and the stack of open elements they are
 * matched against. applyRules pushes an element, pop closes it; the cascade of the element on
 * top orders its rules by specificity and order, with !important values above normal ones.
 */
public class StyleMap {

  /**
   * Maps "#id", ".class", a lower-case tag or "*" to the entries filed under it; each selector
   * sits in exactly one list.
   */
  private final Map<String, List<Entry>> index = new HashMap<String, List<Entry>>();
  /**
   * Keeps counting across every sheet added, so of two rules with equal specificity the one from
   * the later sheet sorts after.
   */
  private int ruleCount;
  /**
   * The document node, with a null tag, sits at the bottom of the stack and is never popped.
   */
  private Element top = new Element(null, null, null);

  /**
   * Adds the style rules of a stylesheet. A non-empty mediaTypes set names the only media the
   * sheet is for, none of which is rendered, so its rules are left out.
   */
  public void addStylesheet(Stylesheet sheet, Set mediaTypes) {
    if (mediaTypes != null && !mediaTypes.isEmpty()) {
      return;
    }
    Iterator it = sheet.rules();
    while (it.hasNext()) {
      Object r = it.next();
      if (r instanceof Stylesheet.StyleRule) {
        Stylesheet.StyleRule rule = (Stylesheet.StyleRule) r;
        for (Selector s : rule.selectors) {
          Entry e = new Entry(s, rule.declarations, ruleCount++);
          Selector.Compound c = s.subject();
          // Files under the most selective part of the subject: its id, else its first class, else
          // its tag, else "*"; "p.note.big" goes under ".note".
          String key = c.id != null ? "#" + c.id : !c.classes.isEmpty() ? "." + c.classes.get(0) : c.tag != null ? c.tag : "*";
          List<Entry> list = index.get(key);
          if (list == null) {
            index.put(key, list = new ArrayList<Entry>());
          }
          list.add(e);
        }
      }
    }
  }

  /** Adds the declarations of a style attribute to the element on top. */
  public void addDeclarations(CssDeclarationBlock declarations) {
    if (declarations != null) {
      top.cascade.inline.add(declarations);
    }
  }

  /** Sets a presentational value (from an HTML attribute) for the element on top. */
  public void setProperty(String name, Object value) {
    top.cascade.hints.put(name, value);
  }

  /**
   * Opens an element: it becomes the top of the stack and its matching rules form its cascade.
   * flags is reserved and passed as 0.
   */
  public void applyRules(String namespace, String tagName, AttributeSource attributes, int flags) {
    Element e = new Element(top, tagName, attributes);
    List<Entry> matched = new ArrayList<Entry>();
    // Looks up every key this element could have been filed under: "*", its tag, its id and each
    // of its classes.
    collect("*", e, matched);
    collect(e.tag, e, matched);
    String id = attributes.getAttribute("id");
    if (id != null) {
      collect("#" + id, e, matched);
    }
    String cls = attributes.getAttribute("class");
    if (cls != null && !cls.trim().isEmpty()) {
      for (String c : cls.trim().split("\\s+")) {
        collect("." + c, e, matched);
      }
    }
    // Sorts by specificity, then by order of addition, so merge applies the weakest rule first.
    Collections.sort(matched);
    e.cascade.rules = matched;
    top = e;
  }

  private void collect(String key, Element e, List<Entry> out) {
    List<Entry> list = index.get(key);
    if (list != null) {
      for (Entry en : list) {
        // Skips entries already gathered, as happens when the class attribute repeats a word.
        if (!out.contains(en) && en.selector.matches(e)) {
          out.add(en);
        }
      }
    }
  }

  /** Closes the element on top. A pop with no open element does nothing. */
  public void pop() {
    // The document node has no parent, so popping it does nothing.
    if (top.parent == null) {
      return;
    }
    Element e = top;
    top = e.parent;
    // The closed node keeps only what sibling matching reads, its tag, attributes and position;
    // its cascade and children are released, so getCascade on it returns null.
    e.children = null;
    e.cascade = null;
    // Appending to the parent's children gives the next opened sibling its pos and its
    // previousSibling link.
    top.children.add(e);
  }

  /** The element on top, or the document when no element is open. */
  public Element current() {
    return top;
  }

  /** Closes every open element. The rules stay. */
  public void clear() {
    // Starts a fresh document node, discarding open elements and closed siblings alike; the index
    // and ruleCount stay.
    top = new Element(null, null, null);
  }

  private static final class Entry implements Comparable<Entry> {
    final Selector selector;
    final CssDeclarationBlock declarations;
    final int order;

    Entry(Selector selector, CssDeclarationBlock declarations, int order) {
      this.selector = selector;
      this.declarations = declarations;
      this.order = order;
    }

    /**
     * Orders by packed specificity, then by addition order; order is unique within a map, so two
     * entries never tie.
     */
    public int compareTo(Entry o) {
      return selector.specificity != o.selector.specificity ? Integer.compare(selector.specificity, o.selector.specificity)
         : Integer.compare(order, o.order);
    }
  }

  /** An open (or closed, as a sibling) element on the stack. */
  public static final class Element {
    final Element parent;
    final String tag; // null for the document
    final AttributeSource attrs;
    final int pos; // index among the element children of parent
    List<Element> children = new ArrayList<Element>(); // closed children, dropped on close
    Cascade cascade = new Cascade(); // dropped on close

    Element(Element parent, String tag, AttributeSource attrs) {
      this.parent = parent;
      this.tag = tag == null ? null : tag.toLowerCase(Locale.ROOT);
      this.attrs = attrs;
      // pos equals the number of siblings already closed under the same parent, so a child opened
      // after two pops gets pos 2.
      this.pos = parent == null ? 0 : parent.children.size();
    }

    Element previousSibling() {
      // Returns the closed sibling at pos - 1, or null for a first child, for the document node,
      // or when the parent's children list was dropped or holds fewer than pos entries.
      return parent == null || pos == 0 || parent.children == null || parent.children.size() < pos ? null : parent.children.get(pos - 1);
    }

    public Cascade getCascade() {
      return cascade;
    }
  }

  /** The rules matching one element, its attribute values and its style attributes. */
  public static final class Cascade {
    List<Entry> rules = Collections.emptyList();
    final Map<String, Object> hints = new LinkedHashMap<String, Object>();
    final List<CssDeclarationBlock> inline = new ArrayList<CssDeclarationBlock>();

    /**
     * The winning values of the element itself: attribute values (as given), then rule values by
     * specificity and order, then style attributes; !important rule values, then !important style
     * attribute values above all. Rule values come as CascadedValue.
     */
    public CssDeclarationBlock merge() {
      CssDeclarationBlock out = new CssDeclarationBlock();
      // Hints go in first and as given, so a rule or style attribute value for the same name is
      // copied after them.
      for (Map.Entry<String, Object> h : hints.entrySet()) {
        out.setProperty(h.getKey(), h.getValue());
      }
      // Pass 0 copies values that are not WrappedCssValue from rules and then inline blocks; pass
      // 1 repeats with only WrappedCssValue values, so that layer is copied last.
      for (int pass = 0; pass < 2; pass++) {
        for (Entry e : rules) {
          // Rules aimed at a pseudo-element are left for mergeFor.
          if (e.selector.pseudoElement == null) {
            copy(e.declarations, out, pass == 1);
          }
        }
        for (CssDeclarationBlock b : inline) {
          copy(b, out, pass == 1);
        }
      }
      return out;
    }

    /** The winning values of the element's pseudo-element (before, after...). */
    public CssDeclarationBlock mergeFor(String pseudoElement) {
      CssDeclarationBlock out = new CssDeclarationBlock();
      for (int pass = 0; pass < 2; pass++) {
        for (Entry e : rules) {
          // Takes only rules whose pseudo-element name equals the argument; a null argument yields
          // an empty block.
          if (pseudoElement != null && pseudoElement.equals(e.selector.pseudoElement)) {
            copy(e.declarations, out, pass == 1);
          }
        }
      }
      return out;
    }

    private static void copy(CssDeclarationBlock from, CssDeclarationBlock to, boolean important) {
      Iterator<String> it = from.propertyNames();
      while (it.hasNext()) {
        String name = it.next();
        Object v = from.getProperty(name);
        // Keeps a value only when its being a WrappedCssValue equals the pass flag, so each value
        // is copied in exactly one pass, always wrapped in a CascadedValue.
        if ((v instanceof WrappedCssValue) == important) {
          to.setProperty(name, new CascadedValue(v));
        }
      }
    }
  }
}

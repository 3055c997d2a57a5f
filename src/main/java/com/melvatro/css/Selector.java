/*
 * Parses CSS selector lists into chains of compound selectors and tests them against the element
 * stack kept by StyleMap. parseList drives the nested Reader, which walks the text once, builds a
 * Compound for each step, records the combinator between steps and counts id, class and type
 * weights into one packed specificity. Matching starts at the rightmost compound and follows
 * parent and previous-sibling links leftward, trying every candidate for descendant and
 * general-sibling steps. Only open ancestors and already closed earlier siblings can be seen, so
 * pseudo-classes that need later siblings are accepted but never match.
 */
package com.melvatro.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One complex selector of a style rule, matched right to left against the element stack of a
 * StyleMap. Dynamic states (:hover, :visited, :focus...) never match in a paginated document.
 */
final class Selector {

  /**
   * Always holds at least one compound, and combinators always has exactly one entry fewer.
   */
  final Compound[] parts; // left to right
  final char[] combinators; // combinators[i] joins parts[i] and parts[i + 1]: ' ', '>', '+', '~'
  final String pseudoElement;
  /**
   * Packs id, class and type counts, each capped at 99, as ids*10000 + classes*100 + types: "#a .b
   * p" counts 1, 1, 1 and gives 10101.
   */
  final int specificity;

  private Selector(Compound[] parts, char[] combinators, String pseudoElement, int specificity) {
    this.parts = parts;
    this.combinators = combinators;
    this.pseudoElement = pseudoElement;
    this.specificity = specificity;
  }

  /** The compound the rule index files this selector under: its rightmost one. */
  Compound subject() {
    return parts[parts.length - 1];
  }

  boolean matches(StyleMap.Element e) {
    return matchFrom(parts.length - 1, e);
  }

  /**
   * Checks parts[i] against e, then moves left along its combinator; reaching the document node,
   * whose tag is null, or running off the stack makes the match fail.
   */
  private boolean matchFrom(int i, StyleMap.Element e) {
    if (e == null || e.tag == null || !parts[i].matches(e)) {
      return false;
    }
    if (i == 0) {
      return true;
    }
    switch (combinators[i - 1]) {
    case '>':
      return matchFrom(i - 1, e.parent);
    case '+':
      return matchFrom(i - 1, e.previousSibling());
    case '~':
      // Tries every earlier closed sibling, since the nearest may fail where a farther one
      // matches.
      for (StyleMap.Element s = e.previousSibling(); s != null; s = s.previousSibling()) {
        if (matchFrom(i - 1, s)) {
          return true;
        }
      }
      return false;
    // Descendant combinator: walks all ancestors, not only the parent, so a chain can still match
    // when the nearest candidate fails further left.
    default:
      for (StyleMap.Element a = e.parent; a != null; a = a.parent) {
        if (matchFrom(i - 1, a)) {
          return true;
        }
      }
      return false;
    }
  }

  /** A compound selector: type, #id, .classes, [attributes] and pseudo-classes. */
  static final class Compound {
    String tag; // lower case, null for any
    String id;
    final List<String> classes = new ArrayList<String>();
    final List<String[]> attrs = new ArrayList<String[]>(); // {name, operator or null, value, "i" or null}
    final List<Object[]> pseudos = new ArrayList<Object[]>(); // {name, argument}

    boolean matches(StyleMap.Element e) {
      // The type test ignores case; the id and class tests below are case-sensitive.
      if (tag != null && !tag.equalsIgnoreCase(e.tag)) {
        return false;
      }
      if (id != null && !id.equals(e.attrs.getAttribute("id"))) {
        return false;
      }
      if (!classes.isEmpty()) {
        // An element without a class attribute fails any class requirement; otherwise every listed
        // class must appear as a whitespace-separated word.
        String cls = e.attrs.getAttribute("class");
        if (cls == null) {
          return false;
        }
        for (String c : classes) {
          if (!containsWord(cls, c)) {
            return false;
          }
        }
      }
      for (String[] a : attrs) {
        // A missing attribute arrives as null and fails every attribute test, even a bare presence
        // test.
        if (!matchAttribute(a, e.attrs.getAttribute(a[0]))) {
          return false;
        }
      }
      for (Object[] p : pseudos) {
        if (!matchPseudo((String) p[0], p[1], e)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Splits on whitespace runs after trimming, so "a  b " holds the words a and b; each word must
   * equal the wanted one exactly.
   */
  private static boolean containsWord(String list, String word) {
    for (String w : list.trim().split("\\s+")) {
      if (w.equals(word)) {
        return true;
      }
    }
    return false;
  }

  private static boolean matchAttribute(String[] a, String value) {
    if (value == null) {
      return false;
    }
    String op = a[1];
    // A bare [name] test only needs the attribute to exist.
    if (op == null) {
      return true;
    }
    String want = a[2];
    // The i flag lowers both sides with the root locale before any comparison.
    if (a[3] != null) {
      value = value.toLowerCase(Locale.ROOT);
      want = want.toLowerCase(Locale.ROOT);
    }
    switch (op.charAt(0)) {
    case '=':
      return value.equals(want);
    case '~':
      return containsWord(value, want);
    case '|':
      // Matches the value itself or a hyphen-led prefix: lang|=en matches "en" and "en-US" but not
      // "english".
      return value.equals(want) || value.startsWith(want + "-");
    case '^':
      // For ^=, $= and *= an empty wanted string never matches.
      return !want.isEmpty() && value.startsWith(want);
    case '$':
      return !want.isEmpty() && value.endsWith(want);
    default: // '*'
      return !want.isEmpty() && value.contains(want);
    }
  }

  private static boolean matchPseudo(String name, Object arg, StyleMap.Element e) {
    if (name.equals("first-child")) {
      // pos counts earlier siblings, so only the first element child has pos 0.
      return e.pos == 0;
    } else if (name.equals("nth-child")) {
      int[] ab = (int[]) arg;
      // Looks for a whole n >= 0 with pos + 1 = a*n + b: for 2n+1 at pos 2, n = 3 - 1 = 2, 2 / 2 =
      // 1 is not negative and 2 % 2 is 0, so the third child matches; with a = 0 only pos + 1 == b
      // matches.
      int n = e.pos + 1 - ab[1];
      return ab[0] == 0 ? n == 0 : n / ab[0] >= 0 && n % ab[0] == 0;
    } else if (name.equals("first-of-type")) {
      // Only closed earlier siblings are compared, ignoring case; any one with the same tag makes
      // this false.
      for (StyleMap.Element s = e.previousSibling(); s != null; s = s.previousSibling()) {
        if (s.tag.equalsIgnoreCase(e.tag)) {
          return false;
        }
      }
      return true;
    } else if (name.equals("link") || name.equals("any-link")) {
      return ("a".equalsIgnoreCase(e.tag) || "area".equalsIgnoreCase(e.tag)) && e.attrs.getAttribute("href") != null;
    } else if (name.equals("root")) {
      // The root is the element whose parent is the document node, the stack entry with a null
      // tag.
      return e.parent != null && e.parent.tag == null;
    } else if (name.equals("checked")) {
      // Presence of either attribute counts, whatever its value.
      return e.attrs.getAttribute("checked") != null || e.attrs.getAttribute("selected") != null;
    } else if (name.equals("disabled")) {
      return e.attrs.getAttribute("disabled") != null;
    } else if (name.equals("not")) {
      // The argument is the single Compound parsed by pseudoClass, and its result is negated.
      return !((Compound) arg).matches(e);
    }
    return false; // dynamic states and what cannot be known while streaming (:last-child...)
  }

  /**
   * Names the parser accepts; those without a branch in matchPseudo parse without error but always
   * fail to match. The spaces at both ends make a lookup of " name " hit whole names only.
   */
  private static final String KNOWN_PSEUDOS = " first-child nth-child first-of-type link any-link root checked disabled not"
     + " last-child only-child last-of-type only-of-type empty hover active focus focus-within visited target ";
  /**
   * Pseudo-elements that may be written with one colon; like any :: name they end the compound.
   */
  private static final String LEGACY_ELEMENTS = " before after first-line first-letter ";

  /**
   * Parses a selector list. Throws IllegalArgumentException with the reason when any selector of
   * the list is invalid, since then the whole rule is dropped.
   */
  static List<Selector> parseList(String text) {
    List<Selector> out = new ArrayList<Selector>();
    Reader r = new Reader(text);
    while (true) {
      // Each selector stops at a comma or the end of the text, so the comma is consumed below; a
      // trailing comma leaves nothing for the next selector, which then throws.
      out.add(r.selector());
      r.skipSpace();
      if (r.eof()) {
        return out;
      }
      r.expect(',');
    }
  }

  private static final class Reader {
    final String s;
    /**
     * Read position in s; every helper advances it past what it consumed.
     */
    int p;

    Reader(String s) {
      this.s = s;
    }

    boolean eof() {
      return p >= s.length();
    }

    char peek() {
      // Returns char 0 at the end, which equals none of the characters the parser tests for, so
      // those tests fail without a separate end check.
      return p < s.length() ? s.charAt(p) : 0;
    }

    /**
     * Reports whether any whitespace was skipped, which selector() uses to detect a descendant
     * combinator.
     */
    boolean skipSpace() {
      int start = p;
      while (!eof() && Character.isWhitespace(peek())) {
        p++;
      }
      return p > start;
    }

    void expect(char c) {
      if (peek() != c) {
        throw new IllegalArgumentException(eof() ? "unexpected end of selector" : "unexpected '" + peek() + "' in selector");
      }
      p++;
    }

    String ident() {
      StringBuilder sb = new StringBuilder();
      while (!eof()) {
        char c = peek();
        // A backslash takes the next character as is, so a\:b reads as the name a:b; a backslash
        // as the last character ends the name.
        if (c == '\\' && p + 1 < s.length()) {
          sb.append(s.charAt(p + 1));
          p += 2;
        } else if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c > 127) {
          sb.append(c);
          p++;
        } else {
          break;
        }
      }
      // An empty name is always an error, reported by the character that stopped it.
      if (sb.length() == 0) {
        throw new IllegalArgumentException(eof() ? "name expected in selector" : "unexpected '" + peek() + "' in selector");
      }
      return sb.toString();
    }

    Selector selector() {
      List<Compound> parts = new ArrayList<Compound>();
      StringBuilder combs = new StringBuilder();
      // spec sums id, class and type counts over all compounds; pseudoElement is a one-slot holder
      // so compound() can hand a pseudo-element name back.
      int[] spec = new int[3];
      String[] pseudoElement = new String[1];
      skipSpace();
      parts.add(compound(spec, pseudoElement));
      while (true) {
        // Whitespace alone becomes a descendant combinator, while whitespace around '>', '+' or
        // '~' is absorbed by that combinator, so "a > b" and "a>b" read the same.
        boolean space = skipSpace();
        char c = peek();
        if (eof() || c == ',') {
          break;
        }
        // Getting here after a pseudo-element means another compound follows it, which rejects the
        // selector.
        if (pseudoElement[0] != null) {
          throw new IllegalArgumentException("a pseudo-element must come last");
        }
        if (c == '>' || c == '+' || c == '~') {
          p++;
          skipSpace();
          combs.append(c);
        } else if (space) {
          combs.append(' ');
        } else {
          throw new IllegalArgumentException("unexpected '" + c + "' in selector");
        }
        parts.add(compound(spec, pseudoElement));
      }
      return new Selector(parts.toArray(new Compound[0]), combs.toString().toCharArray(), pseudoElement[0],
         Math.min(spec[0], 99) * 10000 + Math.min(spec[1], 99) * 100 + Math.min(spec[2], 99));
    }

    Compound compound(int[] spec, String[] pseudoElement) {
      Compound c = new Compound();
      int start = p;
      // '*' sets no tag and adds no type weight.
      if (peek() == '*') {
        p++;
      } else if (!eof() && "#.[:".indexOf(peek()) < 0) {
        c.tag = ident().toLowerCase(Locale.ROOT);
        // For "ns|tag" only the part after the bar is kept; "ns|*" leaves the tag null and so
        // matches any element.
        if (peek() == '|') { // namespace prefix: ignored
          p++;
          c.tag = peek() == '*' ? null : ident().toLowerCase(Locale.ROOT);
          if (c.tag == null) {
            p++;
          }
        }
        spec[2] += c.tag == null ? 0 : 1;
      }
      while (!eof()) {
        char ch = peek();
        if (ch == '#') {
          p++;
          c.id = ident();
          spec[0]++;
        } else if (ch == '.') {
          p++;
          c.classes.add(ident());
          spec[1]++;
        } else if (ch == '[') {
          p++;
          c.attrs.add(attribute());
          spec[1]++;
        } else if (ch == ':') {
          p++;
          // A double colon always marks a pseudo-element; a single colon does so only for the
          // legacy names.
          boolean element = peek() == ':';
          if (element) {
            p++;
          }
          String name = ident().toLowerCase(Locale.ROOT);
          if (element || LEGACY_ELEMENTS.contains(" " + name + " ")) {
            pseudoElement[0] = name;
            spec[2]++;
            // Ends the compound at the pseudo-element; selector() then accepts only a comma or the
            // end.
            break;
          }
          c.pseudos.add(pseudoClass(name, spec));
        } else {
          break;
        }
      }
      // A compound must consume at least one character, so an empty selector or one starting with
      // an unexpected character is rejected here.
      if (p == start) {
        throw new IllegalArgumentException(eof() ? "selector expected" : "unexpected '" + peek() + "' in selector");
      }
      return c;
    }

    String[] attribute() {
      skipSpace();
      String name = ident().toLowerCase(Locale.ROOT);
      skipSpace();
      String op = null, value = null, flag = null;
      if (peek() != ']') {
        int opStart = p;
        if ("~|^$*".indexOf(peek()) >= 0) {
          p++;
        }
        expect('=');
        // op keeps the operator together with its '=', such as "=" or "^=", and matchAttribute
        // switches on its first character.
        op = s.substring(opStart, p);
        skipSpace();
        char q = peek();
        if (q == '"' || q == '\'') {
          // A quoted value runs to the next quote of the same kind; nothing inside it is
          // unescaped.
          int end = s.indexOf(q, p + 1);
          if (end < 0) {
            throw new IllegalArgumentException("unterminated string in selector");
          }
          value = s.substring(p + 1, end);
          p = end + 1;
        } else {
          value = ident();
        }
        skipSpace();
        if (peek() == 'i' || peek() == 'I') {
          p++;
          flag = "i";
          skipSpace();
        }
      }
      expect(']');
      return new String[] { name, op, value, flag };
    }

    Object[] pseudoClass(String name, int[] spec) {
      // An unknown name throws, which drops the whole rule.
      if (!KNOWN_PSEUDOS.contains(" " + name + " ")) {
        throw new IllegalArgumentException("unsupported pseudo-class :" + name);
      }
      Object arg = null;
      if (name.equals("nth-child") || name.equals("not")) {
        expect('(');
        skipSpace();
        if (name.equals("not")) {
          // :not adds the weights of its argument compound and nothing for itself; the fresh
          // one-slot array discards any pseudo-element parsed inside.
          int[] inner = new int[3];
          arg = compound(inner, new String[1]);
          spec[0] += inner[0];
          spec[1] += inner[1];
          spec[2] += inner[2];
        } else {
          // The nth argument runs to the first ')', loses all whitespace and is lowered, so " 2N +
          // 1 " becomes "2n+1".
          int end = s.indexOf(')', p);
          if (end < 0) {
            throw new IllegalArgumentException("')' expected in selector");
          }
          arg = nth(s.substring(p, end).replaceAll("\\s+", "").toLowerCase(Locale.ROOT));
          // Leaves p on the ')' so the shared expect below consumes it.
          p = end;
          spec[1]++;
        }
        skipSpace();
        expect(')');
      } else {
        // Every other pseudo-class adds one class-level weight.
        spec[1]++;
      }
      return new Object[] { name, arg };
    }

    /** {a, b} of an+b */
    int[] nth(String t) {
      try {
        if (t.equals("odd")) {
          return new int[] { 2, 1 };
        } else if (t.equals("even")) {
          return new int[] { 2, 0 };
        }
        // Without n the value is b alone: "3" gives {0, 3}, which matches only the third child.
        int n = t.indexOf('n');
        if (n < 0) {
          return new int[] { 0, Integer.parseInt(t) };
        }
        String a = t.substring(0, n);
        String b = t.substring(n + 1);
        // Splits at n: "-n+3" gives a = -1 from "-" and b = 3 from "+3"; an empty side defaults to
        // 1 for a and 0 for b.
        return new int[] { a.isEmpty() || a.equals("+") ? 1 : a.equals("-") ? -1 : Integer.parseInt(a),
           b.isEmpty() ? 0 : Integer.parseInt(b.startsWith("+") ? b.substring(1) : b) };
      } catch (NumberFormatException e) {
        // A number that fails to parse becomes the same IllegalArgumentException as other selector
        // errors, so the rule is dropped.
        throw new IllegalArgumentException("bad :nth-child argument '" + t + "'");
      }
    }
  }
}

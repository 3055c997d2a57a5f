package com.melvatro.css;

import com.melvatro.css.util.ValueResolver;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses stylesheets, declaration lists and single values. Whatever cannot be parsed is skipped
 * (the declaration, the rule, or the at-rule), reported as a CssParseError, and parsing goes on
 * with what follows. Declaration values go through the value handler as they are read.
 */
public class CssParser {

  private static final int STYLE = 0, PAGE = 1, FONT_FACE = 2;

  private final boolean screen;
  private final boolean print;
  private ValueResolver handler;
  private URL baseUrl;
  private final List<CssParseError> errors = new ArrayList<CssParseError>();

  /**
   * @param screen rules for the screen medium apply
   * @param print rules for the print medium apply
   */
  public CssParser(boolean screen, boolean print) {
    this.screen = screen;
    this.print = print;
  }

  public void setValueHandler(ValueResolver handler) {
    this.handler = handler;
  }

  /** The base URL that url() values of the next parses carry. */
  public void setBaseUrl(URL baseUrl) {
    this.baseUrl = baseUrl;
  }

  /** The errors of the last parse. */
  public Iterator<CssParseError> getErrors() {
    return new ArrayList<CssParseError>(errors).iterator();
  }

  public void clearErrors() {
    errors.clear();
  }

  public Stylesheet parseStylesheet(Reader reader) throws IOException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    int n;
    while ((n = reader.read(buf)) > 0) {
      sb.append(buf, 0, n);
    }
    errors.clear();
    Stylesheet sheet = new Stylesheet();
    new Run(sb.toString()).rules(sheet, false);
    return sheet;
  }

  /** Parses the content of a style attribute. */
  public CssDeclarationBlock parseDeclarations(String text) {
    errors.clear();
    return new Run(text).declarations(false, STYLE);
  }

  /** Parses one value; null when the text is empty or not a value. */
  public CssValue parseValue(String text) {
    errors.clear();
    Run r = new Run(text);
    try {
      CssValue v = r.value(0, text.length());
      return v instanceof CssValueList && ((CssValueList) v).size() == 0 ? null : v;
    } catch (IllegalArgumentException e) {
      errors.add(new CssParseError(e.getMessage(), r.p));
      return null;
    }
  }

  /** Whether a media list (media queries separated by commas) applies; features are not tested. */
  boolean mediaMatches(String list) {
    if (list.trim().isEmpty()) {
      return true;
    }
    for (String q : list.toLowerCase(Locale.ROOT).split(",")) {
      q = q.trim();
      boolean not = q.startsWith("not ");
      if (not) {
        q = q.substring(4).trim();
      } else if (q.startsWith("only ")) {
        q = q.substring(5).trim();
      }
      String type = q.startsWith("(") ? "all" : q.split("[\\s(]", 2)[0];
      boolean match = type.equals("all") || type.equals("pdf") || screen && type.equals("screen") || print && type.equals("print");
      if (match != not) {
        return true;
      }
    }
    return false;
  }

  private static final class Marker {
    static final Marker SLASH = new Marker();
  }

  /** One parse over one text. */
  private final class Run {
    final String s;
    int p;

    Run(String s) {
      this.s = s;
    }

    void error(String message, int at) {
      errors.add(new CssParseError(message, at));
    }

    boolean eof() {
      return p >= s.length();
    }

    char peek() {
      return p < s.length() ? s.charAt(p) : 0;
    }

    void skipSpace() {
      while (!eof()) {
        if (Character.isWhitespace(peek())) {
          p++;
        } else if (s.startsWith("/*", p)) {
          int end = s.indexOf("*/", p + 2);
          p = end < 0 ? s.length() : end + 2;
        } else {
          return;
        }
      }
    }

    /**
     * Reads up to (not over) the first of the stop characters outside strings and brackets.
     * Comments are dropped.
     */
    String readUntil(String stops) {
      StringBuilder sb = new StringBuilder();
      int depth = 0;
      while (!eof()) {
        char c = peek();
        if (depth == 0 && stops.indexOf(c) >= 0) {
          break;
        }
        if (c == '"' || c == '\'') {
          int start = p;
          skipString();
          sb.append(s, start, p);
          continue;
        }
        if (c == '/' && s.startsWith("/*", p)) {
          int end = s.indexOf("*/", p + 2);
          p = end < 0 ? s.length() : end + 2;
          sb.append(' ');
          continue;
        }
        if (c == '\\' && p + 1 < s.length()) {
          sb.append(c).append(s.charAt(p + 1));
          p += 2;
          continue;
        }
        if (c == '(' || c == '[' || c == '{') {
          depth++;
        } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
          depth--;
        }
        sb.append(c);
        p++;
      }
      return sb.toString();
    }

    void skipString() {
      char q = s.charAt(p++);
      while (!eof()) {
        char c = s.charAt(p++);
        if (c == '\\' && !eof()) {
          p++;
        } else if (c == q || c == '\n') {
          return;
        }
      }
    }

    /** Skips a {...} block whose '{' is at p. */
    void skipBlock() {
      p++;
      readUntil("}");
      if (!eof()) {
        p++;
      }
    }

    // ---- stylesheet level

    void rules(Stylesheet out, boolean nested) {
      while (true) {
        skipSpace();
        if (s.startsWith("<!--", p) || s.startsWith("-->", p)) {
          p += s.charAt(p) == '<' ? 4 : 3;
          continue;
        }
        if (eof()) {
          if (nested) {
            error("unexpected end of stylesheet, '}' expected", p);
          }
          return;
        }
        char c = peek();
        if (c == '}') {
          if (nested) {
            p++;
            return;
          }
          error("unexpected '}'", p++);
        } else if (c == '@') {
          atRule(out);
        } else {
          styleRule(out);
        }
      }
    }

    void styleRule(Stylesheet out) {
      int start = p;
      String prelude = readUntil("{;}");
      if (peek() != '{') {
        error("'{' expected after selector '" + prelude.trim() + "'", start);
        if (peek() == ';') {
          p++;
        }
        return;
      }
      List<Selector> selectors;
      try {
        selectors = Selector.parseList(prelude.trim());
      } catch (IllegalArgumentException e) {
        error(e.getMessage() + ", rule '" + prelude.trim() + "' skipped", start);
        skipBlock();
        return;
      }
      p++;
      out.add(new Stylesheet.StyleRule(selectors, declarations(true, STYLE)));
    }

    void atRule(Stylesheet out) {
      int start = p++;
      String name = ident().toLowerCase(Locale.ROOT);
      if (name.equals("import")) {
        String prelude = readUntil(";{}").trim();
        if (peek() == ';') {
          p++;
        } else if (peek() == '{') {
          skipBlock();
        }
        Run r = new Run(prelude);
        CssValue v = null;
        try {
          v = r.term(false);
        } catch (IllegalArgumentException e) {
          // reported below
        }
        String url = v instanceof CssUrl ? ((CssUrl) v).getUrl() : v instanceof CssText ? ((CssText) v).getText() : null;
        if (url == null) {
          error("url expected after @import", start);
          return;
        }
        String media = prelude.substring(r.p).trim();
        out.add(new ImportRule(url, media.isEmpty() ? "all" : mediaMatches(media) ? media : null));
      } else if (name.equals("media")) {
        String media = readUntil("{;}");
        if (peek() != '{') {
          error("'{' expected after @media", start);
          if (peek() == ';') {
            p++;
          }
        } else if (mediaMatches(media)) {
          p++;
          rules(out, true);
        } else {
          skipBlock();
        }
      } else if (name.equals("page") || name.equals("font-face")) {
        String prelude = readUntil("{;}").trim();
        if (peek() != '{') {
          error("'{' expected after @" + name, start);
          if (peek() == ';') {
            p++;
          }
          return;
        }
        p++;
        if (name.equals("page")) {
          int colon = prelude.lastIndexOf(':');
          String selector = colon >= 0 ? prelude.substring(colon + 1).trim() : prelude;
          out.add(new PageRule(selector.isEmpty() ? null : selector.toLowerCase(Locale.ROOT), declarations(true, PAGE)));
        } else {
          out.add(new FontFaceRule(declarations(true, FONT_FACE)));
        }
      } else {
        if (!name.equals("charset") && !name.equals("namespace")) {
          error("unsupported at-rule @" + name + " skipped", start);
        }
        readUntil(";{}");
        if (peek() == '{') {
          skipBlock();
        } else if (peek() == ';') {
          p++;
        }
      }
    }

    // ---- declarations

    /**
     * Reads declarations up to the end of the text, or up to and over the closing '}' when
     * inBlock.
     */
    CssDeclarationBlock declarations(boolean inBlock, int mode) {
      CssDeclarationBlock block = new CssDeclarationBlock();
      while (true) {
        skipSpace();
        if (eof()) {
          if (inBlock) {
            error("unexpected end of stylesheet, '}' expected", p);
          }
          return block;
        }
        char c = peek();
        if (c == '}') {
          p++;
          if (inBlock) {
            return block;
          }
          error("unexpected '}'", p - 1);
          continue;
        }
        if (c == ';') {
          p++;
          continue;
        }
        int start = p;
        if (c == '@') { // margin boxes of @page and such
          readUntil(";{}");
          if (peek() == '{') {
            skipBlock();
          }
          continue;
        }
        String name = ident();
        skipSpace();
        if (name.isEmpty() || peek() != ':') {
          error(name.isEmpty() ? "property name expected" : "':' expected after '" + name + "'", start);
          readUntil(";}");
          continue;
        }
        p++;
        int valueStart = p;
        String text = readUntil(";}");
        boolean important = false;
        int bang = text.lastIndexOf('!');
        if (bang >= 0 && text.substring(bang + 1).trim().equalsIgnoreCase("important")) {
          important = true;
          text = text.substring(0, bang);
        }
        CssValue value;
        Run r = new Run(text);
        try {
          value = r.value(0, text.length());
        } catch (IllegalArgumentException e) {
          error(e.getMessage() + " in the value of '" + name + "'", valueStart + r.p);
          continue;
        }
        store(block, name.startsWith("--") ? name : name.toLowerCase(Locale.ROOT), value, important, mode);
      }
    }

    void store(CssDeclarationBlock block, String name, CssValue value, boolean important, int mode) {
      Object v;
      boolean raw = mode == PAGE && name.equals("size") || mode == FONT_FACE && name.equals("src");
      if (handler == null || raw) {
        v = important ? new WrappedCssValue(value) : value;
      } else if (important) {
        v = handler.resolveWrapped(name, new WrappedCssValue(value));
      } else {
        v = handler.resolveValue(name, value);
      }
      if (v instanceof Map) {
        for (Object o : ((Map) v).entrySet()) {
          Map.Entry e = (Map.Entry) o;
          if (e.getValue() != null) {
            block.setProperty((String) e.getKey(), e.getValue());
          }
        }
      } else if (v != null) {
        block.setProperty(name, v);
      }
    }

    // ---- values

    String ident() {
      StringBuilder sb = new StringBuilder();
      while (!eof()) {
        char c = peek();
        if (c == '\\' && p + 1 < s.length()) {
          p++;
          sb.append(escape());
        } else if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c > 127) {
          sb.append(c);
          p++;
        } else {
          break;
        }
      }
      return sb.toString();
    }

    /** An escape after its backslash: up to 6 hex digits and one space, or the character. */
    String escape() {
      int start = p;
      while (p < s.length() && p - start < 6 && Character.digit(s.charAt(p), 16) >= 0) {
        p++;
      }
      if (p == start) {
        return String.valueOf(s.charAt(p++));
      }
      int cp = Integer.parseInt(s.substring(start, p), 16);
      if (p < s.length() && Character.isWhitespace(s.charAt(p))) {
        p++;
      }
      return cp == 0 || cp > Character.MAX_CODE_POINT ? "\ufffd" : new String(Character.toChars(cp));
    }

    /**
     * A whole value: terms separated by spaces, '/' and ','. a/b is a '/' list. Without commas
     * several terms form a ' ' list. With commas the value is one ',' list of all terms, where
     * the words closing an item are joined into one name ("Times New Roman, serif").
     */
    CssValue value(int from, int to) {
      p = from;
      List<List<Object>> groups = new ArrayList<List<Object>>();
      List<Object> group = new ArrayList<Object>();
      groups.add(group);
      while (true) {
        skipSpace();
        if (p >= to) {
          break;
        }
        char c = peek();
        if (c == ',') {
          p++;
          groups.add(group = new ArrayList<Object>());
        } else if (c == '/') {
          p++;
          group.add(Marker.SLASH);
        } else {
          group.add(term(false));
        }
      }
      if (groups.size() == 1) {
        List<CssValue> items = fold(group);
        return items.size() == 1 ? items.get(0) : new CssValueList(' ', items.toArray(new CssValue[0]));
      }
      List<CssValue> all = new ArrayList<CssValue>();
      for (List<Object> g : groups) {
        List<CssValue> items = fold(g);
        if (items.isEmpty()) {
          throw new IllegalArgumentException("empty item in a comma list");
        }
        int words = 0;
        while (words < items.size() && items.get(items.size() - 1 - words) instanceof CssDisplay) {
          words++;
        }
        if (words > 1) {
          StringBuilder name = new StringBuilder();
          for (int i = items.size() - words; i < items.size(); i++) {
            name.append(name.length() > 0 ? " " : "").append(items.get(i));
          }
          items = new ArrayList<CssValue>(items.subList(0, items.size() - words));
          items.add(new CssText(name.toString()));
        }
        all.addAll(items);
      }
      return new CssValueList(',', all.toArray(new CssValue[0]));
    }

    /** Joins a / b into '/' lists. */
    List<CssValue> fold(List<Object> items) {
      List<CssValue> out = new ArrayList<CssValue>();
      for (int i = 0; i < items.size(); i++) {
        Object o = items.get(i);
        if (o == Marker.SLASH) {
          if (out.isEmpty() || i + 1 >= items.size() || items.get(i + 1) == Marker.SLASH) {
            throw new IllegalArgumentException("misplaced '/'");
          }
          CssValue left = out.remove(out.size() - 1);
          CssValue right = (CssValue) items.get(++i);
          if (left instanceof CssValueList && ((CssValueList) left).getSeparator() == '/') {
            CssValue[] l = ((CssValueList) left).values;
            CssValue[] v = java.util.Arrays.copyOf(l, l.length + 1);
            v[l.length] = right;
            out.add(new CssValueList('/', v));
          } else {
            out.add(new CssValueList('/', new CssValue[] { left, right }));
          }
        } else {
          out.add((CssValue) o);
        }
      }
      return out;
    }

    /** One term; in calc, + - * / ( ) are operator keywords. */
    CssValue term(boolean calc) {
      char c = peek();
      char next = p + 1 < s.length() ? s.charAt(p + 1) : 0;
      if (c == '"' || c == '\'') {
        return new CssText(string());
      }
      if (c == '#') {
        p++;
        String h = ident();
        if (h.isEmpty()) {
          throw new IllegalArgumentException("unexpected '#'");
        }
        if (h.matches("[0-9a-fA-F]{3,4}")) {
          int r = Character.digit(h.charAt(0), 16), g = Character.digit(h.charAt(1), 16), b = Character.digit(h.charAt(2), 16);
          return new CssColor(r * 0x110000 + g * 0x1100 + b * 0x11);
        } else if (h.matches("[0-9a-fA-F]{6}([0-9a-fA-F]{2})?")) {
          return new CssColor(Integer.parseInt(h.substring(0, 6), 16));
        }
        return new CssText("#" + h);
      }
      if (calc && (c == '*' || c == '/' || c == '(' || c == ')' || (c == '+' || c == '-') && (next == 0 || Character.isWhitespace(next)))) {
        p++;
        return CssDisplay.fromString(String.valueOf(c));
      }
      if (Character.isDigit(c) || c == '.' && Character.isDigit(next)
         || (c == '+' || c == '-') && (Character.isDigit(next) || next == '.' && p + 2 < s.length() && Character.isDigit(s.charAt(p + 2)))) {
        return number();
      }
      if ((c == 'u' || c == 'U') && next == '+') { // unicode-range
        int start = p;
        p += 2;
        while (!eof() && (Character.digit(peek(), 16) >= 0 || peek() == '?' || peek() == '-')) {
          p++;
        }
        return new CssText(s.substring(start, p).toUpperCase(Locale.ROOT));
      }
      if (Character.isLetter(c) || c == '-' || c == '_' || c == '\\' || c > 127) {
        String id = ident();
        if (id.isEmpty()) {
          throw new IllegalArgumentException("unexpected '" + c + "'");
        }
        if (peek() != '(') {
          return CssDisplay.fromString(id);
        }
        p++;
        String fn = id.toLowerCase(Locale.ROOT);
        if (fn.equals("url")) {
          skipSpace();
          String url;
          if (peek() == '"' || peek() == '\'') {
            url = string();
            skipSpace();
          } else {
            int start = p;
            while (!eof() && peek() != ')') {
              p++;
            }
            url = s.substring(start, p).trim();
          }
          expect(')');
          return new CssUrl(url, baseUrl);
        }
        if (fn.equals("expression")) {
          int start = p - 1;
          p--;
          readUntil(";}");
          return new CssExpression(id + s.substring(start, p));
        }
        return new CssFunction(fn, args(calc || fn.equals("calc")));
      }
      throw new IllegalArgumentException("unexpected '" + c + "'");
    }

    /** The arguments up to and over ')'; commas are dropped. */
    CssValue[] args(boolean calc) {
      List<CssValue> out = new ArrayList<CssValue>();
      while (true) {
        skipSpace();
        if (eof()) {
          throw new IllegalArgumentException("')' expected");
        }
        char c = peek();
        if (c == ')') {
          p++;
          return out.toArray(new CssValue[0]);
        }
        if (c == ',') {
          p++;
        } else if (calc && c == '(') {
          p++;
          out.add(CssDisplay.fromString("("));
          for (CssValue v : args(true)) {
            out.add(v);
          }
          out.add(CssDisplay.fromString(")"));
        } else if (!calc && c == '/') {
          p++;
          out.add(CssDisplay.fromString("/"));
        } else {
          CssValue v = term(calc);
          if (calc && v instanceof CssFunction && ((CssFunction) v).name.equals("calc")) {
            out.add(CssDisplay.fromString("("));
            for (CssValue a : ((CssFunction) v).args) {
              out.add(a);
            }
            out.add(CssDisplay.fromString(")"));
          } else {
            out.add(v);
          }
        }
      }
    }

    void expect(char c) {
      if (peek() != c) {
        throw new IllegalArgumentException(eof() ? "'" + c + "' expected" : "'" + c + "' expected instead of '" + peek() + "'");
      }
      p++;
    }

    String string() {
      char q = s.charAt(p++);
      StringBuilder sb = new StringBuilder();
      while (true) {
        if (eof() || peek() == '\n') {
          throw new IllegalArgumentException("unterminated string");
        }
        char c = s.charAt(p++);
        if (c == q) {
          return sb.toString();
        }
        if (c == '\\' && !eof()) {
          if (peek() == '\n') {
            p++;
          } else {
            sb.append(escape());
          }
        } else {
          sb.append(c);
        }
      }
    }

    CssValue number() {
      int start = p;
      if (peek() == '+' || peek() == '-') {
        p++;
      }
      boolean fraction = false;
      while (!eof() && (Character.isDigit(peek()) || peek() == '.' && !fraction && p + 1 < s.length() && Character.isDigit(s.charAt(p + 1)))) {
        fraction |= peek() == '.';
        p++;
      }
      if ((peek() == 'e' || peek() == 'E') && p + 1 < s.length()
         && (Character.isDigit(s.charAt(p + 1)) || (s.charAt(p + 1) == '-' || s.charAt(p + 1) == '+') && p + 2 < s.length() && Character.isDigit(s.charAt(p + 2)))) {
        fraction = true;
        p += 2;
        while (!eof() && Character.isDigit(peek())) {
          p++;
        }
      }
      String text = s.substring(start, p);
      double d = Double.parseDouble(text);
      if (peek() == '%') {
        p++;
        return new CssDimension(d, "%");
      }
      if (Character.isLetter(peek())) {
        return new CssDimension(d, ident().toLowerCase(Locale.ROOT));
      }
      if (!fraction && Math.abs(d) <= Integer.MAX_VALUE) {
        return new CssNumber(Integer.valueOf((int) d));
      }
      return new CssNumber(Double.valueOf(d));
    }
  }
}

/*
 * Parses CSS with CssParser and checks both the rule objects it builds and the values a StyleMap
 * cascades onto elements opened with applyRules and closed with pop. The calls in each test act as
 * a small document tree, so sibling and child selectors depend on the order of applyRules, pop and
 * clear. Other tests cover error recovery with line and column positions, single values and
 * keywords, and a ValueResolver that rewrites declaration values.
 */
package com.melvatro.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.css.util.AttributeSource;
import com.melvatro.css.util.EmptyAttributeSource;
import com.melvatro.css.util.ValueResolver;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CssParserTest {

  /**
   * One sheet holds every construct the first test checks: two imports, a page rule, a font face,
   * each combinator kind, a pseudo-element and two media blocks, of which only print is expected
   * to apply.
   */
  static final String SHEET = "/* comment */ @import url(\"base.css\") print; @import 'screen.css' screen;\n"
     + "@page :first { size: a4 landscape; margin: 2cm }\n"
     + "@font-face { font-family: \"My Font\"; src: url(my.ttf) format('truetype'), local(Arial) }\n"
     + "p { color: black; margin: 1px 2px }\n"
     + "div p { color: green }\n"
     + ".note { color: red !important; width: calc(100% - (2em + 4px)) }\n"
     + "#main > p.note { color: blue }\n"
     + "a[href^=http]:first-child { font: bold 12px/1.5 \"Times New Roman\", serif }\n"
     + "h1 + p, h1 ~ ul { margin-top: 0 }\n"
     + "p::before { content: \"*\" }\n"
     + "@media print { p { font-size: 10pt } }\n"
     + "@media screen and (min-width: 600px) { p { font-size: 99pt } }\n";

  static Stylesheet parse(CssParser parser, String css) throws Exception {
    return parser.parseStylesheet(new StringReader(css));
  }

  /**
   * Arguments alternate name and value; the returned source looks names up in the map, so an
   * absent attribute yields null.
   */
  static AttributeSource attrs(String... kv) {
    Map<String, String> m = new HashMap<String, String>();
    for (int i = 0; i < kv.length; i += 2) {
      m.put(kv[i], kv[i + 1]);
    }
    return m::get;
  }

  /**
   * Cascaded properties are unwrapped to their value so assertions compare plain CSS values, while
   * other objects pass through unchanged.
   */
  static Object value(CssDeclarationBlock b, String name) {
    Object o = b.getProperty(name);
    return o instanceof CascadedValue ? ((CascadedValue) o).getValue() : o;
  }

  @Test
  void parsesEachConstructAndCascades() throws Exception {
    CssParser parser = new CssParser(false, true);
    parser.setBaseUrl(new URL("http://example.com/css/"));
    Stylesheet sheet = parse(parser, SHEET);
    // The message supplier formats the first error against the sheet text and runs only when the
    // assertion fails.
    assertFalse(parser.getErrors().hasNext(), () -> parser.getErrors().next().format(SHEET));

    List<Object> others = new ArrayList<Object>();
    for (Iterator<Object> it = sheet.rules(); it.hasNext();) {
      Object r = it.next();
      if (!(r instanceof Stylesheet.StyleRule)) {
        others.add(r);
      }
    }
    // Only the two imports, the page rule and the font face count here; the media blocks add
    // nothing to this list.
    assertEquals(4, others.size());
    assertEquals("base.css", ((ImportRule) others.get(0)).url);
    assertEquals("print", ((ImportRule) others.get(0)).media);
    assertNull(((ImportRule) others.get(1)).media); // screen is not rendered by this parser
    PageRule page = (PageRule) others.get(2);
    assertEquals("first", page.pageSelector);
    assertEquals("a4 landscape", page.getProperty("size").toString());
    assertEquals(new CssDimension(2, "cm"), page.getProperty("margin"));
    FontFaceRule font = (FontFaceRule) others.get(3);
    assertEquals(new CssText("My Font"), font.getProperty("font-family"));
    CssValueList src = (CssValueList) font.getProperty("src");
    assertEquals(',', src.getSeparator());
    assertEquals("http://example.com/css/", ((CssUrl) src.get(0)).getBaseUrl().toString());
    assertEquals("format", ((CssFunction) src.get(1)).name);

    StyleMap map = new StyleMap();
    map.addStylesheet(sheet, null);
    // div#main is opened, then h1 is opened inside it and closed again, so P becomes the next
    // sibling of h1 inside div.
    map.applyRules("", "div", attrs("id", "main"), 0);
    map.applyRules("", "h1", new EmptyAttributeSource(), 0);
    map.pop();
    // The upper-case name still matches the lower-case p selectors, and the class list "x note"
    // matches .note.
    map.applyRules("", "P", attrs("class", "x note"), 0);
    CssDeclarationBlock p = map.current().getCascade().merge();
    assertEquals(CssDisplay.fromString("red"), value(p, "color")); // !important beats the higher specificity
    assertEquals(new CssNumber(0), value(p, "margin-top")); // h1 + p
    assertEquals(new CssDimension(10, "pt"), value(p, "font-size")); // @media print only
    CssFunction calc = (CssFunction) value(p, "width");
    // Nested parentheses print with spaces inside them, and args[1] is the minus operator between
    // the operands.
    assertEquals("calc(100% - ( 2em + 4px ))", calc.toString());
    assertEquals(CssDisplay.fromString("-"), calc.args[1]);
    assertEquals(new CssText("*"), value(map.current().getCascade().mergeFor("before"), "content"));
    assertNull(map.current().getCascade().mergeFor("after").getProperty("content"));

    map.pop();
    map.applyRules("", "p", new EmptyAttributeSource(), 0); // second p: no h1 just before it
    CssDeclarationBlock p2 = map.current().getCascade().merge();
    // Without the .note class only "p" and "div p" match, and the descendant selector wins over
    // plain p.
    assertEquals(CssDisplay.fromString("green"), value(p2, "color"));
    assertEquals("1px 2px", value(p2, "margin").toString());
    map.pop();
    map.applyRules("", "ul", new EmptyAttributeSource(), 0); // h1 ~ ul
    assertEquals(new CssNumber(0), value(map.current().getCascade().merge(), "margin-top"));

    // After clear, the a element opens at the root with no sibling before it, so both :first-child
    // and href^=http match.
    map.clear();
    map.applyRules("", "a", attrs("href", "http://x"), 0);
    CssValueList f = (CssValueList) value(map.current().getCascade().merge(), "font");
    // Commas split the top level while 12px/1.5 stays a nested list joined by a slash; the quoted
    // family prints without its quotes.
    assertEquals("bold, 12px/1.5, Times New Roman, serif", f.toString());
    assertEquals('/', ((CssValueList) f.get(1)).getSeparator());
  }

  @Test
  void parseErrorIsReportedAndNextRuleStillApplies() throws Exception {
    CssParser parser = new CssParser(true, true);
    // Four errors are expected: the lone "!" value, the ">>" combinator, the unknown @foo rule and
    // the :unknown pseudo-class.
    String css = "p { color: red }\np { color: ! ; width: 10px }\ndiv >> p { color: blue }\n@foo bar;\n"
       + "p:unknown { color: blue }\np { margin: 3px; color: #0f0 }";
    Stylesheet sheet = parse(parser, css);
    List<String> errors = new ArrayList<String>();
    for (Iterator<CssParseError> it = parser.getErrors(); it.hasNext();) {
      errors.add(it.next().format(css));
    }
    assertEquals(4, errors.size(), errors.toString());
    assertTrue(errors.get(0).startsWith("line 2, column 12:"), errors.get(0));
    assertTrue(errors.get(3).contains(":unknown"), errors.get(3));
    parser.clearErrors();
    assertFalse(parser.getErrors().hasNext());

    StyleMap map = new StyleMap();
    map.addStylesheet(sheet, null);
    map.pop(); // nothing open: ignored
    map.applyRules("", "p", new EmptyAttributeSource(), 0);
    CssDeclarationBlock b = map.current().getCascade().merge();
    // Both valid p rules match; the later one wins, and #0f0 expands to 0x00ff00.
    assertEquals(new CssColor(0x00ff00), value(b, "color"));
    assertEquals(new CssDimension(3, "px"), value(b, "margin"));
    assertEquals(new CssDimension(10, "px"), value(b, "width")); // the rest of the block still applies

    // The broken "= " declaration is reported while color and margin are still kept.
    CssDeclarationBlock inline = parser.parseDeclarations("color: blue; = ; margin: 0");
    assertTrue(parser.getErrors().hasNext());
    // Inline declarations and setProperty apply to the open p and override the sheet, as the blue
    // color shows; the string "50" is stored as given, without parsing.
    map.addDeclarations(inline);
    map.setProperty("height", "50");
    b = map.current().getCascade().merge();
    assertEquals(CssDisplay.fromString("blue"), value(b, "color"));
    assertEquals(new CssNumber(0), value(b, "margin"));
    assertEquals("50", b.getProperty("height"));
  }

  @Test
  void valuesAndKeywords() {
    CssParser parser = new CssParser(true, false);
    // Keywords match case-insensitively and return shared constants, hence assertSame.
    assertSame(CssDisplay.INLINE_BLOCK, parser.parseValue("Inline-Block"));
    assertSame(CssDisplay.UPPER_ROMAN_2, parser.parseValue("I"));
    assertEquals(2.5, ((CssNumber) parser.parseValue("2.5")).getNumber());
    // Each digit of the short hex form is doubled: 1, 2, 3 become 0x11, 0x22, 0x33.
    assertEquals(new CssColor(0x112233), parser.parseValue("#123"));
    // A leading minus, an omitted zero before the point and an upper-case unit are all accepted;
    // the unit then compares equal to "em".
    assertEquals(new CssDimension(-0.5, "em"), parser.parseValue("-.5EM"));
    CssFunction rgb = (CssFunction) parser.parseValue("rgb(1, 2, 3)");
    assertEquals(3, rgb.args.length);
    assertEquals("Times New Roman, serif", parser.parseValue("Times New Roman, serif").toString());
    // An unterminated string gives null and records an error instead of throwing.
    assertNull(parser.parseValue("'unterminated"));
    assertTrue(parser.getErrors().hasNext());
  }

  @Test
  void valuesGoThroughTheHandlerExceptPageSizeAndFontSource() throws Exception {
    CssParser parser = new CssParser(true, true);
    parser.setValueHandler(new ValueResolver() {
      public Object resolveValue(String name, CssValue value) {
        // The entries of a Map result become properties, so margin yields margin-top; any other
        // property is stored as a "v:" string.
        return name.equals("margin") ? java.util.Collections.singletonMap("margin-top", "m:" + value) : "v:" + value;
      }

      public Object resolveWrapped(String name, CssValue value) {
        return value;
      }
    });
    Stylesheet sheet = parse(parser, "p { margin: 1px; color: red; width: 5px !important; width: 6px }"
       + "@page { size: a4; margin-left: 1cm } @font-face { src: url(f.ttf); font-weight: bold }");
    Iterator<Object> it = sheet.rules();
    CssDeclarationBlock p = ((Stylesheet.StyleRule) it.next()).declarations;
    assertEquals("m:1px", p.getProperty("margin-top"));
    assertEquals("v:red", p.getProperty("color"));
    // The important value goes through resolveWrapped and ends up as a WrappedCssValue around 5px;
    // the later non-important 6px does not replace it.
    assertEquals(new WrappedCssValue(new CssDimension(5, "px")), p.getProperty("width")); // not replaced by 6px
    PageRule page = (PageRule) it.next();
    // Page size and font-face src skip the handler, keeping the keyword a4 and the CssUrl, while
    // margin-left and font-weight in the same rules pass through it.
    assertEquals(CssDisplay.fromString("a4"), page.getProperty("size"));
    assertEquals("v:1cm", page.getProperty("margin-left"));
    FontFaceRule font = (FontFaceRule) it.next();
    assertEquals("f.ttf", ((CssUrl) font.getProperty("src")).getUrl());
    assertEquals("v:bold", font.getProperty("font-weight"));
  }
}

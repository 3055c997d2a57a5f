/*
 * Loads the built-in default.css from this package with CssParser and checks that it parses
 * without errors. It then cascades the sheet through StyleMap for a few elements and compares the
 * merged values: list markers in a nested list, a heading's font size and a table cell's display.
 */
package com.melvatro.html.doc.css;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melvatro.css.CascadedValue;
import com.melvatro.css.CssDeclarationBlock;
import com.melvatro.css.CssDimension;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssParser;
import com.melvatro.css.StyleMap;
import com.melvatro.css.util.EmptyAttributeSource;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DefaultCssTest {

  @Test
  void builtInSheetParsesAndStylesElements() throws Exception {
    CssParser parser = new CssParser(true, true);
    StyleMap map = new StyleMap();
    map.addStylesheet(parser.parseStylesheet(new InputStreamReader(
       DefaultCssTest.class.getResourceAsStream("default.css"), StandardCharsets.UTF_8)), null);
    // The message supplier reports the first error only when the assertion fails.
    assertFalse(parser.getErrors().hasNext(), () -> parser.getErrors().next().toString());

    // applyRules pushes each element as a child of the one before, so the last ul sits in an li
    // inside another ul.
    for (String tag : new String[] { "html", "body", "ul", "li", "ul" }) {
      map.applyRules("", tag, new EmptyAttributeSource(), 0);
    }
    CssDeclarationBlock innerUl = map.current().getCascade().merge();
    assertEquals(CssDisplay.fromString("circle"), value(innerUl, "list-style-type"));
    assertEquals(CssDisplay.BLOCK, value(innerUl, "display"));
    // clear empties the stack so that h1 starts a fresh tree; pop then removes h1, so td is
    // applied at that same top level.
    map.clear();
    map.applyRules("", "h1", new EmptyAttributeSource(), 0);
    assertEquals(new CssDimension(2, "em"), value(map.current().getCascade().merge(), "font-size"));
    map.pop();
    map.applyRules("", "td", new EmptyAttributeSource(), 0);
    assertEquals(CssDisplay.TABLE_CELL, value(map.current().getCascade().merge(), "display"));
  }

  /**
   * The property holds a cascaded wrapper; the value inside it is what the assertions compare.
   */
  private static Object value(CssDeclarationBlock b, String name) {
    return ((CascadedValue) b.getProperty(name)).getValue();
  }
}

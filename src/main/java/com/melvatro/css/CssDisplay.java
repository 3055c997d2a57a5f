package com.melvatro.css;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CSS keyword. The constants are interned, so keywords compare with ==. Other identifiers
 * (font names and such) get an instance of their own that compares by text.
 */
public final class CssDisplay extends CssValue {

  // must stay above the constants, which register in it
  private static final Map<String, CssDisplay> registry = new ConcurrentHashMap<String, CssDisplay>();

  public static final CssDisplay NONE = define("none");
  public static final CssDisplay INLINE = define("inline");
  public static final CssDisplay BLOCK = define("block");
  public static final CssDisplay INLINE_BLOCK = define("inline-block");
  public static final CssDisplay INLINE_TABLE = define("inline-table");
  public static final CssDisplay INLINE_FLEX = define("inline-flex");
  public static final CssDisplay FLEX = define("flex");
  public static final CssDisplay TABLE = define("table");
  public static final CssDisplay TABLE_ROW = define("table-row");
  public static final CssDisplay TABLE_CELL = define("table-cell");
  public static final CssDisplay TABLE_ROW_GROUP = define("table-row-group");
  public static final CssDisplay TABLE_HEADER_GROUP = define("table-header-group");
  public static final CssDisplay TABLE_FOOTER_GROUP = define("table-footer-group");
  public static final CssDisplay TABLE_COLUMN = define("table-column");
  public static final CssDisplay LIST_ITEM = define("list-item");
  public static final CssDisplay RUN_IN = define("run-in");
  public static final CssDisplay CONTENTS = define("contents");
  public static final CssDisplay INHERIT = define("inherit");
  public static final CssDisplay UNSET = define("unset");
  public static final CssDisplay INITIAL = define("initial");
  public static final CssDisplay AUTO = define("auto");
  public static final CssDisplay NORMAL = define("normal");
  public static final CssDisplay INSIDE = define("inside");
  public static final CssDisplay OUTSIDE = define("outside");
  public static final CssDisplay LEFT = define("left");
  public static final CssDisplay RIGHT = define("right");
  public static final CssDisplay CENTER = define("center");
  public static final CssDisplay MIDDLE = define("middle");
  public static final CssDisplay TOP = define("top");
  public static final CssDisplay BOTTOM = define("bottom");
  public static final CssDisplay BASELINE = define("baseline");
  public static final CssDisplay SUB = define("sub");
  public static final CssDisplay SUPER = define("super");
  public static final CssDisplay START = define("start");
  public static final CssDisplay END = define("end");
  public static final CssDisplay JUSTIFY = define("justify");
  public static final CssDisplay STRETCH = define("stretch");
  public static final CssDisplay HIDDEN = define("hidden");
  public static final CssDisplay COLLAPSE = define("collapse");
  public static final CssDisplay TRANSPARENT = define("transparent");
  public static final CssDisplay ALWAYS = define("always");
  public static final CssDisplay AVOID = define("avoid");
  public static final CssDisplay NO = define("no");
  public static final CssDisplay OFF = define("off");
  public static final CssDisplay DISABLED = define("disabled");
  public static final CssDisplay DISC = define("disc");
  public static final CssDisplay CIRCLE = define("circle");
  public static final CssDisplay SQUARE = define("square");
  public static final CssDisplay DECIMAL = define("decimal");
  public static final CssDisplay LOWER_ALPHA = define("lower-alpha");
  public static final CssDisplay UPPER_ALPHA = define("upper-alpha");
  public static final CssDisplay LOWER_LATIN = define("lower-latin");
  public static final CssDisplay UPPER_LATIN = define("upper-latin");
  public static final CssDisplay LOWER_ROMAN = define("lower-roman");
  public static final CssDisplay UPPER_ROMAN = define("upper-roman");
  public static final CssDisplay TEXT = define("text");
  public static final CssDisplay PASSWORD = define("password");
  public static final CssDisplay TEXTAREA = define("textarea");
  public static final CssDisplay RADIO = define("radio");
  public static final CssDisplay CHECKBOX = define("checkbox");
  public static final CssDisplay SUBMIT = define("submit");
  public static final CssDisplay RESET = define("reset");
  public static final CssDisplay BUTTON = define("button");
  public static final CssDisplay UNDERLINE = define("underline");
  public static final CssDisplay OVERLINE = define("overline");
  public static final CssDisplay LINE_THROUGH = define("line-through");
  public static final CssDisplay STATIC = define("static");
  public static final CssDisplay RELATIVE = define("relative");
  public static final CssDisplay ABSOLUTE = define("absolute");
  public static final CssDisplay FIXED = define("fixed");
  public static final CssDisplay STICKY = define("sticky");
  public static final CssDisplay FLOAT = define("float");
  public static final CssDisplay WRAP = define("wrap");
  public static final CssDisplay WRAP_REVERSE = define("wrap-reverse");
  public static final CssDisplay NOWRAP = define("nowrap");
  public static final CssDisplay PRE = define("pre");
  public static final CssDisplay PRE_WRAP = define("pre-wrap");
  public static final CssDisplay PRE_LINE = define("pre-line");
  public static final CssDisplay BREAK_SPACES = define("break-spaces");
  public static final CssDisplay ROW = define("row");
  public static final CssDisplay ROW_REVERSE = define("row-reverse");
  public static final CssDisplay COLUMN = define("column");
  public static final CssDisplay COLUMN_REVERSE = define("column-reverse");
  public static final CssDisplay FLEX_START = define("flex-start");
  public static final CssDisplay FLEX_END = define("flex-end");
  public static final CssDisplay SPACE_BETWEEN = define("space-between");
  public static final CssDisplay SPACE_AROUND = define("space-around");
  public static final CssDisplay SPACE_EVENLY = define("space-evenly");
  public static final CssDisplay VERTICAL = define("vertical");
  public static final CssDisplay HORIZONTAL = define("horizontal");
  public static final CssDisplay INLINE_AXIS = define("inline-axis");
  public static final CssDisplay BLOCK_AXIS = define("block-axis");
  public static final CssDisplay INLINE_START = define("inline-start");
  public static final CssDisplay INLINE_END = define("inline-end");
  public static final CssDisplay MATCH_PARENT = define("match-parent");
  public static final CssDisplay RTL = define("rtl");
  public static final CssDisplay COLOR = define("color");
  public static final CssDisplay BORDER = define("border");
  public static final CssDisplay WIDTH = define("width");
  public static final CssDisplay HEIGHT = define("height");
  public static final CssDisplay BLANK = define("blank");
  public static final CssDisplay PLACEHOLDER = define("placeholder");
  public static final CssDisplay PAGE_BREAK = define("page-break");
  public static final CssDisplay UNDEFINED = define("undefined");
  public static final CssDisplay DEFAULT = define("default");
  public static final CssDisplay ROTATE = define("rotate");
  public static final CssDisplay LANDSCAPE = define("landscape");
  public static final CssDisplay PORTRAIT = define("portrait");
  // HTML list types, SVG writing modes and attribute names used as keys
  public static final CssDisplay LOWER_ROMAN_2 = define("i");
  public static final CssDisplay UPPER_ROMAN_2 = define("I");
  public static final CssDisplay TOP_TO_BOTTOM = define("tb");
  public static final CssDisplay BOTTOM_TO_TOP = define("bt");
  public static final CssDisplay LEFT_TO_RIGHT = define("lr");
  public static final CssDisplay RIGHT_TO_LEFT = define("rl");
  public static final CssDisplay ANCHOR_TITLE = define("melvatro-anchor-title");
  public static final CssDisplay DIRECT_VALUE = define("melvatro-direct-value");
  public static final CssDisplay SVG_CONTENT = define("melvatro-svg-content");
  public static final CssDisplay RAW_TEXT = define("melvatro-raw-text");

  private final String name;

  private CssDisplay(String name) {
    this.name = name;
  }

  private static CssDisplay define(String name) {
    CssDisplay k = new CssDisplay(name);
    registry.put(name, k);
    return k;
  }

  /**
   * The constant spelled exactly so, else the constant spelled so in lower case, else a new
   * keyword with the text as given.
   */
  public static CssDisplay fromString(String name) {
    CssDisplay k = registry.get(name);
    if (k == null) {
      k = registry.get(name.toLowerCase(Locale.ROOT));
    }
    return k != null ? k : new CssDisplay(name);
  }

  @Override
  public boolean equals(Object o) {
    return o == this || o instanceof CssDisplay && ((CssDisplay) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}

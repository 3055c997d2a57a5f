/*
 * Turns CSS text and HTML presentational attributes into typed style values for layout. The
 * constructor builds a parser for the bundled default.css, whose rules go into defaultStyles, and
 * a second parser for author CSS. parseStylesheet adds author sheets to styles: it first loads
 * @import targets through the file cache, using a set of visited URLs to stop loops, and then
 * hands @page sizes and margins and @font-face sources to the font cache. For each element,
 * applyAttributesOf matches both rule maps and applyAttributes writes HTML attributes into styles
 * as CSS properties; computeInlineStyles or getDefaultStyles then merge the cascade into a HashMap
 * whose values convertValue turns into Length, Color, String or number objects. expandShorthand
 * splits shorthand declarations into maps of longhands, and a static LRU cache shared by every
 * instance keeps converted attribute strings.
 */
package com.melvatro.html.doc.css;

import com.melvatro.Dimensions;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.css.CascadedValue;
import com.melvatro.css.CssColor;
import com.melvatro.css.CssDeclarationBlock;
import com.melvatro.css.CssDimension;
import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssExpression;
import com.melvatro.css.CssFunction;
import com.melvatro.css.CssNumber;
import com.melvatro.css.CssParseError;
import com.melvatro.css.CssParser;
import com.melvatro.css.CssText;
import com.melvatro.css.CssUrl;
import com.melvatro.css.CssValue;
import com.melvatro.css.CssValueList;
import com.melvatro.css.FontFaceRule;
import com.melvatro.css.ImportRule;
import com.melvatro.css.PageRule;
import com.melvatro.css.StyleMap;
import com.melvatro.css.Stylesheet;
import com.melvatro.css.util.AttributeSource;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.util.LruMap;
import com.melvatro.util.StringUtil;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Resolves stylesheets, shorthand properties and HTML presentational attributes into style values.
 */
public class CssStyler extends CssKeyword {

  public static final double MM_PER_INCH = 25.4;
  /**
   * Millimetre-to-point factor for the non-exact conversions. A centimetre is first multiplied by
   * 10, so 1cm gives 10 × 2.835 = 28.35 points before the scale factor is applied.
   */
  public static final double POINTS_PER_MM = 2.835;
  public static final double POINTS_PER_INCH = 72.0;
  /**
   * Factor applied to absolute units when scale is not positive; otherwise the factor is 1/scale.
   * With the default, 12pt becomes 12 × 1.35 = 16.2 layout pixels. With scale 0.75 it becomes 12 /
   * 0.75 = 16.
   */
  public static final double DEFAULT_SCALE = 1.35;
  /**
   * Equals 12 × DEFAULT_SCALE in double arithmetic. This is the same product the non-exact pica
   * conversion forms from 12 points per pica and the default factor.
   */
  public static final double PICA_SCALE = 16.200000000000003;

  /**
   * Capacity handed to the LruMap behind valueCache.
   */
  public static final int CACHE_SIZE = 10000;
  /**
   * splitBorder starts every side with this exact instance and compares by identity to tell "no
   * width given yet" from a width the author wrote. An equal but separate 3px value would not
   * count as the default.
   */
  private static final CssValue DEFAULT_BORDER_WIDTH = new CssDimension(3.0, "px");

  /**
   * Shared by all instances through the synchronized wrapper. Keys are raw strings only, so a
   * value first converted for one attribute is returned as is for any later attribute with the
   * same text. keywordOf stores its CssDisplay objects in this same map, keyed by attribute name.
   */
  private static Map valueCache = Collections.synchronizedMap(new LruMap(CACHE_SIZE));

  /**
   * Base URLs of sheets parsed with a null media argument during this styler's life. The set is
   * created lazily and never cleared here, so parsing the same URL a second time, even outside an
   * import chain, returns false.
   */
  private HashSet includedUrls; // loop detection
  /**
   * Set once in the constructor. When true, the import loop in parseStylesheet never runs, so
   * ImportRule entries stay in the tree that goes into styles.
   */
  private boolean importsDisabled;
  /**
   * Set after default.css has been read. It is still false during the constructor's own check.
   */
  private boolean defaultsLoaded;
  private boolean skipDefaults;
  /**
   * Passed to the author parser. It also makes parseMediaTypes treat "screen" as matching every
   * medium.
   */
  private boolean screenMedia;
  /**
   * Passed to the author parser. It also makes parseMediaTypes treat "print" as matching every
   * medium.
   */
  private boolean printMedia;
  /**
   * When true, cm, mm, in, pt and pc stay unit-tagged Lengths; when false they are converted to
   * scaled pixels.
   */
  private boolean exactUnits;

  /**
   * Non-positive means DEFAULT_SCALE is used as the factor. A positive value s gives the factor
   * 1/s.
   */
  private double scale = -1;
  /**
   * Parses author sheets, style attributes and attribute values. Its error list grows across calls
   * until clearErrors is called.
   */
  private CssParser parser;
  /**
   * Used only for the bundled default.css and any later parseDefaultStyles calls. It is built with
   * both media flags set, while the author parser gets the screenMedia and printMedia options.
   */
  private CssParser builtinParser;
  public StyleMap defaultStyles; // built-in
  /**
   * Matched by applyAttributesOf after defaultStyles, and popped together with it by releaseRules
   * so both maps stay at the same depth.
   */
  public StyleMap styles; // pages and attributes
  /**
   * Null until beginBanner first runs.
   */
  private StyleMap documentStyles; // the author rules, set aside while a banner is read
  private FontCache fontCache; // for loading fonts
  private URL baseUrl;
  private AttributeSource utilHandler;

  // CSS standard named colors
  public static Map<String, Integer> namedColors = Collections.synchronizedMap(new HashMap<String, Integer>());

  /**
   * Snapshot of namedColors' keys taken during class initialisation, including "transparent".
   * isColorName scans it, so names added to namedColors later are not recognised there.
   */
  private static String[] colorNames;

  static {

    // Fills the shared map only while it is still empty.
    if (namedColors.isEmpty()) {
      namedColors.put("aliceblue", new Integer(0xf0f8ff));
      namedColors.put("antiquewhite", new Integer(0xfaebd7));
      namedColors.put("aqua", new Integer(0x00ffff));
      namedColors.put("aquamarine", new Integer(0x7fffd4));
      namedColors.put("azure", new Integer(0xf0ffff));
      namedColors.put("beige", new Integer(0xf5f5dc));
      namedColors.put("bisque", new Integer(0xffe4c4));
      namedColors.put("black", new Integer(0x000000));
      namedColors.put("blanchedalmond", new Integer(0xffebcd));
      namedColors.put("blue", new Integer(0x0000ff));
      namedColors.put("blueviolet", new Integer(0x8a2be2));
      namedColors.put("brown", new Integer(0xa52a2a));
      namedColors.put("burlywood", new Integer(0xdeb887));
      namedColors.put("cadetblue", new Integer(0x5f9ea0));
      namedColors.put("chartreuse", new Integer(0x7fff00));
      namedColors.put("chocolate", new Integer(0xd2691e));
      namedColors.put("coral", new Integer(0xff7f50));
      namedColors.put("cornflowerblue", new Integer(0x6495ed));
      namedColors.put("cornsilk", new Integer(0xfff8dc));
      namedColors.put("crimson", new Integer(0xdc143c));
      namedColors.put("cyan", new Integer(0x00ffff));
      namedColors.put("darkblue", new Integer(0x00008b));
      namedColors.put("darkcyan", new Integer(0x008b8b));
      namedColors.put("darkgoldenrod", new Integer(0xb8860b));
      namedColors.put("darkgray", new Integer(0xa9a9a9));
      namedColors.put("darkgrey", new Integer(0xa9a9a9));
      namedColors.put("darkgreen", new Integer(0x006400));
      namedColors.put("darkkhaki", new Integer(0xbdb76b));
      namedColors.put("darkmagenta", new Integer(0x8b008b));
      namedColors.put("darkolivegreen", new Integer(0x556b2f));
      namedColors.put("darkorange", new Integer(0xff8c00));
      namedColors.put("darkorchid", new Integer(0x9932cc));
      namedColors.put("darkred", new Integer(0x8b0000));
      namedColors.put("darksalmon", new Integer(0xe9967a));
      namedColors.put("darkseagreen", new Integer(0x8fbc8f));
      namedColors.put("darkslateblue", new Integer(0x483d8b));
      namedColors.put("darkslategray", new Integer(0x2f4f4f));
      namedColors.put("darkslategrey", new Integer(0x2f4f4f));
      namedColors.put("darkturquoise", new Integer(0x00ced1));
      namedColors.put("darkviolet", new Integer(0x9400d3));
      namedColors.put("deeppink", new Integer(0xff1493));
      namedColors.put("deepskyblue", new Integer(0x00bfff));
      namedColors.put("dimgray", new Integer(0x696969));
      namedColors.put("dimgrey", new Integer(0x696969));
      namedColors.put("dodgerblue", new Integer(0x1e90ff));
      namedColors.put("firebrick", new Integer(0xb22222));
      namedColors.put("floralwhite", new Integer(0xfffaf0));
      namedColors.put("forestgreen", new Integer(0x228b22));
      namedColors.put("fuchsia", new Integer(0xff00ff));
      namedColors.put("gainsboro", new Integer(0xdcdcdc));
      namedColors.put("ghostwhite", new Integer(0xf8f8ff));
      namedColors.put("gold", new Integer(0xffd700));
      namedColors.put("goldenrod", new Integer(0xdaa520));
      namedColors.put("gray", new Integer(0x808080));
      namedColors.put("grey", new Integer(0x808080));
      namedColors.put("green", new Integer(0x008000));
      namedColors.put("greenyellow", new Integer(0xadff2f));
      namedColors.put("honeydew", new Integer(0xf0fff0));
      namedColors.put("hotpink", new Integer(0xff69b4));
      namedColors.put("indianred", new Integer(0xcd5c5c));
      namedColors.put("indigo", new Integer(0x4b0082));
      namedColors.put("ivory", new Integer(0xfffff0));
      namedColors.put("khaki", new Integer(0xf0e68c));
      namedColors.put("lavender", new Integer(0xe6e6fa));
      namedColors.put("lavenderblush", new Integer(0xfff0f5));
      namedColors.put("lawngreen", new Integer(0x7cfc00));
      namedColors.put("lemonchiffon", new Integer(0xfffacd));
      namedColors.put("lightblue", new Integer(0xadd8e6));
      namedColors.put("lightcoral", new Integer(0xf08080));
      namedColors.put("lightcyan", new Integer(0xe0ffff));
      namedColors.put("lightgoldenrodyellow", new Integer(0xfafad2));
      namedColors.put("lightgray", new Integer(0xd3d3d3));
      namedColors.put("lightgrey", new Integer(0xd3d3d3));
      namedColors.put("lightgreen", new Integer(0x90ee90));
      namedColors.put("lightpink", new Integer(0xffb6c1));
      namedColors.put("lightsalmon", new Integer(0xffa07a));
      namedColors.put("lightseagreen", new Integer(0x20b2aa));
      namedColors.put("lightskyblue", new Integer(0x87cefa));
      namedColors.put("lightslategray", new Integer(0x778899));
      namedColors.put("lightslategrey", new Integer(0x778899));
      namedColors.put("lightsteelblue", new Integer(0xb0c4de));
      namedColors.put("lightyellow", new Integer(0xffffe0));
      namedColors.put("lime", new Integer(0x00ff00));
      namedColors.put("limegreen", new Integer(0x32cd32));
      namedColors.put("linen", new Integer(0xfaf0e6));
      namedColors.put("magenta", new Integer(0xff00ff));
      namedColors.put("maroon", new Integer(0x800000));
      namedColors.put("mediumaquamarine", new Integer(0x66cdaa));
      namedColors.put("mediumblue", new Integer(0x0000cd));
      namedColors.put("mediumorchid", new Integer(0xba55d3));
      namedColors.put("mediumpurple", new Integer(0x9370d8));
      namedColors.put("mediumseagreen", new Integer(0x3cb371));
      namedColors.put("mediumslateblue", new Integer(0x7b68ee));
      namedColors.put("mediumspringgreen", new Integer(0x00fa9a));
      namedColors.put("mediumturquoise", new Integer(0x48d1cc));
      namedColors.put("mediumvioletred", new Integer(0xc71585));
      namedColors.put("midnightblue", new Integer(0x191970));
      namedColors.put("mintcream", new Integer(0xf5fffa));
      namedColors.put("mistyrose", new Integer(0xffe4e1));
      namedColors.put("moccasin", new Integer(0xffe4b5));
      namedColors.put("navajowhite", new Integer(0xffdead));
      namedColors.put("navy", new Integer(0x000080));
      namedColors.put("oldlace", new Integer(0xfdf5e6));
      namedColors.put("olive", new Integer(0x808000));
      namedColors.put("olivedrab", new Integer(0x6b8e23));
      namedColors.put("orange", new Integer(0xffa500));
      namedColors.put("orangered", new Integer(0xff4500));
      namedColors.put("orchid", new Integer(0xda70d6));
      namedColors.put("palegoldenrod", new Integer(0xeee8aa));
      namedColors.put("palegreen", new Integer(0x98fb98));
      namedColors.put("paleturquoise", new Integer(0xafeeee));
      namedColors.put("palevioletred", new Integer(0xd87093));
      namedColors.put("papayawhip", new Integer(0xffefd5));
      namedColors.put("peachpuff", new Integer(0xffdab9));
      namedColors.put("peru", new Integer(0xcd853f));
      namedColors.put("pink", new Integer(0xffc0cb));
      namedColors.put("plum", new Integer(0xdda0dd));
      namedColors.put("powderblue", new Integer(0xb0e0e6));
      namedColors.put("purple", new Integer(0x800080));
      namedColors.put("red", new Integer(0xff0000));
      namedColors.put("rosybrown", new Integer(0xbc8f8f));
      namedColors.put("royalblue", new Integer(0x4169e1));
      namedColors.put("saddlebrown", new Integer(0x8b4513));
      namedColors.put("salmon", new Integer(0xfa8072));
      namedColors.put("sandybrown", new Integer(0xf4a460));
      namedColors.put("seagreen", new Integer(0x2e8b57));
      namedColors.put("seashell", new Integer(0xfff5ee));
      namedColors.put("sienna", new Integer(0xa0522d));
      namedColors.put("silver", new Integer(0xc0c0c0));
      namedColors.put("skyblue", new Integer(0x87ceeb));
      namedColors.put("slateblue", new Integer(0x6a5acd));
      namedColors.put("slategray", new Integer(0x708090));
      namedColors.put("slategrey", new Integer(0x708090));
      namedColors.put("snow", new Integer(0xfffafa));
      namedColors.put("springgreen", new Integer(0x00ff7f));
      namedColors.put("steelblue", new Integer(0x4682b4));
      namedColors.put("tan", new Integer(0xd2b48c));
      namedColors.put("teal", new Integer(0x008080));
      namedColors.put("thistle", new Integer(0xd8bfd8));
      namedColors.put("tomato", new Integer(0xff6347));
      namedColors.put("turquoise", new Integer(0x40e0d0));
      namedColors.put("violet", new Integer(0xee82ee));
      namedColors.put("wheat", new Integer(0xf5deb3));
      namedColors.put("white", new Integer(0xffffff));
      namedColors.put("windowtext", new Integer(0x000000)); // CSS 2.1 system colors
      namedColors.put("window", new Integer(0xffffff)); // CSS 2.1 system colors
      namedColors.put("whitesmoke", new Integer(0xf5f5f5));
      namedColors.put("yellow", new Integer(0xffff00));
      namedColors.put("yellowgreen", new Integer(0x9acd32));

      // a known name without a color value
      namedColors.put("transparent", null);

      // Sized after "transparent" has been added, so that key is part of the array even though its
      // map value is null.
      colorNames = new String[namedColors.size()];

      int arrayCounter = 0;

      // The array follows the HashMap's iteration order. isColorName only tests membership, so
      // that order does not matter.
      Set set = namedColors.keySet();
      Iterator iterator = set.iterator();
      while (iterator.hasNext()) {
        colorNames[arrayCounter++] = (String) iterator.next();
      }
    }
  }

  // static maps
  public static Map<Integer, Length> htmlSizes = Collections.synchronizedMap(new HashMap<Integer, Length>());
  /**
   * Keyword font sizes. The seven absolute keywords use the same pixel values as htmlSizes 1..7,
   * so "medium" is 18px like HTML size 4. Relative entries are multipliers of the parent size, and
   * the signed keys serve FONT size="+1" and similar.
   */
  public static Map<String, Length> cssFontSizes = Collections.synchronizedMap(new HashMap<String, Length>());

  static {
    // Fills the maps only while they are still empty.
    if (htmlSizes.isEmpty()) {
      htmlSizes.put(new Integer(1), Length.of(Length.Kind.Fixed, 10f));
      htmlSizes.put(new Integer(2), Length.of(Length.Kind.Fixed, 13f));
      htmlSizes.put(new Integer(3), Length.of(Length.Kind.Fixed, 16f));
      htmlSizes.put(new Integer(4), Length.of(Length.Kind.Fixed, 18f));
      htmlSizes.put(new Integer(5), Length.of(Length.Kind.Fixed, 24f));
      htmlSizes.put(new Integer(6), Length.of(Length.Kind.Fixed, 32f));
      htmlSizes.put(new Integer(7), Length.of(Length.Kind.Fixed, 48f));
    }

    if (cssFontSizes.isEmpty()) {
      cssFontSizes.put("xx-small", Length.of(Length.Kind.Fixed, 10f));
      cssFontSizes.put("x-small", Length.of(Length.Kind.Fixed, 13f));
      cssFontSizes.put("small", Length.of(Length.Kind.Fixed, 16f));
      cssFontSizes.put("medium", Length.of(Length.Kind.Fixed, 18f));
      cssFontSizes.put("large", Length.of(Length.Kind.Fixed, 24f));
      cssFontSizes.put("x-large", Length.of(Length.Kind.Fixed, 32f));
      cssFontSizes.put("xx-large", Length.of(Length.Kind.Fixed, 48f));
      // "larger" and "+1" share the factor 1.17, and "smaller" and "-1" share 0.83. A 16px parent
      // therefore gives 18.72px for "larger".
      cssFontSizes.put("larger", Length.of(Length.Kind.Relative, 1.17));
      cssFontSizes.put("smaller", Length.of(Length.Kind.Relative, 0.83));
      cssFontSizes.put("-2", Length.of(Length.Kind.Relative, 0.65));
      cssFontSizes.put("-1", Length.of(Length.Kind.Relative, 0.83));
      cssFontSizes.put("+1", Length.of(Length.Kind.Relative, 1.17));
      cssFontSizes.put("+2", Length.of(Length.Kind.Relative, 1.50));
      cssFontSizes.put("+3", Length.of(Length.Kind.Relative, 2.0f));
      cssFontSizes.put("+4", Length.of(Length.Kind.Relative, 3.0f));
    }
  }

  /**
   * Stores the options, reads the import switch, builds both parsers and maps, then loads
   * default.css unless skipDefaults is set. Any exception in the setup block is logged and
   * swallowed, so the constructor never throws; fields assigned after the failing step stay null.
   */
  public CssStyler(FontCache fontCache, short logLevel, double scale, boolean screenMedia, boolean printMedia, boolean skipDefaults, boolean exactUnits) {
    this.scale = scale;
    this.logLevel = logLevel;
    this.fontCache = fontCache;
    this.screenMedia = screenMedia;
    this.printMedia = printMedia;
    this.skipDefaults = skipDefaults;
    this.exactUnits = exactUnits;

    // check in init params
    if (fontCache != null && fontCache.fileCache.properties != null &&
       "disable".equals(fontCache.fileCache.properties.getProperty("melvatro.css.import.directive", "enable")))
    {
      // Only the exact property value "disable" turns imports off; a missing property counts as
      // "enable". With a null font cache the check is skipped and imports stay on.
      importsDisabled = true;
    }

    try {
      // One wrapper serves both parsers, so default and author CSS values pass through the same
      // styler.
      CssValueWrapper wrapper = new CssValueWrapper(this);

      builtinParser = new CssParser(true, true);
      builtinParser.setValueHandler(wrapper);

      // Media handling for author sheets follows the constructor flags, unlike the built-in
      // parser.
      parser = new CssParser(screenMedia, printMedia);
      parser.setValueHandler(wrapper);

      // create maps for internal structures
      defaultStyles = new StyleMap();
      // Both maps must exist before default.css is parsed, because parseDefaultStyles writes into
      // defaultStyles.
      styles = new StyleMap();

      // parse default.css
      if (!this.skipDefaults && !defaultsLoaded) {

        // If the resource is missing, getResourceAsStream returns null and the read below throws.
        // The catch then logs the error and the styler continues without built-in rules.
        InputStream is = this.getClass().getResourceAsStream("default.css");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read = 0;
        while ((read = is.read(buffer)) != -1) {
          baos.write(buffer, 0, read);
        }
        is.close();
        // The bytes are decoded with the platform default charset.
        String css = new String(baos.toByteArray());

        parseDefaultStyles(css);

        // Built-in parse errors are reported only when logging is on. Each error is formatted
        // against the full CSS text.
        if (this.logLevel > 0) {
          Iterator it = builtinParser.getErrors();
          if (it != null && it.hasNext()) {
            log(8, "built-in default CSS parsing errors");
            while (it.hasNext()) {
              log(8, ((CssParseError) it.next()).format(css));
            }
          }
        }

        defaultsLoaded = true;
      }

    } catch (Exception e) {
      log(8, e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Parses CSS with the built-in parser and appends it to defaultStyles without a media
   * restriction. It returns false when the parser yields no tree. The constructor uses it for
   * default.css, and callers may add further built-in rules the same way.
   */
  public boolean parseDefaultStyles(String css) throws IOException {
    fontCache.fileCache.testTermination();

    long startTime = System.currentTimeMillis();

    // The stylesheet is read from memory, so an IOException can come only from the termination
    // check or the parser.
    Stylesheet tree = builtinParser.parseStylesheet(new StringReader(css));
    if (tree != null) {
      defaultStyles.addStylesheet(tree, null);
    } else {
      return false;
    }
    if (logLevel > 0) {
      log(32, "default built-in stylesheet parsed [" + (System.currentTimeMillis() - startTime) + "ms]");
    }
    return true;
  }

  public void setBaseUrl(URL baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * Passes a null media argument, so the call takes part in loop detection, and a null media set,
   * so the rules apply to every medium.
   */
  public boolean loadStylesheet(String css, URL baseUrl, String media) throws IOException {
    return parseStylesheet(css, baseUrl, null, media);
  }

  public boolean parseStylesheet(String css, URL baseUrl, Set mediaTypes, String media) throws IOException {

    fontCache.fileCache.testTermination();

    long startTime = System.currentTimeMillis();

    // Calls with a media string skip the loop check, so they may parse the same URL again. A null
    // baseUrl is never recorded.
    if (media == null) {
      if (includedUrls == null) {
        includedUrls = new HashSet();
      }

      if (baseUrl != null) {
        // If a.css imports b.css and b.css imports a.css, the inner load of a.css finds its URL
        // already recorded and returns false. The chain then stops after b.css.
        if (includedUrls.contains(baseUrl)) {
          log(16, "looping inclusions found: " + baseUrl.toString());
          return false; // we are already including it, terminating...
        } else {
          includedUrls.add(baseUrl);
        }
      }
    }

    // The parser keeps this base for url() values it builds while reading the sheet.
    parser.setBaseUrl(baseUrl); // set baseUrl before parsing
    Stylesheet tree = parser.parseStylesheet(new StringReader(css));

    if (tree != null) {
      // resolve imports hierarchically
      Iterator it = tree.rules();
      // The flag is tested in the loop condition, so with imports disabled no rule is examined at
      // all.
      while (!importsDisabled && it.hasNext()) {
        Object sr = it.next();
        if (sr instanceof ImportRule) {
          ImportRule ir = (ImportRule) sr;
          log(256, "@IMPORT " + ir.url + " " + ir.media);

          // An @import whose media list does not match (no media, see CssParser) is dropped without
          // being loaded.
          if (ir.media == null) {
            it.remove();
            continue;
          }

          // When the file cache reports the URL as ignored, the rule is neither loaded nor
          // removed.
          if (!fontCache.fileCache.ignoreCSS(ir.url, logLevel)) {
            log(32, "@import stylesheet from " + ir.url);

            try {
              // Saved so this.baseUrl can be put back once the nested sheet has loaded.
              URL prevBaseUrl = this.baseUrl;
              URL url = null;

              // if we'll get an exception, we'll use the path as is
              String path;
              try {
                // The import is resolved against the file cache's base URL, not against the
                // importing sheet's own baseUrl. setBaseUrl then points url() resolution at the
                // imported sheet.
                url = new URL(new URL(fontCache.fileCache.baseUrl), ir.url);
                setBaseUrl(url);
                path = url.toString();
              } catch (Exception e) {
                // A malformed or missing base leaves url null. The nested load then runs with a
                // null base URL and skips loop detection.
                path = ir.url;
              }

              byte[] bytes = fontCache.fileCache.getBytes(path, false);
              if (bytes != null && bytes.length != 0) {
                // Decoded with the platform default charset, as default.css is.
                String includeCss = new String(bytes);
                // The nested sheet is added to styles here, before the importing sheet's own rules
                // are added further down. Imported rules therefore precede the rules of the sheet
                // that imports them.
                loadStylesheet(includeCss, url, null);
                setBaseUrl(prevBaseUrl);
                // Consumed imports are removed so the tree handed to styles holds only ordinary
                // rules.
                it.remove();
              } else {
                log(8, "can not read " + ir.url);
                it.remove();
              }
            } catch (Throwable e) {
              if (logLevel > 0) {
                log(32, "stylesheet '" + ir.url + "' parsing failed [" + (System.currentTimeMillis() - startTime) + "ms]");
                log(32, e.getMessage());
              }
            }
          }
        }
      }

      // mediaTypes is null for loadStylesheet, which applies the rules to every medium.
      styles.addStylesheet(tree, mediaTypes);

      if (logLevel > 0) {
        // A stylesheet without a base URL is not logged here.
        if (baseUrl != null && baseUrl.toString().indexOf("addStyle[") < 0) {
          // A base path of "." is reported as the built-in sheet.
          if (".".equals(baseUrl.getPath())) {
            log(32,
               "default built-in stylesheet parsed [" + (System.currentTimeMillis() - startTime) + "ms]");
          } else {
            log(32,
               "stylesheet '" + baseUrl + (media == null ? "" : media) + "' parsed [" + (System.currentTimeMillis() - startTime) + "ms]");
          }
        }
      }
    } else {
      // With no tree there is nothing to add, and no @page or @font-face rule is processed.
      return false;
    }

    // @page rules; named page formats are looked up among the PageSize constants
    Iterator iter = tree.rules();
    // This second pass sees the tree after consumed imports were removed. Selectors first, left,
    // right and blank map to page keys "1", "even", "odd" and "blank"; any other selector leaves
    // the key null.
    while (iter.hasNext()) {
      Object sr = iter.next();
      if (sr instanceof PageRule) {
        PageRule rule = (PageRule) sr;
        String pageKey = null;
        if ("first".equals(rule.pageSelector)) {
          pageKey = "1";
        } else if ("left".equals(rule.pageSelector)) {
          pageKey = "even";
        } else if ("right".equals(rule.pageSelector)) {
          pageKey = "odd";
        } else if ("blank".equals(rule.pageSelector)) {
          pageKey = "blank";
        }
        PageSize ps = null;
        PageMargins pm = null;
        Iterator param = rule.propertyNames();
        while (param.hasNext()) {
          String pn = (String) param.next();
          Object pv = rule.getProperty(pn);
          // size holds either a named format, optionally followed by "landscape", or one or two
          // explicit lengths.
          if ("size".equals(pn)) {
            CssValue[] args;
            if (pv instanceof CssValueList) {
              args = ((CssValueList) pv).values;
            } else {
              args = new CssValue[] { (CssValue) pv };
            }
            try {
              Class prototype = PageSize.class;
              // The first argument is upper-cased with dashes turned into underscores to form a
              // PageSize field name, so "a4" looks up A4. getField throws when no such field
              // exists and never returns null, so every unknown name, including a length like
              // "210mm", goes to the catch branch.
              Field field = prototype.getField(args[0].toString().toUpperCase().replace('-', '_'));
              if (field != null) {
                // format matched
                ps = (PageSize) field.get(this); // static field
                if (args.length > 1 && args[1].toString().equals("landscape")) {
                  ps = ps.rotate();
                }
              }
            } catch (Exception e) {

              // Explicit size: the first dimension sets both width and height, and an optional
              // second dimension replaces the height. So "size: 5in" is square and "size: 200px
              // 300px" is 200 × 300. A first argument that is not a dimension leaves a 0 × 0 page.
              float width = 0;
              float height = 0;

              if (args[0] instanceof CssDimension) {
                Object evaluated = convertValue("width", args[0]);
                if (evaluated instanceof Length) {
                  width = ((Length) evaluated).toFloat(1, null);
                  height = width;
                }
              }

              if (args.length > 1 && (args[1] instanceof CssDimension)) {
                Object evaluated = convertValue("height", args[1]);
                if (evaluated instanceof Length) {
                  height = ((Length) evaluated).toFloat(1, null);
                }
              }
              // Values from toFloat are taken as layout pixels.
              ps = new PageSize(width, height, Dimensions.Units.PX);
            }
          } else if ("margin-left".equals(pn)) {
            // Only a value already stored as a Length is used; anything else counts as 0. The
            // margin object is created by whichever side comes first, with the other sides at 0.
            float width = 0;
            if (pv instanceof Length) {
              width = ((Length) pv).toFloat(1, null);
            }
            if (pm == null) {
              // The PageMargins argument order is left, top, right, bottom.
              pm = new PageMargins(width, 0, 0, 0);
            } else {
              pm.left = width;
            }
          } else if ("margin-right".equals(pn)) {
            float width = 0;
            if (pv instanceof Length) {
              width = ((Length) pv).toFloat(1, null);
            }
            if (pm == null) {
              pm = new PageMargins(0, 0, width, 0);
            } else {
              pm.right = width;
            }

          } else if ("margin-top".equals(pn)) {
            float width = 0;
            if (pv instanceof Length) {
              width = ((Length) pv).toFloat(1, null);
            }
            if (pm == null) {
              pm = new PageMargins(0, width, 0, 0);
            } else {
              pm.top = width;
            }
          } else if ("margin-bottom".equals(pn)) {
            float width = 0;
            if (pv instanceof Length) {
              width = ((Length) pv).toFloat(1, null);
            }
            if (pm == null) {
              pm = new PageMargins(0, 0, 0, width);
            } else {
              pm.bottom = width;
            }
          }
        }
        // A null page key is passed on when the selector was not one of the four recognised names.
        if (ps != null) {
          fontCache.fileCache.addPageFormatFromCSS(ps, pageKey);
        }
        if (pm != null) { // the lengths are layout pixels, the page margins points
          fontCache.fileCache.addPageMarginsFromCSS(new PageMargins(pm.left, pm.top, pm.right, pm.bottom, Dimensions.Units.PX), pageKey);
        }
      } else if (sr instanceof FontFaceRule) {
        // @font-face rules register fonts with the font cache

        FontFaceRule ffr = (FontFaceRule) sr;
        // localName collects local() names from src, each followed by a space and separated by
        // commas.
        String family = null;
        String faceUrl = null;
        boolean bold = false;
        boolean italic = false;

        String localName = null;

        String embedRange = null;
        Iterator it = ffr.propertyNames();
        while (it.hasNext()) {
          String pn = (String) it.next();
          Object pv = ffr.getProperty(pn);
          if ("font-family".equals(pn)) {

            // an unquoted name comes as the one-entry list that resolveValue makes of font-family
            family = pv instanceof String[] ? ((String[]) pv)[0] : pv.toString();

          } else if ("font-weight".equals(pn)) {
            // value: <absolute-weight> | bold | bolder
            // default: normal
            if ("bold".equals(pv) || "bolder".equals(pv)) {
              bold = true;
            } else if (pv != null) {
              try {
                Integer weight = Integer.parseInt(pv.toString());
                // A numeric weight counts as bold only when it is a multiple of 100 above 500. So
                // 600 to 900 are bold, while 500 and 550 are not.
                if (weight.intValue() % 100 == 0 && weight.intValue() > 500) {
                  bold = true;
                }
              } catch (NumberFormatException e) {
                // not a numeric weight
              }
            }
          } else if ("font-style".equals(pn)) {
            // value: <absolute-posture> | italic | oblique
            // default: normal
            if ("italic".equals(pv) || "oblique".equals(pv)) {
              italic = true;
            }
          } else if ("embed-character-range".equals(pn)) {
            // Kept as the raw text of the value and passed unchanged to addFont.
            embedRange = pv.toString();
          } else if ("src".equals(pn)) {
            // This is the same object as pv. It may be a single url(), a single function or a list
            // of candidates.
            Object f = ffr.getProperty(pn); // url, function or list
            if (f instanceof CssUrl) {
              faceUrl = ((CssUrl) f).getUrl();
            } else if (f instanceof CssFunction) {
              CssFunction fn = (CssFunction) f;
              // local("Arial") gives "Arial ". A second local() in the same rule would give "Arial
              // ,Other ".
              if ("local".equalsIgnoreCase(fn.name) && fn.args != null) {
                localName = localName == null ? "" : localName + ",";
                for (int i = 0; i < fn.args.length; i++) {
                  localName += fn.args[i].toString() + " ";
                }
              }
            } else if (f instanceof CssValueList) {
              CssValueList fl = (CssValueList) f;
              // The result array holds URL, local names and format, in that order.
              String[] result = extractFontSource(fl);
              faceUrl = result[0];

              localName = result[1];

              // If the chosen candidate names a format outside isFontFormat, its URL is dropped.
              // The break then also ends the property scan for this rule, so properties listed
              // after src are not read.
              String format = result[2];
              if (format != null && !isFontFormat(format)) {
                // unsupported font format
                faceUrl = null;
                break;
              }
            }
          }
        }

        // if at least family and a source are present, register the font
        if (family != null && (faceUrl != null || localName != null)) {
          // The URL is resolved against the styler's base URL. With a null base and a relative
          // source this throws MalformedURLException, an IOException that leaves parseStylesheet.
          URL url = (faceUrl == null) ? null : new URL(this.baseUrl, faceUrl);
          faceUrl = (url == null) ? null : url.toString();
          log(32, "registering CSS font '" + family + "' from " + faceUrl);
          // Registration needs a family plus either a resolved URL or local names; bold and italic
          // come from the weight and style read above.
          fontCache.addFont(family, localName, bold, italic, faceUrl, embedRange);
        }
      }
    }

    return true;
  }

  /**
   * Matched case-insensitively against exactly five names; any other string, such as "woff2", is
   * rejected.
   */
  private boolean isFontFormat(String format) {
    return "ttf".equalsIgnoreCase(format) ||
      "otf".equalsIgnoreCase(format) ||
      "woff".equalsIgnoreCase(format) ||
      "truetype".equalsIgnoreCase(format) ||
      "opentype".equalsIgnoreCase(format);
  }

  /**
   * Walks a src list and picks the last url() seen before a stop. A CssText entry or a nested list
   * stops the scan once a URL with no format or an accepted format has been seen. Otherwise the
   * scan clears URL and format and moves on to the next candidate. Local names keep accumulating
   * across candidates.
   */
  private String[] extractFontSource(CssValueList fl) {
    String faceUrl = null;
    String localName = null;
    String format = null;

    CssValue[] rr = fl.values;
    for (int i = 0; i < rr.length; i++) {
      if (rr[i] instanceof CssUrl) {
        faceUrl = ((CssUrl) rr[i]).getUrl();
      } else if (rr[i] instanceof CssText) {
        // Handle separate entries in src
        if (faceUrl != null && (format == null || isFontFormat(format))) {
          break; // we found an URL and a valid/unknown format
        }
        // ignore this entry but try next
        faceUrl = null;
        // Clearing both values lets the next candidate start fresh; a rejected format does not
        // carry over.
        format = null;
      } else if (rr[i] instanceof CssFunction) {
        CssFunction ff = (CssFunction) rr[i];
        // Local names collected here survive later candidates, since only URL and format are
        // reset.
        if ("local".equalsIgnoreCase(ff.name) && ff.args != null) {
          localName = localName == null ? "" : localName + ",";
          for (int j = 0; j < ff.args.length; j++) {
            localName += ff.args[j].toString() + " ";
          }
        } else if ("format".equalsIgnoreCase(ff.name) && ff.args != null) {
          // We have specific format e.g. truetype
          String fmt = "";
          for (int j = 0; j < ff.args.length; j++) {
            fmt += ff.args[j].toString() + " ";
          }
          // format("truetype") yields "truetype". Several arguments are joined with single spaces
          // before the trim.
          format = fmt.trim();
          if (!isFontFormat(format)) {
            // unsupported format, drop the URL
            faceUrl = null;
          }
        }
      } else if (rr[i] instanceof CssValueList) {
        // Same stop rule as for a text entry, applied before descending into a nested list.
        if (faceUrl != null && (format == null || isFontFormat(format))) {
          break; // we found an URL and a valid/unknown format
        }

        // dig recursively into nested lists
        String[] result = extractFontSource((CssValueList) rr[i]);
        // The nested result replaces URL and format. Nested local names are appended to those
        // already collected, joined with ", ".
        faceUrl = result[0];
        localName = (result[1] == null) ? localName : localName + ", " + result[1];
        format = result[2];
      }
    }

    return new String[] { faceUrl, localName, format };
  }

  /**
   * Declarations from a style attribute go into the current level of styles. Parse errors stay in
   * the author parser for getParseErrors, and the method always returns true.
   */
  public boolean addStyleAttribute(String ds) {
    CssDeclarationBlock de = parser.parseDeclarations(ds);
    styles.addDeclarations(de);
    return true;
  }

  /**
   * Matches selectors for this tag against both maps. A null attribute set is replaced by an empty
   * source so attribute selectors simply fail to match.
   */
  public void applyAttributesOf(HtmlTag hTag, Attributes attr) {
    AttributeSource dehandler;

    if (attr == null) {
      dehandler = new com.melvatro.css.util.EmptyAttributeSource();
    } else {
      dehandler = new com.melvatro.css.util.SaxAttributeSource(attr);
    }

    // Defaults are matched first, then author and attribute rules.
    defaultStyles.applyRules("", hTag.toString(), dehandler, 0);
    styles.applyRules("", hTag.toString(), dehandler, 0);
  }

  /**
   * The banners of demo and evaluation mode are matched against no rules of the document or of
   * addStyle: until endBanner, the author rules are set aside and only the built-in rules and
   * the banner's style attributes apply.
   */
  public void beginBanner() {
    // Only one level is kept: a second beginBanner before endBanner replaces the saved map.
    documentStyles = styles;
    styles = new StyleMap();
  }

  public void endBanner() {
    // Without a prior beginBanner this sets styles to null.
    styles = documentStyles;
  }

  public void releaseRules() {
    // Pops one level from each map together, so both stay at the same depth.
    defaultStyles.pop();
    styles.pop();
  }

  public void clearStyles() {
    defaultStyles.clear();
    styles.clear();
  }

  public java.util.HashMap computeInlineStyles(String attrStyle) {
    // Side effect: attrStyle is parsed into styles before the merge. The result is null when the
    // merged cascade has no properties.
    return mapStyles(attrStyle, styles);
  }

  public java.util.HashMap getDefaultStyles() {
    // No style attribute is added; only the built-in cascade is merged.
    return mapStyles(null, defaultStyles);
  }

  public java.util.HashMap getStylesFor(String selector) {
    // Unlike the other two getters, this never returns null, because the map is created before the
    // loop.
    return collectStyles(selector, styles);
  }

  private HashMap collectStyles(String selector, StyleMap sm) {
    // Cascaded values are unwrapped and converted with the property name. Objects that are not
    // CssValue, such as values set directly by applyAttributes, are returned as stored.
    final CssDeclarationBlock dpe = sm.current().getCascade().mergeFor(selector);
    HashMap hm = new HashMap();
    Iterator it = dpe.propertyNames();
    while (it.hasNext()) {
      String key = (String) it.next();
      Object obj = dpe.getProperty(key);
      if (obj instanceof CascadedValue) {
        obj = ((CascadedValue) obj).getValue();
        if (obj instanceof CssValue) {
          obj = convertValue(key, (CssValue) obj);
        }
      }
      hm.put(key, obj);
    }
    return hm;
  }

  private HashMap mapStyles(String attrStyle, StyleMap sm) {
    // apply the inline style attribute first
    if (attrStyle != null) {
      // Parse errors from this attribute are logged and cleared only when logging is on and some
      // were found. Otherwise they stay in the parser, and a later parseValueFor can log them
      // again under an attribute name.
      addStyleAttribute(attrStyle);
      if (logLevel > 0) {
        Iterator it = getParseErrors();
        if (it != null && it.hasNext()) {
          while (it.hasNext()) {
            log(64, ((CssParseError) it.next()).format("attribute style=\"" + attrStyle + "\""));
          }
          parser.clearErrors(); // drop parse errors
        }
      }
    }

    // The merge covers the current level of the given map, which for computeInlineStyles already
    // includes the attribute just added.
    final CssDeclarationBlock dpe = sm.current().getCascade().merge();

    // Created only once a property exists, so an empty cascade yields null rather than an empty
    // map.
    HashMap hm = null;
    Iterator it = dpe.propertyNames();
    while (it.hasNext()) {
      if (hm == null) {
        hm = new HashMap();
      }
      String key = (String) it.next();
      Object obj = dpe.getProperty(key);
      if (obj instanceof CascadedValue) {
        obj = ((CascadedValue) obj).getValue();
        if (obj instanceof CssValue) {
          obj = convertValue(key, (CssValue) obj);
        }
      }
      // melvatro-visibility and melvatro-display override the plain property. When the prefixed key
      // comes first, the plain value is skipped.
      if (key.equals("melvatro-visibility")) {
        // The prefixed key is stored only under the plain name. If the plain key came first, its
        // value is overwritten here, so the prefixed value wins in either order.
        hm.put("visibility", obj);
      } else if (key.equals("visibility") && hm.get("visibility") != null) {
        // melvatro-visibility takes precedence
      } else if (key.equals("melvatro-display")) {
        hm.put("display", obj);
      } else if (key.equals("display") && hm.get("display") != null) {
        // melvatro-display takes precedence
      } else {
        hm.put(key, obj);
      }
    }
    return hm;
  }

  /**
   * Returns null, meaning every medium, as soon as any comma-separated token is "all" or "pdf", or
   * is "screen" or "print" while that flag is set. Otherwise it returns the trimmed tokens as
   * written, or null when there are none. So "screen, handheld" gives null with screenMedia set
   * and {screen, handheld} without it.
   */
  public HashSet parseMediaTypes(String mediaTypes) {
    if (mediaTypes == null) {
      return null; // all
    }
    HashSet set = new HashSet();
    StringTokenizer st = new StringTokenizer(mediaTypes, ",");
    while (st.hasMoreTokens()) {
      String t = st.nextToken().trim();

      // trim() removes only characters up to U+0020, so this loop also strips leading Unicode
      // whitespace that trim leaves in place.
      int i = 0;
      while (i < t.length() && Character.isWhitespace(t.charAt(i))) {
        i++;
      }
      if (i > 0) {
        t = t.substring(i);
      }

      if (t.equalsIgnoreCase("all") || t.equalsIgnoreCase("pdf")) {
        return null;
      } else if (screenMedia && t.equalsIgnoreCase("screen")) {
        return null;
      } else if (printMedia && t.equalsIgnoreCase("print")) {
        return null;
      } else {
        set.add(t);
      }
    }
    return set.isEmpty() ? null : set;
  }

  /**
   * Maps a parsed value to the object the layout reads, chosen by value type and property name:
   * Length, CalcLength, Color, String, String[], Integer, Double, a keyword, or the input
   * unchanged. A null value gives null.
   */
  public final Object convertValue(String name, CssValue v) {
    if (v == null) {
      return null;
    }

    // For example, 10mm with scale -1 and exactUnits off gives 10 × 2.835 × 1.35 = 38.27 pixels.
    double exponent = CssStyler.DEFAULT_SCALE;
    if (scale > 0) {
      exponent = 1 / scale;
    }

    // This covers every property whose name starts with "border", so thin, medium and thick become
    // 2, 4 and 6 before any branch below.
    if (name.startsWith("border")) {
      v = normalizeBorderWidth(v);
    }

    if (v instanceof CssValueList) {
      // A space-separated list is wrapped into a one-entry comma list, so "Times New Roman"
      // becomes one family string. Lists for other properties fall through and are returned
      // unchanged.
      if ("font-family".equals(name) || "font".equals(name)) {
        // only commas separate families: words separated by spaces form one name
        return splitFontFamily(((CssValueList) v).getSeparator() == ',' ? v : new CssValueList(',', new CssValue[] { v }));
      }
    } else if (v instanceof CssFunction) {
      CssFunction fn = (CssFunction) v;

      // Each calc argument becomes one Length slot; operators arrive as keywords. An argument of
      // any other type, or a dimension with a unit not listed, leaves its slot null.
      if ("calc".equals(fn.name)) {
        Length[] c = new Length[fn.args.length];
        for (int i = 0; i < fn.args.length; i++) {
          CssValue x = fn.args[i];
          if (x instanceof CssDisplay) {
            c[i] = new com.melvatro.html.doc.util.CalcLength.Operator(x.toString());
          } else if (x instanceof CssNumber) {
            c[i] = Length.of(Length.Kind.Fixed, ((CssNumber) x).getNumber().floatValue());
          } else if (x instanceof CssDimension) {
            CssDimension e = (CssDimension) x;
            String t = e.getUnit();
            if ("px".equals(t)) {
              c[i] = Length.of(Length.Kind.Fixed, e.getValue());
            } else if ("em".equals(t)) {
              c[i] = Length.of(Length.Kind.Relative, e.getValue());
            } else if ("rem".equals(t)) {
              c[i] = Length.of(Length.Kind.RootRelative, e.getValue());
            } else if ("ex".equals(t)) {
              // One ex is taken as half an em, so 2ex gives a relative value of 1.
              c[i] = Length.of(Length.Kind.Relative, e.getValue() / 2);
            } else if ("%".equals(t)) {
              c[i] = Length.of(Length.Kind.Percent, e.getValue() / 100);
            } else if ("cm".equals(t)) {
              // Non-exact: 1cm gives 1 × 10 × 2.835 × exponent, which is 38.27 with the default
              // factor.
              c[i] = exactUnits ? Length.ofUnit(Length.Kind.Fixed, e.getValue(), Length.Unit.CM) :
                Length.of(Length.Kind.Fixed, e.getValue() * 10 * POINTS_PER_MM * exponent);
            } else if ("mm".equals(t)) {
              c[i] = exactUnits ? Length.ofUnit(Length.Kind.Fixed, e.getValue(), Length.Unit.MM) :
                Length.of(Length.Kind.Fixed, e.getValue() * POINTS_PER_MM * exponent);
            } else if ("in".equals(t)) {
              c[i] = exactUnits ? Length.ofUnit(Length.Kind.Fixed, e.getValue(), Length.Unit.IN) :
                Length.of(Length.Kind.Fixed, e.getValue() * POINTS_PER_INCH * exponent);
            } else if ("pt".equals(t)) {
              c[i] = exactUnits ? Length.ofUnit(Length.Kind.Fixed, e.getValue(), Length.Unit.PT) : Length.of(Length.Kind.Fixed, e.getValue() * exponent);
            } else if ("pa".equals(t) || "pc".equals(t)) {
              // A pica is 12 points, so 1pc gives 12 × exponent, which is 16.2 with the default
              // factor.
              c[i] = exactUnits ? Length.ofUnit(Length.Kind.Fixed, e.getValue(), Length.Unit.PA) :
                Length.of(Length.Kind.Fixed, e.getValue() * 12 * exponent);
            } else if ("fr".equals(t)) {
              // Fraction lengths keep the raw fr count, for example 2fr gives 2.
              c[i] = Length.of(Length.Kind.Fraction, e.getValue());
            }
          }
        }
        return new com.melvatro.html.doc.util.CalcLength(c);

      } else if (("hsl".equals(fn.name) || "hsla".equals(fn.name)) && (fn.args.length == 3 || fn.args.length == 4)) {

        // The first slot holds the hue as a fraction of a full turn, and the other two hold
        // saturation and lightness in 0..1.
        double[] hsb = new double[3];
        CssValue n = fn.args[0];
        if (n instanceof CssNumber) {
          // A plain number is read as degrees, so 480 gives 120/360 = 0.333. Java's % keeps the
          // sign, so a negative hue stays negative until the clamp below sets it to 0.
          hsb[0] = (((CssNumber) n).getNumber().doubleValue() % 360d) / 360d;
        } else if (n instanceof CssDimension) {
          CssDimension x = (CssDimension) n;
          String u = x.getUnit();

          if ("deg".equals(u)) {
            hsb[0] = (x.getValue() % 360d) / 360d;
          } else if ("rad".equals(u)) {
            // 3.14159rad gives about 0.5 of a turn.
            hsb[0] = (x.getValue() % 6.283185) / 6.283185;
          } else if ("grad".equals(u)) {
            hsb[0] = (x.getValue() % 400d) / 400d;
          } else if ("turn".equals(u)) {
            // Turns are not reduced, so 1.5turn is clamped to 1 below.
            hsb[0] = x.getValue();
          }
        } else {
          hsb[0] = 0d;
        }
        for (int i = 1; i < 3; i++) {
          n = fn.args[i];
          if (n instanceof CssNumber) {
            // A plain number uses its integer part clamped to 0..100, so 50 gives 0.5. A
            // percentage is divided by 100 here and clamped below.
            hsb[i] = Math.min(Math.max(0, ((CssNumber) n).getNumber().intValue()), 100) / 100d;
          } else if (n instanceof CssDimension) {
            CssDimension x = (CssDimension) n;
            hsb[i] = x.getValue() / 100d;
          } else {
            hsb[i] = 0d;
          }
        }
        // All three components are forced into 0..1 before the RGB conversion.
        hsb[0] = Math.max(Math.min(hsb[0], 1d), 0d);
        hsb[1] = Math.max(Math.min(hsb[1], 1d), 0d);
        hsb[2] = Math.max(Math.min(hsb[2], 1d), 0d);

        int[] rgb = StringUtil.hslToRgb((float) hsb[0], (float) hsb[1], (float) hsb[2]);

        // Alpha is read for any four-argument form, whether the name is hsl or hsla; three
        // arguments give an opaque color.
        if (fn.args.length == 4) {
          int a = 255;
          n = fn.args[3];
          if (n instanceof CssNumber) {
            // alpha can be a fraction on the scale 0..1
            float value = ((CssNumber) n).getNumber().floatValue();
            // A number in (0, 1] is a fraction, so 0.5 gives 127 and 1 gives 255. Zero or anything
            // above 1 is an integer clamped to 0..255.
            if (value > 0 && value <= 1) {
              a = (int) (value * 255);
            } else {
              a = Math.min(Math.max(0, ((CssNumber) n).getNumber().intValue()), 255);
            }
          } else if (n instanceof CssDimension) {
            CssDimension x = (CssDimension) n;
            // A percentage is scaled to 0..255, so 50% gives 127.
            a = (int) (255d * x.getValue() / 100d);
          }
          return new Color(rgb[0], rgb[1], rgb[2], a);
        } else {
          return new Color(rgb[0], rgb[1], rgb[2]);
        }

      } else if ("rgb".equals(fn.name) && fn.args.length == 3) {
        // Only plain numbers count, each clamped to 0..255, so rgb(300, -5, 128) gives (255, 0,
        // 128). A percentage or any other argument type becomes 0.
        int[] rgb = new int[3];
        for (int i = 0; i < 3; i++) {
          CssValue n = fn.args[i];
          if (n instanceof CssNumber) {
            rgb[i] = Math.min(Math.max(0, ((CssNumber) n).getNumber().intValue()), 255);
          } else {
            rgb[i] = 0;
          }
        }
        return new Color(rgb[0], rgb[1], rgb[2]);
      } else if ("rgba".equals(fn.name) && fn.args.length == 4) {
        // Components are read one by one under the rule below, so rgba(255, 0, 0, 0.5) gives alpha
        // 127.
        int[] rgba = new int[4];
        for (int i = 0; i < 4; i++) {
          CssValue n = fn.args[i];
          if (n instanceof CssNumber) {
            // color component can be either integer or floating point number on the scale 0..1
            float value = ((CssNumber) n).getNumber().floatValue();
            int intVal = ((CssNumber) n).getNumber().intValue();
            // An integral red, green or blue value, or any value at or below 0 or above 1, is
            // clamped as an integer. Other values are fractions scaled by 255. For alpha, 1 counts
            // as a fraction because the integer test applies only to the first three components,
            // so it gives 255.
            if ((value == intVal && i < 3) || value <= 0 || value > 1) {
              // integer component, clamped to 0..255
              rgba[i] = Math.min(Math.max(0, intVal), 255);
            } else {
              // fraction on the scale 0..1
              rgba[i] = (int) (value * 255);
            }
          } else {
            rgba[i] = 0;
          }
        }

        return new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
      }
    } else if (v instanceof CssExpression) {
      // returned unchanged
    } else if (v instanceof CssDimension) {
      // A dimension with a unit not listed here, such as deg, falls through and is returned
      // unchanged.
      CssDimension kv = (CssDimension) v;
      String t = kv.getUnit();
      if ("px".equals(t)) {
        return Length.of(Length.Kind.Fixed, kv.getValue());
      } else if ("em".equals(t)) {
        return Length.of(Length.Kind.Relative, kv.getValue());
      } else if ("rem".equals(t)) {
        return Length.of(Length.Kind.RootRelative, kv.getValue());
      } else if ("ex".equals(t)) {
        return Length.of(Length.Kind.Relative, kv.getValue() / 2);
      } else if ("%".equals(t)) {
        return Length.of(Length.Kind.Percent, kv.getValue() / 100);
      } else if ("cm".equals(t)) {
        return exactUnits ? Length.ofUnit(Length.Kind.Fixed, kv.getValue(), Length.Unit.CM) :
          Length.of(Length.Kind.Fixed, kv.getValue() * 10 * POINTS_PER_MM * exponent);
      } else if ("mm".equals(t)) {
        return exactUnits ? Length.ofUnit(Length.Kind.Fixed, kv.getValue(), Length.Unit.MM) :
          Length.of(Length.Kind.Fixed, kv.getValue() * POINTS_PER_MM * exponent);
      } else if ("in".equals(t)) {
        return exactUnits ? Length.ofUnit(Length.Kind.Fixed, kv.getValue(), Length.Unit.IN) :
          Length.of(Length.Kind.Fixed, kv.getValue() * POINTS_PER_INCH * exponent);
      } else if ("pt".equals(t)) {
        return exactUnits ? Length.ofUnit(Length.Kind.Fixed, kv.getValue(), Length.Unit.PT) : Length.of(Length.Kind.Fixed, kv.getValue() * exponent);
      } else if ("pa".equals(t) || "pc".equals(t)) {
        return exactUnits ? Length.ofUnit(Length.Kind.Fixed, kv.getValue(), Length.Unit.PA) : Length.of(Length.Kind.Fixed, kv.getValue() * 12 * exponent);
      } else if ("fr".equals(t)) {
        return Length.of(Length.Kind.Fraction, kv.getValue());
      }
    } else if (v instanceof CssDisplay) {
      CssDisplay rv = (CssDisplay) v;
      // Named colors are tested first for every property, so a keyword like "red" becomes a Color
      // wherever it appears. "transparent" maps to null and is therefore handled as an ordinary
      // keyword.
      Integer i = namedColors.get(rv.toString() == null ? "" : rv.toString().toLowerCase());
      if (i != null) {
        // strip alpha
        return new Color(i.intValue() & 0xffffff);
      } else {
        // convert named values
        if (name.equals("font-size")) { // some vals are for font-size only
          // Only the nine keyword sizes are accepted here; the signed HTML keys of cssFontSizes
          // are not. "medium" gives 18px and "larger" the factor 1.17.
          String keyword = rv.toString().toLowerCase();
          if (keyword.equals("xx-small") || keyword.equals("x-small") ||
             keyword.equals("small") || keyword.equals("medium") ||
             keyword.equals("large") || keyword.equals("x-large") ||
             keyword.equals("xx-large") || keyword.equals("larger") || keyword.equals("smaller"))
          {
            return cssFontSizes.get(keyword);
          }
        }

        if (name.equals("font-weight")) {
          String keyword = rv.toString().toLowerCase();
          // "bolder" becomes "bold"; every other keyword, such as "normal" or "lighter", is
          // returned in lower case.
          if (keyword.equalsIgnoreCase("bolder")) {
            return "bold";
          } else {
            return keyword;
          }
        }

        // These properties receive lower-cased plain strings rather than keyword objects.
        if (name.equals("font-style") || name.equals("align") || name.equals("valign")) {
          return rv.toString().toLowerCase();
        }
        // Content keywords keep their original case.
        if (name.equals("content")) {
          return rv.toString();
        }

        // Any other keyword is returned as the CssDisplay object itself.
        return v;
      }
    } else if (v instanceof CssNumber) {
      Number n = ((CssNumber) v).getNumber();

      // A unitless line-height is a multiplier of the font size, so 1.5 gives a relative length of
      // 1.5.
      if ("line-height".equals(name)) {
        return Length.of(Length.Kind.Relative, n.floatValue());
      } else if ("opacity".equals(name)) {
        // opacity: A number between zero (completely transparent) and one (completely opaque)
        return new Double(n.doubleValue());
      }

      // A numeric weight above 500 becomes "bold" and anything else "normal", so 600 is bold and
      // 500 is normal.
      if (name.equals("font-weight")) {
        return n.intValue() > 500 ? "bold" : "normal";
      }

      // An integral number becomes an Integer and any other a Double, so 3 gives Integer 3 and 2.5
      // gives Double 2.5.
      if (n.doubleValue() == n.intValue()) {
        return new Integer(n.intValue());
      } else {
        return new Double(n.doubleValue());
      }

    } else if (v instanceof CssText) {
      CssText w = (CssText) v;
      // Text is also checked against the color names, case-insensitively, so "Navy" becomes a
      // Color; other text is returned as a String.
      Integer i = namedColors.get(w.getText() == null ? "" : w.getText().toLowerCase());
      if (i != null) {
        // strip alpha
        return new Color(i.intValue() & 0xffffff);
      } else {
        return w.getText();
      }
    } else if (v instanceof CssColor) {
      CssColor ch = (CssColor) v;

      // The Color(int) constructor ignores the top byte, so the result is always opaque.
      return new Color(ch.rgb);

    } else if (v instanceof CssUrl) {
      // The value's own base URL takes precedence over the styler's. The result is the absolute
      // external form.
      CssUrl ref = (CssUrl) v;
      try {
        // base on prepared baseUrl unless the value carries its own
        URL baseUrl = this.baseUrl;
        if (ref.getBaseUrl() != null) {
          baseUrl = ref.getBaseUrl();
        }
        URL url = new URL(baseUrl, ref.getUrl());

        return url.toExternalForm();

      } catch (MalformedURLException e) {
        // A relative URL with no usable base ends up here and is returned unresolved.
        return ref.getUrl();
      }
    } else {
      // Unknown value types are logged and then returned unchanged at the end.
      log(64, "unexpected CSS value type: " + v.getClass().getName());
    }

    return v;
  }

  /**
   * remove quotes, may return unmodified string
   */
  static public String unquote(String src) {
    // Only a double quote preceded by nothing but whitespace starts a quoted name. Then the text
    // up to the next double quote is returned, so '  "Times" x' gives Times. Single quotes are not
    // handled.
    int par = src.indexOf("\""); // check preceding white spaces only
    if (par >= 0) {

      // weed out preceding white spaces
      for (int i = 0; i < par; i++) {
        if (!Character.isWhitespace(src.charAt(i))) {
          // Text before the quote, as in 'a "b"', means the string is not a quoted name and is
          // returned as is.
          return src;
        }
      }

      // weed out any trailing info
      int par2 = src.indexOf("\"", par + 1);
      // Without a closing quote the input is returned unchanged.
      if (par2 > 0) {
        return src.substring(par + 1, par2);
      }
    }

    return src;
  }

  /**
   * Converts an attribute value through the shared cache.
   */
  private final Object parseValue(String key, String value) {
    return parseValueFor(key, value, false);
  }

  /**
   * Returns the keyword object for an attribute name, cached in valueCache under that name. The
   * branches of applyAttributes compare it by identity with CssDisplay constants.
   */
  private CssDisplay keywordOf(String name) {
    Object o = valueCache.get(name);
    if (o instanceof CssDisplay) {
      return (CssDisplay) o;
    }
    // A non-keyword entry stored under the same string is overwritten here.
    CssDisplay rv = CssDisplay.fromString(name);
    valueCache.put(name, rv);

    return rv;
  }

  /**
   * Cache first: a hit for the same text is returned no matter which key asked. Otherwise the text
   * is parsed with the author parser and converted, and the result is cached.
   */
  private Object parseValueFor(String key, String value, boolean direct) {
    Object o = valueCache.get(value);
    if (o != null) {
      return o;
    }
    CssValue dv = parser.parseValue(value);

    // Text the parser cannot read is kept as a CssText value.
    if (dv == null) {
      o = new CssText(value);
    } else if (dv instanceof CssDisplay) {
      // These three attributes always get a lower-cased keyword and skip convertValue, so an align
      // value never turns into a Color or String.
      if (key.equals("valign") || key.equals("align") || key.equals("direction")) {
        o = CssDisplay.fromString(dv.toString().toLowerCase());
      } else {
        o = convertValue(key, dv);
      }
    } else {
      o = convertValue(key, dv);
    }

    // Errors are logged but not cleared here, so they stay in the parser and accumulate until a
    // clear happens elsewhere.
    if (logLevel > 0) {
      Iterator it = getParseErrors();
      if (it != null && it.hasNext()) {
        while (it.hasNext()) {
          CssParseError pe = ((CssParseError) it.next());
          if (o == null) {
            log(64, pe.format("attribute " + key));
          } else {
            log(64, pe.format("attribute " + key + "=\"" + String.valueOf(o)+"\""));
          }
        }
      }
    }

    // Fallback CssText results are cached too, so unparsable text is not parsed again.
    valueCache.put(value, o);

    return o;
  }

  /**
   * Translates each HTML attribute of one element into properties in styles. The first matching
   * branch usually ends with continue, but a few deliberately fall through. Attributes come in
   * HashMap order, so when two attributes set the same property, which one wins is not defined.
   */
  public final void applyAttributes(HtmlTag hTag, HashMap attributes) {
    if (attributes == null) {
      return;
    }

    Iterator keys = (attributes.keySet()).iterator();

    while (keys.hasNext()) {
      String key = (String) keys.next();
      String value = (String) attributes.get(key);
      // Computed for every attribute, even those handled without it.
      CssDisplay keywordKey = keywordOf(key);

      // force a remove
      if (value.length() == 0) {
        // Processing continues below, so a later branch may replace this empty value.
        styles.setProperty(key, value);
      }

      // image border attribute
      if (hTag == IMG && keywordKey == CssDisplay.BORDER) {
        // border="2" gives Integer 2 for all four side widths.
        Object width = parseValue(key, value);

        styles.setProperty("border-left-width", width);
        styles.setProperty("border-top-width", width);
        styles.setProperty("border-right-width", width);
        styles.setProperty("border-bottom-width", width);
        continue;
      }

      // table border and bordercolor
      if (hTag == TABLE) {
        if (keywordKey == CssDisplay.BORDER) {
          Object styleValue = parseValue(key, value);

          styles.setProperty("border-left-width", styleValue);
          styles.setProperty("border-top-width", styleValue);
          styles.setProperty("border-right-width", styleValue);
          styles.setProperty("border-bottom-width", styleValue);
          continue;
        }
        if (key.equals("bordercolor")) {
          Object styleValue = parseValue(key, value);
          // A hex value written without '#' can be read by the parser as a number with a unit, and
          // convertValue leaves such a dimension unconverted. That result is therefore parsed
          // again with '#' in front.
          if (styleValue instanceof CssDimension && !value.startsWith("#")) {
            styleValue = parseValue(key, "#" + value);
          }
          styles.setProperty("border-left-color", styleValue);
          styles.setProperty("border-top-color", styleValue);
          styles.setProperty("border-right-color", styleValue);
          styles.setProperty("border-bottom-color", styleValue);
          continue;
        }
      }

      // HTML5 input types are rendered as text fields
      if (hTag == INPUT && key.equals("type")) {
        // Only these HTML5 types are rewritten; other types fall through to the general branches
        // below.
        Object styleValue = parseValue(key, value);
        if (styleValue != null) {
          String type = styleValue.toString();
          if (
            "search".equalsIgnoreCase(type) ||
               "tel".equalsIgnoreCase(type) ||
               "url".equalsIgnoreCase(type) ||
               "email".equalsIgnoreCase(type) ||
               "datetime".equalsIgnoreCase(type) ||
               "date".equalsIgnoreCase(type) ||
               "month".equalsIgnoreCase(type) ||
               "week".equalsIgnoreCase(type) ||
               "time".equalsIgnoreCase(type) ||
               "datetime-local".equalsIgnoreCase(type) ||
               "number".equalsIgnoreCase(type) ||
               "range".equalsIgnoreCase(type) ||
               "color".equalsIgnoreCase(type))
          {
            // type="email", for instance, ends up with the keyword TEXT.
            styles.setProperty("type", CssDisplay.TEXT);
            continue;
          }
        }
      }

      if ((hTag == IMG || hTag == TABLE) && keywordKey == CssDisplay.BORDER) {
        Object cellpadding = parseValue(key, value);
        styles.setProperty("border-left-width", cellpadding);
        styles.setProperty("border-top-width", cellpadding);
        styles.setProperty("border-right-width", cellpadding);
        styles.setProperty("border-bottom-width", cellpadding);
        continue;
      }

      // On bookmarks only name, level and href are kept; every other attribute is dropped.
      if (hTag == BOOKMARK) {
        if (key.equals("name")) {
          styles.setProperty("name", value);
        }
        if (key.equals("level")) {
          styles.setProperty("level", parseValue(key, value));
        }
        if (key.equals("href")) {
          styles.setProperty("href", value);
        }
        continue;
      }

      // href, name and title are copied to the prefixed anchor keys, and every attribute except
      // color is also stored raw under its own name. So href ends up under both keys.
      if (hTag == ANCHOR || hTag == AREA) {
        if (key.equals("href")) {
          styles.setProperty("melvatro-anchor-href", value);
        }
        if (key.equals("name")) {
          styles.setProperty("melvatro-anchor-name", value);
        }
        if (key.equals("title")) {
          styles.setProperty("melvatro-anchor-title", value);
        }
        if (keywordKey == CssDisplay.COLOR) {
          styles.setProperty("color", parseValue(key, value));
        } else {
          styles.setProperty(key, value);
        }
        continue;
      }

      // Title text is stored raw on every other tag.
      if (key.equals("title")) {
        styles.setProperty("title", value);
        continue;
      }
      // && binds tighter than ||, so the LI exception applies only to "value", while content,
      // onclick, action and onsubmit are stored raw on every tag.
      if (key.equals("value") && hTag != LI || key.equals("content") || key.equals("onclick") ||
         key.equals("action") || key.equals("onsubmit")) {
        styles.setProperty(key, value);
        continue;
      }
      // A color attribute is ignored on every tag except FONT; anchors and areas were handled
      // above.
      if (keywordKey == CssDisplay.COLOR && hTag != HtmlParser.FONT) {
        continue;
      }
      if (key.equals("valign")) {
        if (hTag == TD || hTag == TH || hTag == TR) {
          Object styleValue = parseValue(key, value);

          // valign="center" is turned into the keyword MIDDLE. On tags other than TD, TH and TR,
          // valign is dropped.
          if (CssDisplay.CENTER == styleValue) {
            styleValue = CssDisplay.MIDDLE;
          }

          styles.setProperty("vertical-align", styleValue);
        }
        continue;
      }
      // height="50%", for instance, becomes a percent length of 0.5.
      if (keywordKey == CssDisplay.HEIGHT) {
        styles.setProperty("height", parseValue(key, value));
        continue;
      }
      // bgcolor applies only to body and table-like tags, converted as a background-color value;
      // elsewhere it reaches the general branches.
      if (key.equals("bgcolor") &&
         (hTag == BODY || hTag == TABLE || hTag == TR || hTag == TD ||
            hTag == TH || hTag == THEAD || hTag == TBODY || hTag == TFOOT))
      {
        styles.setProperty("background-color", parseValue("background-color", value));
        continue;
      }
      if (hTag == BODY) {
        if (key.equals("topmargin")) {
          try {
            // Only plain integers are accepted, stored as Integer rather than Length. "10px"
            // throws, and the attribute is skipped.
            styles.setProperty("margin-top", new Integer(value.trim()));
          } catch (NumberFormatException nfe) {
            // not a plain number
          }
          continue;
        }
        if (key.equals("rightmargin")) {
          try {
            styles.setProperty("margin-right", new Integer(value.trim()));
          } catch (NumberFormatException nfe) {
            // not a plain number
          }
          continue;
        }
        if (key.equals("bottommargin")) {
          try {
            styles.setProperty("margin-bottom", new Integer(value.trim()));
          } catch (NumberFormatException nfe) {
            // not a plain number
          }
          continue;
        }
        if (key.equals("leftmargin")) {
          try {
            styles.setProperty("margin-left", new Integer(value.trim()));
          } catch (NumberFormatException nfe) {
            // not a plain number
          }
          continue;
        }
      }
      // The attribute text becomes the background image as is, without url() wrapping.
      if (key.equals("background")) {
        styles.setProperty("background-image", value);
        continue;
      }
      if (keywordKey == CssDisplay.WIDTH) {
        styles.setProperty("width", parseValue(key, value));
        continue;
      }
      // dir is converted under the key "direction", which forces a lower-case keyword.
      if (key.equals("dir") && hTag != LI) {
        Object styleValue = parseValue("direction", value);
        styles.setProperty("direction", styleValue);
        continue;
      }
      if (key.equals("vspace")) {
        if (hTag == OBJECT || hTag == IMG || hTag == SVG) {
          // vspace sets both vertical margins and hspace both horizontal ones; on other tags the
          // attribute is dropped.
          Object styleValue = parseValue("margin-bottom", value);
          styles.setProperty("margin-bottom", styleValue);
          styles.setProperty("margin-top", styleValue);
        }
        continue;
      }
      if (key.equals("hspace")) {
        if (hTag == OBJECT || hTag == IMG || hTag == SVG) {
          Object styleValue = parseValue("margin-left", value);
          styles.setProperty("margin-left", styleValue);
          styles.setProperty("margin-right", styleValue);
        }
        continue;
      }
      if (key.equals("nowrap")) {
        if (hTag == TD || hTag == TH) {
          // Only the presence of nowrap matters; its value is ignored.
          styles.setProperty("white-space", "nowrap");
        }
        continue;
      }
      // left and right aligned images and tables float
      if (key.equals("align") && (hTag == IMG || hTag == TABLE) &&
         (value.equalsIgnoreCase("left") || value.equalsIgnoreCase("right"))) {
        // No continue: the value then reaches the align handling below. For IMG align="left",
        // float is set here and align is set later as well.
        styles.setProperty("float", parseValue(key, value));
      }

      // caption align="top|bottom|left|right"
      if (key.equals("align") && hTag == CAPTION) {
        // left and right set text-align, top and bottom set caption-side, and any other value is
        // dropped.
        if (value.equalsIgnoreCase("left") || value.equalsIgnoreCase("right")) {
          styles.setProperty("text-align", parseValue(key, value));
        }
        if (value.equalsIgnoreCase("top") || value.equalsIgnoreCase("bottom")) {
          styles.setProperty("caption-side", parseValue(key, value));
        }
        continue;
      }
      // The row count of a select is stored as its height, typically an Integer.
      if (hTag == SELECT && key.equals("size")) {
        styles.setProperty("height", parseValue(key, value));
        continue;
      }

      if (hTag == AREA) {
        if (key.equals("melvatro-anchor-name")) {
          styles.setProperty("melvatro-anchor-name", value);
          continue;
        }
        if (keywordKey == CssDisplay.ANCHOR_TITLE) {
          styles.setProperty("melvatro-anchor-title", value);
          continue;
        }
      }

      if (hTag == IMG || hTag == INPUT || hTag == TABLE || hTag == IFRAME) {
        // On images, inputs and iframes, an align other than left or right becomes vertical-align,
        // so IMG align="middle" aligns vertically.
        if (hTag != TABLE && key.equals("align") && !value.equalsIgnoreCase("left") && !value.equalsIgnoreCase("right")) {
          styles.setProperty("vertical-align", parseValue(key, value));
          continue;
        }
        if (hTag == TABLE && key.equals("align") && value.equalsIgnoreCase("center")) {
          // Table centering is stored as the plain string "center", not a keyword.
          styles.setProperty("align", "center");
          continue;
        }
        // Remaining align values, such as left and right, are stored under align itself.
        if (key.equals("align")) {
          styles.setProperty(key, parseValue(key, value));
          continue;
        }
        if (key.equals("src")) {
          styles.setProperty(key, value);
          continue;
        }
      }

      if (hTag == TABLE && key.equals("cellspacing")) {
        // No continue: after storing the spacing, processing goes on to the general branches,
        // which may also store the attribute under its own name.
        Object styleValue = parseValue("margin-bottom", value);
        styles.setProperty("border-spacing", styleValue);
        styles.setProperty("border-spacing-vertical", styleValue);
        styles.setProperty("border-spacing-horizontal", styleValue);
      }

      // Pass-through tags keep every remaining attribute as raw text.
      if (hTag == PASSTHROUGH_TAG) {
        styles.setProperty(key, value);
        continue;
      }
      if (key.equals("newmargins") || key.equals("newinsets")) {
        styles.setProperty(key, value);
        continue;
      }
      if (hTag == HtmlParser.FONT) {
        if (key.equals("face")) {
          // face='"Arial", Helvetica' gives ["Arial", "Helvetica"]: each comma part is unquoted
          // and its leading spaces are cut.
          StringTokenizer families = new StringTokenizer(value, ",");
          String face[] = new String[families.countTokens()];
          for (int i = 0; i < face.length && families.hasMoreTokens(); i++) {
            face[i] = unquote(families.nextToken());
            // Only leading spaces are removed; trailing spaces stay, and a part made only of
            // spaces is kept unchanged.
            for (int j = 0; face[i] != null && j < face[i].length(); j++) {
              if (face[i].charAt(j) == ' ') {
                continue;
              } else {
                if (j != 0) {
                  face[i] = face[i].substring(j);
                }
                break;
              }
            }
          }
          styles.setProperty("font-family", face);
        } else if (key.equals("size")) {
          // Signed sizes come straight from cssFontSizes, so "+2" gives the factor 1.5. Keys
          // outside -2..+4 give null.
          if (value.startsWith("+") || value.startsWith("-")) {
            styles.setProperty("font-size", cssFontSizes.get(value));
          } else {
            Object o = parseValue(key, value);

            // convert the HTML size index to a length, clamped to 1..7
            Object sizeVal = o;
            // HTML size indexes outside 1..7 are clamped, so 9 gives 48px and 0 gives 10px. A
            // non-integer result is stored as converted.
            if (o instanceof Integer) {
              sizeVal = htmlSizes.get(o);
              if (sizeVal == null) {
                int i = ((Integer) o).intValue();
                if (i < 1) {
                  sizeVal = htmlSizes.get(new Integer(1));
                }
                if (i > 7) {
                  sizeVal = htmlSizes.get(new Integer(7));
                }
              }
            }

            if (sizeVal != null) {
              styles.setProperty("font-size", sizeVal);
            }
          }
        } else if (keywordKey == CssDisplay.COLOR) {
          styles.setProperty("color", parseValue(key, value));
        }
        continue;
      }
      if (hTag == BASEFONT) {
        if (key.equals("size")) {
          // BASEFONT sizes are converted directly and not mapped through htmlSizes.
          styles.setProperty("font-size", parseValue(key, value));
        }
        continue;
      }
      if (hTag == LI || hTag == OL || hTag == UL) {
        if (key.equals("type")) {
          // Only "a", "A" and "1" are renamed; values such as "i" pass through as written.
          styles.setProperty("list-style-type", parseValue(key, value.equals("a") ? "lower-alpha" : value.equals("A") ? "upper-alpha" : value.equals("1") ? "decimal" : value));
        }
        // start is converted and stored under its own name.
        if (keywordKey == CssDisplay.START) {
          styles.setProperty(key, parseValue(key, value));
        }
        if (key.equals("value")) {
          styles.setProperty(key, parseValue(key, value));
        }
        continue;
      }
      if (key.equals("align")) {
        Object styleValue = parseValue(key, value);

        // Generic align="middle" is turned into CENTER for text-align.
        if (CssDisplay.MIDDLE == styleValue) {
          styleValue = CssDisplay.CENTER;
        }
        styles.setProperty("text-align", styleValue);
      } else if (key.equals("scope")) {
        styles.setProperty(key, value);
      } else if (keywordKey == CssDisplay.DIRECT_VALUE) {
        styles.setProperty(key, parseValueFor(key, value, true));
      } else if (hTag == SVG && keywordKey == CssDisplay.SVG_CONTENT) {
        styles.setProperty(key, value);
      } else if (hTag == SVG && key.equals("_svgbody")) {
        styles.setProperty(key, value);
      } else if (key.equals("viewbox")) {
        // SVG viewbox
        styles.setProperty(key, value);
      } else if (key.equals("href") || key.equals("src") || value.startsWith("http://") || value.startsWith("https://") ||
         value.startsWith("file:") || value.startsWith("java:") || value.startsWith("ftp://"))
      {
        // links are kept as is
        styles.setProperty(key, value);
      } else {
        if (keywordKey == CssDisplay.RAW_TEXT || key.equals("alt") || key.equals("title")) {
          styles.setProperty(key, value);
        } else {
          // Everything not matched above is converted and stored under its own name.
          styles.setProperty(key, parseValue(key, value));
        }
      }
    }
  }

  // expand shorthand properties
  public final Object expandShorthand(String key, CssValue value) {
    // Returns a HashMap of longhand properties for a recognised shorthand, and the value itself
    // otherwise, so callers must check the result type. The four box sides use the usual
    // one-to-four value rule implemented in splitBox.
    if (key.equals("margin")) {
      return splitBox(new String[] {
         "margin-top",
         "margin-right",
         "margin-bottom",
         "margin-left" }, value);
    }

    else if (key.equals("list-style")) {
      // splitOutline assigns keywords by kind: inside and outside become the position, url() the
      // image, anything else the type.
      return splitOutline(new String[] {
         "list-style-type",
         "list-style-position",
         "list-style-image" }, value);
    }

    else if (key.equals("padding")) {
      return splitBox(new String[] {
         "padding-top",
         "padding-right",
         "padding-bottom",
         "padding-left" }, value);
    }

    else if (key.equals("flex")) {
      // splitFlex decides by the number and kinds of values.
      return splitFlex(value);
    }

    else if (key.equals("box-shadow")) {

       // A box-shadow is turned into a border-color. A single color value, color function or color
       // name switches the key here; the if chain after this block then expands it as border-color
       // for all four sides. Without a color the key stays box-shadow and the value is returned
       // unchanged.
       if (!(value instanceof CssValueList)) {
          if (value instanceof CssColor || value instanceof CssFunction ||
                isColorName(value.toString())) {
             key = "border-color";
          }
       }
       else {
          CssValue[] lv = ((CssValueList) value).values;
          if (lv != null && lv.length > 0) {
             for (int i = 0; lv != null && i < lv.length; i++) {
                // A nested list restarts the scan at its own first entry, because i becomes -1 and
                // then 0. Outer entries after it are no longer examined, so for "2px 2px red" the
                // color red is found and used for every side.
                if (lv[i] instanceof CssValueList) {
                   // descend into the nested list
                   lv = ((CssValueList) lv[i]).values;
                   i = -1;
                }
                else if (lv[i] instanceof CssColor || lv[i] instanceof CssFunction ||
                        isColorName(lv[i].toString())) {
                   key = "border-color";
                   value = lv[i];
                   break;
                }
             }
          }
       }
    }

    // This starts a new if chain, which is why a box-shadow rewritten above can reach the
    // border-color branch.
    if (key.equals("flex-flow")) {
      final CssValue[] structure;
      if (value instanceof CssValueList) {
        structure = ((CssValueList) value).values;
      } else {
        structure = new CssValue[] { value };
      }

      HashMap fl = new HashMap();

      // Any entry containing "wrap" (wrap, nowrap, wrap-reverse) sets flex-wrap and everything
      // else sets flex-direction, so "row wrap" gives direction row and wrap wrap.
      for (int i = 0; i < structure.length; i++) {
        value = structure[i];
        String str = value.toString().toLowerCase();
        if (str.indexOf("wrap") >= 0) {
          fl.put("flex-wrap", value);
        } else {
          fl.put("flex-direction", value);
        }
      }

      return fl;
    }

    else if (key.equals("border-width")) {
      // One to four widths are spread over top, right, bottom and left by splitBox.
      return splitBox(new String[] { "border-top-width", "border-right-width", "border-bottom-width",
         "border-left-width" }, value);
    }

    else if (key.equals("border-color")) {
      return splitBox(new String[] { "border-top-color", "border-right-color", "border-bottom-color",
         "border-left-color" }, value);
    }

    else if (key.equals("border-style")) {
      return splitBox(new String[] { "border-top-style", "border-right-style", "border-bottom-style",
         "border-left-style" }, value);
    }

    else if (key.equals("border-top")) {
      // splitBorder sorts the values into width, style and color by kind, in any order.
      return splitBorder(new String[] { "border-top-width", "border-top-style", "border-top-color" }, value);
    }

    else if (key.equals("border-right")) {
      return splitBorder(new String[] { "border-right-width", "border-right-style", "border-right-color" }, value);
    }

    else if (key.equals("border-bottom")) {
      return splitBorder(new String[] { "border-bottom-width", "border-bottom-style", "border-bottom-color" }, value);
    }

    else if (key.equals("border-left")) {
      return splitBorder(new String[] { "border-left-width", "border-left-style", "border-left-color" }, value);
    }

    else if (key.equals("border")) {
      // The same value is split once per side, so each side gets its own width, style and color
      // entries.
      HashMap border = new HashMap();
      border.putAll(splitBorder(new String[] { "border-top-width", "border-top-style", "border-top-color" }, value));
      border.putAll(splitBorder(new String[] { "border-right-width", "border-right-style", "border-right-color" }, value));
      border.putAll(splitBorder(new String[] { "border-bottom-width", "border-bottom-style",
         "border-bottom-color" }, value));
      border.putAll(splitBorder(new String[] { "border-left-width", "border-left-style", "border-left-color" }, value));
      return border;
    }

    else if (key.equals("border-spacing")) {

      // "2px 4px" gives horizontal 2px and vertical 4px. A single value is used for both, and a
      // list of fewer than two entries sets neither.
      HashMap spacing = new HashMap();

      if (value instanceof CssValueList) {
        CssValue[] lv = ((CssValueList) value).values;
        if (lv.length > 1) {
          spacing.put("border-spacing-horizontal", lv[0]);
          spacing.put("border-spacing-vertical", lv[1]);
        }
      }
      else {
        spacing.put("border-spacing-horizontal", value);
        spacing.put("border-spacing-vertical", value);
      }

      // The raw value is always stored as well, whatever the branches above set.
      spacing.put("border-spacing", value);

      return spacing;
    }

    else if (key.equals("list-style")) {
      HashMap list = new HashMap();
      final CssValue[] structure;
      if (value instanceof CssValueList) {
        structure = ((CssValueList) value).values;
      } else {
        structure = new CssValue[] { value };
      }
      for (int i = 0; i < structure.length; i++) {

        if (value == CssDisplay.INSIDE || value == CssDisplay.OUTSIDE) {
          list.put("list-style-position", structure[i]);
        }

        else if (value instanceof CssUrl) {
          list.put("list-style-image", structure[i]);
        }

        else if (value == CssDisplay.NONE) {
          if (list.get("list-style-image") == null) {
            list.put("list-style-image", structure[i]);
          }
          if (list.get("list-style-type") == null) {
            list.put("list-style-type", structure[i]);
          }
        }

        else {
          list.put("list-style-type", structure[i]);
        }
      }
      return list;
    }

    // and finally implicit properties
    else if (key.equals("melvatro-page-break-border-top")) {
      // These derived keys do not start with "border", so convertValue leaves thin, medium and
      // thick as keywords for them.
      return splitBorder(new String[] {
         "melvatro-page-break-border-top-width",
         "melvatro-page-break-border-top-style",
         "melvatro-page-break-border-top-color" }, value);
    } else if (key.equals("melvatro-page-break-border-bottom")) {
      return splitBorder(new String[] {
         "melvatro-page-break-border-bottom-width",
         "melvatro-page-break-border-bottom-style",
         "melvatro-page-break-border-bottom-color" }, value);
    }

    else if (key.equals("font")) {
      // Sorts font tokens into style, variant, weight, size, line-height and family. A leading
      // number is first taken as weight and moved to size when the next token shows it cannot be a
      // weight. So "bold 12px Arial" gives weight bold, size 12px and family Arial.
      HashMap font = new HashMap();

      CssValue fontStyle = null;
      CssValue fontVariant = null;
      CssValue fontWeight = null;
      CssValue fontSize = null;
      CssValue lineHeight = null;
      // Families are collected only after a size has been found; unrecognised tokens before the
      // size are dropped.
      Vector fontFamily = new Vector();

      boolean divider = false;
      boolean gotFontSize = false;
      boolean gotFontWeight = false;

      final CssValue[] structure;
      if (value instanceof CssValueList) {
        structure = ((CssValueList) value).values;
      } else {
        structure = new CssValue[] { value };
      }

      // empty value, e.g. "a:link{font:}"
      if (structure.length == 0) {
        // An empty value yields an empty map, which the caller reads as "no longhands".
        return font;
      }

      for (int i = 0; i < structure.length; i++) {
        CssValue[] elements = null;
        String elementValue = null;
        if (structure[i] instanceof CssValueList) {
          elements = ((CssValueList) structure[i]).values;
        } else {
          elementValue = structure[i].toString().toLowerCase();
        }

        // A nested list is read as size/line-height, with its first entry the size and its second
        // the line-height.
        if (elements != null) {
          if (elements.length > 0) {
            fontSize = elements[0];
            gotFontSize = true;
          }
          if (elements.length > 1) {
            lineHeight = elements[1];
          }
        } else if (divider) {
          // The token after a lone "/" is the line-height, so "12px / 2 serif" gives line-height
          // 2.
          divider = false;
          lineHeight = structure[i];
        } else if (!gotFontSize &&
           (elementValue.equals("xx-small") ||
              elementValue.equals("x-small") ||
              elementValue.equals("small") ||
              elementValue.equals("medium") ||
              elementValue.equals("large") ||
              elementValue.equals("x-large") ||
              elementValue.equals("xx-large") ||
              elementValue.equals("larger") ||
              elementValue.equals("smaller")))
        {
          // A keyword size is taken only while no size has been seen.
          fontSize = structure[i];
          gotFontSize = true;
        } else if (elementValue.equals("/")) {
          // a weight taken before the slash is really the size
          if (gotFontWeight && !gotFontSize) {
            // In "12px / 2 serif" the 12px was taken as weight; the slash shows it was the size
            // and moves it over.
            fontSize = fontWeight;
            fontWeight = null;
            gotFontWeight = false;
            gotFontSize = true;
          }
          divider = true;
        } else if (structure[i] instanceof CssDimension || structure[i] instanceof CssNumber) {
          // the first number is taken as font-weight, the next as font-size
          if (!gotFontWeight && !gotFontSize) {
            // With no weight and no size yet, a number or length is taken as weight, so "700 14px
            // serif" gives weight 700 and then size 14px.
            fontWeight = structure[i];
            gotFontWeight = true;
          } else if (!gotFontSize) {
            fontSize = structure[i];
            gotFontSize = true;
          }
        } else if (elementValue.equals("small-caps")) {
          fontVariant = structure[i];
        } else if (elementValue.equals("italic") || elementValue.equals("oblique")) {
          fontStyle = structure[i];
        } else if (elementValue.equals("bold") || elementValue.equals("bolder") || elementValue.equals("lighter")) {
          fontWeight = structure[i];
          gotFontWeight = true;
        } else if (elementValue.equals("normal")) {
          // Each "normal" fills the first free slot of style, variant and weight, in that order.
          if (fontStyle == null) {
            fontStyle = structure[i];
          } else if (fontVariant == null) {
            fontVariant = structure[i];
          } else if (fontWeight == null) {
            fontWeight = structure[i];
            gotFontWeight = true;
          }
        }

        else {
          // check if font-weight value is still on its turn
          if (gotFontWeight && !gotFontSize &&
             !((structure[i] instanceof CssDimension) || (structure[i] instanceof CssNumber)))
          {
            // In "14px serif", the 14px first became the weight. Reaching the family name shows it
            // was the size, so it is moved here before serif is added.
            fontSize = fontWeight;
            fontWeight = null;
            gotFontSize = true;
            gotFontWeight = false;
          }
          if (gotFontSize) {
            fontFamily.add(structure[i]);
          }
        }
      }

      // Only slots that were filled are emitted; the others are left to the cascade.
      if (fontSize != null) {
        font.put("font-size", fontSize);
      }
      if (fontStyle != null) {
        font.put("font-style", fontStyle);
      }
      if (fontVariant != null) {
        font.put("font-variant", fontVariant);
      }
      if (fontWeight != null) {
        font.put("font-weight", fontWeight);
      }
      if (lineHeight != null) {
        font.put("line-height", lineHeight);
      }

      if (fontFamily.size() > 0) {
        CssValue[] familyArray = new CssValue[fontFamily.size()];
        fontFamily.toArray(familyArray);
        // The family list keeps the separator of the whole value, or a space for a single value.
        font.put("font-family", new CssValueList(value instanceof CssValueList ? ((CssValueList) value).getSeparator() : ' ', familyArray));
      }
      return font;
    }

    // split two-value corner radii
    else if (key.equals("border-top-left-radius") && value instanceof CssValueList) {
      HashMap corner = new HashMap();
      // The first list value is the horizontal radius, stored under the corner name; the second is
      // the vertical radius, stored under the "-2" key.
      corner.put("border-top-left-radius", ((CssValueList) value).values[0]);
      corner.put("border-top-left-radius-2", ((CssValueList) value).values[1]);
      return corner;
    } else if (key.equals("border-top-right-radius") && value instanceof CssValueList) {
      HashMap corner = new HashMap();
      corner.put("border-top-right-radius", ((CssValueList) value).values[0]);
      corner.put("border-top-right-radius-2", ((CssValueList) value).values[1]);
      return corner;
    } else if (key.equals("border-bottom-left-radius") && value instanceof CssValueList) {
      HashMap corner = new HashMap();
      corner.put("border-bottom-left-radius", ((CssValueList) value).values[0]);
      corner.put("border-bottom-left-radius-2", ((CssValueList) value).values[1]);
      return corner;
    } else if (key.equals("border-bottom-right-radius") && value instanceof CssValueList) {
      HashMap corner = new HashMap();
      corner.put("border-bottom-right-radius", ((CssValueList) value).values[0]);
      corner.put("border-bottom-right-radius-2", ((CssValueList) value).values[1]);
      return corner;
    }

    else if (key.equals("border-radius")) {
      // Spreads one to four horizontal radii, and optionally one to four vertical radii after "/",
      // over the corners. A single value applies to every corner.
      HashMap br = new HashMap();

      // A single non-list value sets the four horizontal radii and no "-2" keys.
      if (!(value instanceof CssValueList)) {
        br.put("border-top-left-radius", value);
        br.put("border-bottom-left-radius", value);
        br.put("border-top-right-radius", value);
        br.put("border-bottom-right-radius", value);
        return br;
      } else {
        ArrayList x = new ArrayList();
        ArrayList y = new ArrayList();
        CssValue[] lv = ((CssValueList) value).values;

        if (lv.length == 0) {
          return br;
        }

        // Values go to x until a '/' separator switches to y. For a space list whose second entry
        // is a '/'-list of 5px and 20px, x gets 10px and 5px and y gets 20px.
        ArrayList pick = x;
        for (int i = 0; pick != null && i < lv.length; i++) {
          // A nested list puts its first value in the current list and its second after any
          // switch, so a '/'-list splits across x and y.
          if (lv[i] instanceof CssValueList) {
            pick.add(((CssValueList) lv[i]).values[0]);
            if (((CssValueList) lv[i]).getSeparator() == '/') {
              pick = y;
            }
            pick.add(((CssValueList) lv[i]).values[1]);
          } else {
            pick.add(lv[i]);
            if (((CssValueList) value).getSeparator() == '/') {
              pick = y;
            }
          }
        }

        CssValue[] tl = new CssValue[2];
        CssValue[] tr = new CssValue[2];
        CssValue[] bl = new CssValue[2];
        CssValue[] br_ = new CssValue[2];

        // one value TLTRBLBR
        if (x.size() == 1) {

          // One value: the same radius for every corner.
          CssValue v1 = (CssValue) x.get(0);

          tl[0] = v1;
          tr[0] = v1;
          bl[0] = v1;
          br_[0] = v1;
        }

        // two values TL+BR TR+BL
        else if (x.size() == 2) {

          // Two values: the first for top-left and bottom-right, the second for top-right and
          // bottom-left.
          CssValue v1 = (CssValue) x.get(0);
          CssValue v2 = (CssValue) x.get(1);

          tl[0] = v1;
          tr[0] = v2;
          bl[0] = v2;
          br_[0] = v1;
        }

        // three values TL TR+BL BR
        else if (x.size() == 3) {

          CssValue v1 = (CssValue) x.get(0);
          CssValue v2 = (CssValue) x.get(1);
          CssValue v3 = (CssValue) x.get(2);

          tl[0] = v1;
          tr[0] = v2;
          bl[0] = v2;
          br_[0] = v3;
        }

        // four values TL TR BR BL
        else {

          // The local arrays are filled crosswise here and stored crosswise below. Four values
          // v1..v4 therefore end up as top-left v1, top-right v2, bottom-right v3 and bottom-left
          // v4, and more than four are ignored.
          CssValue v1 = (CssValue) x.get(0);
          CssValue v2 = (CssValue) x.get(1);
          CssValue v3 = (CssValue) x.get(2);
          CssValue v4 = (CssValue) x.get(3);

          tl[0] = v1;
          tr[0] = v4;
          bl[0] = v2;
          br_[0] = v3;
        }

        // The cross-wise keys undo the cross-wise fill above; for one to three values the two
        // middle slots hold the same radius anyway.
        br.put("border-top-left-radius", tl[0]);
        br.put("border-bottom-left-radius", tr[0]);
        br.put("border-top-right-radius", bl[0]);
        br.put("border-bottom-right-radius", br_[0]);

        // Without a '/' part only the horizontal radii are emitted.
        if (y.size() == 0) {
          return br;
        }

        // Vertical radii follow the same one-to-four rule and key layout as the horizontal ones.
        if (y.size() == 1) {

          CssValue v1 = (CssValue) y.get(0);

          tl[1] = v1;
          tr[1] = v1;
          bl[1] = v1;
          br_[1] = v1;
        }

        else if (y.size() == 2) {

          CssValue v1 = (CssValue) y.get(0);
          CssValue v2 = (CssValue) y.get(1);

          tl[1] = v1;
          tr[1] = v2;
          bl[1] = v2;
          br_[1] = v1;
        }

        else if (y.size() == 3) {

          CssValue v1 = (CssValue) y.get(0);
          CssValue v2 = (CssValue) y.get(1);
          CssValue v3 = (CssValue) y.get(2);

          tl[1] = v1;
          tr[1] = v2;
          bl[1] = v2;
          br_[1] = v3;
        }

        else {

          CssValue v1 = (CssValue) y.get(0);
          CssValue v2 = (CssValue) y.get(1);
          CssValue v3 = (CssValue) y.get(2);
          CssValue v4 = (CssValue) y.get(3);

          tl[1] = v1;
          tr[1] = v4;
          bl[1] = v2;
          br_[1] = v3;
        }

        br.put("border-top-left-radius-2", tl[1]);
        br.put("border-bottom-left-radius-2", tr[1]);
        br.put("border-top-right-radius-2", bl[1]);
        br.put("border-bottom-right-radius-2", br_[1]);

        return br;
      }
    }

    else if (key.equals("text-decoration")) {
      // Each decoration line gets its own key, so "underline overline" sets the u and o keys and
      // leaves s to the cascade.
      HashMap decoration = new HashMap();
      CssValue u = null, o = null, s = null;
      final CssValue[] structure;
      if (value instanceof CssValueList) {
        structure = ((CssValueList) value).values;
      } else {
        structure = new CssValue[] { value };
      }
      if (structure.length == 0) {
        return decoration;
      }
      String strValue;
      for (int i = 0; i < structure.length; i++) {
        strValue = structure[i].toString().toLowerCase();
        if (strValue.equals("underline")) {
          u = structure[i];
        } else if (strValue.equals("overline")) {
          o = structure[i];
        } else if (strValue.equals("line-through")) {
          s = structure[i];
        } else if (strValue.equals("none")) {
          // "none" sets all three lines to the none value, so later longhands see every line
          // switched off.
          u = structure[i];
          o = structure[i];
          s = structure[i];
        }
      }
      if (u != null) {
        decoration.put("text-decoration-u", u);
      }
      if (o != null) {
        decoration.put("text-decoration-o", o);
      }
      if (s != null) {
        decoration.put("text-decoration-s", s);
      }
      return decoration;
    }

    else if (key.equals("background")) {
      // Sorts background tokens by kind into color, image, repeat, attachment and position. So
      // "url(bg.png) no-repeat #fff" gives image, repeat and color.
      HashMap hnd = new HashMap();
      CssValue bgcolor = null, image = null, repeat = null, attachment = null;
      ArrayList position = new ArrayList();
      final CssValue[] structure;
      if (value instanceof CssValueList) {
        structure = ((CssValueList) value).values;
      } else {
        structure = new CssValue[] { value };
      }

      if (structure.length == 0) {
        return hnd;
      }

      String strValue;

      for (int i = 0; i < structure.length; i++) {
        strValue = structure[i].toString().toLowerCase();

        // "none" clears the image and makes the color transparent unless a color came earlier. A
        // color token later in the list still replaces it.
        if (strValue.equals("none")) {
          image = structure[i];
          if (bgcolor == null) {
            bgcolor = CssDisplay.fromString("transparent");
          }
        } else if (strValue.equals("repeat") || strValue.equals("repeat-x") || strValue.equals("repeat-y") ||
           strValue.equals("no-repeat") || strValue.equals("scale"))
        {
          // "scale" is accepted here as a repeat value along with the four standard ones.
          repeat = structure[i];
        } else if (strValue.equals("scroll") || strValue.equals("fixed")) {
          attachment = structure[i];
        }

        else if (strValue.equals("transparent")) {
          bgcolor = structure[i];
        } else if (structure[i] instanceof CssFunction && ((CssFunction) structure[i]).name.endsWith("gradient")) {
          image = structure[i];
        } else if (isColorName(strValue)) {
          // Named colors and "transparent" are caught before url() and keyword position tests.
          bgcolor = structure[i];
        } else if (structure[i] instanceof CssColor || structure[i] instanceof CssFunction) {
          bgcolor = structure[i];
        } else if (strValue.equals("none") || structure[i] instanceof CssUrl) {
          image = structure[i];
        } else if (strValue.equals("inherit")) {
          if (image == null) {
            image = structure[i];
          }
          if (bgcolor == null) {
            bgcolor = structure[i];
          }
          if (repeat == null) {
            repeat = structure[i];
          }
          if (attachment == null) {
            attachment = structure[i];
          }
        }

        else {
          // the other values are a background-position; from the first number or dimension on, all of them
          if ((structure[i] instanceof CssNumber) || (structure[i] instanceof CssDimension)) {
            // From the first number or length on, every remaining token counts as position and is
            // no longer classified. So in "10px 20px red", red becomes part of the position.
            position.addAll(Arrays.asList(structure).subList(i, structure.length));
            break;
          }

          // Keywords such as center or top, seen before any number, also count as position.
          position.add(structure[i]);
        }
      }

      if (bgcolor != null) {
        hnd.put("background-color", bgcolor);
      }

      if (image != null) {
        hnd.put("background-image", image);
      }

      if (repeat != null) {
        hnd.put("background-repeat", repeat);
      }

      if (attachment != null) {
        hnd.put("background-attachment", attachment);
      }

      if (!position.isEmpty()) {
        // The position tokens are expanded again through the background-position branch, which
        // always returns a HashMap.
        hnd.putAll((HashMap) expandShorthand("background-position", new CssValueList(' ', (CssValue[]) position.toArray(new CssValue[0]))));
      }

      return hnd;
    }

    else if (key.equals("background-position")) {
      // Reads up to two positions. Absolute numbers and lengths fill x and then y. Percentages map
      // to edge keywords only below 20 or above 80. Keywords top and bottom set y, left and right
      // set x, and any other keyword fills x and then y. A missing axis is centred: x alone gets y
      // MIDDLE, y alone gets x CENTER.
      HashMap hnd = new HashMap();

      CssValue posX = null, posY = null;
      final CssValue[] structure;
      if (value instanceof CssValueList) {
        structure = ((CssValueList) value).values;
      } else {
        structure = new CssValue[] { value };
      }
      if (structure.length == 0) {
        return hnd;
      }
      boolean elementsDone = false;

      outer:
      for (int i = 0; i < structure.length; i++) {
        String strValue = structure[i].toString().toLowerCase();
        if (strValue.equals("inherit")) {
          break outer;
        }

        // "left 10px" gives x left and y 10px; a second length ends the scan.
        if (structure[i] instanceof CssNumber || (structure[i] instanceof CssDimension && !"%".equals(((CssDimension) structure[i]).getUnit()))) {
          if (posX != null) {
            if (posY == null) {
              posY = structure[i];
            }
            break outer;
          } else {
            posX = structure[i];
            continue outer;
          }
        }

        if ((structure[i] instanceof CssDimension)
           && "%".equals(((CssDimension) structure[i]).getUnit()))
        {
          // percentages are mapped to edge keywords
          double t = ((CssDimension) structure[i]).getValue();
          if (posX != null) {
            if (posY != null) {
              break outer;
            }
            // For example, "10% 90%" gives x LEFT and y BOTTOM. A middle percentage for y ends the
            // scan, so "right 30%" yields y MIDDLE from the default below.
            if (t < 20) {
              posY = CssDisplay.TOP;
            } else if (t > 80) {
              posY = CssDisplay.BOTTOM;
            } else {
              break outer;
            }
          } else {
            // A middle percentage for x sets nothing, so "50% 50%" produces an empty map.
            if (t < 20) {
              posX = CssDisplay.LEFT;
            } else if (t > 80) {
              posX = CssDisplay.RIGHT;
            }
          }
          continue outer;
        }

        if (!elementsDone) {
          // "top center" and "center top" both give y top and x center.
          if ("top".equals(strValue)) {
            posY = structure[i];
          } else if ("bottom".equals(strValue)) {
            posY = structure[i];
          }

          else if ("left".equals(strValue)) {
            posX = structure[i];
          } else if ("right".equals(strValue)) {
            posX = structure[i];
          }

          else if (posX == null) {
            posX = structure[i];
          }

          else {
            posY = structure[i];
          }
        }
      }

      // When only x is known, y defaults to MIDDLE.
      if (posX != null) {
        hnd.put("background-position-x", posX);
        if (posY == null) {
          hnd.put("background-position-y", CssDisplay.MIDDLE);
        }
      }

      // When only y is known, x defaults to CENTER.
      if (posY != null) {
        hnd.put("background-position-y", posY);
        if (posX == null) {
          hnd.put("background-position-x", CssDisplay.CENTER);
        }
      }

      return hnd;
    }

    // background-size: [ <length> | contain | cover | auto ]
    else if (key.equals("background-size")) {
      // The first number or length sets the horizontal size and the second the vertical one.
      // "auto" counts only in the first two places. contain and cover set both axes and end the
      // scan. So "100px auto" gives 100px and auto, and "cover" gives cover twice.
      HashMap out = new HashMap();

      CssValue sz = null, vt = null;
      CssValue[] lv;
      if (value instanceof CssValueList) {
        lv = ((CssValueList) value).values;
      } else {
        lv = new CssValue[] { value };
      }
      if (lv.length == 0) {
        return out;
      }
      boolean dropMore = false;

      outer:
      for (int i = 0; i < lv.length; i++) {
        String v = lv[i].toString().toLowerCase();
        if (v.equals("inherit")) {
          break outer;
        }

        // Percentages count here, unlike in background-position, so "50%" sets only the horizontal
        // size.
        if (lv[i] instanceof CssNumber || lv[i] instanceof CssDimension) {
          if (sz != null) {
            if (vt == null) {
              vt = lv[i];
            }
            break outer;
          } else {
            sz = lv[i];
            continue outer;
          }
        }

        if (!dropMore) {
          if ("auto".equals(v)) {
            if (i == 0) {
              sz = lv[i];
            }
            if (i == 1) {
              vt = lv[i];
            }
          }

          else if ("contain".equals(v)) {
            // contain and cover apply to both axes, and later tokens are ignored.
            sz = lv[i];
            vt = lv[i];
            break outer;
          }

          else if ("cover".equals(v)) {
            sz = lv[i];
            vt = lv[i];
            break outer;
          }

          else if (sz == null) {
            sz = lv[i];
          }

          else {
            vt = lv[i];
          }
        }
      }

      if (sz != null) {
        out.put("background-size-x", sz);
      }

      if (vt != null) {
        out.put("background-size-y", vt);
      }

      return out;
    }

    // value has no shorthand expansion
    return value;
  }

  /**
   * Replaces thin/medium/thick border widths by numbers.
   */
  public final static CssValue normalizeBorderWidth(CssValue dv) {
    // Matching is case-insensitive: thin gives 2, medium 4 and thick 6. Any other value, including
    // a list such as "thin solid", is returned unchanged.
    String dvs = dv.toString();
    if ("thin".equalsIgnoreCase(dvs)) {
      dv = new CssNumber(2);
    }
    if ("medium".equalsIgnoreCase(dvs)) {
      dv = new CssNumber(4);
    }
    if ("thick".equalsIgnoreCase(dvs)) {
      dv = new CssNumber(6);
    }

    return dv;
  }

  /**
   * Font family list values as trimmed strings
   */
  public final static String[] splitFontFamily(CssValue dv) {
    // A single value becomes a one-entry array. Quotes are not removed here.
    final CssValue[] values;
    if (dv instanceof CssValueList) {
      values = ((CssValueList) dv).values;
    } else {
      values = new CssValue[] { dv };
    }

    String[] result = new String[values.length];

    for (int i = 0; i < values.length; i++) {
      // Each family is the value's text with surrounding whitespace trimmed.
      result[i] = values[i].toString().trim();
    }
    return result;
  }

  /**
   * names holds the type, position and image property names, in that order. A value not matching a
   * keyword or url() becomes the type, with the last such value winning.
   */
  private final static HashMap splitOutline(String[] names, CssValue dv) {

    CssValue vStyle = null, vPosition = null, vImage = null;

    final CssValue[] values;
    HashMap out = new HashMap();

    if (dv instanceof CssValueList) {
      values = ((CssValueList) dv).values;
    } else {
      values = new CssValue[] { dv };
    }

    if (values.length == 0) {
      return out;
    }

    String value;

    for (int i = 0; i < values.length; i++) {
      value = values[i].toString().toLowerCase();
      // "square inside url(x)" gives type square, position inside and image url(x).
      if (value.equals("inside") || value.equals("outside")) {
        vPosition = values[i];
      } else if (value.equals("none")) {
        // The first "none" sets the type and a second one the image.
        if (vStyle == null) {
          vStyle = values[i];
        } else {
          vImage = values[i];
        }
      } else if (values[i] instanceof CssUrl) {
        vImage = values[i];
      } else {
        vStyle = values[i];
      }
    }

    if (vStyle != null) {
      out.put(names[0], vStyle);
    }
    if (vPosition != null) {
      out.put(names[1], vPosition);
    }
    if (vImage != null) {
      out.put(names[2], vImage);
    }

    return out;
  }

  /**
   * names holds the width, style and color property names, in that order. "1px solid red" gives
   * width 1px, style solid and color red. The width entry is always emitted.
   */
  private final static HashMap splitBorder(String[] names, CssValue dv) {

    // With no width in the value, the width defaults to DEFAULT_BORDER_WIDTH, so "solid" alone
    // gives 3px.
    CssValue vWidth = DEFAULT_BORDER_WIDTH, vStyle = null, vColor = null;

    final CssValue[] values;
    HashMap out = new HashMap();

    if (dv instanceof CssValueList) {
      values = ((CssValueList) dv).values;
    } else {
      values = new CssValue[] { dv };
    }

    if (values.length == 0) {
      return out;
    }

    String value;

    for (int i = 0; i < values.length; i++) {
      value = values[i].toString().toLowerCase();
      if (values[i] instanceof CssColor || values[i] instanceof CssFunction || isColorName(value)) {
        vColor = values[i];
      } else if (value.equals("thin") || value.equals("medium") || value.equals("thick")) {
        // Only the first width keyword is kept, and only when no explicit width came before it.
        if (vWidth == DEFAULT_BORDER_WIDTH) {
          vWidth = values[i];
        }
      } else {
        // "none" with no width yet sets the width to 0, so "none" alone clears the border width.
        if (value.equals("none") && vWidth == DEFAULT_BORDER_WIDTH) {
          vWidth = new CssNumber(0);
        }
        if (value.equals("none") ||
           value.equals("dotted") ||
           value.equals("dashed") ||
           value.equals("solid") ||
           value.equals("double") ||
           value.equals("groove") ||
           value.equals("ridge") ||
           value.equals("inset") ||
           value.equals("outset"))
        {
          if (vStyle == null)
            vStyle = values[i];
        } else {
          // Any other token is taken as the width, and the last one wins, so "2px 3px solid" gives
          // 3px.
          vWidth = values[i];
        }
      }
    }

    if (vWidth != null) {
      out.put(names[0], vWidth);
    }
    if (vStyle != null) {
      out.put(names[1], vStyle);
    }
    if (vColor != null) {
      out.put(names[2], vColor);
    }

    return out;
  }

  /**
   * names holds the top, right, bottom and left property names. Missing sides copy from the given
   * ones: one value a gives all four a; "a b" gives top a, right b, bottom a and left b; "a b c"
   * adds left b. Values beyond four are ignored.
   */
  private final static HashMap<String, CssValue> splitBox(String[] names, CssValue dv) {

    HashMap<String, CssValue> out = new HashMap<String, CssValue>();

    final CssValue[] structure;
    if (dv instanceof CssValueList) {
      structure = ((CssValueList) dv).values;
    } else {
      structure = new CssValue[] { dv };
    }
    if (structure.length == 0) {
      return out;
    }

    // The first missing side triggers one fill-in step and ends the loop.
    for (int i = 0; i < names.length; i++) {
      if (i < structure.length) {
        out.put(names[i], structure[i]);
      } else {
        // fill in the missing sides
        if (i < 2) {
          out.put(names[1], structure[0]);
          out.put(names[2], structure[0]);
          out.put(names[3], structure[0]);
        } else if (i < 3) {
          out.put(names[2], structure[0]);
          out.put(names[3], structure[1]);
        } else {
          out.put(names[3], structure[1]);
        }
        break;
      }
    }
    return out;
  }

  /**
   * One number n gives grow n, shrink 1 and basis auto. "auto" gives 1 1 auto, "none" gives 0 0
   * auto, and any other single value becomes the basis with grow 0 and shrink 1. Three values are
   * taken in order, and more than three give an empty map.
   */
  private final static HashMap<String, CssValue> splitFlex(CssValue dv) {
    HashMap<String, CssValue> out = new HashMap<String, CssValue>();

    final CssValue[] structure;
    if (dv instanceof CssValueList) {
      structure = ((CssValueList) dv).values;
    }

    else {
      structure = new CssValue[] { dv };
    }

    if (structure.length == 0) {
      return out;
    }

    switch (structure.length) {
    case 1:
      if (structure[0] instanceof CssNumber) {
        out.put("flex-grow", structure[0]);
        out.put("flex-shrink", new CssNumber(1));
        out.put("flex-basis", CssDisplay.fromString("auto"));
      }

      else if (structure[0] == CssDisplay.AUTO) {
        out.put("flex-grow", new CssNumber(1));
        out.put("flex-shrink", new CssNumber(1));
        out.put("flex-basis", CssDisplay.fromString("auto"));
      }

      else if (structure[0] == CssDisplay.NONE) {
        out.put("flex-grow", new CssNumber(0));
        out.put("flex-shrink", new CssNumber(0));
        out.put("flex-basis", CssDisplay.fromString("auto"));
      }

      else {
        out.put("flex-grow", new CssNumber(0));
        out.put("flex-shrink", new CssNumber(1));
        out.put("flex-basis", structure[0]);
      }
      break;
    case 2:
      // Two numbers are grow and shrink, with basis auto.
      if (structure[0] instanceof CssNumber && structure[1] instanceof CssNumber) {
        out.put("flex-grow", structure[0]);
        out.put("flex-shrink", structure[1]);
        out.put("flex-basis", CssDisplay.fromString("auto"));
      }

      else if (structure[0] instanceof CssNumber) {
        // A number followed by another value gives grow and basis, with shrink 1.
        out.put("flex-grow", structure[0]);
        out.put("flex-shrink", new CssNumber(1));
        out.put("flex-basis", structure[1]);
      }

      else {
        // A non-number first value is taken as the basis and the second value as grow.
        out.put("flex-grow", structure[1]);
        out.put("flex-shrink", new CssNumber(1));
        out.put("flex-basis", structure[0]);
      }
      break;
    case 3:
      out.put("flex-grow", structure[0]);
      out.put("flex-shrink", structure[1]);
      out.put("flex-basis", structure[2]);
      break;
    default:
    }

    return out;
  }

  /**
   * Linear, case-insensitive search of the snapshot. It includes "transparent", although that name
   * maps to no color value in namedColors.
   */
  public static boolean isColorName(String str) {
    if (str == null) {
      return false;
    }
    str = str.toLowerCase();
    for (int i = 0; i < colorNames.length; i++) {
      if (colorNames[i].equals(str)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Formats a byte count with up to two truncated hundredths and a comma separator. For example,
   * 1536 gives (512 / 10) = 51, so "1,51 KB", and 1572864 gives "1,5 MB". Exactly 1024 is not
   * above the limit and stays "1024 bytes".
   */
  public final static String formatSize(long size) {
    String ext;
    String size2;
    long kB = 1024;
    long mB = kB * kB;
    long gB = kB * kB * kB;
    // The fraction is computed from the remainder before size is divided, using integer division
    // by a hundredth of the unit.
    if (size > gB) {
      size2 = Long.toString((size % gB) / (gB / 100));
      size = size / gB;
      ext = " GB";
    } else if (size > mB) {
      size2 = Long.toString((size % mB) / (mB / 100));
      size = size / mB;
      ext = " MB";
    } else if (size > kB) {
      size2 = Long.toString((size % kB) / (kB / 100));
      size = size / kB;
      ext = " KB";
    } else {
      if (size == 1) {
        return "1 byte";
      }
      return Long.toString(size) + " bytes";
    }

    // A fraction of more than two digits is cut to its first two.
    if (size2.length() > 2) {
      size2 = size2.substring(0, 2);
    }
    // A zero fraction disappears, so 2048 gives "2 KB". A trailing zero is dropped, so 50
    // hundredths become ",5".
    if (size2.equals("0")) {
      size2 = "";
    } else if (size2.endsWith("0")) {
      size2 = "," + size2.substring(0, 1);
    } else {
      size2 = "," + size2;
    }

    return Long.toString(size) + size2 + ext;
  }

  /**
   * Returns only the author parser's errors; built-in errors are read in the constructor.
   */
  public Iterator getParseErrors() {
    return parser.getErrors();
  }

  /**
   * Escapes CSS reserved characters appearing in the string with a backslash.
   * 
   * @param str  the string to handle
   *
   * @return the escaped string
   */
  static public String escapeValue(String str) {
    // Every listed character gets a backslash in front, so a:b;c becomes a\:b\;c. Spaces and other
    // characters are copied unchanged.
    StringBuilder out = new StringBuilder();
    final char[] reserved = {'!', '"', '\'', ',', ':', ';', '\\', '{', '}'};
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      for (int j = 0; j < reserved.length; j++) {
        if (c == reserved[j]) {
          out.append('\\');

          break;
        }
      }
      out.append(c);
    }

    return out.toString();
  }

  /**
   * Escapes a leading dash, colons and dots in a selector with a backslash.
   * 
   * @param str  the selector to handle
   *
   * @return the escaped selector
   */
  static public String escapeSelector(String str) {
    // A dash is escaped only in the first position, so -x.y:z becomes \-x\.y\:z.
    StringBuilder out = new StringBuilder();
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      if (c == '-' && i == 0 || c == ':' || c == '.') {
        out.append('\\');
      }
      out.append(c);
    }
    return out.toString();
  }

  public static void noOp() {
  }

  /**
   * Static counterpart of the length part of convertValue, usable without an instance. It also
   * accepts bare numbers as pixels and converts angle units.
   */
  public static Length toLength(CssValue value, float scale, boolean exact) {
    // Any value that is not a number or dimension yields UNDEFINED rather than being returned
    // unchanged.
    if (!(value instanceof CssDimension) && !(value instanceof CssNumber)) {
      return Length.UNDEFINED;
    }

    // Same factor rule as in convertValue: 2in with scale 0 and exact off gives 2 × 72 × 1.35 =
    // 194.4.
    double exponent = CssStyler.DEFAULT_SCALE;
    if (scale > 0) {
      exponent = 1 / scale;
    }

    String t = null;
    double v;

    if (value instanceof CssNumber) {
      v = ((CssNumber) value).getNumber().doubleValue();
    } else {
      v = ((CssDimension) value).getValue();
      t = ((CssDimension) value).getUnit();
    }

    // A bare number has no unit and counts as pixels.
    if (t == null || "px".equals(t)) {
      return Length.of(Length.Kind.Fixed, v);
    } else if ("em".equals(t)) {
      return Length.of(Length.Kind.Relative, v);
    } else if ("rem".equals(t)) {
      return Length.of(Length.Kind.RootRelative, v);
    } else if ("ex".equals(t)) {
      return Length.of(Length.Kind.Relative, v / 2);
    } else if ("%".equals(t)) {
      return Length.of(Length.Kind.Percent, v / 100);
    } else if ("cm".equals(t)) {
      return exact ? Length.ofUnit(Length.Kind.Fixed, v, Length.Unit.CM) :
        Length.of(Length.Kind.Fixed, v * 10 * POINTS_PER_MM * exponent);
    } else if ("mm".equals(t)) {
      return exact ? Length.ofUnit(Length.Kind.Fixed, v, Length.Unit.MM) :
        Length.of(Length.Kind.Fixed, v * POINTS_PER_MM * exponent);
    } else if ("in".equals(t)) {
      return exact ? Length.ofUnit(Length.Kind.Fixed, v, Length.Unit.IN) :
        Length.of(Length.Kind.Fixed, v * POINTS_PER_INCH * exponent);
    } else if ("pt".equals(t)) {
      return exact ? Length.ofUnit(Length.Kind.Fixed, v, Length.Unit.PT) : Length.of(Length.Kind.Fixed, v * exponent);
    } else if ("pa".equals(t) || "pc".equals(t)) {
      return exact ? Length.ofUnit(Length.Kind.Fixed, v, Length.Unit.PA) :
        Length.of(Length.Kind.Fixed, v * 12 * exponent);
    } else if ("deg".equals(t)) {
      // Degrees are kept as they are, while rad and grad below become fractions of a turn, so
      // 100grad gives 0.25.
      return Length.of(Length.Kind.Fixed, v);
    } else if ("rad".equals(t)) {
      return Length.of(Length.Kind.Fixed, (v % 6.283185) / 6.283185);
    } else if ("grad".equals(t)) {
      return Length.of(Length.Kind.Fixed, (v % 400d) / 400d);
    } else if ("turn".equals(t)) {
      // Turns become degrees modulo 360, so 0.25turn gives 90.
      return Length.of(Length.Kind.Fixed, (v * 360d) % 360d);
    } else if ("fr".equals(t)) {
      return Length.of(Length.Kind.Fraction, v);
    }

    // A dimension with any unit not listed yields UNDEFINED.
    return Length.UNDEFINED;
  }
}

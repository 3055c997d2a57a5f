/*
 * Keeps one shared CssProperty instance per property name, each carrying the name, an initial
 * value string and an inherited flag. Every constant below is built through forName, which looks
 * the name up in a static registry and constructs a new instance only when the name is absent; the
 * private constructor then records the instance in that registry. Static fields initialize in
 * textual order, so the registry must be declared before the constants, or their registration
 * would hit a null map. Later lookups by name, including names that are not constants here, return
 * the registered instance.
 */
package com.melvatro.html.doc.css;

import java.util.HashMap;
import java.util.Map;

/**
 * This class implements the identifiers for some CSS properties.
 * 
 */
public final class CssProperty {
    /**
     * Maps each property name to the first instance created for it; every read and write locks on
     * this map, both in the constructor and in the two forName methods.
     */
    private static Map<String, CssProperty> registry = new HashMap<String, CssProperty>();
    /**
     * The property name is readable only through toString; these three fields are set once in the
     * constructor and never reassigned here.
     */
    private String name;
    private String initialValue;
    private boolean inherited;

    /**
     * Shorthand properties such as background, border, margin and padding are registered with a
     * null initial value, so getInitialValue returns null for them; text-align, font-family and
     * quotes are registered the same way.
     */
    public static final CssProperty BACKGROUND = forName("background", null, false);
    public static final CssProperty BACKGROUND_ATTACHMENT = forName("background-attachment", "scroll", false);
    public static final CssProperty BACKGROUND_COLOR = forName("background-color", "transparent", false);
    public static final CssProperty BACKGROUND_IMAGE = forName("background-image", "none", false);
    public static final CssProperty BACKGROUND_POSITION = forName("background-position", null, false);
    public static final CssProperty BACKGROUND_REPEAT = forName("background-repeat", "repeat", false);
    public static final CssProperty BORDER = forName("border", null, false);
    public static final CssProperty BORDER_BOTTOM = forName("border-bottom", null, false);
    public static final CssProperty BORDER_BOTTOM_WIDTH = forName("border-bottom-width", "medium", false);
    public static final CssProperty BORDER_COLOR = forName("border-color", "black", false);
    public static final CssProperty BORDER_LEFT = forName("border-left", null, false);
    public static final CssProperty BORDER_LEFT_WIDTH = forName("border-left-width", "medium", false);
    public static final CssProperty BORDER_RIGHT = forName("border-right", null, false);
    public static final CssProperty BORDER_RIGHT_WIDTH = forName("border-right-width", "medium", false);
    public static final CssProperty BORDER_TOP = forName("border-top", null, false);
    public static final CssProperty BORDER_TOP_WIDTH = forName("border-top-width", "medium", false);
    public static final CssProperty BORDER_STYLE = forName("border-style", "none", false);
    public static final CssProperty BORDER_LEFT_STYLE = forName("border-left-style", "none", false);
    public static final CssProperty BORDER_TOP_STYLE = forName("border-top-style", "none", false);
    public static final CssProperty BORDER_RIGHT_STYLE = forName("border-right-style", "none", false);
    public static final CssProperty BORDER_BOTTOM_STYLE = forName("border-bottom-style", "none", false);
    public static final CssProperty BORDER_WIDTH = forName("border-width", "medium", false);
    /**
     * The third argument marks inheritance: border-spacing is inherited, while the border entries
     * above are not; isInherited reports it.
     */
    public static final CssProperty BORDER_SPACING = forName("border-spacing", "0", true);
    public static final CssProperty CAPTION_SIDE = forName("caption-side", "left", true);
    public static final CssProperty CLEAR = forName("clear", "none", false);
    public static final CssProperty COLOR = forName("color", "black", true);
    public static final CssProperty DISPLAY = forName("display", "block", false);
    public static final CssProperty DIRECTION = forName("direction", "ltr", true);
    public static final CssProperty EMPTY_CELLS = forName("empty-cells", "show", true);
    public static final CssProperty FLOAT = forName("float", "none", false);
    public static final CssProperty FONT = forName("font", null, true);
    public static final CssProperty FONT_FAMILY = forName("font-family", null, true);
    public static final CssProperty FONT_SIZE = forName("font-size", "medium", true);
    public static final CssProperty FONT_SIZE_ADJUST = forName("font-size-adjust", "none", true);
    public static final CssProperty FONT_STRETCH = forName("font-stretch", "normal", true);

    public static final CssProperty FONT_STYLE = forName("font-style", "normal", true);
    public static final CssProperty FONT_VARIANT = forName("font-variant", "normal", true);

    public static final CssProperty FONT_WEIGHT = forName("font-weight", "normal", true);
    public static final CssProperty HANGING_PUNCTUATION = forName("hanging-punctuation", "none", true);
    public static final CssProperty HEIGHT = forName("height", "auto", false);
    public static final CssProperty LETTER_SPACING = forName("letter-spacing", "normal", true);
    public static final CssProperty LINE_HEIGHT = forName("line-height", "normal", true);
    public static final CssProperty LIST_STYLE = forName("list-style", null, true);
    public static final CssProperty LIST_STYLE_IMAGE = forName("list-style-image", "none", true);
    public static final CssProperty LIST_STYLE_POSITION = forName("list-style-position", "outside", true);
    public static final CssProperty LIST_STYLE_TYPE = forName("list-style-type", "disc", true);
    public static final CssProperty MARGIN = forName("margin", null, false);
    public static final CssProperty MARGIN_BOTTOM = forName("margin-bottom", "0", false);
    public static final CssProperty MARGIN_LEFT = forName("margin-left", "0", false);
    public static final CssProperty MARGIN_RIGHT = forName("margin-right", "0", false);
    public static final CssProperty MARGIN_TOP = forName("margin-top", "0", false);
    public static final CssProperty PADDING = forName("padding", null, false);
    public static final CssProperty PADDING_BOTTOM = forName("padding-bottom", "0", false);
    public static final CssProperty PADDING_LEFT = forName("padding-left", "0", false);
    public static final CssProperty PADDING_RIGHT = forName("padding-right", "0", false);
    public static final CssProperty PADDING_TOP = forName("padding-top", "0", false);

    // logical properties
    public static final CssProperty PADDING_BLOCK_START = forName("padding-block-start", "0", false);
    public static final CssProperty PADDING_BLOCK_END = forName("padding-block-end", "0", false);

    public static final CssProperty QUOTES = forName("quotes", null, true);

    public static final CssProperty TAB_SIZE = forName("tab-size", "8", true);

    public static final CssProperty TEXT_ALIGN = forName("text-align", null, true);
    public static final CssProperty TEXT_ALIGN_LAST = forName("text-align-last", null, true);
    public static final CssProperty TEXT_DECORATION = forName("text-decoration", "none", true);
    public static final CssProperty TEXT_INDENT = forName("text-indent", "0", true);

    public static final CssProperty TEXT_JUSTIFY = forName("text-justify", "none", true);

    public static final CssProperty TEXT_SHADOW = forName("text-shadow", "none", true);
    public static final CssProperty TEXT_TRANSFORM = forName("text-transform", "none", true);
    public static final CssProperty VERTICAL_ALIGN = forName("vertical-align", "baseline", false);
    public static final CssProperty UNICODE_BIDI = forName("unicode-bidi", "normal", true);
    public static final CssProperty VISIBILITY = forName("visibility", "visible", true);
    public static final CssProperty WHITE_SPACE = forName("white-space", "normal", true);
    public static final CssProperty WORD_BREAK = forName("word-break", "normal", true);
    public static final CssProperty WORD_SPACING = forName("word-spacing", "normal", true);
    public static final CssProperty WORD_WRAP = forName("word-wrap", "normal", true);

    public static final CssProperty OVERFLOW_WRAP = forName("overflow-wrap", "normal", true);

    public static final CssProperty WIDTH = forName("width", "auto", false);

    // non-standard properties

    public static final CssProperty MARGIN_LEFT_LTR = forName("margin-left-ltr",
        Integer.toString(Integer.MIN_VALUE), false);

    /**
     * These ltr and rtl margin entries use the decimal text of Integer.MIN_VALUE, "-2147483648",
     * as their initial value rather than "0" like the plain margins.
     */
    public static final CssProperty MARGIN_LEFT_RTL = forName("margin-left-rtl",
        Integer.toString(Integer.MIN_VALUE), false);

    public static final CssProperty MARGIN_RIGHT_LTR = forName("margin-right-ltr",
        Integer.toString(Integer.MIN_VALUE), false);

    public static final CssProperty MARGIN_RIGHT_RTL = forName("margin-right-rtl",
        Integer.toString(Integer.MIN_VALUE), false);

    /**
     * The PARTS arrays list the four sides in top, right, bottom, left order, the clockwise order
     * CSS box shorthands use, so index 0 is the top side and index 3 the left side for margin,
     * padding and border widths.
     */
    public static final CssProperty[] MARGIN_PARTS = {MARGIN_TOP,
        MARGIN_RIGHT,
        MARGIN_BOTTOM,
        MARGIN_LEFT};

    public static final CssProperty[] PADDING_PARTS = {PADDING_TOP,
        PADDING_RIGHT,
        PADDING_BOTTOM,
        PADDING_LEFT};

    public static final CssProperty[] BORDER_WIDTH_PARTS = {BORDER_TOP_WIDTH,
        BORDER_RIGHT_WIDTH,
        BORDER_BOTTOM_WIDTH,
        BORDER_LEFT_WIDTH};

    /**
     * Only forName calls this constructor, since it is private and the class is final, so every
     * instance passes through the registry check below.
     */
    private CssProperty(String n, String iv, boolean ihr) {
        name = n;
        initialValue = iv;
        inherited = ihr;
        synchronized (registry) {
            // A name already present keeps its first instance; a second instance built for the
            // same name is returned to its caller but not stored, so later lookups still find the
            // first.
            if (registry.get(n) == null) {
                registry.put(n, this);
            }
        }
    }

    /**
     * Gets the property for the given name. Or creates new property assuming
     * default values
     * 
     * @param name
     *            the name of the property
     * @return the property
     */
    public static CssProperty forName(String name) {
        // The lookup is locked, but creation happens after the lock is released; the constructor's
        // own check under the lock decides which instance the registry keeps.
        synchronized (registry) {
            CssProperty result = registry.get(name);
            if (result != null) {
                return result;
            }
        }
        // An unknown name yields a property with a null initial value that is not inherited, and
        // it is registered, so a later forName with that name returns this same instance.
        return new CssProperty(name, null, false);
    }

    /**
     * Gets the property for the given name or creates a new one with the given
     * properties.
     * 
     * @param name
     *            the name of the property
     * @param initialValue
     *            the initial value of the property
     * @param inherited
     *            <code>true</code> if the property shall be inherited
     * 
     * @return the property
     */
    public static CssProperty forName(String name, String initialValue, boolean inherited) {
        // When the name is already registered the given initial value and flag are ignored:
        // forName("color", "red", false) returns COLOR, whose initial value stays "black" and
        // which stays inherited.
        synchronized (registry) {
            CssProperty result = registry.get(name);
            if (result != null) {
                return result;
            }
        }
        return new CssProperty(name, initialValue, inherited);
    }

    @Override
    public String toString() {
        // Returns only the bare property name, such as "font-size", with no value.
        return name;
    }

    public String getInitialValue() {
        return initialValue;
    }

    public boolean isInherited() {
        return inherited;
    }
}

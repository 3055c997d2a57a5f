/*
 * Holds one element's CSS declarations as a map from property name to a parsed value (CssDisplay
 * keywords, Length, Integer, Color, String arrays and other objects), plus a separate map of class
 * values, and answers typed questions about them for layout and painting. getStyle reads only the
 * element's own value. resolveValue and getValue fall back to the owner's parent computed style
 * for inherited properties or an explicit inherit keyword. Many typed getters (text-align,
 * white-space, direction, text-transform, word-break, text-decoration) walk the RenderElement
 * parent chain themselves, so setOwner must run before these getters can inherit anything; with no
 * owner most of them return their default. Nested enums give the results that the flex, alignment,
 * writing-mode and overflow getters return.
 */
package com.melvatro.html.doc;

import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssFunction;
import com.melvatro.css.CssNumber;
import com.melvatro.css.CssValue;
import com.melvatro.css.CssValueList;
import com.melvatro.fonts.FontMetrics;
import com.melvatro.html.doc.css.CssProperty;
import com.melvatro.html.doc.css.CssStyler;
import com.melvatro.html.doc.elements.RenderElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.util.Length;
import com.melvatro.util.LoggingResourceBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * compareTo only tells equal (0) from different (1), never a negative for a difference in the
 * maps, so equals relies on the zero result and not on any ordering.
 */
public class ComputedStyle extends LoggingResourceBase implements Comparable<ComputedStyle> {

    /**
     * getFontSize falls back to this same value, written as its own literal, when the owner has no
     * parent.
     */
    public static final int DEFAULT_FONT_SIZE = 16;

    public static final int MAX_LENGTH = 250;

    public static boolean debug;

    /**
     * Element whose parent chain supplies inherited values; null until setOwner is called. Getters
     * that recurse into the parent keep it in a local and write it back afterwards.
     */
    private RenderElement owner;

    /**
     * Class entries; hasClassName counts an entry as a class only when its value is a CssClassName
     * marker, while getClassString accepts any value.
     */
    HashMap<String, Object> classValues;

    /**
     * Property name to parsed value. It stays null until the first addStyles, addStyleMap or
     * setStyle call, so every reader checks for null first.
     */
    HashMap<String, Object> styles;

    /**
     * When both styles have a name, compareTo compares the names alone and ignores both maps.
     */
    public String name;

    /**
     * Checks run in order: names, then null shape of each map, then sizes, then each entry of this
     * side's maps. The first difference returns 1 and falls through to 0 only when nothing
     * differs.
     */
    @Override
    public int compareTo(ComputedStyle o) {
        if (this.name != null && o.name != null) {
            // Names of different length give 1 before the lexical comparison; "p" against "div"
            // gives 1, while "div" against "dix" gives a negative number.
            if (this.name.length() != o.name.length()) {
                return 1;
            }
            return this.name.compareTo(o.name);
        }
        if (this.classValues == null && o.classValues != null
                || this.classValues != null && o.classValues == null) {
            return 1;
        }
        if (this.styles == null && o.styles != null
                || this.styles != null && o.styles == null) {
            return 1;
        }
        // The null-shape checks above make sure o's map is non-null whenever this one is, so the
        // size calls cannot fail on o.
        if (this.classValues != null && this.classValues.size() != o.classValues
                .size()) {
            return 1;
        }
        if (this.styles != null && this.styles.size() != o.styles.size()) {
            return 1;
        }
        if (this.classValues != null) {
            // Equal sizes and every key of this map finding an equal value in o mean both maps
            // hold the same entries. Values of this map are dereferenced, so they must be
            // non-null.
            for (String key : this.classValues.keySet()) {
                Object value = this.classValues.get(key);
                if (!value.equals(o.classValues.get(key))) {
                    return 1;
                }
            }
        }
        if (this.styles != null) {
            for (String key : this.styles.keySet()) {
                Object value = this.styles.get(key);
                if (!value.equals(o.styles.get(key))) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public void setOwner(RenderElement owner) {
        this.owner = owner;
    }

    /**
     * The copy has no owner, no name and no class values; HashMap.clone copies the map but shares
     * the value objects. display, float and clear are always dropped.
     */
    public ComputedStyle copyWithoutLayout(boolean bordersOnly) {
        ComputedStyle result = new ComputedStyle();
        if (this.styles != null) {
            result.styles = (HashMap<String, Object>)this.styles.clone();
            result.styles.remove("display");
            result.styles.remove("float");
            result.styles.remove("clear");
            // When bordersOnly is true, every key that contains "border" anywhere
            // (border-top-width, border-collapse and so on) is dropped. It uses the iterator's own
            // remove, because removing through the map while iterating would throw
            // ConcurrentModificationException.
            if (bordersOnly) {
                Iterator it = result.styles.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String)it.next();
                    if (key.indexOf("border") >= 0) {
                        it.remove();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is defined through compareTo, so two styles with equal names are equal whatever
        // their maps hold.
        if (obj instanceof ComputedStyle) {
            return (0 == compareTo((ComputedStyle)obj));
        } else {
            return false;
        }
    }

    /**
     * The first non-empty map is adopted by reference and not copied, so later putAll calls also
     * write into the caller's map. Keys from later maps replace earlier ones, and null or empty
     * input leaves the state untouched.
     */
    public void addStyles(HashMap<String, Object> value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (this.styles == null) {
            this.styles = value;
        } else {
            this.styles.putAll(value);
        }
    }

    /**
     * Behaves exactly like addStyles: the first map is adopted by reference, and later maps are
     * merged over it.
     */
    public void addStyleMap(HashMap<String, Object> value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        if (this.styles == null) {
            this.styles = value;
        } else {
            this.styles.putAll(value);
        }
    }

    /**
     * Null or empty input is ignored, so an earlier class map is kept. A non-empty map replaces
     * the old one by reference, without a merge.
     */
    public void setClassValues(HashMap map) {
        if (map == null || map.isEmpty()) {
            return;
        }
        this.classValues = map;
    }

    public HashMap getClassValues() {
        return this.classValues;
    }

    /**
     * A key that is present with any other value type (a plain String, for example) still answers
     * false.
     */
    public boolean hasClassName(String cssClass) {
        if (this.classValues == null) {
            return false;
        }
        Object val = this.classValues.get(cssClass);
        if (val == null || !(val instanceof CssClassName)) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether a property with no own value may take the parent's value; the rule comes
     * from CssProperty.
     */
    private static boolean isInheritedProperty(String property) {
        return CssProperty.forName(property).isInherited();
    }

    /**
     * Returns the stored value's toString whatever its type, or null when there is no class map or
     * no entry.
     */
    public String getClassString(String cssClass) {
        if (this.classValues == null) {
            return null;
        }
        Object val = this.classValues.get(cssClass);
        if (val == null) {
            return null;
        }
        return val.toString();
    }

    /**
     * Only the element's own declaration is read, with no inheritance. The inherit and unset
     * markers come back as stored.
     */
    public Object getStyle(String style) {
        Object result = null;
        if (this.styles != null) {
            result = this.styles.get(style);
        }
        return result;
    }

    /**
     * Creates the map on first use. Only CssDisplay values can be set here; other value types
     * enter through addStyles or addStyleMap.
     */
    public void setStyle(String style, CssDisplay value) {
        if (this.styles == null) {
            this.styles = new HashMap<String, Object>();
        }
        this.styles.put(style, value);
    }

    public void removeStyle(String style) {
        if (this.styles != null) {
            this.styles.remove(style);
        }
    }

    @Override
    public String toString() {
        // Copies the own styles into a fresh map so that appendDeclarations never touches the live
        // one. The result is sorted by property name, and the trailing space is trimmed.
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (this.styles != null) {
            map.putAll(this.styles);
        }
        StringBuilder sb = new StringBuilder();
        appendDeclarations(map, sb);
        return sb.toString().trim();
    }

    public String classValuesToString() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (this.classValues != null) {
            map.putAll(this.classValues);
        }
        StringBuilder sb = new StringBuilder();
        appendDeclarations(map, sb);
        return sb.toString().trim();
    }

    /**
     * Keys are sorted, so output order is stable. Colors are printed from their channels with
     * alpha as an integer from 0 to 255; for example red at alpha 128 gives "color:
     * rgba(255,0,0,128); " and opaque red gives "rgb(255,0,0)".
     */
    private void appendDeclarations(HashMap map, StringBuilder sb) {
        List keys = new ArrayList(map.keySet());
        Collections.sort(keys);
        for (String key : (Iterable<String>)keys) {
            Object value = map.get(key);
            if (value == null) {
                sb.append(key).append(": null; ");
            } else {
                // Entries that hold the inherit or unset keywords are left out entirely, key
                // included.
                if (value == CssDisplay.INHERIT) {
                    continue;
                }
                if (value == CssDisplay.UNSET) {
                    continue;
                }
                // file: URLs are cut to their last path segment; "file:/tmp/img/a.png" becomes
                // ".../a.png" because the substring starts at the last slash. A value with no
                // slash or backslash is printed unchanged.
                if (value != null && value.toString().startsWith("file:")) {
                    String str = value.toString();
                    int p = Math.max(str.lastIndexOf("/"), str.lastIndexOf('\\'));
                    if (p > 0) {
                        str = str.substring(p);
                        str = "..." + str;
                        value = (Object)str;
                    }
                }
                sb.append(key).append(": ");
                // Array values such as font families are joined with ", ", and each item is
                // escaped on its own.
                if (value instanceof String[]) {
                    String[] arr = (String[])value;
                    for (int i = 0; i < arr.length; i++) {
                        sb.append(CssStyler.escapeValue(arr[i]));
                        if (i < arr.length - 1) {
                            sb.append(", ");
                        }
                    }
                    sb.append("; ");
                } else if (value instanceof Color) {
                    Color col = (Color)value;
                    if (col.getAlpha() < 255) {
                        sb.append("rgba(" + col.getRed() + "," + col.getGreen() + "," + col.getBlue() + "," + col
                                .getAlpha() + "); ");
                    } else {
                        sb.append("rgb(" + col.getRed() + "," + col.getGreen() + "," + col.getBlue() + "); ");
                    }
                } else {
                    sb.append(CssStyler.escapeValue(value.toString())).append("; ");
                }
            }
        }
    }

    /**
     * Same lookup as resolveValue with a null default, so a missing value yields null and not a
     * fallback.
     */
    public Object getValue(String style) {
        return resolveValue(style, null);
    }

    // Own value first; otherwise falls back to the parent's computed style for inherited properties
    public Object resolveValue(String style, Object defaultValue) {
        // Unset stops the lookup right away. Any other own value except inherit is returned as it
        // is.
        Object result = getStyle(style);
        if (result == CssDisplay.UNSET) {
            return defaultValue;
        }
        boolean isInherit = (result != null && result == CssDisplay.INHERIT);
        if (result != null && !isInherit) {
            return result;
        }
        if (result == null) {
            RenderElement save = this.owner;
            // A missing border-* property is taken from the parent when both this element and its
            // parent have flow display (a missing display counts as flow). Because the parent uses
            // the same rule, the lookup climbs through every run of flow ancestors, whether or not
            // the property is inherited.
            if (this.owner != null && this.owner.getParent() != null && isFlowDisplay() &&
                    style.startsWith("border") && this.owner
                    .getParent().getComputedStyle().isFlowDisplay()) {
                this.owner = save;
                Object h = this.owner.getParent().getComputedStyle()
                        .resolveValue(style, defaultValue);
                this.owner = save;
                if (h == null) {
                    return defaultValue;
                }
                return h;
            }
            this.owner = save;
        }
        // With no owner or parent there is nothing to inherit from. Otherwise the parent is
        // consulted only for an explicit inherit or for a property that CssProperty marks as
        // inherited.
        if (this.owner == null || this.owner.getParent() == null || !isInherit && !isInheritedProperty(style)) {
            return defaultValue;
        }
        // An element listed as its own parent would recurse forever, so it gets the default.
        if (this.owner != null && this.owner == this.owner.getParent()) {
            return defaultValue;
        }
        // Tables never take text-align from their parent here, whatever CssProperty says.
        if (this.owner instanceof TableElement && "text-align".equals(style)) {
            return defaultValue;
        }
        // The parent is asked through getValue, which passes a null default, so when no ancestor
        // has a value the result is null and not the caller's defaultValue.
        Object h = this.owner.getParent().getComputedStyle().getValue(style);
        // For font-size, a relative Length found on the parent is not carried over, and the
        // caller's default is returned instead.
        if (h instanceof Length && style == "font-size") {
            Length len = (Length)h;
            if (len.isRelative()) {
                return defaultValue;
            }
        }
        return h;
    }

    /**
     * Values that are not CssValue instances, such as plain strings, are turned into keywords
     * through CssDisplay.fromString on their text.
     */
    public CssValue getCssValue(String style) {
        Object result = getValue(style);
        if (result == null) {
            return null;
        }
        if (!(result instanceof CssValue)) {
            result = CssDisplay.fromString(result.toString());
        }
        return (CssValue)result;
    }

    /**
     * Strings are converted with CssDisplay.fromString. Any other non-keyword type is logged and
     * reported as UNDEFINED instead of null.
     */
    public CssDisplay getCssName(String style) {
        Object result = getValue(style);
        if (result == null) {
            return null;
        }
        if (result instanceof CssDisplay) {
            return (CssDisplay)result;
        }
        if (result instanceof String) {
            return CssDisplay.fromString((String)result);
        }
        log(256, "ERROR: returned not CSSName for " + style);
        return CssDisplay.UNDEFINED;
    }

    /**
     * Reads only the own value, with no inheritance; null or the "undefined" string gives the
     * default.
     */
    public String getStyleOrDefault(String style, String defaultValue) {
        Object result = getStyle(style);
        if (result == null || result == "undefined") {
            return defaultValue;
        }
        return result.toString();
    }

    /**
     * Like getStyleOrDefault, but it goes through getValue, so inherited values count.
     */
    public String getStringValue(String style, String defaultValue) {
        Object result = getValue(style);
        if (result == null || result == "undefined") {
            return defaultValue;
        }
        return result.toString();
    }

    /**
     * Only NOT_SET is replaced by a fixed Length of defaultValue; AUTO, NORMAL and INITIAL are
     * kept. getFlexShrink with nothing declared therefore gets Length.of(1).
     */
    public Length getLength(String name, int defaultValue) {
        Length value = getLengthValue(name);
        if (value == Length.NOT_SET) {
            value = Length.of(defaultValue);
        }
        return value;
    }

    /**
     * Integers become fixed lengths. The keywords normal, auto and initial map to the matching
     * Length constants; any other keyword falls through to the warning below.
     */
    public Length getLengthValue(String name) {
        Object result = getValue(name);
        if (result == null) {
            return Length.NOT_SET;
        }
        if (result instanceof Integer) {
            return Length.of(Length.Kind.Fixed, ((Integer)result).intValue());
        }
        if (result instanceof Length) {
            return (Length)result;
        }
        if (result instanceof CssDisplay) {
            if (CssDisplay.NORMAL == result) {
                return Length.NORMAL;
            }
            if (CssDisplay.AUTO == result) {
                return Length.AUTO;
            }
            if (CssDisplay.INITIAL == result) {
                return Length.INITIAL;
            }
        }
        // Unknown value types are logged and treated as not set.
        log(256, "WARNING: unexpected CSS value " + result.toString() + " for " + name);
        return Length.NOT_SET;
    }

    /**
     * Own value only. getFontSize uses this and does its own inheritance by starting from the
     * parent's pixel size.
     */
    public Length getLengthOrNull(String name) {
        Object result = getStyle(name);
        if (result == null) {
            return null;
        }
        if (result instanceof Integer) {
            return Length.of(Length.Kind.Fixed, ((Integer)result).intValue());
        }
        if (result instanceof Length) {
            return (Length)result;
        }
        log(256, "ERROR: returned not CSSName for " + name);
        return null;
    }

    /**
     * Own value only; Lengths are converted with a scale of 1.0 against the owner, and any other
     * type counts as 0.
     */
    public int getIntValue(String style) {
        Object result = getStyle(style);
        if (result == null) {
            return 0;
        }
        if (result instanceof Integer) {
            return ((Integer)result).intValue();
        }
        if (result instanceof Length) {
            return ((Length)result).toPixels(1.0F, this.owner);
        }
        return 0;
    }

    /**
     * resolveValue returns defautValue whenever nothing is found, so the null branch runs only
     * when the default is null or the parent lookup in resolveValue gave null. ignoreInheritValue
     * makes even non-inherited properties climb the parent chain.
     */
    public Color2 getColorValue(String style, Color2 defautValue, boolean ignoreInheritValue) {
        Object result = resolveValue(style, defautValue);
        if (result == null) {
            if (this.owner == null || this.owner.getParent() == null) {
                return defautValue;
            }
            if (isInheritedProperty(style) || ignoreInheritValue) {
                return this.owner.getParent().getComputedStyle()
                        .getColorValue(style, defautValue, ignoreInheritValue);
            }
            return defautValue;
        }
        if (result instanceof Color2) {
            return (Color2)result;
        }
        if (result instanceof Color) {
            Color c = (Color)result;
            return new Color2(c.getRed(), c.getGreen(), c.getBlue(), c
                    .getAlpha());
        }
        // transparent becomes fully transparent black; none and any other unknown value give the
        // default.
        if (CssDisplay.TRANSPARENT == result) {
            return new Color2(0, 0, 0, 0);
        }
        if (CssDisplay.NONE == result) {
            return defautValue;
        }
        return defautValue;
    }

    /**
     * Same conversions as getColorValue but without its extra walk up the parents.
     */
    public Color2 getColorOrDefault(String style, Color2 defaultColor) {
        Object result = resolveValue(style, defaultColor);
        if (result == null) {
            return defaultColor;
        }
        if (result instanceof Color2) {
            return (Color2)result;
        }
        if (result instanceof Color) {
            Color c = (Color)result;
            return new Color2(c.getRed(), c.getGreen(), c.getBlue(), c
                    .getAlpha());
        }
        if (CssDisplay.TRANSPARENT == result) {
            return new Color2(0, 0, 0, 0);
        }
        if (CssDisplay.NONE == result) {
            return defaultColor;
        }
        return defaultColor;
    }

    /**
     * Own value first. Otherwise the parent is asked only while both this element and its parent
     * have flow display, whatever the property; for example a span inside a div, neither with a
     * display style, reads the div's value.
     */
    public Color2 getColorOrNull(String style, Color2 defaultColor) {
        Object result = getStyle(style);
        if (result == null) {
            RenderElement save = this.owner;
            if (this.owner != null && this.owner.getParent() != null && isFlowDisplay() && this.owner
                    .getParent().getComputedStyle().isFlowDisplay()) {
                this.owner = save;
                result = this.owner.getParent().getComputedStyle().getColorOrNull(style, defaultColor);
                this.owner = save;
                // A null from the parent (its value was none) is turned into the default here, so
                // only this element's own none returns null.
                if (result == null) {
                    return defaultColor;
                }
            } else {
                this.owner = save;
                return defaultColor;
            }
        }
        if (result instanceof Color2) {
            return (Color2)result;
        }
        if (result instanceof Color) {
            Color c = (Color)result;
            return new Color2(c.getRed(), c.getGreen(), c.getBlue(), c
                    .getAlpha());
        }
        if (CssDisplay.TRANSPARENT == result) {
            return new Color2(0, 0, 0, 0);
        }
        // This is the only color getter that reports none as null, so callers can skip painting.
        if (CssDisplay.NONE == result) {
            return null;
        }
        return defaultColor;
    }

    /**
     * Absent values climb to the parent only for inherited properties or an explicit inherit; a
     * root element gives null.
     */
    public String[] getStringArray(String style) {
        Object result = getStyle(style);
        boolean valueInherit = (result != null && result == CssDisplay.INHERIT);
        if (result == null || valueInherit) {
            if (this.owner == null || this.owner.getParent() == null) {
                return null;
            }
            if (isInheritedProperty(style) || valueInherit) {
                return this.owner.getParent().getComputedStyle()
                        .getStringArray(style);
            }
            return null;
        }
        // Single values are wrapped in a one-element array. A stored String array is returned as
        // the stored object and not as a copy.
        if (result instanceof String) {
            return new String[] {(String)result};
        }
        if (result instanceof CssDisplay) {
            return new String[] {result.toString()};
        }
        if (result instanceof CssFunction) {
            return new String[] {result.toString()};
        }
        if (result instanceof String[]) {
            return (String[])result;
        }
        return null;
    }

    /**
     * em or percent lengths give defaultValue because no reference size is known here; absolute
     * lengths are converted to pixels against the owner.
     */
    public int getIntOrDefault(String style, int defaultValue) {
        Object result = getValue(style);
        if (result == null || result == Length.NOT_SET) {
            return defaultValue;
        }
        if (result instanceof Integer) {
            return ((Integer)result).intValue();
        }
        if (result instanceof Length) {
            Length len = (Length)result;
            if (len.isRelative() || len.isPercent()) {
                return defaultValue;
            }
            return len.toPixels(1.0F, this.owner);
        }
        return defaultValue;
    }

    /**
     * Integer, Float, Double and CssNumber are all returned as float. Relative lengths give the
     * default, and other lengths are converted at a scale of 1.0.
     */
    public float getFloatOrDefault(String style, float defaultValue) {
        Object result = getValue(style);
        if (result == null) {
            return defaultValue;
        }
        if (result != Length.NOT_SET) {
            if (result instanceof Integer) {
                return ((Integer)result).intValue();
            }
            if (result instanceof Float) {
                return ((Float)result).floatValue();
            }
            if (result instanceof Double) {
                return ((Double)result).floatValue();
            }
            if (result instanceof CssNumber) {
                return (float)((CssNumber)result).getNumber();
            }
            if (result instanceof Length) {
                Length len = (Length)result;
                if (len.isRelative()) {
                    return defaultValue;
                }
                return len.toFloat(1.0F, this.owner);
            }
            return defaultValue;
        }
        return defaultValue;
    }

    public static enum TextAlign {
        Unset, Start, End, Left, Right, Center, Justify, MatchParent;
    }

    /**
     * A missing value or inherit is asked of the parent element's own getTextAlign, so text-align
     * inherits even though getValue is not used. Roots, self-parented elements and tables stop the
     * chain with Unset.
     */
    public TextAlign getTextAlign() {
        Object align = getStyle("text-align");
        boolean newAlign = (align == null || align == CssDisplay.INHERIT);
        if (newAlign) {
            if (this.owner == null || this.owner.getParent() == null) {
                return TextAlign.Unset;
            }
            if (this.owner == this.owner.getParent()) {
                return TextAlign.Unset;
            }
            if (this.owner instanceof TableElement) {
                return TextAlign.Unset;
            }
            RenderElement save = this.owner;
            TextAlign a = this.owner.getParent().getTextAlign();
            this.owner = save;
            return a;
        }
        if (align != null) {
            if (CssDisplay.UNSET == align) {
                return TextAlign.Unset;
            }
            if (CssDisplay.START == align) {
                return TextAlign.Start;
            }
            if (CssDisplay.END == align) {
                return TextAlign.End;
            }
            if (CssDisplay.LEFT == align) {
                return TextAlign.Left;
            }
            if (CssDisplay.RIGHT == align) {
                return TextAlign.Right;
            }
            if (CssDisplay.CENTER == align) {
                return TextAlign.Center;
            }
            // The keyword middle is treated like center.
            if (CssDisplay.MIDDLE == align) {
                return TextAlign.Center;
            }
            if (CssDisplay.JUSTIFY == align) {
                return TextAlign.Justify;
            }
            if (CssDisplay.MATCH_PARENT == align) {
                return TextAlign.MatchParent;
            }
        }
        return TextAlign.Unset;
    }

    public static enum WhiteSpace {
        Normal, Nowrap, Pre, PreWrap, PreLine, BreakSpaces;
    }

    /**
     * Inherits the same way as getTextAlign, with Normal where that method uses Unset.
     */
    public WhiteSpace getWhiteSpace() {
        Object align = getStyle("white-space");
        boolean newAlign = (align == null || align == CssDisplay.INHERIT);
        if (newAlign) {
            if (this.owner == null || this.owner.getParent() == null) {
                return WhiteSpace.Normal;
            }
            if (this.owner == this.owner.getParent()) {
                return WhiteSpace.Normal;
            }
            if (this.owner instanceof TableElement) {
                return WhiteSpace.Normal;
            }
            RenderElement save = this.owner;
            WhiteSpace a = this.owner.getParent().getWhiteSpace();
            this.owner = save;
            return a;
        }
        if (align != null) {
            String value = align.toString();
            if (CssDisplay.PRE == align) {
                return WhiteSpace.Pre;
            }
            // nowrap is matched by its text, while the other keywords are matched by identity.
            if ("nowrap".equals(value)) {
                return WhiteSpace.Nowrap;
            }
            if (CssDisplay.PRE_WRAP == align) {
                return WhiteSpace.PreWrap;
            }
            if (CssDisplay.PRE_LINE == align) {
                return WhiteSpace.PreLine;
            }
            if (CssDisplay.BREAK_SPACES == align) {
                return WhiteSpace.BreakSpaces;
            }
        }
        return WhiteSpace.Normal;
    }

    public static enum FloatSide {
        None, Left, Right, InlineStart, InlineEnd;
    }

    /**
     * float is not inherited: a missing value gives None, and only an explicit inherit asks the
     * parent element.
     */
    public FloatSide getFloat() {
        Object floatStyle = getStyle("float");
        boolean inherit = (floatStyle != null && floatStyle == CssDisplay.INHERIT);
        if (floatStyle == null || inherit) {
            if (this.owner == null || this.owner.getParent() == null) {
                return FloatSide.None;
            }
            if (!inherit) {
                return FloatSide.None;
            }
            if (this.owner == this.owner.getParent() || this.owner instanceof TableElement) {
                return FloatSide.None;
            }
            RenderElement save = this.owner;
            FloatSide a = this.owner.getParent().getFloatSide();
            this.owner = save;
            return a;
        }
        if (floatStyle != null) {
            String value = floatStyle.toString();
            if (CssDisplay.NONE == floatStyle) {
                return FloatSide.None;
            }
            if (CssDisplay.LEFT == floatStyle) {
                return FloatSide.Left;
            }
            if (CssDisplay.RIGHT == floatStyle) {
                return FloatSide.Right;
            }
            if (CssDisplay.INLINE_START == floatStyle) {
                return FloatSide.InlineStart;
            }
            if (CssDisplay.INLINE_END == floatStyle) {
                return FloatSide.InlineEnd;
            }
        }
        return FloatSide.None;
    }

    /**
     * Reads the side through the owner, so an owner must be set. Any side other than None counts
     * as floated.
     */
    public boolean isFloated() {
        FloatSide f = this.owner.getFloatSide();
        if (f == FloatSide.Left || f == FloatSide.Right) {
            return true;
        }
        if (f == FloatSide.InlineStart) {
            return true;
        }
        if (f == FloatSide.InlineEnd) {
            return true;
        }
        return false;
    }

    /**
     * Returns a bit set with 1 for underline, 2 for line-through and 4 for overline. Underline in
     * text-decoration-u plus overline in text-decoration-o gives 5. The text-decoration shorthand
     * counts only when its value is that single keyword constant.
     */
    public int getTextDecoration() {
        int res = 0;
        Object align = getStyle("text-decoration");
        Object underline = getStyle("text-decoration-u");
        Object strike = getStyle("text-decoration-s");
        Object overline = getStyle("text-decoration-o");
        // Any own declaration, including a shorthand such as none, stops inheritance.
        // Sub-properties set to inherit do not count as declared.
        if (align != null || underline != null && underline != CssDisplay.INHERIT || strike != null &&
                strike != CssDisplay.INHERIT ||
                overline != null && overline != CssDisplay.INHERIT) {
            if (CssDisplay.UNDERLINE == underline || CssDisplay.UNDERLINE == align) {
                res++;
            }
            if (CssDisplay.LINE_THROUGH == strike || CssDisplay.LINE_THROUGH == align) {
                res += 2;
            }
            if (CssDisplay.OVERLINE == overline || CssDisplay.OVERLINE == align) {
                res += 4;
            }
            return res;
        }
        // With no usable own value the parent element's bits are taken as a whole; roots,
        // self-parented elements and tables yield 0.
        if (this.owner != null && this.owner.getParent() != null && this.owner != this.owner
                .getParent() &&
                !(this.owner instanceof TableElement)) {
            RenderElement save = this.owner;
            res = this.owner.getParent().getTextDecorationBits();
            this.owner = save;
            return res;
        }
        return res;
    }

    /**
     * Returns the keyword text, inheriting through the parent element as getTextAlign does, and
     * null when nothing is found.
     */
    public String getTextTransform() {
        Object align = getStyle("text-transform");
        if (align == null || align == CssDisplay.INHERIT) {
            if (this.owner == null || this.owner.getParent() == null) {
                return null;
            }
            if (this.owner == this.owner.getParent()) {
                return null;
            }
            if (this.owner instanceof TableElement) {
                return null;
            }
            RenderElement save = this.owner;
            align = this.owner.getParent().getTextTransform();
            this.owner = save;
        }
        if (align != null) {
            String str = align.toString();
            return str;
        }
        return null;
    }

    /**
     * Same inheritance walk and null result as getTextTransform, for word-break.
     */
    public String getWordBreak() {
        Object align = getStyle("word-break");
        if (align == null || align == CssDisplay.INHERIT) {
            if (this.owner == null || this.owner.getParent() == null) {
                return null;
            }
            if (this.owner == this.owner.getParent()) {
                return null;
            }
            if (this.owner instanceof TableElement) {
                return null;
            }
            RenderElement save = this.owner;
            align = this.owner.getParent().getWordBreak();
            this.owner = save;
        }
        if (align != null) {
            String str = align.toString();
            return str;
        }
        return null;
    }

    /**
     * The owner is read on the first line, so it must be set. The default is 1.2 times the font
     * size; for example 20px gives 24.
     */
    public float getLineHeight() {
        float owerFontSize = this.owner.getFontSize();
        float defaultLineHeight = owerFontSize * 1.2F;
        Length lh = getLengthValue("line-height");
        // With no line-height, the font's max ascent plus max descent is used when metrics exist,
        // and 1.2 times the font size otherwise.
        if (lh == null || lh == Length.NOT_SET) {
            if (this.owner == null) {
                return defaultLineHeight;
            }
            RenderElement save = this.owner;
            FontMetrics fontData = this.owner.getFontMetrics();
            this.owner = save;
            if (fontData == null || fontData.getMetrics() == null) {
                return defaultLineHeight;
            }
            return (fontData.getMetrics().getMaxAscent() + fontData.getMetrics().getMaxDescent());
        }
        if (lh == Length.NORMAL) {
            return owerFontSize * 1.2F;
        }
        // Percent and relative values both scale the owner's font size by getValue(); a relative
        // 1.5 at 16px gives 24. Absolute lengths are converted on their own.
        if (lh.isPercent()) {
            return lh.getValue() * owerFontSize;
        }
        if (lh.isRelative()) {
            return lh.getValue() * owerFontSize;
        }
        return lh.toFloat(1.0F, this.owner);
    }

    /**
     * Returns the declared Length instead of pixels. Integers become fixed lengths, and normal,
     * auto and initial map to the Length constants before inheritance is checked.
     */
    public Length getLineHeightLength() {
        Object lh = getStyle("line-height");
        if (lh instanceof Integer) {
            lh = Length.of(Length.Kind.Fixed, ((Integer)lh).intValue());
        }
        if (lh instanceof CssDisplay) {
            if (CssDisplay.NORMAL == lh) {
                lh = Length.NORMAL;
            }
            if (CssDisplay.AUTO == lh) {
                lh = Length.AUTO;
            }
            if (CssDisplay.INITIAL == lh) {
                lh = Length.INITIAL;
            }
        }
        // Missing, inherit or NOT_SET values come from the parent element's resolveLineHeight; the
        // root and self-parented elements get NORMAL. An owner is required.
        if (lh == null || lh == CssDisplay.INHERIT || lh == Length.NOT_SET) {
            if (this.owner.getParent() == null) {
                return Length.NORMAL;
            }
            if (this.owner == this.owner.getParent()) {
                return Length.NORMAL;
            }
            RenderElement save = this.owner;
            lh = this.owner.getParent().resolveLineHeight();
            this.owner = save;
        }
        // Any keyword left after conversion, such as one coming from the parent, is reported as
        // NORMAL.
        if (lh instanceof CssDisplay) {
            lh = Length.NORMAL;
        }
        if (lh == null) {
            lh = Length.NOT_SET;
        }
        return (Length)lh;
    }

    /**
     * Starts from the parent's computed pixel size, or 16 at the root, and applies the element's
     * own font-size to it. With a parent at 20px and a relative 1.5, the result is 30.
     */
    public float getFontSize() {
        float isize = 16.0F;
        RenderElement save = this.owner;
        if (this.owner != null && this.owner.getParent() != null) {
            isize = this.owner.getParent().getFontSize();
        }
        this.owner = save;
        Length lh = getLengthOrNull("font-size");
        if (lh == null) {
            return isize;
        }
        if (lh.isPercent()) {
            return lh.getValue() * isize;
        }
        // rem scales the owner's root font size instead of the parent size.
        if (lh.isRem()) {
            return lh.getValue() * this.owner.getRootFontSize();
        }
        if (lh.isRelative()) {
            return lh.getValue() * isize;
        }
        if (lh.isComputed()) {
            return lh.toFloat(1.0F, this.owner);
        }
        // Remaining lengths get the parent size as both font reference values and the owner's
        // points-to-pixels factor.
        return lh.toFloat(1.0F, isize, isize, Length.pixelsPerPoint(this.owner));
    }

    /**
     * The argument is the full property name. Its text (inherited through getStringValue) maps
     * dotted to 1, dashed to 2, double to -1 and anything else to 0.
     */
    protected int getBorderStyleType(String postfix) {
        String bStyle = getStringValue(postfix, null);
        if (bStyle != null) {
            if ("dotted".equalsIgnoreCase(bStyle)) {
                return 1;
            }
            if ("dashed".equalsIgnoreCase(bStyle)) {
                return 2;
            }
            if ("double".equalsIgnoreCase(bStyle)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Only relative, fixed and sticky count here; absolute is reported by isAbsolute on its own.
     */
    public boolean isPositioned() {
        CssValue val = getCssValue("position");
        if (val == CssDisplay.RELATIVE || val == CssDisplay.FIXED || val == CssDisplay.STICKY) {
            return true;
        }
        return false;
    }

    /**
     * When the owner's context has bidi turned off, the answer is false before direction is read.
     * A missing value or inherit asks the parent element's isRtl.
     */
    public boolean isRtl() {
        if (this.owner != null && !this.owner.getContext().isBidiEnabled()) {
            return false;
        }
        Object align = getStyle("direction");
        if (align == null || align == CssDisplay.INHERIT) {
            if (this.owner != null && this.owner.getParent() != null) {
                if (this.owner == this.owner.getParent()) {
                    return false;
                }
                RenderElement save = this.owner;
                boolean a = this.owner.getParent().isRtl();
                this.owner = save;
                return a;
            }
            return false;
        }
        if (CssDisplay.RTL == align) {
            return true;
        }
        return false;
    }

    public boolean isAbsolute() {
        Object position = getCssValue("position");
        if (position == CssDisplay.ABSOLUTE) {
            return true;
        }
        return false;
    }

    public CssValue getAlign() {
        return getCssValue("align");
    }

    /**
     * getCssValue resolves inheritance, so a center value inherited from a parent also counts.
     */
    public boolean isCenterAligned() {
        Object value = getCssValue("text-align");
        if (value == CssDisplay.CENTER) {
            return true;
        }
        return false;
    }

    public boolean isRightAligned() {
        Object value = getCssValue("text-align");
        if (value == CssDisplay.RIGHT) {
            return true;
        }
        return false;
    }

    public boolean isDirectionRtl() {
        return isRtl();
    }

    /**
     * Only the element's own display is read. Multi-word lists are folded by substring: "inline
     * flex" gives inline-flex, "block flow" gives block, and a list with only "inline" or no known
     * word gives null.
     */
    public CssDisplay getDisplay() {
        Object display = getStyle("display");
        if (display == null) {
            return null;
        }
        CssDisplay typedCss = null;
        if (display instanceof CssDisplay) {
            typedCss = (CssDisplay)display;
        } else if (display instanceof String) {
            typedCss = CssDisplay.fromString((String)display);
        } else if (display instanceof CssValueList && ((CssValueList)display).size() > 0) {
            String s = display.toString();
            boolean isBlock = s.contains("block");
            boolean isTable = s.contains("table");
            boolean isFlex = s.contains("flex");
            if (s.contains("inline")) {
                if (isFlex) {
                    typedCss = CssDisplay.fromString("inline-flex");
                } else if (isTable) {
                    typedCss = CssDisplay.fromString("inline-table");
                } else if (isBlock) {
                    typedCss = CssDisplay.fromString("inline-block");
                } else {
                    typedCss = null;
                }
            } else if (isFlex) {
                typedCss = CssDisplay.fromString("flex");
            } else if (isTable) {
                typedCss = CssDisplay.fromString("table");
            } else if (isBlock) {
                typedCss = CssDisplay.fromString("block");
            } else {
                typedCss = null;
            }
        }
        return typedCss;
    }

    /**
     * A missing display counts as flow, so elements without a display style take part in the
     * flow-based parent lookups for borders and colors.
     */
    public boolean isFlowDisplay() {
        CssDisplay css = getDisplay();
        if (css == null || css == CssDisplay.BLOCK || css == CssDisplay.INLINE ||
                css == CssDisplay.LIST_ITEM ||
                css == CssDisplay.INLINE_BLOCK) {
            return true;
        }
        return false;
    }

    public boolean isFlexReverse() {
        return (getFlexDirection() == FlexDirection.FlowRowReverse || getFlexDirection() == FlexDirection.FlowColumnReverse);
    }

    /**
     * The first of the font families, or null.
     */
    public String getFontFamily() {
        // Uses getStringArray, so the family list inherits from ancestors when the element sets
        // none.
        String[] families = getStringArray("font-family");
        return families == null || families.length == 0 ? null : families[0];
    }

    /**
     * Whether the element itself sets a width or a height.
     */
    public boolean hasSize() {
        // Own declarations only, so inherited sizes do not count.
        return getStyle("width") != null || getStyle("height") != null;
    }

    public Length getHeight() {
        return getLengthValue("height");
    }

    public Length getWidth() {
        return getLengthValue("width");
    }

    public static enum ItemPosition {
        ItemPositionAuto, ItemPositionNormal, ItemPositionStretch, ItemPositionBaseline, ItemPositionLastBaseline, ItemPositionCenter, ItemPositionStart, ItemPositionEnd, ItemPositionSelfStart, ItemPositionSelfEnd, ItemPositionFlexStart, ItemPositionFlexEnd, ItemPositionLeft, ItemPositionRight, ItemPositionSpaceBetween, ItemPositionSpaceAround, ItemPositionSpaceEvenly;
    }

    /**
     * An align-self of auto takes the parent's align-items, and in that case the owner must have a
     * parent.
     */
    public ItemPosition resolveAlignSelf(ComputedStyle parentStyle, ItemPosition normalValueBehavior) {
        // The parent's align-items is resolved with the same normal substitution, so auto under
        // align-items:normal gives normalValueBehavior.
        if (getAlignSelf() == ItemPosition.ItemPositionAuto) {
            return this.owner.getParent().getComputedStyle().resolveAlignItems(normalValueBehavior);
        }
        return pickAlign(getAlignSelf(), normalValueBehavior);
    }

    /**
     * Only normal is replaced by the caller's behaviour; every other position passes through.
     */
    private ItemPosition pickAlign(ItemPosition ip, ItemPosition normalValueBehavior) {
        if (ip == ItemPosition.ItemPositionNormal) {
            return normalValueBehavior;
        }
        return ip;
    }

    private ItemPosition resolveAlignItems(ItemPosition normalValueBehavior) {
        return pickAlign(getAlignItems(), normalValueBehavior);
    }

    /**
     * Missing align-self reads as "auto"; the text is lower-cased before parsing.
     */
    public ItemPosition getAlignSelf() {
        return parseItemPosition(getStringValue("align-self", "auto").toLowerCase());
    }

    public ItemPosition getAlignItems() {
        return parseItemPosition(getStringValue("align-items", "normal").toLowerCase());
    }

    public ItemPosition getAlignContent() {
        return parseItemPosition(getStringValue("align-content", "normal").toLowerCase());
    }

    /**
     * A flex-basis other than auto decides at once. Otherwise the first of width and min-width
     * that is not auto decides, and it counts as definite only if it is a percentage.
     */
    public boolean hasDefiniteSize() {
        if (!getFlexBasis().isAuto()) {
            return true;
        }
        Length width = getLengthValue("width");
        if (!width.isAuto()) {
            return width.isPercent();
        }
        Length min = getLengthValue("min-width");
        if (!min.isAuto()) {
            return min.isPercent();
        }
        return false;
    }

    /**
     * Exact lower-case matches. baseline and first baseline both map to ItemPositionBaseline, and
     * any unknown text maps to ItemPositionAuto.
     */
    private ItemPosition parseItemPosition(String mode) {
        if ("auto".equals(mode)) {
            return ItemPosition.ItemPositionAuto;
        }
        if ("normal".equals(mode)) {
            return ItemPosition.ItemPositionNormal;
        }
        if ("stretch".equals(mode)) {
            return ItemPosition.ItemPositionStretch;
        }
        if ("first baseline".equals(mode)) {
            return ItemPosition.ItemPositionBaseline;
        }
        if ("last baseline".equals(mode)) {
            return ItemPosition.ItemPositionLastBaseline;
        }
        if ("center".equals(mode)) {
            return ItemPosition.ItemPositionCenter;
        }
        if ("start".equals(mode)) {
            return ItemPosition.ItemPositionStart;
        }
        if ("end".equals(mode)) {
            return ItemPosition.ItemPositionEnd;
        }
        if ("self-start".equals(mode)) {
            return ItemPosition.ItemPositionSelfStart;
        }
        if ("self-end".equals(mode)) {
            return ItemPosition.ItemPositionSelfEnd;
        }
        if ("flex-start".equals(mode)) {
            return ItemPosition.ItemPositionFlexStart;
        }
        if ("flex-end".equals(mode)) {
            return ItemPosition.ItemPositionFlexEnd;
        }
        if ("left".equals(mode)) {
            return ItemPosition.ItemPositionLeft;
        }
        if ("right".equals(mode)) {
            return ItemPosition.ItemPositionRight;
        }
        if ("space-around".equals(mode)) {
            return ItemPosition.ItemPositionSpaceAround;
        }
        if ("space-between".equals(mode)) {
            return ItemPosition.ItemPositionSpaceBetween;
        }
        if ("space-evenly".equals(mode)) {
            return ItemPosition.ItemPositionSpaceEvenly;
        }
        if ("baseline".equals(mode)) {
            return ItemPosition.ItemPositionBaseline;
        }
        return ItemPosition.ItemPositionAuto;
    }

    private ItemPosition defaultItemPosition() {
        return ItemPosition.ItemPositionAuto;
    }

    public Length getMaxWidth() {
        return getLengthValue("max-width");
    }

    public Length getMaxHeight() {
        return getLengthValue("max-height");
    }

    public Length getMinHeight() {
        return getLengthValue("min-height");
    }

    public Length getMinWidth() {
        return getLengthValue("min-width");
    }

    public Length getMarginTop() {
        return getLengthValue("margin-top");
    }

    public Length getMarginLeft() {
        return getLengthValue("margin-left");
    }

    public Length getMarginBottom() {
        return getLengthValue("margin-bottom");
    }

    public Length getMarginRight() {
        return getLengthValue("margin-right");
    }

    public Length getMarginLeftValue() {
        return getLengthValue("margin-left");
    }

    public Length getMarginRightValue() {
        return getLengthValue("margin-right");
    }

    /**
     * With no writing-mode, getWritingMode gives TopToBottom, which counts as vertical, so these
     * logical getters return width for logical width and height for logical height by default.
     */
    public Length getLogicalWidth() {
        return isVerticalWriting() ? getWidth() : getHeight();
    }

    public Length getLogicalHeight() {
        return isVerticalWriting() ? getHeight() : getWidth();
    }

    public Length getLogicalMinSize() {
        return isVerticalWriting() ? getMinWidth() : getMinHeight();
    }

    public Length getLogicalMaxSize() {
        return isVerticalWriting() ? getMaxWidth() : getMaxHeight();
    }

    public Length getLogicalMinMain() {
        return isVerticalWriting() ? getMinHeight() : getMinWidth();
    }

    public Length getLogicalMaxMain() {
        return isVerticalWriting() ? getMaxHeight() : getMaxWidth();
    }

    public static enum WritingMode {
        TopToBottomWritingMode, BottomToTopWritingMode, LeftToRightWritingMode, RightToLeftWritingMode;
    }

    /**
     * A missing or unknown writing-mode reads as TopToBottomWritingMode.
     */
    public WritingMode getWritingMode() {
        CssValue mode = getCssValue("writing-mode");
        if (mode == CssDisplay.TOP_TO_BOTTOM) {
            return WritingMode.TopToBottomWritingMode;
        }
        if (mode == CssDisplay.BOTTOM_TO_TOP) {
            return WritingMode.BottomToTopWritingMode;
        }
        if (mode == CssDisplay.LEFT_TO_RIGHT) {
            return WritingMode.LeftToRightWritingMode;
        }
        if (mode == CssDisplay.RIGHT_TO_LEFT) {
            return WritingMode.RightToLeftWritingMode;
        }
        return WritingMode.TopToBottomWritingMode;
    }

    public static enum ContentPosition {
        ContentPositionNormal, ContentPositionBaseline, ContentPositionLastBaseline, ContentPositionCenter, ContentPositionStart, ContentPositionEnd, ContentPositionFlexStart, ContentPositionFlexEnd, ContentPositionLeft, ContentPositionRight, ContentDistributionDefault, ContentDistributionSpaceBetween, ContentDistributionSpaceAround, ContentDistributionSpaceEvenly, ContentDistributionStretch;
    }

    /**
     * Keywords are matched by identity; anything else, including no value, gives
     * ContentPositionNormal.
     */
    public ContentPosition getJustifyContent() {
        CssValue mode = getCssValue("justify-content");
        if (mode == CssDisplay.CENTER) {
            return ContentPosition.ContentPositionCenter;
        }
        if (mode == CssDisplay.START) {
            return ContentPosition.ContentPositionStart;
        }
        if (mode == CssDisplay.END) {
            return ContentPosition.ContentPositionEnd;
        }
        if (mode == CssDisplay.LEFT) {
            return ContentPosition.ContentPositionLeft;
        }
        if (mode == CssDisplay.RIGHT) {
            return ContentPosition.ContentPositionRight;
        }
        if (mode == CssDisplay.FLEX_START) {
            return ContentPosition.ContentPositionFlexStart;
        }
        if (mode == CssDisplay.FLEX_END) {
            return ContentPosition.ContentPositionFlexEnd;
        }
        if (mode == CssDisplay.STRETCH) {
            return ContentPosition.ContentDistributionStretch;
        }
        if (mode == CssDisplay.SPACE_BETWEEN) {
            return ContentPosition.ContentDistributionSpaceBetween;
        }
        if (mode == CssDisplay.SPACE_AROUND) {
            return ContentPosition.ContentDistributionSpaceAround;
        }
        if (mode == CssDisplay.SPACE_EVENLY) {
            return ContentPosition.ContentDistributionSpaceEvenly;
        }
        return ContentPosition.ContentPositionNormal;
    }

    public static enum GridPositionType {
        AutoPosition, ExplicitPosition, SpanPosition, NamedGridAreaPosition;
    }

    public static enum TrackBreadthType {
        LengthType, FlexType;
    }

    public static enum GridSide {
        ColumnStartSide, ColumnEndSide, RowStartSide, RowEndSide;
    }

    public static enum BoxAlign {
        BSTRETCH, BSTART, BCENTER, BEND, BBASELINE;
    }

    public static enum OverflowType {
        OVISIBLE, OHIDDEN, OSCROLL, OAUTO, OOVERLAY, OPAGEDX, OPAGEDY;
    }

    public Length getFlexBasis() {
        return getLengthValue("flex-basis");
    }

    public static enum TrackSizingFunction {
        LengthTrackSizing, MinMaxTrackSizing, FitContentTrackSizing;
    }

    public static enum FlexWrap {
        FlexNoWrap, FlexWrap, FlexWrapReverse;
    }

    /**
     * A missing or unknown value gives FlexNoWrap.
     */
    public FlexWrap getFlexWrap() {
        CssValue mode = getCssValue("flex-wrap");
        if (mode == CssDisplay.NOWRAP) {
            return FlexWrap.FlexNoWrap;
        }
        if (mode == CssDisplay.WRAP) {
            return FlexWrap.FlexWrap;
        }
        if (mode == CssDisplay.WRAP_REVERSE) {
            return FlexWrap.FlexWrapReverse;
        }
        return FlexWrap.FlexNoWrap;
    }

    public static enum BoxOrient {
        HORIZONTAL, VERTICAL;
    }

    public static enum FlexDirection {
        FlowRow, FlowRowReverse, FlowColumn, FlowColumnReverse;
    }

    /**
     * A missing or unknown value gives FlowRow.
     */
    public FlexDirection getFlexDirection() {
        CssValue mode = getCssValue("flex-direction");
        if (mode == CssDisplay.ROW) {
            return FlexDirection.FlowRow;
        }
        if (mode == CssDisplay.ROW_REVERSE) {
            return FlexDirection.FlowRowReverse;
        }
        if (mode == CssDisplay.COLUMN) {
            return FlexDirection.FlowColumn;
        }
        if (mode == CssDisplay.COLUMN_REVERSE) {
            return FlexDirection.FlowColumnReverse;
        }
        return FlexDirection.FlowRow;
    }

    public boolean isFlexColumn() {
        FlexDirection dir = getFlexDirection();
        return (dir == FlexDirection.FlowColumn || dir == FlexDirection.FlowColumnReverse);
    }

    /**
     * With nothing declared this gives NOT_SET, while getFlexShrink below falls back to a fixed 1.
     */
    public Length getFlexGrow() {
        return getLengthValue("flex-grow");
    }

    public Length getFlexShrink() {
        return getLength("flex-shrink", 1);
    }

    public static enum SizeKind {
        MainOrPreferredSize, MinSize, MaxSize;
    }

    /**
     * Only the overflow shorthand is read, and only "hidden" is told apart; every other value is
     * visible.
     */
    public OverflowType getOverflowX() {
        String overflow = getStringValue("overflow", "visible");
        if ("hidden".equals(overflow)) {
            return OverflowType.OHIDDEN;
        }
        return OverflowType.OVISIBLE;
    }

    public OverflowType getOverflowY() {
        String overflow = getStringValue("overflow", "visible");
        if ("hidden".equals(overflow)) {
            return OverflowType.OHIDDEN;
        }
        return OverflowType.OVISIBLE;
    }

    /**
     * Only the left-to-right and right-to-left modes are horizontal; both top-to-bottom and
     * bottom-to-top count as vertical.
     */
    public boolean isHorizontalMode(WritingMode mode) {
        return (mode == WritingMode.LeftToRightWritingMode || mode == WritingMode.RightToLeftWritingMode);
    }

    public boolean isVerticalMode(WritingMode mode) {
        return !isHorizontalMode(mode);
    }

    public boolean isVerticalWriting() {
        return !isHorizontalMode(getWritingMode());
    }

    public Length getLeft() {
        return getLengthValue("left");
    }

    public Length getRight() {
        return getLengthValue("right");
    }

    public Length getTop() {
        return getLengthValue("top");
    }

    public Length getBottom() {
        return getLengthValue("bottom");
    }

    /**
     * True only when both insets on the axis report auto.
     */
    public boolean isHorizontallyAuto() {
        return (getLeft().isAuto() && getRight().isAuto());
    }

    public boolean isVerticallyAuto() {
        return (getTop().isAuto() && getBottom().isAuto());
    }

    public static enum GridAxisAlignment {
        GridAxisStart, GridAxisEnd, GridAxisCenter;
    }

    public boolean hasHorizontalMarginAuto() {
        return (getMarginLeft().isAuto() || getMarginRight().isAuto());
    }

    public static enum DefiniteKind {
        UntranslatedDefinite, TranslatedDefinite, Indefinite;
    }

    /**
     * The inline axis maps to the left and right insets, and the block axis to top and bottom.
     */
    public boolean isAutoInset(boolean isInlineAxis) {
        return isInlineAxis ? isHorizontallyAuto() : isVerticallyAuto();
    }

    public boolean isAutoInsetOpposite(boolean isInlineAxis) {
        return isInlineAxis ? isVerticallyAuto() : isHorizontallyAuto();
    }

    public Length getIntrinsicWidth(ComputedStyle parentStyle) {
        return Length.NOT_SET;
    }

    public Length getIntrinsicHeight(ComputedStyle parentStyle) {
        return Length.NOT_SET;
    }

    public Length getMinContent(ComputedStyle parentStyle) {
        return Length.NOT_SET;
    }

    public Length getMaxContent(ComputedStyle parentStyle) {
        return Length.NOT_SET;
    }

    public static enum SizingPhase {
        TrackSizing, IntrinsicSizeComputation;
    }

    public static enum SizingIteration {
        ColumnSizingFirstIteration, RowSizingFirstIteration, ColumnSizingSecondIteration, RowSizingSecondIteration;
    }

    /**
     * True as soon as any of the four margins is something other than auto.
     */
    public boolean hasAnyMargin() {
        return (!getMarginLeft().isAuto() || !getMarginRight().isAuto() || !
                getMarginTop().isAuto() || !
                getMarginBottom().isAuto());
    }

    /**
     * Marker type for class-map values, checked by hasClassName with instanceof.
     */
    public static class CssClassName {
    }

    public static enum AxisKind {
        ForColumns, ForRows;
    }

    public static enum FlexibilityType {
        PositiveFlexibility, NegativeFlexibility;
    }

    public static enum TrackSizingStep {
        ResolveIntrinsicMinimums, ResolveContentBasedMinimums, ResolveMaxContentMinimums, ResolveIntrinsicMaximums, ResolveMaxContentMaximums, MaximizeTracks;
    }

    public static enum FlipMode {
        FlipForRowReverse, NoFlipForRowReverse;
    }

    public static enum TextDirection {
        LTR, RTL;
    }

    public static enum InfinityPolicy {
        AllowInfinity, ForbidInfinity;
    }

    public CssValue getBoxSizing() {
        return getCssValue("box-sizing");
    }

    /**
     * A missing value or stretch gives BSTRETCH. Inherit asks the parent's computed style and
     * needs an owner with a parent.
     */
    public BoxAlign getBoxAlign() {
        CssValue align = getCssValue("box-align");
        if (align == null || CssDisplay.STRETCH == align) {
            return BoxAlign.BSTRETCH;
        }
        if (CssDisplay.START == align) {
            return BoxAlign.BSTART;
        }
        if (CssDisplay.CENTER == align) {
            return BoxAlign.BCENTER;
        }
        if (CssDisplay.END == align) {
            return BoxAlign.BEND;
        }
        if (CssDisplay.BASELINE == align) {
            return BoxAlign.BBASELINE;
        }
        if (CssDisplay.INHERIT == align) {
            RenderElement save = this.owner;
            BoxAlign a = this.owner.getParent().getComputedStyle().getBoxAlign();
            this.owner = save;
            return a;
        }
        return BoxAlign.BSTRETCH;
    }

    /**
     * inline-axis and block-axis both give HORIZONTAL, as do a missing value and unknown keywords;
     * only vertical gives VERTICAL.
     */
    public BoxOrient getBoxOrient() {
        CssValue align = getCssValue("box-orient");
        if (align == null || CssDisplay.HORIZONTAL == align) {
            return BoxOrient.HORIZONTAL;
        }
        if (CssDisplay.VERTICAL == align) {
            return BoxOrient.VERTICAL;
        }
        if (CssDisplay.INLINE_AXIS == align) {
            return BoxOrient.HORIZONTAL;
        }
        if (CssDisplay.BLOCK_AXIS == align) {
            return BoxOrient.HORIZONTAL;
        }
        if (CssDisplay.INHERIT == align) {
            RenderElement save = this.owner;
            BoxOrient orient = this.owner.getParent().getComputedStyle().getBoxOrient();
            this.owner = save;
            return orient;
        }
        return BoxOrient.HORIZONTAL;
    }

    /**
     * Right-to-left and bottom-to-top writing modes count as reversed.
     */
    public boolean isReverseWriting() {
        WritingMode mode = getWritingMode();
        return (mode == WritingMode.RightToLeftWritingMode || mode == WritingMode.BottomToTopWritingMode);
    }

    public static enum MarkScope {
        MarkOnlyThis, MarkContainingBlockChain;
    }

    public static enum OverflowAlignment {
        OverflowAlignmentDefault, OverflowAlignmentUnsafe, OverflowAlignmentSafe;
    }

    public static enum LogicalSide {
        BeforeSide, EndSide, AfterSide, StartSide;
    }

    public static enum SideType {
        NilSide, TopSide, RightSide, BottomSide, LeftSide;
    }

    public static enum LineOrientation {
        HorizontalLine, VerticalLine;
    }

    public static enum LinePosition {
        PositionOnContainingLine, PositionOfInteriorLineBoxes;
    }
}

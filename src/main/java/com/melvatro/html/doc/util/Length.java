/*
 * Represents one CSS length and resolves it to layout pixels. The factories return the shared
 * singletons for keyword kinds, so those compare by identity, while numeric kinds get new
 * instances. toFloat(reference, owner) takes the font sizes and the page scale from the element
 * and hands them to the four-float toFloat, which calc lengths override.
 */
package com.melvatro.html.doc.util;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;

/**
 * A CSS length. Fixed lengths are in layout pixels; Relative ones are multiples of the element's
 * font size (em, with 1ex = 0.5em), RootRelative of the root font size (rem), Percent a fraction
 * of the reference (50% is 0.5) and Fraction a share of free space (fr). The keyword values
 * (AUTO, NORMAL, ...) are shared instances compared with ==.
 */
public class Length {
    /** Layout pixels per point, for lengths kept in a physical unit, when no render has set the scale. */
    public static final float PIXELS_PER_POINT = 1.35f;

    public enum Kind {
        Fixed, Relative, RootRelative, Percent, Fraction, Auto, Normal, Undefined, Initial, Unset, NotSet
    }

    /** The physical unit a Fixed length was written in when it is kept exactly. */
    public enum Unit {
        /**
         * Points per unit: a pica is 12pt and an inch 72pt. So 2in resolves to 2 * 72 *
         * pixelsPerPoint, which is 194.4 pixels at the default 1.35.
         */
        PT(1f), PA(12f), MM(2.835f), CM(28.35f), IN(72f);

        /** Points per unit. */
        public final float points;

        Unit(float points) {
            this.points = points;
        }
    }

    /**
     * Keyword singletons. of() returns these for keyword kinds, so the isAuto-style checks and ==
     * comparisons agree.
     */
    public static final Length AUTO = new Length(Kind.Auto, 0, null);
    public static final Length NORMAL = new Length(Kind.Normal, 0, null);
    public static final Length UNDEFINED = new Length(Kind.Undefined, 0, null);
    public static final Length INITIAL = new Length(Kind.Initial, 0, null);
    public static final Length UNSET = new Length(Kind.Unset, 0, null);
    public static final Length NOT_SET = new Length(Kind.NotSet, 0, null);

    protected final Kind kind;
    protected final float value;
    protected final Unit unit;

    /**
     * Protected: code outside the package and its subclasses must go through the factories, which
     * keep keyword kinds on the shared instances.
     */
    protected Length(Kind kind, float value, Unit unit) {
        this.kind = kind;
        this.value = value;
        this.unit = unit;
    }

    public static Length of(Kind kind, double value) {
        switch (kind) {
            case Auto: return AUTO;
            case Normal: return NORMAL;
            case Undefined: return UNDEFINED;
            case Initial: return INITIAL;
            case Unset: return UNSET;
            case NotSet: return NOT_SET;
            // Numeric kinds get a fresh instance with no unit; the double is narrowed to float
            // here.
            default: return new Length(kind, (float) value, null);
        }
    }

    /** A fixed length in pixels. */
    public static Length of(double pixels) {
        return new Length(Kind.Fixed, (float) pixels, null);
    }

    /** A fixed length kept in its physical unit, converted when resolved. */
    public static Length ofUnit(Kind kind, double value, Unit unit) {
        // Only Fixed keeps a physical unit. Any other kind drops the unit and goes through of(),
        // so a keyword kind still maps to its singleton.
        return kind == Kind.Fixed ? new Length(kind, (float) value, unit) : of(kind, value);
    }

    /**
     * Returns the Kind; the physical Unit is not exposed by this getter.
     */
    public Kind getUnit() {
        return kind;
    }

    /** The number as written: pixels (or the physical unit), a font-size factor, or a fraction for percentages. */
    public float getValue() {
        return value;
    }

    /** No length given: the property is absent (or unset, or a keyword such as none). */
    public boolean isNull() {
        return kind == Kind.NotSet || kind == Kind.Unset || kind == Kind.Undefined;
    }

    /** The share of free space of an fr length; 0 for other lengths. */
    public float getFlex() {
        return kind == Kind.Fraction ? value : 0;
    }

    public boolean isAuto() {
        return kind == Kind.Auto;
    }

    public boolean isFixed() {
        return kind == Kind.Fixed;
    }

    public boolean isPercent() {
        return kind == Kind.Percent;
    }

    /** An em (or ex) length. */
    public boolean isRelative() {
        return kind == Kind.Relative;
    }

    public boolean isRem() {
        return kind == Kind.RootRelative;
    }

    /** A calc() expression. */
    public boolean isComputed() {
        return false;
    }

    public boolean isZero() {
        switch (kind) {
            case Fixed: case Relative: case RootRelative: case Percent: case Fraction:
                // Numeric kinds count as zero within 0.001 of 0, so 0.0005px is zero. For a
                // unit-kept length the raw number is tested, not its pixels.
                return Math.abs(value) < 0.001f;
            default:
                // Keyword kinds such as auto or normal count as zero.
                return true;
        }
    }

    /** Pixels for this length: percentages of <code>reference</code>, em and rem from the element's fonts (the default font size without one), physical units at the render's scale. */
    public float toFloat(float reference, ElementNode owner) {
        return toFloat(reference, owner == null ? ComputedStyle.DEFAULT_FONT_SIZE : owner.getFontSize(),
                owner == null ? ComputedStyle.DEFAULT_FONT_SIZE : owner.getRootFontSize(), pixelsPerPoint(owner));
    }

    /** Layout pixels per point of the render laying out the owner's document: the inverse of its page scale. */
    public static float pixelsPerPoint(ElementNode owner) {
        // A null owner or a scale of 0 or below falls back to the default. A scale of 0.5 gives 1
        // / 0.5 = 2 pixels per point.
        double scale = owner == null ? -1 : owner.getContext().getScale();
        return scale > 0 ? (float) (1 / scale) : PIXELS_PER_POINT;
    }

    public int toPixels(float reference, ElementNode owner) {
        // Math.round rounds half up: 12.5 gives 13 and -12.5 gives -12.
        return Math.round(toFloat(reference, owner));
    }

    /** The arithmetic of every resolution: keywords and fractions of free space give 0. */
    public float toFloat(float reference, float fontSize, float rootFontSize, float pixelsPerPoint) {
        switch (kind) {
            // Only unit-kept Fixed lengths use pixelsPerPoint; plain px values pass through
            // unchanged.
            case Fixed: return unit == null ? value : value * unit.points * pixelsPerPoint;
            case Relative: return value * fontSize;
            case RootRelative: return value * rootFontSize;
            // Percentages are stored as fractions, so 50% of a 300px reference is 0.5 * 300 = 150.
            case Percent: return value * reference;
            default: return 0;
        }
    }

    public static boolean approxEquals(float a, float b) {
        // A tolerance of 0.01 pixels, for comparing resolved coordinates.
        return Math.abs(a - b) < 0.01f;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Length)) {
            return false;
        }
        Length l = (Length) o;
        // The stored float is compared exactly, so 0.5em and 0.50001em differ here, unlike with
        // approxEquals.
        return kind == l.kind && value == l.value && unit == l.unit;
    }

    @Override
    public int hashCode() {
        // The unit is left out of the hash. This stays consistent with equals, since equal lengths
        // always share kind and value.
        return kind.hashCode() * 31 + Float.floatToIntBits(value);
    }

    @Override
    public String toString() {
        switch (kind) {
            // The PA unit prints as pc; the other units use their lowercased enum name.
            case Fixed: return fmt(value) + (unit == null ? "px" : unit == Unit.PA ? "pc" : unit.name().toLowerCase());
            case Relative: return fmt(value) + "em";
            case RootRelative: return fmt(value) + "rem";
            // The stored fraction is printed back as a percentage, so 0.5 prints as 50%.
            case Percent: return fmt(value * 100) + "%";
            case Fraction: return fmt(value) + "fr";
            case NotSet: return "";
            default: return kind.name().toLowerCase();
        }
    }

    private static String fmt(float v) {
        // Whole numbers print without a decimal part: 2.0 prints as 2, while 2.5 stays 2.5.
        return v == (int) v ? Integer.toString((int) v) : Float.toString(v);
    }
}

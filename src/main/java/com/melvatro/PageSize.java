/*
 * Defines page formats in points as named constants and resolves a format name to one of them by
 * reflection. The unit constructor converts through Dimensions.Units, and rotate swaps the sides
 * for landscape.
 */
package com.melvatro;

import java.lang.reflect.Field;

/**
 * A page format in points. The named formats are public static final fields, looked up by
 * reflection from the upper-cased name with '-' as '_' (e.g. "a4", "us-letter").
 */
public class PageSize {

    /**
     * Width comes first and is the shorter side in every format except LEDGER, which is landscape.
     */
    public static final PageSize A0 = new PageSize(2384, 3370);
    public static final PageSize A1 = new PageSize(1684, 2384);
    public static final PageSize A2 = new PageSize(1191, 1684);
    public static final PageSize A3 = new PageSize(842, 1191);
    public static final PageSize A4 = new PageSize(595, 842);
    public static final PageSize A5 = new PageSize(420, 595);
    public static final PageSize A6 = new PageSize(298, 420);
    public static final PageSize A7 = new PageSize(210, 298);
    public static final PageSize A8 = new PageSize(148, 210);
    public static final PageSize A9 = new PageSize(105, 148);
    public static final PageSize A10 = new PageSize(74, 105);

    public static final PageSize B0 = new PageSize(2835, 4008);
    public static final PageSize B1 = new PageSize(2004, 2835);
    public static final PageSize B2 = new PageSize(1417, 2004);
    public static final PageSize B3 = new PageSize(1001, 1417);
    public static final PageSize B4 = new PageSize(709, 1001);
    public static final PageSize B5 = new PageSize(499, 709);
    public static final PageSize B6 = new PageSize(354, 499);
    public static final PageSize B7 = new PageSize(249, 354);
    public static final PageSize B8 = new PageSize(176, 249);
    public static final PageSize B9 = new PageSize(125, 176);
    public static final PageSize B10 = new PageSize(88, 125);

    public static final PageSize JIS_B4 = new PageSize(729, 1032);
    public static final PageSize JIS_B5 = new PageSize(516, 729);

    public static final PageSize LETTER = new PageSize(612, 792);
    /**
     * Refers to the same instance as LETTER, so the name "us-letter" resolves to it.
     */
    public static final PageSize US_LETTER = LETTER;
    public static final PageSize HALFLETTER = new PageSize(396, 612);
    public static final PageSize LEGAL = new PageSize(612, 1008);
    public static final PageSize LEDGER = new PageSize(1224, 792);
    public static final PageSize TABLOID = new PageSize(792, 1224);

    /**
     * Public and mutable. The named constants are shared instances, so assigning to a field of one
     * changes it for every later lookup of that name.
     */
    public float width;
    public float height;

    /** A size in points. */
    public PageSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /**
     * e.g. 210 by 297 mm gives 595.35 by 841.995 points.
     */
    public PageSize(float width, float height, Dimensions.Units units) {
        this(units.toPoints(width), units.toPoints(height));
    }

    /** @return the same format turned by 90 degrees (width and height swapped) */
    public PageSize rotate() {
        return new PageSize(height, width);
    }

    /**
     * Finds a named format, e.g. "a4" or "us-letter".
     * @throws IllegalArgumentException if no format has that name
     */
    public static PageSize getInstance(String name) throws IllegalArgumentException, IllegalAccessException {
        // e.g. " us-letter " becomes "US_LETTER". A null name throws NullPointerException from
        // trim.
        String fieldName = name.trim().toUpperCase().replace('-', '_');
        try {
            // getField sees only public fields and is case-sensitive, so the lower-case width and
            // height never match an upper-cased name.
            Field field = PageSize.class.getField(fieldName);
            // A public field of another type falls through to the IllegalArgumentException below.
            if (field.getType() == PageSize.class) {
                return (PageSize) field.get(null);
            }
        } catch (NoSuchFieldException e) {
            // reported below
        }
        throw new IllegalArgumentException("unknown page format: " + name);
    }

    @Override
    public String toString() {
        return "PageSize[" + width + "x" + height + "]";
    }
}

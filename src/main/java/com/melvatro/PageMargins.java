/*
 * Holds four page margins in points. It converts from other units on construction and rotates them
 * to fit a turned page.
 */
package com.melvatro;

/**
 * Page margins in points, given in the order left, top, right, bottom.
 */
public class PageMargins {

    /**
     * Half an inch on every side. The fields are public and mutable, so a change to this shared
     * instance is seen by every user of it.
     */
    public static final PageMargins DEFAULT_PAGE_MARGINS = new PageMargins(36, 36, 36, 36);

    public float left;
    public float top;
    public float right;
    public float bottom;

    /** Margins in points. */
    public PageMargins(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public PageMargins(float left, float top, float right, float bottom, Dimensions.Units units) {
        this(units.toPoints(left), units.toPoints(top), units.toPoints(right), units.toPoints(bottom));
    }

    /** @return the margins of the page turned clockwise by 90 degrees */
    public PageMargins rotate() {
        // Each side takes the value of the side before it clockwise, e.g. (10, 20, 30, 40) gives
        // (40, 10, 20, 30).
        return new PageMargins(bottom, left, top, right);
    }

    @Override
    public String toString() {
        return "PageMargins[left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom + "]";
    }
}

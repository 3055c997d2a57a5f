/*
 * Holds four mutable insets in left, top, right, bottom order, the same order the constructor
 * takes them.
 */
package com.melvatro.html.doc.util;

/** The four insets of a box (margins, borders or paddings) in pixels. */
public class Spacing {
    public float left;
    public float top;
    public float right;
    public float bottom;

    public Spacing(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}

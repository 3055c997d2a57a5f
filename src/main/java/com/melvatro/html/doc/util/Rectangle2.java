/*
 * A mutable rectangle in layout pixels, built either from four coordinates or from a LayoutBox
 * origin plus a Size.
 */
package com.melvatro.html.doc.util;

/** A rectangle in layout space: its origin, width and height in pixels. */
public class Rectangle2 {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle2(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rectangle2(LayoutBox origin, Size size) {
        // The floats are copied, so later moves of the origin or changes to the size do not reach
        // this rectangle.
        this(origin.x, origin.y, size.width, size.height);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "[" + x + "," + y + " " + width + "x" + height + "]";
    }
}

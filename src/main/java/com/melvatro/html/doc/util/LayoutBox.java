/*
 * A mutable x/y pair in layout pixels. Callers move it in place with moveTo or add, so every
 * holder of the same instance sees the change.
 */
package com.melvatro.html.doc.util;

/** A point in layout space (pixels): a box origin, a baseline point or an offset. */
public class LayoutBox {
    public float x;
    public float y;

    public LayoutBox(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void moveTo(LayoutBox p) {
        x = p.x;
        y = p.y;
    }

    /** Shifts this point by the other one. */
    public void add(LayoutBox p) {
        x += p.x;
        y += p.y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}

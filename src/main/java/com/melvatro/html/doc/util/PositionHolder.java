/*
 * Keeps a mutable position and returns a new LayoutBox copy on each create() call, so moving that
 * copy leaves the holder unchanged.
 */
package com.melvatro.html.doc.util;

/** A position kept by a box that hands out a fresh point of it each time, so users may move the point they get. */
public class PositionHolder {
    public float x;
    public float y;

    public LayoutBox create() {
        return new LayoutBox(x, y);
    }
}

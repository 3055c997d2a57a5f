/*
 * A mutable width/height pair in layout pixels, with public fields and plain getters.
 */
package com.melvatro.html.doc.util;

/** A width and a height in pixels. */
public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}

/*
 * A single point with public float coordinates, plus the straight-line distance to another point.
 */
package com.melvatro.html.doc.render.rtf;

/**
 * A point of a CSS gradient in page coordinates: the centre or an end of the gradient line.
 */
public class GradientBounds {
    public float x;
    public float y;

    /** The distance between the two points, e.g. the radius of a radial gradient. */
    public float distanceTo(GradientBounds other) {
        return (float) Math.hypot(other.x - x, other.y - y);
    }
}

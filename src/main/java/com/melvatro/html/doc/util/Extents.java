package com.melvatro.html.doc.util;

/** A range of extents: the least and the greatest (e.g. minimum and maximum content width, or start and end offsets). */
public class Extents {
    public float min;
    public float max;

    public Extents(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}

/*
 * Mutable position and size of a box, stored on a layout state by RenderBox.finishLayout so later
 * passes can read them.
 */
package com.melvatro.html.doc.render;

/**
 * What a layout state remembers of a box between passes: its position and size.
 */
public class BoxInfo {
    public float x;
    public float y;
    public float width;
    public float height;

    public BoxInfo(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Bottom edge cut to an int: y 10.5 and height 20 give 30.
     */
    public int getBottomSpacing() {
        return (int) (y + height);
    }
}

/*
 * Tracks three things for a line: the width it may fill, its origin in the block, and how much of
 * its top page breaks have already consumed. beginMeasure combines these into the start point for
 * the next measuring or drawing pass.
 */
package com.melvatro.html.doc.util;

/**
 * The space a line box is laid out in: the width it may fill and its position in the block. A page
 * break through the line marks the part above it finished; an offset moves the content within the line.
 */
public class Sizing {
    private float width;
    /**
     * Held by reference, so moves the owner makes to this LayoutBox show up in getTopSpacing and
     * beginMeasure.
     */
    private final LayoutBox position;
    private float finished;
    private int offset;

    public Sizing(float width, LayoutBox position) {
        this.width = width;
        this.position = position;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    /** The width left for content beside the offset. */
    public float getAvailable() {
        // For example, a width of 300 with an offset of 20 leaves 280.
        return width - offset;
    }

    public LayoutBox getPosition() {
        return position;
    }

    /** The line's top below its block's content top. */
    public float getTopSpacing() {
        return position.getY();
    }

    /** The height cut off the line's top by page breaks. */
    public float getBottomSpacing() {
        return finished;
    }

    /** Marks the line's top part finished: it was placed before a page break. */
    public void shrinkBy(float height) {
        // Adds up across breaks: breaks of 40 and then 25 leave finished at 65.
        finished += height;
    }

    public float getFinished() {
        return finished;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /** The origin of the part still to measure or draw: the position moved by the offset and the finished part. */
    public LayoutBox beginMeasure() {
        // Returns a new point each time. With position (10,50), offset 20 and 65 finished, it
        // gives (30,115).
        return new LayoutBox(position.getX() + offset, position.getY() + finished);
    }
}

/*
 * Base handler for custom elements. A registered instance acts as a factory through getInstance,
 * and each element gets its own instance. The layout sets and reads that instance's size, and
 * paint draws it into the box laid out for it.
 */
package com.melvatro;

import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Handler of a custom tag (svg, math, script or one registered with
 * MELVATRO.addCustomTagHandler). The registered handler makes one instance per element through
 * getInstance; the layout then reads and sets the instance's size. This plain handler draws
 * nothing; plugins extend it.
 */
public class CustomTag {
    /**
     * Stored as floats; the getters truncate them to int.
     */
    protected float width;
    protected float height;

    public CustomTag() {
    }

    /**
     * @return true if the tag has no content: the parser then reads no body for it
     */
    public boolean isEmptyTag() {
        return false;
    }

    /**
     * @param template the element's source text
     * @param context  the font cache of the document, or the file cache of an SVG image
     * @return the tag instance for one element
     */
    public CustomTag getInstance(String template, Object context) {
        // Ignores both arguments and returns a plain instance of zero size.
        return new CustomTag();
    }

    /**
     * Ignores availableWidth and truncates toward zero, e.g. a width of 12.9 gives 12.
     */
    public int getWidth(float availableWidth) {
        return (int) width;
    }

    public int getHeight(float availableWidth) {
        return (int) height;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * Draws the element into the box (x, y, width, height). PDF output hands its vector graphics
     * (a RenderGraphics) in rg; page images hand the page graphics in g and no rg. This plain
     * handler draws nothing.
     *
     * @param context the caller's drawing context
     */
    public void paint(Graphics g, Object context, float x, float y, float width, float height, Graphics2D rg) {
    }
}

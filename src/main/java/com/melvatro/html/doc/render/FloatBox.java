/*
 * A placeholder render node that reserves a fixed width and height inside an annotation group and
 * draws nothing. Layout and render return DONE at once, and every padding, border and margin
 * getter returns zero, so its footprint is exactly the reserved size. Its horizontal position x is
 * set from outside through setX and is read back by getX and the debug dump.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;

public class FloatBox extends RenderBox implements RenderNode
{

    public float x;
    public int index;

    public FloatBox(AnnotationGroup annotationgroup, float reservedWidth, int reservedHeight)
    {
        // Built with no element, so there is no style to consult; the group and size come only
        // from the constructor arguments.
        super(null);
        group = annotationgroup;
        width = reservedWidth;
        height = reservedHeight;
    }
    public RenderResult layout(BlockRender.RenderPass renderpass)
    {
        return RenderResult.DONE;
    }

    /**
     * The baseline is the full reserved height, which puts the box's bottom edge on the line's
     * baseline.
     */
    public int baselineOf(LayoutState layoutstate)
    {
        return height;
    }

    /**
     * Weight and extent are both the reserved width, since no padding, border or margin is added.
     */
    public float getWeight()
    {
        return width;
    }

    public float getExtent()
    {
        return width;
    }

    public RenderResult render()
    {
        return RenderResult.DONE;
    }

    public String toString()
    {
        return "[ ]";
    }

    public StringBuilder dumpNode(int level, int tab)
    {
        // Dump levels below 5 give an empty builder, so the placeholder shows only in detailed
        // dumps.
        if(level < 5)
        {
            return new StringBuilder();
        } else
        {
            return new StringBuilder(indent(tab)).append("\"").append(toString()).append("\" x=").append(x).append(", w=").append(width).append("\n");
        }
    }

    /**
     * Returning null means no child render is taken by this box.
     */
    public BlockRender findNext(BlockRender blockrender)
    {
        return null;
    }

    public int getBreakCount()
    {
        return 0;
    }

    protected int getPaddingLeft(float f)
    {
        return 0;
    }

    protected int getPaddingRight(float f)
    {
        return 0;
    }

    protected int getPaddingTop(float f)
    {
        return 0;
    }

    protected int getPaddingBottom(float f)
    {
        return 0;
    }

    protected int getBorderLeft(float f)
    {
        return 0;
    }

    protected int getBorderRight(float f)
    {
        return 0;
    }

    protected int getBorderTop(float f)
    {
        return 0;
    }

    protected int getBorderBottom(float f)
    {
        return 0;
    }

    protected int getMarginLeft(float f)
    {
        return 0;
    }

    protected int getMarginRight(float f)
    {
        return 0;
    }

    protected int getMarginTop(float f)
    {
        return 0;
    }

    protected int getMarginBottom(float f)
    {
        return 0;
    }


    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void attach(AnnotationGroup agroup) {
        this.group = agroup;
    }
}

/*
 * Sizes and draws an element backed by a custom tag, drawn through drawSvg. layout starts from the
 * tag's own width and height, adjusts them by the CSS min, max and plain width and height values,
 * and returns a RenderResult holding the needed width when the box does not fit and the state is
 * not fixed. Sizes that CSS decided are written back to the tag after finishLayout. render draws
 * at origin plus x on the group's baseline, and baselineOf picks that baseline from vertical-align
 * and a font ascent. The element must be a CustomTagElement, since every method that reaches the
 * tag casts to it.
 */
package com.melvatro.html.doc.render;

import com.melvatro.CustomTag;

import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.CustomTagElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Rectangle2;
import com.melvatro.html.doc.util.Size;

public final class ReplacedBox extends RenderBox implements RenderNode
{

    /**
     * Horizontal offset within the group, set by setX and added to the origin in render and the
     * dump.
     */
    private float x;

    public ReplacedBox(ElementNode replacedelement)
    {
        super(replacedelement);
    }

    /**
     * The minimum width plus padding, border and margin.
     */
    public int getOuterWidth(float parentWidth)
    {
        return getMinWidth(parentWidth)+getExtraWidth(parentWidth);
    }

    /**
     * Example: tag 80, min-width 100, max-width 60 gives 100 capped to 60, raised back to 100 when
     * hasMinWidth holds, and finally max(80, 100) = 100; without hasMinWidth the result is 80.
     */
    public int getMinWidth(float parentWidth)
    {
        int cssWidth = 0;

        int tagWidth = ((CustomTagElement)element).getCustomTag().getWidth((int)parentWidth);
        Length length = getCssMinWidth();

        if(!length.isNull() && !length.isAuto())
        {
            cssWidth = length.toPixels(availableWidth, element);
        }

        Length length1 = getCssMaxWidth();
        if(!length1.isNull() && !length1.isAuto())
        {
            cssWidth = Math.min(cssWidth, length1.toPixels(parentWidth, element));
        }

        if(hasMinWidth())
        {
            Length length2 = getCssMinWidth();
            if(!length2.isNull())
            {
                cssWidth = Math.max(cssWidth, length2.toPixels(parentWidth, element));
            }
        }

        return Math.max(tagWidth, cssWidth);
    }

    public RenderResult layout(BlockRender.RenderPass pass)
    {
        LayoutState layoutstate = getRenderContext();

        // The current width is truncated to an int and kept in the field for later use.
        availableWidth = (int)layoutstate.getCurrentWidth();
        origin = new LayoutBox(computeX(availableWidth), getMinTop(availableWidth));
        int extra = getExtraWidth(availableWidth);

        float boxWidth = ((CustomTagElement)element).getCustomTag().getWidth(availableWidth);
        float boxHeight = ((CustomTagElement)element).getCustomTag().getHeight(availableWidth);

        // A flag still true at the end leaves the tag's own size untouched.
        boolean intrinsicWidth = true;
        boolean intrinsicHeight = true;

        // Width holds the tag width only so min-width can be compared against it below.
        width = ((CustomTagElement)element).getCustomTag().getWidth(availableWidth);
        float cssWidth = -1F;
        float value;

        Length length = getCssMinWidth();
        if(!length.isNull())
        {
            value = length.toFloat(availableWidth, element);

            // A min-width above the tag width that does not fit asks for more room; with available
            // 200, extra 20 and min-width 190 this returns 210.
            if(value > width && value + extra > availableWidth)
            {
                if(!layoutstate.fixed)
                    return new RenderResult(value+extra);

                boxWidth = value;
            }
            else if(value > boxWidth)
                boxWidth = value;

            if(value > 0.F)
                intrinsicWidth = false;

            // cssWidth takes the min-width only when hasMinWidth holds, and a plain width below
            // overwrites it.
            if(hasMinWidth())
                cssWidth = value;
        }

        Length length1 = getCssWidth();
        if(!length1.isNull())
        {
            cssWidth = length1.toFloat(availableWidth, element);

            // A positive CSS width replaces the box width outright, even below the min-width.
            if(cssWidth > 0.F)
            {
                boxWidth = cssWidth;
                intrinsicWidth = false;
            }
        }

        float maxWidth = -1F;
        length = getCssMaxWidth();
        if (!length.isNull())
        {
            value = length.toFloat(availableWidth, element);

            // A positive max-width caps the width and marks it as set by CSS, even when no capping
            // was needed.
            if(value > 0.F) {
                if(boxWidth > value)
                    boxWidth = value;

                if(cssWidth > 0.F)
                    if(value > cssWidth)
                        maxWidth = value;

                intrinsicWidth = false;
            }
        }

        float minHeight = -1F;

        length = getCssMinHeight();
        if(!length.isNull())
        {
            value = length.toFloat(availableWidth, element);

            // A positive min-height replaces the tag height outright rather than only raising it.
            if(value > 0.F)
            {
                boxHeight = value;
                intrinsicHeight = false;

                if(hasMinWidth())
                    minHeight = value;
            }
        }

        length = getCssMaxHeight();
        if(!length.isNull())
        {
            value = length.toFloat(availableWidth, element);

            if(value > 0.F && boxHeight > value)
            {
                boxHeight = value;
                intrinsicHeight = false;
            }
        }

        float cssHeight = -1F;
        length = getCssHeight();
        if(!length.isNull())
        {
            cssHeight = length.toFloat(availableWidth, element);
            // Height only raises the box height; min-height 50 with height 40 keeps 50, but still
            // marks the height as set by CSS.
            if(cssHeight > 0.F)
            {
                if(cssHeight > boxHeight)
                {
                    boxHeight = cssHeight;
                }
                intrinsicHeight = false;
            }
        }

        width = boxWidth;
        // Height is truncated to an int and the extent adds the extra width to the truncated
        // width.
        height = (int)boxHeight;
        extent = (int)width+extra;

        // Second fit check, now against the final width, with the same fixed-mode exception as
        // above.
        if(extent > availableWidth && !layoutstate.fixed)
            return new RenderResult(extent);

        // finishLayout runs before the tag sizes are written back.
        finishLayout(layoutstate);

        CustomTag tag = ((CustomTagElement)element).getCustomTag();
        if(!intrinsicWidth)
            tag.setWidth((int)width);
        if(!intrinsicHeight)
            tag.setHeight(height);

        return RenderResult.DONE;
    }

    public RenderResult render()
    {
        GraphicsState graphicsstate = (GraphicsState)getRenderContext();
        graphicsstate.pushPosition(origin);
        // Without a group the y offset is 0; with one, the box is raised so its baseline meets the
        // group's content height.
        graphicsstate.pushPosition(new LayoutBox(x, group != null ? group.contentHeight - baselineOf(graphicsstate) : 0.F));

        LayoutBox layoutbox =  graphicsstate.getBaselinePoint();
        // The drawing rectangle starts at the baseline point and takes the state's current width
        // and height.
        Rectangle2 r = new Rectangle2(layoutbox, new Size(graphicsstate.getCurrentWidth(), graphicsstate.getHeight()));

        openTag(graphicsstate);
        CustomTag tag = ((CustomTagElement)element).getCustomTag();
        // The current color is saved and cleared for the SVG drawing, then restored and set back
        // after it.
        Color2 color = graphicsstate.getColor();
        graphicsstate.clearColor();

        graphicsstate.drawSvg(r, tag, width, height);

        graphicsstate.restoreColor();
        graphicsstate.setColor(color);

        closeTag(graphicsstate);
        graphicsstate.popPosition();
        graphicsstate.popPosition();

        return RenderResult.DONE;
    }

    public int baselineOf(LayoutState layoutstate)
    {
        // Without a group the baseline is the box's full height.
        if(group == null)
            return getHeight();

        String valign = element.getComputedStyle().getStringValue("vertical-align", null);
        float ascent = 0;        
        BlockRender box;

        // align against the preceding box's font when there is one
        if ((group != null) && ((box = (BlockRender)group.getPreviousChild(this)) != null))
            ascent = box.element.getFontMetrics().getAscent(box.element.getFontSize());
        else
            ascent =  element.getFontMetrics().getAscent(element.getFontSize());

        // Middle centres on the ascent; height 30 with ascent 10 gives 20, and height 8 with
        // ascent 10 gives 5.
        if("middle".equalsIgnoreCase(valign) || "absmiddle".equalsIgnoreCase(valign))
        {
            if (getHeight() > ascent) {
                return (int)((getHeight()+ascent)/2);
            }else {
                return (int)(ascent/2);
            }
        }else if ("bottom".equalsIgnoreCase(valign)) {
            // bottom, text-bottom and any other value put the baseline at the full height; top and
            // text-top use the ascent.
            return getHeight();
        }else if ("text-bottom".equalsIgnoreCase(valign)) {
            return getHeight();
        }else if ("top".equalsIgnoreCase(valign)) {
            return (int)ascent;
        }else if ("text-top".equalsIgnoreCase(valign)) {
            return (int)ascent;
        }else{
            return getHeight();
        }
    }

    public float getWeight()
    {
        return width;
    }

    /**
     * The extent includes padding, border and margin, while the weight is the bare width.
     */
    public float getExtent()
    {
        return extent;
    }

    public BlockRender findNext(BlockRender blockrender)
    {
        return null;
    }

    public int getBreakCount()
    {
        return 0;
    }

    public StringBuilder dumpNode(int i, int j)
    {
        StringBuilder stringbuilder = indent(j);
        StringBuilder stringbuilder1 = new StringBuilder(stringbuilder);
        stringbuilder1.append("<").append(element == null ? "anonymous": element.getTagName());
        // Levels above 4 add position and size, with x added to the origin's x.
        if(i > 4)
        {
        stringbuilder1.append("> ")
        .append(origin.getX()+x)
        .append(", ").append(origin.getY()).append(" <-").append((int)width).append("x").append(height).append("->\n");
        }else
        {
        stringbuilder1.append(">\n");
        }
        return stringbuilder1;
    }

    public void setX(float x)
    {
        this.x = x;
    }

    public void attach(AnnotationGroup annotationgroup)
    {
        group = annotationgroup;
    }

    public float getX()
    {
        return x;
    }
}

/*
 * Lays out and draws a block whose top border is broken by a legend child. findNext keeps a child
 * with the legend tag in its own field instead of passing it to the base block handling. layout
 * lays the legend out first, then reserves about half its height as extra top padding and extra
 * top border before the base layout runs. render draws the block, then draws the legend over the
 * top border, and drawBorder leaves a gap in the top edge as wide as the legend.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.parser.HtmlTags;

import java.io.IOException;

public final class FramedBox extends BlockLayoutBox
{

    /**
     * Horizontal offset of the legend from the box's left edge; drawBorder uses the same offset
     * for the start of the gap.
     */
    public static final int BORDER_INSET = 5 ;
    /**
     * Set by findNext; it stays null when no legend child was seen, and every legend branch checks
     * this.
     */
    private RenderBox legend;
    /**
     * Added to getPaddingTop. reserveTopExtra only ever raises it, so repeated layouts never
     * shrink it.
     */
    public int topExtra;
    /**
     * Added to getBorderTop, not to any bottom value, and like topExtra it only grows.
     */
    public int bottomExtra;

    public FramedBox(ElementNode framed)
    {
        super(framed);
    }

    public BlockRender findNext(BlockRender blockrender)
    {
        // A null block, a block without an element, or one with display none is not taken as a
        // child here.
        if(blockrender == null || blockrender.element == null || blockrender.element.getDisplay() == CssDisplay.NONE)
            return null;
        if(blockrender.element.getTagName() == HtmlTags.LEGEND_TAG)
        {
            // The legend gets this box as parent and is returned without going through
            // super.findNext, so this class lays it out and draws it itself.
            blockrender.setParent(this);
            legend = (RenderBox)blockrender;
            return blockrender;
        }
        return super.findNext(blockrender);
    }

    public RenderResult layout(BlockRender.RenderPass renderpass)
        throws IOException
    {
        LayoutState layoutstate = getRenderContext();
        float containerWidth = layoutstate.getCurrentWidth();
        float minWidth = 0.F;
        if(legend != null)
        {

            // The origin is set before the legend is laid out, so the legend's position is
            // relative to this box.
            origin = new LayoutBox(computeX(availableWidth), getMinTop(availableWidth));
            // The legend gets the container width less 10 and the extra width; for example a
            // container of 300 with extra 20 leaves 270.
            int inset = 10 + getExtraWidth(containerWidth);

            layoutstate.pushWidth(layoutstate.getCurrentWidth() - inset);
            layoutstate.pushPosition(origin);

            RenderResult renderresult = legend .layout(renderpass);
            // Popped before the early return below, so the state's stacks stay balanced on every
            // path.
            layoutstate.popPosition();
            layoutstate.popWidth();
            // In fixed mode a legend that did not finish is accepted, and the frame is laid out
            // anyway.
            if(renderresult != RenderResult.DONE && !layoutstate.fixed)
                return renderresult;

            int legendHeight = legend.getHeight();

            // Applied after the base layout, so the frame is never narrower than the legend plus
            // 10.
            minWidth = legend.getExtent()+10;
            // Integer halves: a legend 20 high with margin-top 5 gives 10 - 2 = 8 here and 10 - 3
            // = 7 for the top extra below.
            reserveBottomExtra(legendHeight / 2 - getMarginTop(containerWidth) / 2, containerWidth);
            reserveTopExtra(legendHeight / 2 - (getMarginTop(containerWidth) + 1) / 2, containerWidth);
        }
        RenderResult result = super.layout(renderpass);
        width = Math.max(width, minWidth);
        return result;
    }

    public RenderResult render() throws IOException
    {
        GraphicsState graphicsstate = (GraphicsState)getRenderContext();

        // The width is read before the base render and used for the padding and margin lookups
        // that place the legend.
        float boxWidth = width;

        RenderResult renderresult = super.render();

        if(renderresult != RenderResult.DONE)
            return renderresult;

        if(legend != null)
        {
            int legendHeight = legend.getHeight();
            // Alpha is set only below 1, and restore runs under the same test, so the two stay
            // paired.
            float opacity = element.getComputedStyle().getFloatOrDefault("opacity", 1.F);
            if(opacity < 1F)
                graphicsstate.setAlpha(opacity);

            // Two positions are pushed, the origin and then the legend offset, and both are popped
            // at the end.
            graphicsstate.pushPosition(origin);

            boolean clipped = pushClip(graphicsstate);

            // The y value subtracts the baseline, the top padding (topExtra included), half the
            // top margin and half the legend height, which puts the legend's middle on the top
            // border line.
            graphicsstate.pushPosition(new LayoutBox(getX() + BORDER_INSET, (float)group.contentHeight - baselineOf(graphicsstate) - getPaddingTop(boxWidth) - getMarginTop(boxWidth) / 2 - legendHeight / 2));

            renderresult = legend.render();

            if(clipped)
                popClip(graphicsstate);

            if(opacity < 1F)
                graphicsstate.restore();

            graphicsstate.popPosition();
            graphicsstate.popPosition();
        }

        return renderresult;
    }

    public int getMinWidth(float parentWidth) throws ForcedTerminationException
    {

        // Rounded maximum of the base minimum width and the legend's outer width plus 10.
        return Math.round(Math.max(super.getMinWidth(parentWidth),
            legend == null ? 0 :  legend.getOuterWidth(parentWidth) + 10));
    }

    protected void drawBorder(int x[], int y[], GraphicsState graphicsstate, Color2 color, float w)
    {
        if(legend == null)
        {
            super.drawBorder(x, y, graphicsstate, color, w);
            return;
        }
        // When parseBorderStyle yields 0 each piece is filled as a polygon; otherwise only its
        // outer and inner edges are drawn as lines.
        int type = parseBorderStyle(element.getComputedStyle().getStringValue("border-top-style", null));
        if(color != null)
            graphicsstate.setColor(color);

        // Each quad holds two points on the outer edge y[0] followed by two on the inner edge
        // y[1].
        int xs[] = new int[4];
        int ys[] = new int[4];
        int legendExtent = (int)legend.getExtent();

        // leave a gap in the top border for the legend
        int gapStart = ((x[1] + BORDER_INSET) - 2) + getPaddingLeft(w);
        // The gap runs from gapStart to 4 past the legend extent; left border end 20 and left padding 3
        // give gapStart 26, and extent 50 gives 80.
        int gapEnd = gapStart + legendExtent + 4;
        ys[0] = y[0];
        ys[1] = y[0];
        ys[2] = y[1];
        ys[3] = y[1];

        xs[0] = x[0];
        xs[1] = gapStart;
        xs[2] = gapStart;
        xs[3] = x[1];

        // A border one pixel thick is drawn as one line along y[0], here from x[0] to the gap
        // start.
        if(y[0] + 1 == y[1])
            graphicsstate.drawLine(xs[0], ys[0], xs[2], ys[0]);
        else
        if(type == 0)
        {
            graphicsstate.drawPolygon(xs, ys, 4);
        } else
        {
            graphicsstate.drawLine(xs[0], ys[0], xs[1], ys[1]);
            graphicsstate.drawLine(xs[2], ys[2], xs[3], ys[3]);
        }
        // The right piece runs from the gap end to the right corners x[3] and x[2].
        xs[0] = gapEnd;
        xs[1] = x[3];
        xs[2] = x[2];
        xs[3] = gapEnd;
        if(y[0] + 1 == y[1])
            graphicsstate.drawLine(xs[0], ys[0], xs[2], ys[0]);
        else
        if(type == 0)
            graphicsstate.drawPolygon(xs, ys, 4);
        else
        {
            graphicsstate.drawLine(xs[0], ys[0], xs[1], ys[1]);
            graphicsstate.drawLine(xs[2], ys[2], xs[3], ys[3]);
        }
    }

    public void reserveTopExtra(int extra, float parentWidth)
    {
        topExtra = Math.max(topExtra, extra);
    }

    /**
     * The padding and border overrides let the base layout and render pick up the reserved space
     * without knowing about the legend.
     */
    public int getPaddingTop(float parentWidth)
    {
        return super.getPaddingTop(parentWidth)+topExtra;
    }

    public void reserveBottomExtra(int extra, float parentWidth)
    {
        bottomExtra = Math.max(bottomExtra, extra);
    }

    public int getBorderTop(float parentWidth)
    {
        return super.getBorderTop(parentWidth)+bottomExtra;
    }
}

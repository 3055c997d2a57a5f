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

    public static final int BORDER_INSET = 5 ;
    private RenderBox legend;
    public int topExtra;
    public int bottomExtra;

    public FramedBox(ElementNode framed)
    {
        super(framed);
    }

    public BlockRender findNext(BlockRender blockrender)
    {
        if(blockrender == null || blockrender.element == null || blockrender.element.getDisplay() == CssDisplay.NONE)
            return null;
        // Tag names are compared by identity, so they must be the same String instance as
        // HtmlTags.LEGEND_TAG.
        if(blockrender.element.getTagName() == HtmlTags.LEGEND_TAG)
        {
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
        float f1 = layoutstate.getCurrentWidth();
        float f = 0.F;
        if(legend != null)
        {

            origin = new LayoutBox(computeX(availableWidth), getMinTop((float)availableWidth));
            int i = 10 + getExtraWidth(f1);

            // Both pushes are popped before the early return, so the layout state stays balanced.
            layoutstate.pushWidth(layoutstate.getCurrentWidth() - i);
            layoutstate.pushPosition(origin);

            RenderResult renderresult = legend .layout(renderpass);
            layoutstate.popPosition();
            layoutstate.popWidth();
            if(renderresult != RenderResult.DONE && !layoutstate.fixed)
                return renderresult;

            int j = legend.getHeight();

            // Legend extent plus 10 becomes a floor on the frame width after the normal layout.
            f = legend.getExtent()+10;
            // Half the legend height widens the top border and half goes to top padding, so the
            // legend straddles the border; height 20 with top margin 5 reserves 8 and 7.
            reserveBottomExtra(j / 2 - getMarginTop(f1) / 2, f1);
            reserveTopExtra(j / 2 - (getMarginTop(f1) + 1) / 2, f1);
        }
        RenderResult renderresult1 = super.layout(renderpass);
        width = Math.max(width, f);
        return renderresult1;
    }

    public RenderResult render() throws IOException
    {
        GraphicsState graphicsstate = (GraphicsState)getRenderContext();

        float f = width;

        RenderResult renderresult = super.render();

        if(renderresult != RenderResult.DONE)
            return renderresult;

        if(legend != null)
        {
            int i = legend.getHeight();
            float f1 = element.getComputedStyle().getFloatOrDefault("opacity", 1.F);
            if(f1 < 1F)
                graphicsstate.setAlpha(f1);

            graphicsstate.pushPosition(origin);

            boolean flag = pushClip(graphicsstate);

            // group is dereferenced without a check, so a framed box with a legend needs an
            // annotation group. The legend starts BORDER_INSET right of the offset and is moved up
            // by the top padding, half the top margin and half its own height.
            graphicsstate.pushPosition(new LayoutBox(getX() + (float)BORDER_INSET, (float)group.contentHeight - baselineOf(graphicsstate) - (float)getPaddingTop(f) - (float)(getMarginTop(f) / 2) - (float)(i / 2)));

            renderresult = legend.render();

            if(flag)
                popClip(graphicsstate);

            if(f1 < 1F)
                graphicsstate.restore();

            graphicsstate.popPosition();
            graphicsstate.popPosition();
        }

        return renderresult;
    }

    public int getMinWidth(float parentWidth) throws ForcedTerminationException
    {

        return Math.round(Math.max(super.getMinWidth(parentWidth),
            legend == null ? 0 :  legend.getOuterWidth(parentWidth) + 10));
    }

    protected void drawBorder(int ai[], int ai1[], GraphicsState graphicsstate, Color2 color2, float f)
    {
        if(legend == null)
        {
            super.drawBorder(ai, ai1, graphicsstate, color2, f);
            return;
        }
        int i = parseBorderStyle(element.getComputedStyle().getStringValue("border-top-style", null));
        if(color2 != null)
            graphicsstate.setColor(color2);

        int ai2[] = new int[4];
        int ai3[] = new int[4];
        int j = (int)legend.getExtent();

        // leave a gap in the top border for the legend
        int k = ((ai[1] + BORDER_INSET) - 2) + getPaddingLeft(f);
        // The gap runs from k to 4 past the legend extent; left border end 20 and left padding 3
        // give k 26, and extent 50 gives 80.
        int l = k + j + 4;
        ai3[0] = ai1[0];
        ai3[1] = ai1[0];
        ai3[2] = ai1[1];
        ai3[3] = ai1[1];

        ai2[0] = ai[0];
        ai2[1] = k;
        ai2[2] = k;
        ai2[3] = ai[1];

        // A one-unit-high top edge is drawn as a single line; parsed style 0 fills the segment,
        // other styles draw only its two long edges.
        if(ai1[0] + 1 == ai1[1])
            graphicsstate.drawLine(ai2[0], ai3[0], ai2[2], ai3[0]);
        else
        if(i == 0)
        {
            graphicsstate.drawPolygon(ai2, ai3, 4);
        } else
        {
            graphicsstate.drawLine(ai2[0], ai3[0], ai2[1], ai3[1]);
            graphicsstate.drawLine(ai2[2], ai3[2], ai2[3], ai3[3]);
        }
        ai2[0] = l;
        ai2[1] = ai[3];
        ai2[2] = ai[2];
        ai2[3] = l;
        if(ai1[0] + 1 == ai1[1])
            graphicsstate.drawLine(ai2[0], ai3[0], ai2[2], ai3[0]);
        else
        if(i == 0)
            graphicsstate.drawPolygon(ai2, ai3, 4);
        else
        {
            graphicsstate.drawLine(ai2[0], ai3[0], ai2[1], ai3[1]);
            graphicsstate.drawLine(ai2[2], ai3[2], ai2[3], ai3[3]);
        }
    }

    /**
     * Only grows, so repeated layouts never shrink the reservation.
     */
    public void reserveTopExtra(int i, float f)
    {
        topExtra = Math.max(topExtra, i);
    }

    public int getPaddingTop(float parentWidth)
    {
        return super.getPaddingTop(parentWidth)+topExtra;
    }

    public void reserveBottomExtra(int i, float f)
    {
        bottomExtra = Math.max(bottomExtra, i);
    }

    /**
     * bottomExtra is added to the top border, not the bottom.
     */
    public int getBorderTop(float parentWidth)
    {
        return super.getBorderTop(parentWidth)+bottomExtra;
    }
}

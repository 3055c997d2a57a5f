/*
 * A zero-size anchor that stays in the flow for a content box placed by its CSS left, right, top
 * and bottom offsets. It takes no part in layout: findNext returns null, layout returns DONE at
 * once, and all its size getters return zero. render, collectBreaks and renderPart each push the
 * offset from computeOffset, delegate to the content box, then pop, so the content is drawn and
 * split relative to the anchor. Those three methods check content for null before computeOffset,
 * which reads it without a check.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;

public final class RenderOwner extends BlockLayoutBox implements RenderNode
{

    /**
     * Set only through setContent; until then the delegating methods return early.
     */
    private RenderBox content;

    public RenderOwner(ElementNode elementnode)
    {
        super(elementnode);
    }

    public BlockRender findNext(BlockRender blockrender)
    {
        return null;
    }

    public RenderResult layout(BlockRender.RenderPass renderpass)
    {
        return RenderResult.DONE;
    }

    public RenderResult render() throws IOException
    {
        if(content == null)
            return RenderResult.DONE;

        // The push and pop around the call keep the state's position stack balanced; skipping the
        // pop would shift everything drawn later.
        LayoutBox layoutbox = computeOffset();
        LayoutState layoutstate = getRenderContext();
        layoutstate.pushPosition(layoutbox);
        RenderResult renderresult = content.render();
        layoutstate.popPosition();
        return renderresult;
    }

    public RenderResult collectBreaks(List<LayoutState.BreakPoint> list, int i, int j)
        throws IOException
    {
        if(content == null)
            return RenderResult.DONE;

        LayoutBox layoutbox = computeOffset();
        LayoutState layoutstate = getRenderContext();
        layoutstate.pushPosition(layoutbox);
        RenderResult renderresult = content.collectBreaks(list, i, j);
        layoutstate.popPosition();
        return renderresult;
    }

    public int renderPart(LayoutState.BreakPoint breakpoint) throws IOException
    {
        LayoutState layoutstate = getRenderContext();

        if(content == null) {
            // With no content the state's own break count is returned instead of a delegated
            // value.
            return layoutstate.getBreakCount();
        }

        layoutstate.pushPosition(computeOffset());

        int i = content.renderPart(breakpoint);

        layoutstate.popPosition();

        return i;
    }

    public LayoutBox computeOffset()
    {

        // Percentages in the offsets resolve against the content's available width, not the
        // anchor's.
        float available = content.availableWidth;
        float ofs, ofs2;

        ofs = ofs2 = 0;

        Length _right = content.element.getComputedStyle().getLengthValue("right");
        if (!_right.isNull())
        {
            // A right offset places the content's right edge inside the parent's padded width; a
            // parent 200 wide with padding 10 each side, extent 50 and right 20 gives 220 - 50 -
            // 20 = 150.
            ofs = content.getParentBox().width + content.getParentBox().getPaddingLeft(available) + content.getParentBox().getPaddingRight(available)
                        - content.getExtent()-_right.toPixels(available, content.element);
        }

        _right = content.element.getComputedStyle().getLengthValue("bottom");
        if (!_right.isNull())
        {
            // Same rule for bottom, using the parent's height and vertical padding and the
            // content's height.
            ofs2 = content.getParentBox().height + content.getParentBox().getPaddingTop(available) + content.getParentBox().getPaddingBottom(available)
                        - content.getHeight()-_right.toPixels(available, content.element);
        }

        Length _left = content.element.getComputedStyle().getLengthValue("left");
        // Left is applied after right and replaces it, so left wins when both are set; getX 30 and
        // left 10 give -20.
        if(!_left.isNull())
        {
            int j = _left.toPixels(available, content.element);
            ofs = -getX() + j;
        }

        // Top is likewise applied after bottom and replaces it.
        _left = content.element.getComputedStyle().getLengthValue("top");
        if(!_left.isNull())
        {
            int j = _left.toPixels(available, content.element);
            // top is measured against the group owner's getFinished value when attached to a group.
            ofs2 = -(group != null ? group.sizing.getFinished() : 0) + j;
        }

        return new LayoutBox(ofs, ofs2);
    }

    public RenderBox getContent()
    {
        return content;
    }

    public void setContent(RenderBox renderbox)
    {
        content = renderbox;
    }

    /**
     * The anchor is never split across breaks itself; splitting happens through collectBreaks on
     * the content.
     */
    public boolean isSplittable()
    {
        return false;
    }

    /**
     * All the size getters return zero so the anchor takes no room in the line it sits in.
     */
    public int getMinWidth(float f)
    {
        return 0;
    }

    public float getWeight()
    {
        return 0.F;
    }

    public float getExtent()
    {
        return 0.F;
    }

    public int getAscent()
    {
        return 0;
    }

    public int baselineOf(LayoutState layoutstate)
    {
        return 0;
    }

    public int getHeight()
    {
        return 0;
    }

    public int getBottomSpacing()
    {
        // The parent's bottom spacing, plus the group's indent for this anchor when one is
        // attached.
        int i = getParentBox().getBottomSpacing();
        if(group != null)
            i += group.computeIndent(this);
        return i;
    }

    /**
     * The same marker is printed at every dump level.
     */
    public StringBuilder dumpNode(int i, int j)
    {
        StringBuilder stringbuilder = indent(j);
        StringBuilder stringbuilder1 = new StringBuilder(stringbuilder);
        return stringbuilder1.append("<markup-anchor>\n");
    }
}

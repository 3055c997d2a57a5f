package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A render with child renders: keeps them in document order, stacks them in block flow, paints
 * them after its own background and border, and offers break points between them.
 */
public class RenderBox extends BlockRender {

    public ArrayList<BlockRender> children = new ArrayList<>();
    /** Width the content box had in the last layout. */
    public float availableWidth;

    public RenderBox(ElementNode element) {
        super(element);
    }

    /** Adds a child; returns the render that was added or null when this box refuses it. */
    public BlockRender addChild(BlockRender child) {
        if (child == null) {
            return null;
        }
        child.setParent(this);
        children.add(child);
        return child;
    }

    public int getChildCount() {
        return children.size();
    }

    /** The nearest box up the tree (this one included) that accepts the render. */
    public RenderBox findContainingBox(BlockRender render) {
        for (RenderBox box = this; box != null; box = box.getParentBox()) {
            if (box.accepts(render)) {
                return box;
            }
        }
        return null;
    }

    protected boolean accepts(BlockRender render) {
        return !(render instanceof Cell) || this instanceof BlockBox;
    }

    /** Moves a child added out of place in front of the later-added siblings that follow it in the document. */
    public void reorderChild(BlockRender child) {
        int at = children.indexOf(child);
        if (at < 0 || child.element == null || child.element.getParent() == null) {
            return;
        }
        ElementNode parent = child.element.getParent();
        int idx = parent.indexOfChild(child.element);
        int to = at;
        for (int i = at - 1; i >= 0; i--) {
            BlockRender b = children.get(i);
            if (b.element == null || b.element.getParent() != parent || parent.indexOfChild(b.element) <= idx) {
                break;
            }
            to = i;
        }
        if (to != at) {
            children.remove(at);
            children.add(to, child);
        }
    }

    // ---------------------------------------------------------------- layout

    /** Block flow: each child below the previous one, inside this box's margins, borders and paddings. */
    @Override
    public RenderResult layout(RenderPass pass) throws IOException {
        renderPass = pass;
        LayoutState state = getRenderContext();
        float outer = state == null ? width : state.getCurrentWidth();
        width = computeWidth(outer);
        availableWidth = width;
        if (state != null) {
            state.pushWidth(width);
        }
        try {
            int y = 0;
            int needed = 0;
            for (BlockRender child : children) {
                RenderResult r = child.layout(pass);
                if (r != RenderResult.DONE && r.requiredWidth > 0) {
                    needed = Math.max(needed, r.requiredWidth);
                } else if (r != RenderResult.DONE) {
                    return r;
                }
                child.origin = new LayoutBox(child.origin.getX(), y);
                y += child.getHeight();
            }
            height = y + getMinHeight(outer);
            if (needed > width && (state == null || !state.fixed)) {
                return new RenderResult((float) needed + getMinWidth(outer));
            }
        } finally {
            if (state != null) {
                state.popWidth();
            }
        }
        return RenderResult.DONE;
    }

    @Override
    public void resetLayout() {
        super.resetLayout();
        for (BlockRender child : children) {
            child.resetLayout();
        }
    }

    public int getContainerHeight() {
        LayoutState state = getRenderContext();
        float w = state == null ? width : state.getCurrentWidth();
        return getHeight() - getMinHeight(w);
    }

    public float getContainerWidth() {
        return width;
    }

    @Override
    public int getMaxExtent() {
        int max = getHeight();
        for (BlockRender child : children) {
            max = Math.max(max, child.getY() + child.getMaxExtent());
        }
        return max;
    }

    @Override
    public int getRightEdge() {
        int max = super.getRightEdge();
        for (BlockRender child : children) {
            max = Math.max(max, (int) origin.getX() + child.getRightEdge());
        }
        return max;
    }

    @Override
    public boolean isEmpty() throws IOException {
        for (BlockRender child : children) {
            if (!child.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- paint

    @Override
    public RenderResult draw() throws IOException {
        LayoutState state = getRenderContext();
        if (!(state instanceof GraphicsState)) {
            return RenderResult.DONE;
        }
        GraphicsState g = (GraphicsState) state;
        float w = g.getCurrentWidth();
        g.pushPosition(new LayoutBox(origin.getX(), origin.getY()));
        try {
            paintBackground(g);
            paintBorder(g);
            g.pushPosition(new LayoutBox(getMarginLeft(w) + getBorderLeft(w) + getPaddingLeft(w), getMinTop(w)));
            g.pushWidth(width);
            try {
                return paintChildren(g);
            } finally {
                g.popWidth();
                g.popPosition();
            }
        } finally {
            g.popPosition();
        }
    }

    public RenderResult paintChildren(GraphicsState g) throws IOException {
        for (BlockRender child : children) {
            RenderResult r = child.paint();
            if (r != RenderResult.DONE) {
                return r;
            }
        }
        return RenderResult.DONE;
    }

    // ---------------------------------------------------------------- pagination

    /**
     * Offers a break before each child that crosses the page bottom at level + pageHeight; a
     * child that may break inside is asked for its own breaks first.
     */
    @Override
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        int top = getTopSpacing();
        for (BlockRender child : children) {
            int childTop = top + getMinTop(width) + child.getY();
            int childBottom = childTop + child.getHeight();
            if (childTop >= level && forcedBreakBefore(child) && childTop > 0) {
                LayoutState.BreakPoint bp = breakAt(child, true);
                bp.forced = true;
                breaks.add(bp);
                level = childTop;
            }
            if (childBottom > level + pageHeight) {
                if (child.pageBreakInside() && child.getHeight() > pageHeight && child instanceof RenderBox) {
                    RenderResult r = child.collectBreaks(breaks, level, pageHeight);
                    if (r != RenderResult.DONE) {
                        return r;
                    }
                    if (!breaks.isEmpty()) {
                        level = breaks.get(breaks.size() - 1).computeLevel();
                    }
                } else if (childTop > level) {
                    breaks.add(breakAt(child, true));
                    level = childTop;
                }
            }
            if (childBottom > level && forcedBreakAfter(child)) {
                LayoutState.BreakPoint bp = breakAt(child, false);
                bp.forced = true;
                breaks.add(bp);
                level = childBottom;
            }
        }
        return RenderResult.DONE;
    }

    /** A break before (relative) or after the child, measured from the child's parent content top. */
    private LayoutState.BreakPoint breakAt(BlockRender child, boolean before) {
        if (child instanceof RenderBox) {
            return new LayoutState.BreakPoint((RenderBox) child, before, child.getY());
        }
        return new LayoutState.BreakPoint(this, true, getY() + getMinTop(width) + child.getY() + (before ? 0 : child.getHeight()));
    }

    private static boolean forcedBreakBefore(BlockRender r) {
        return r.element != null && r.getStyle() != null
                && "always".equals(r.getStyle().getStringValue("page-break-before", "auto"));
    }

    private static boolean forcedBreakAfter(BlockRender r) {
        return r.element != null && r.getStyle() != null
                && "always".equals(r.getStyle().getStringValue("page-break-after", "auto"));
    }

    @Override
    public int renderPart(LayoutState.BreakPoint bp) throws IOException {
        LayoutState state = getRenderContext();
        if (state != null) {
            state.addBreak(bp);
        }
        paint();
        return state == null ? 0 : state.getBreakCount();
    }

    @Override
    public void collectAnchors(Map<String, BlockRender> anchors) {
        super.collectAnchors(anchors);
        for (BlockRender child : children) {
            child.collectAnchors(anchors);
        }
    }

    @Override
    public StringBuilder dump(int what, int level) {
        StringBuilder sb = super.dump(what, level);
        for (BlockRender child : children) {
            sb.append(child.dump(what, level + 1));
        }
        return sb;
    }
}

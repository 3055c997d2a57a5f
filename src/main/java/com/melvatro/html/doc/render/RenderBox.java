/*
 * Holds child renders in a list whose order drives layout, painting, anchor collection and dumps.
 * Layout pushes the box's content width on the layout state, stacks the children from y 0, and
 * sets the height from their sum plus the box's vertical spacing. Drawing pushes the box position,
 * then the content-box offset and width, before the children paint. Pagination reads those
 * laid-out positions: collectBreaks walks the children against one page slice, and each break
 * point it makes refers either to a child box or to this box.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.PageBreakElement;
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

    /**
     * Owned by this box: addChild sets each child's parent to it, and layout, drawing and the
     * break search all visit the list in order.
     */
    public ArrayList<BlockRender> children = new ArrayList<>();
    /** Width the content box had in the last layout. */
    public float availableWidth;
    /** In a line box: the bottom of the line below its top (ascent plus the deepest descent). */
    public int lineBottom;
    /** Where the content box was painted last (page position): positioned descendants are placed from it. */
    public LayoutBox contentAt;

    public RenderBox(ElementNode element) {
        super(element);
    }

    /** Adds a child; returns the render that was added or null when this box refuses it. */
    public BlockRender addChild(BlockRender child) {
        if (child == null) {
            return null;
        }
        // adjustChild runs first, so the parent is set on the render actually stored, which may
        // differ from the argument.
        child = adjustChild(child);
        child.setParent(this);
        children.add(child);
        return child;
    }

    /** Lets a box replace a child before it is added; the plain box keeps it. */
    public BlockRender adjustChild(BlockRender node) {
        return node;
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
        // A Cell is accepted only by a BlockBox; any other render is accepted by the first box
        // asked.
        return !(render instanceof Cell) || this instanceof BlockBox;
    }

    /** Moves a child added out of place in front of the later-added siblings that follow it in the document. */
    public void reorderChild(BlockRender child) {
        int at = children.indexOf(child);
        if (at < 0 || child.element == null || child.element.getParent() == null) {
            return;
        }
        ElementNode parent = child.element.getParent();
        // Document index of the child within its element's parent, compared with the indexes of
        // the siblings before it.
        int idx = parent.indexOfChild(child.element);
        int to = at;
        // Walks back over siblings of the same element parent that come later in the document: for
        // [A0, C2, D3, B1] reordering B stops at A and gives [A, B, C, D].
        for (int i = at - 1; i >= 0; i--) {
            BlockRender b = children.get(i);
            // A sibling with no element, another element parent, or an earlier index ends the
            // walk, so the child never moves past it.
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
        // Without a state the box's own width serves as the outer width.
        float outer = state == null ? width : state.getCurrentWidth();
        containerWidth = outer;
        width = computeWidth(outer);
        // extent is the full outer width: content width plus horizontal margins, borders and
        // paddings.
        extent = (int) width + getMinWidth(outer);
        availableWidth = width;
        if (state != null) {
            // Pushed so the children read this content width as their current width; popped in
            // finally on every exit.
            state.pushWidth(width);
        }
        try {
            int y = 0;
            int needed = 0;
            for (BlockRender child : children) {
                RenderResult r = child.layout(pass);
                if (r == null) {
                    r = RenderResult.DONE;
                }
                // A child asking for more width is remembered and layout goes on, so one pass
                // finds the widest request.
                if (r != RenderResult.DONE && r.requiredWidth > 0) {
                    needed = Math.max(needed, r.requiredWidth);
                } else if (r != RenderResult.DONE) {
                    // Any other unfinished result stops the layout and goes back to the caller
                    // unchanged.
                    return r;
                }
                // Children are stacked from 0 at the top of the content box; each child keeps its
                // own x.
                child.origin = new LayoutBox(child.origin.getX(), y);
                y += child.getHeight();
            }
            height = y + getMinHeight(outer);
            // Content 300 wide and a child needing 350 with 20 of horizontal spacing asks for 370;
            // a fixed state never asks for more.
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

    /** Records where the last layout put the box, for floats and anchors found later. */
    public void finishLayout(LayoutState state) {
        // The stored width is extent, the outer width, not the content width.
        state.putBox(this, new BoxInfo(origin.getX(), origin.getY(), extent, getHeight()));
    }

    public int getContainerHeight() {
        LayoutState state = getRenderContext();
        float w = state == null ? width : state.getCurrentWidth();
        // Height left for content after vertical margins, borders and paddings.
        return getHeight() - getMinHeight(w);
    }

    public float getContainerWidth() {
        return width;
    }

    @Override
    public int getMaxExtent() {
        int max = getHeight();
        for (BlockRender child : children) {
            if (child.element != null && !(child instanceof TextNode) && child.element.isAbsolute()) {
                continue; // positioned boxes (placed when painted) take no room on the pages
            }
            // A child's reach is its own y plus its extent, which may exceed the box's height.
            max = Math.max(max, child.getY() + child.getMaxExtent());
        }
        return max;
    }

    @Override
    public int getRightEdge() {
        int max = super.getRightEdge();
        for (BlockRender child : children) {
            // Child right edges are offset by this box's x, not the child's.
            max = Math.max(max, (int) origin.getX() + child.getRightEdge());
        }
        return max;
    }

    @Override
    public boolean isEmpty() throws IOException {
        // A box without children counts as empty.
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
        // Only a GraphicsState paints; with any other state nothing is drawn and the box reports
        // done.
        if (!(state instanceof GraphicsState)) {
            return RenderResult.DONE;
        }
        GraphicsState g = (GraphicsState) state;
        float w = g.getCurrentWidth();
        // the drivers give the watermarks their opacity when they place them
        float opacity = getStyle() == null || element.getType() == com.melvatro.html.parser.HtmlParser.LEFT_FLOAT ? 1 : getStyle().getFloatOrDefault("opacity", 1.0F);
        // Opacity is set only below 1, and the finally restores it under the same test, so set and
        // restore stay paired.
        if (opacity < 1) {
            g.setOpacity(opacity);
        }
        // a relatively positioned box is painted moved by its left and top, with its background and border
        boolean moved = element != null && element.isRelative();
        // First push: the border box position, shifted by left and top when the element is
        // relative.
        g.pushPosition(new LayoutBox(origin.getX() + (moved ? toPixels(getStyle().getLengthOrNull("left"), w) : 0),
                origin.getY() + (moved ? toPixels(getStyle().getLengthOrNull("top"), w) : 0)));
        try {
            paintBackground(g);
            paintBorder(g);
            // Background and border are painted before the clip, so the clip acts only on the
            // content.
            boolean clipped = pushClip(g);
            // Second push: the content box origin, past the left margin, border and padding and
            // the top spacing.
            g.pushPosition(new LayoutBox(getMarginLeft(w) + getBorderLeft(w) + getPaddingLeft(w), getMinTop(w)));
            g.pushWidth(width);
            // Recorded after both pushes, so positioned descendants get the content box's page
            // position.
            contentAt = g.getBaselinePoint();
            try {
                return paintContent(g);
            } finally {
                // Pops run in reverse order of the pushes; the outer position and opacity are
                // undone in the outer finally.
                g.popWidth();
                g.popPosition();
                if (clipped) {
                    popClip(g);
                }
            }
        } finally {
            g.popPosition();
            if (opacity < 1) {
                g.restoreOpacity();
            }
        }
    }

    public RenderResult paintContent(GraphicsState g) throws IOException {
        for (BlockRender child : children) {
            // The first child that is not done stops painting, and its result is returned without
            // painting the siblings after it.
            RenderResult r = child.paint();
            if (r != RenderResult.DONE) {
                return r;
            }
        }
        return RenderResult.DONE;
    }

    // ---------------------------------------------------------------- pagination

    /**
     * Adds the first break this box needs for the page that starts at level: before a child
     * with a forced break (page-break-before/after: always, or a page-break element), before
     * the first child that crosses the page bottom, or inside that child when it may break
     * inside. Returns DONE when the page holds the rest of the box, another result when a break
     * was added.
     */
    @Override
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        // Children's y values start at the content top, so this offset turns them into page
        // levels.
        int contentTop = getTopSpacing() + getMinTop(width);
        // Level 1000 with page height 800 gives a page from 1000 to 1800.
        int limit = level + pageHeight;
        for (BlockRender child : children) {
            if (child.element != null && !(child instanceof TextNode) && child.element.isAbsolute()) {
                continue; // positioned boxes, placed when painted, neither move nor break the pages
            }
            int childTop = contentTop + child.getY();
            int childBottom = childTop + child.getHeight();
            // A child ending at or above level lies on earlier pages and is skipped.
            if (childBottom <= level && !(childTop == childBottom && childTop > level)) {
                continue;
            }
            // A forced break is honored only when the child starts inside the page, so it never
            // adds a break at the page's own top.
            if (childTop > level && childTop < limit && forcedBreakBefore(child)) {
                breaks.add(breakAt(child, true));
                return new RenderResult(breaks.size(), false);
            }
            // a child within the page is searched for forced breaks, one crossing its bottom for
            // a break inside (between its lines) unless it avoids one and can move to the next page
            if (child instanceof RenderBox && childTop < limit && (childBottom <= limit
                    || child.pageBreakInside() || childTop <= level)) {
                // The child adds any break it needs itself; its result ends the search here.
                RenderResult r = child.collectBreaks(breaks, level, pageHeight);
                if (r != RenderResult.DONE) {
                    return r;
                }
            }
            // The bottom margin of a child box may hang past the page end: a bottom at 1810 with a
            // 20 margin counts as 1790 and fits under 1800.
            if (childBottom - (child instanceof RenderBox ? child.getMarginBottom(width) : 0) > limit) {
                // A crossing child that starts below the page top gets a break before it and moves
                // to the next page.
                if (childTop > level) {
                    breaks.add(breakAt(child, true));
                    return new RenderResult(breaks.size(), false);
                }
                // A child already starting at the page top cannot move, since a break before it
                // would leave the page empty.
                return RenderResult.DONE;
            }
            // A break after the child counts only when the child ends inside the page.
            if (childBottom > level && childBottom < limit && forcedBreakAfter(child)) {
                breaks.add(breakAt(child, false));
                return new RenderResult(breaks.size(), false);
            }
        }
        return RenderResult.DONE;
    }

    /** A break before (relative) or after the child, measured from the child's parent content top. */
    private LayoutState.BreakPoint breakAt(BlockRender child, boolean before) {
        if (child instanceof RenderBox) {
            // A child box takes the break itself, at its own y.
            return new LayoutState.BreakPoint((RenderBox) child, before, child.getY());
        }
        // Other renders get a break on this box: y 50, top spacing 10, child at 200, height 30,
        // after gives 290.
        return new LayoutState.BreakPoint(this, true, getY() + getMinTop(width) + child.getY() + (before ? 0 : child.getHeight()));
    }

    /** Text runs share their element's style, so only element boxes carry page-break properties. */
    static boolean forcedBreakBefore(BlockRender r) {
        // A page-break element forces a break whatever its render type; other renders need a
        // page-break-before style of always.
        return r.element instanceof PageBreakElement || (r.element != null && !(r instanceof TextNode) && r.getStyle() != null
                && "always".equals(r.getStyle().getStringValue("page-break-before", "auto")));
    }

    static boolean forcedBreakAfter(BlockRender r) {
        return r.element != null && !(r instanceof TextNode) && r.getStyle() != null
                && "always".equals(r.getStyle().getStringValue("page-break-after", "auto"));
    }

    @Override
    public void collectAnchors(Map<String, BlockRender> anchors) {
        // Anchors are collected depth-first in child order.
        super.collectAnchors(anchors);
        for (BlockRender child : children) {
            child.collectAnchors(anchors);
        }
    }

    /** The render after this one in document order, staying under root; null at the end. */
    public BlockRender findNext(BlockRender root) {
        // Climbs until a parent has a later sibling; the root or a box without a parent ends the
        // search with null.
        RenderBox parent = getParentBox();
        if (parent == null || this == root) {
            return null;
        }
        int at = parent.children.indexOf(this);
        if (at >= 0 && at + 1 < parent.children.size()) {
            return parent.children.get(at + 1);
        }
        return parent.findNext(root);
    }

    public BlockRender getFirstChild() {
        return children.isEmpty() ? null : children.get(0);
    }

    public int getAvailableWidth() {
        return (int) availableWidth;
    }

    /** Shifts the box's content by a text indent. */
    public void setIndent(int indent) {
        // The indent moves the whole box's origin, so the content and any painted box shift
        // together.
        origin = new LayoutBox(origin.getX() + indent, origin.getY());
    }

    /** Offset of the padding box from the left edge: margin and border. */
    public int getLeftOffset(float w) {
        return getMarginLeft(w) + getBorderLeft(w);
    }

    public int getRightOffset(float w) {
        return getMarginRight(w) + getBorderRight(w);
    }

    public int getTopOffset(float w) {
        return getMarginTop(w) + getBorderTop(w);
    }

    public int getBottomOffset(float w) {
        return getMarginBottom(w) + getBorderBottom(w);
    }

    /** A break at the top (before) or the bottom (after) of this box, moved by offset. */
    public LayoutState.BreakPoint getBreakCursor(boolean top, int offset) {
        // The break level is the box's y plus the offset, regardless of top or bottom.
        return new LayoutState.BreakPoint(this, top, getY() + offset);
    }

    /** Where a break through this box goes relative to its top: above its border. */
    public int getBreakOffset() {
        return getMarginTop(width);
    }

    /** Lays out the line boxes of the descendants up to the break; returns the number of breaks known. */
    public int layoutLines(LayoutState.BreakPoint breaker) throws IOException {
        // Lines are laid out depth-first through child boxes; render children of other kinds are
        // not visited.
        for (BlockRender child : children) {
            if (child instanceof RenderBox) {
                ((RenderBox) child).layoutLines(breaker);
            }
        }
        LayoutState state = getRenderContext();
        // Without a state the count is 0.
        return state == null ? 0 : state.getBreakCount();
    }

    /** How far the box must move down so that it starts below the break; 0 when it does not straddle it. */
    public int fitOnPage(LayoutState.BreakPoint breaker) throws IOException {
        int top = getTopSpacing();
        int level = breaker.computeLevel();
        // Top 700 and height 200 across a level of 800 gives 100; a box starting at or ending at
        // the level gives 0.
        return top < level && top + getHeight() > level ? level - top : 0;
    }

    /** Whether the box reaches into the page slice being painted. */
    public boolean isVisibleOnPage() throws IOException {
        LayoutState state = getRenderContext();
        // With no slice height set, everything counts as visible.
        if (!(state instanceof GraphicsState) || ((GraphicsState) state).sliceHeight <= 0) {
            return true;
        }
        GraphicsState g = (GraphicsState) state;
        int top = getTopSpacing();
        // Slice 1000 to 1800: a box from 1750 with height 100 is visible, one starting at 1800 is
        // not.
        return top < g.sliceStart + g.sliceHeight && top + getHeight() > g.sliceStart;
    }

    /** Adds the forced breaks (page-break-before/after: always) of this box to the state. */
    protected RenderResult applyPageBreaks(LayoutState context) {
        // Both checks run, so a box forcing breaks before and after adds two break points; the
        // result is always DONE.
        if (forcedBreakBefore(this)) {
            context.addBreak(getBreakCursor(true, 0));
        }
        if (forcedBreakAfter(this)) {
            context.addBreak(getBreakCursor(false, 0));
        }
        return RenderResult.DONE;
    }

    public void extendHeight(int by) {
        height += by;
    }

    /** Vertical space the box's margins, borders and paddings take. */
    protected int getVerticalSpace(float w) {
        return getMinHeight(w);
    }

    @Override
    public StringBuilder dump(int what, int level) {
        StringBuilder sb = super.dump(what, level);
        for (BlockRender child : children) {
            // Children are dumped one level deeper, depth-first, after this box's own line.
            sb.append(child.dump(what, level + 1));
        }
        return sb;
    }
}

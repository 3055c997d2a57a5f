package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle.FloatSide;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Sizing;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A block container: block children stack below each other; runs of inline children (text and
 * inline boxes) are set into line boxes (AnnotationGroup), text broken through TextNode.breakLine
 * into TextBox pieces. Floats are placed at the left or right edge and narrow the lines beside them;
 * absolutely positioned children take no space in the flow.
 */
public class BlockLayoutBox extends RenderBox implements ContainerBox, RenderNode {

    /** The line boxes made in the last layout, in order. */
    public ArrayList<AnnotationGroup> lines = new ArrayList<>();
    /** Floats placed in the last layout with their bottom edges. */
    private final List<BlockRender> floats = new ArrayList<>();
    /** The content width an inline block with an auto width shrinks to, or -1. */
    private int fitWidth = -1;

    public BlockLayoutBox(ElementNode element) {
        super(element);
    }

    public int getContentHeight() {
        LayoutState state = getRenderContext();
        return getHeight() - getMinHeight(state == null ? width : state.getCurrentWidth());
    }

    /** Width at the given scale: the box's outer width once laid out. */
    public float getMaxWidth(float scale, ElementNode context) {
        return scale * extent;
    }

    public boolean isFirstLineBox(AnnotationGroup line) {
        return !lines.isEmpty() && lines.get(0) == line;
    }

    private static boolean isInline(BlockRender child) {
        return child instanceof TextNode || child instanceof RenderNode && (!(child instanceof BlockLayoutBox) || child.getDisplay() == CssDisplay.INLINE_BLOCK);
    }

    /** In a line an inline block takes its outer width. */
    @Override
    public float getWeight() {
        return getDisplay() == CssDisplay.INLINE_BLOCK ? extent : super.getWeight();
    }

    /** An inline block's baseline is that of its last line. */
    @Override
    public int baselineOf(LayoutState state) {
        if (getDisplay() != CssDisplay.INLINE_BLOCK || lines.isEmpty()) {
            return super.baselineOf(state);
        }
        AnnotationGroup last = lines.get(lines.size() - 1);
        return getMinTop(containerWidth) + last.getY() + last.contentHeight;
    }

    @Override
    public int computeWidth(float containerWidth) throws com.melvatro.ForcedTerminationException {
        return fitWidth >= 0 ? fitWidth : super.computeWidth(containerWidth);
    }

    private boolean isOutOfFlow(BlockRender child) {
        return child instanceof AbsoluteBox || child.absoluteOwner != null
                || (child.element != null && !(child instanceof TextNode) && child.element.isAbsolute());
    }

    @Override
    public RenderResult layout(RenderPass pass) throws IOException {
        renderPass = pass;
        LayoutState state = getRenderContext();
        float outer = state == null ? width : state.getCurrentWidth();
        containerWidth = outer;
        width = computeWidth(outer);
        extent = (int) width + getMinWidth(outer);
        availableWidth = width;
        boxWidth = width + getLeftInset(outer) + getRightInset(outer);
        lines.clear();
        floats.clear();
        if (state != null) {
            state.pushWidth(width);
        }
        // a heading's destination is noted with its box: the table of contents prints the page it lands on
        String destination = state == null || element == null ? null : element.getComputedStyle().getClassString("melvatro-destination-name");
        if (destination != null) {
            state.putAnchor(this, destination);
        }
        int needed = 0;
        marginTopSet = marginBottomSet = null;
        // margins adjoin the children's while no border, padding or line separates them
        boolean adjoins = !(this instanceof Cell || this instanceof TextRender) && element != null && !isFloated() && !element.isAbsolute()
                && getDisplay() != CssDisplay.INLINE_BLOCK && "visible".equals(getStyle().getStringValue("overflow", "visible"));
        BlockRender prev = null;
        boolean first = adjoins && getBorderTop(outer) == 0 && getPaddingTop(outer) == 0;
        try {
            int y = 0;
            AnnotationGroup line = null;
            for (BlockRender child : children) {
                if (isOutOfFlow(child)) {
                    child.layout(pass);
                    continue;
                }
                if (child.isFloated() && !(child instanceof TextNode)) {
                    RenderResult r = child.layout(pass);
                    if (r != null && r.requiredWidth > 0) {
                        needed = Math.max(needed, r.requiredWidth);
                    }
                    int top = line == null ? y : y + line.lineBottom;
                    float x = child.element.getFloatSide() == FloatSide.Right
                            ? width - child.extent - floatInset(top, FloatSide.Right) : floatInset(top, FloatSide.Left);
                    child.origin = new LayoutBox(x, top);
                    floats.add(child);
                    continue;
                }
                if (isInline(child)) {
                    if (child instanceof TextNode && child.element.getTextContent().isEmpty()) {
                        // white space collapsed away at a line start makes no line
                        continue;
                    }
                    prev = null;
                    first = false;
                    if (!(child instanceof TextNode)) {
                        RenderResult r = child.layout(pass);
                        if (r != null && r.requiredWidth > 0) {
                            needed = Math.max(needed, r.requiredWidth);
                        }
                    }
                    int start = 0;
                    while (true) {
                        if (line == null) {
                            line = newLine(y, false);
                        }
                        RenderResult r = child instanceof TextNode ? line.addBoxAt(child, start, state) : line.addBox(child, state);
                        if (r == RenderResult.DONE) {
                            break;
                        }
                        if (r.needNewRow) {
                            start = r.continueFrom;
                            y = closeLine(line, y);
                            line = null;
                            continue;
                        }
                        // the piece did not fit: a new line, or a clipping line when even an empty one is too narrow
                        needed = Math.max(needed, r.requiredWidth);
                        if (line.getChildCount() == 0) {
                            line = newLine(y, true);
                            r = child instanceof TextNode ? line.addBoxAt(child, start, state) : line.addBox(child, state);
                            if (r.needNewRow) {
                                start = r.continueFrom;
                                y = closeLine(line, y);
                                line = null;
                                continue;
                            }
                            break;
                        }
                        y = closeLine(line, y);
                        line = null;
                    }
                    continue;
                }
                if (line != null) {
                    y = closeLine(line, y);
                    line = null;
                }
                int cleared = clearFloats(child, y);
                boolean clearance = cleared != y;
                y = cleared;
                // placed first, its top margin already joined: its lines go beside the floats of this box
                child.origin = new LayoutBox(0, y - (clearance ? 0 : prev != null ? overlap(prev.getMarginBottom(width), child.getMarginTop(width)) : first ? child.getMarginTop(width) : 0));
                RenderResult r = child.layout(pass);
                if (r != null && r != RenderResult.DONE) {
                    if (r.requiredWidth > 0) {
                        needed = Math.max(needed, r.requiredWidth);
                    } else {
                        return r;
                    }
                }
                int top = child.getMarginTop(width);
                int collapse = clearance ? 0 : prev != null ? overlap(prev.getMarginBottom(width), top) : first ? top : 0;
                if (first && !clearance) {
                    // the first child's top margin goes out of this box, joined with its own
                    setMarginTop(collapsed(getMarginTop(outer), top));
                }
                first = false;
                prev = child;
                child.origin = new LayoutBox(0, y - collapse);
                y += child.getHeight() - collapse;
            }
            if (line != null) {
                y = closeLine(line, y);
            }
            Length cssHeight = getCssHeight();
            boolean given = cssHeight.isFixed() || cssHeight.isRelative() || cssHeight.isRem();
            if (prev != null && adjoins && !given && getBorderBottom(outer) == 0 && getPaddingBottom(outer) == 0) {
                y -= prev.getMarginBottom(width);
                setMarginBottom(collapsed(getMarginBottom(outer), prev.getMarginBottom(width)));
            }
            for (BlockRender f : floats) {
                y = Math.max(y, f.getY() + f.getHeight());
            }
            if (given) {
                // a given height holds the content box, whatever the content takes
                y = toPixels(cssHeight, outer);
            }
            height = y + getMinHeight(outer);
        } finally {
            if (state != null) {
                state.popWidth();
            }
        }
        if (needed > width && (state == null || !state.fixed)) {
            return new RenderResult((float) needed + getMinWidth(outer));
        }
        if (fitWidth < 0 && getDisplay() == CssDisplay.INLINE_BLOCK && (getCssWidth().isAuto() || getCssWidth().isNull())) {
            // shrink to the content: the widest line or block child, laid out again at that width
            float used = 0;
            for (AnnotationGroup line : lines) {
                used = Math.max(used, line.sizing.getPosition().getX() + line.width);
            }
            for (BlockRender child : children) {
                used = isInline(child) || isOutOfFlow(child) ? used : Math.max(used, child.getX() + child.extent);
            }
            if (used + 1 < width) {
                fitWidth = (int) Math.ceil(used) + 1;
                try {
                    return layout(pass);
                } finally {
                    fitWidth = -1;
                }
            }
        }
        return RenderResult.DONE;
    }

    /** How much two adjoining margins share: the larger positive (or the more negative) one is left. */
    private static int overlap(int a, int b) {
        return a > 0 && b > 0 ? Math.min(a, b) : a < 0 && b < 0 ? Math.max(a, b) : 0;
    }

    private static int collapsed(int a, int b) {
        return a + b - overlap(a, b);
    }

    /** Width the floats take on the given side at the height y. */
    private float floatInset(int y, FloatSide side) {
        float inset = 0;
        for (BlockRender f : floats) {
            if (f.getY() <= y && f.getY() + f.getHeight() > y && f.element.getFloatSide() == side) {
                inset = Math.max(inset, side == FloatSide.Right ? width - f.getX() : f.getX() + f.extent);
            }
        }
        if (parentBox instanceof BlockLayoutBox && !isFloated()) {
            // the floats of the enclosing block beside this one, less this box's own margin, border and padding
            float w = containerWidth;
            inset = Math.max(inset, ((BlockLayoutBox) parentBox).floatInset(getY() + getMinTop(w) + y, side)
                    - (side == FloatSide.Left ? getMarginLeft(w) + getLeftInset(w) : getMarginRight(w) + getRightInset(w)));
        }
        return inset;
    }

    private int clearFloats(BlockRender child, int y) {
        String clear = child.getStyle() == null ? "none" : child.getStyle().getStringValue("clear", "none");
        if (clear == null || "none".equals(clear)) {
            return y;
        }
        for (BlockRender f : floats) {
            FloatSide side = f.element.getFloatSide();
            if ("both".equals(clear) || ("left".equals(clear) && side == FloatSide.Left) || ("right".equals(clear) && side == FloatSide.Right)) {
                y = Math.max(y, f.getY() + f.getHeight());
            }
        }
        return y;
    }

    private AnnotationGroup newLine(int y, boolean clipped) {
        float left = floatInset(y, FloatSide.Left);
        float right = floatInset(y, FloatSide.Right);
        if (lines.isEmpty() && getStyle() != null) {
            // the first line starts after the text indent
            left += toPixels(getStyle().getLengthOrNull("text-indent"), width);
        }
        AnnotationGroup line = new AnnotationGroup(this, new Sizing(Math.max(1, width - left - right), new LayoutBox(left, y)), clipped, lines.size());
        lines.add(line);
        return line;
    }

    /** Aligns the finished line, adds it as a child position and returns the y below it. */
    private int closeLine(AnnotationGroup line, int y) {
        line.arrangeChildren(this);
        for (RenderNode node : line.children) {
            if (node instanceof BlockLayoutBox) {
                // an inline block stands on the line's baseline
                ((BlockLayoutBox) node).origin = new LayoutBox(node.getX(), line.contentHeight - node.baselineOf(getRenderContext()));
            }
        }
        line.origin = new LayoutBox(line.sizing.getPosition().getX(), y);
        line.height = Math.max(line.lineBottom, line.contentHeight);
        return y + line.height;
    }

    @Override
    public int getMaxExtent() {
        int max = super.getMaxExtent();
        for (AnnotationGroup line : lines) {
            max = Math.max(max, line.getY() + line.getHeight());
        }
        return max;
    }

    @Override
    public RenderResult paintContent(com.melvatro.html.doc.render.rtf.GraphicsState g) throws IOException {
        for (BlockRender child : children) {
            // text takes its parent's style, float included, but always goes in the lines
            if (isInline(child) && (!child.isFloated() || child instanceof TextNode)) {
                continue;
            }
            if (isOutOfFlow(child)) {
                child.origin = placed(child, g);
            }
            // a fixed box shows on each page wherever the page's slice ends
            boolean unclip = g.sliceClipped && child.element.getType() == com.melvatro.html.parser.HtmlParser.FIXED;
            if (unclip) {
                g.clipToSlice(false);
            }
            RenderResult r = child.paint();
            if (unclip) {
                g.clipToSlice(true);
            }
            if (r != RenderResult.DONE) {
                return r;
            }
        }
        for (AnnotationGroup line : lines) {
            RenderResult r = line.draw();
            if (r != RenderResult.DONE) {
                return r;
            }
        }
        return RenderResult.DONE;
    }

    /**
     * Where a positioned child goes, from this content box: at its left and top in the padding box of the
     * nearest positioned box (the document's top left without one), or from the page's top left when fixed.
     */
    private LayoutBox placed(BlockRender child, com.melvatro.html.doc.render.rtf.GraphicsState g) {
        int left = toPixels(child.getStyle().getLengthOrNull("left"), width), top = toPixels(child.getStyle().getLengthOrNull("top"), width);
        if (child.element.getType() == com.melvatro.html.parser.HtmlParser.FIXED) {
            return new LayoutBox(left - g.getBaselinePoint().getX(), g.getPageTop() + top - g.getCurrentY());
        }
        RenderBox cb = this;
        while (cb.parentBox != null && !cb.isPositioned()) {
            cb = cb.parentBox;
        }
        boolean root = !cb.isPositioned();
        // the page's top left, on the page that shows the document's top (the body's slice starts at baseline)
        LayoutBox at = g.getBaselinePoint(), c = root || cb.contentAt == null ? new LayoutBox(0f, g.getPageTop() - g.baseline) : cb.contentAt;
        return new LayoutBox(c.getX() - (root ? 0 : cb.getPaddingLeft(cb.containerWidth)) + left - at.getX(),
                c.getY() - (root ? 0 : cb.getPaddingTop(cb.containerWidth)) + top - at.getY());
    }

    /** Breaks go between lines as well as before block children: the earliest one is added. */
    @Override
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        List<LayoutState.BreakPoint> own = new ArrayList<>();
        RenderResult r = super.collectBreaks(own, level, pageHeight);
        LayoutState.BreakPoint best = r != RenderResult.DONE && !own.isEmpty() ? own.get(own.size() - 1) : null;
        int contentTop = getTopSpacing() + getMinTop(width);
        for (AnnotationGroup line : lines) {
            int lineTop = contentTop + line.getY();
            if (lineTop + line.getHeight() > level + pageHeight) {
                if (lineTop > level && (best == null || lineTop < best.computeLevel())) {
                    // before the first line box the block moves with it (AnnotationGroup.isInsideBlock)
                    best = new LayoutState.BreakPoint(this, true, getY() + (isFirstLineBox(line) && getTopSpacing() > level ? 0 : getMinTop(width) + line.getY()));
                }
                break;
            }
        }
        if (best == null) {
            return RenderResult.DONE;
        }
        breaks.add(best);
        return new RenderResult(breaks.size(), false);
    }
}

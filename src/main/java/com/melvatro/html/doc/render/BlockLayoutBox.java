/*
 * Lays out a block's children top to bottom in one pass with a running y. Out-of-flow children are
 * laid out without taking space, and floats go against the current edges and narrow later lines.
 * Inline children fill AnnotationGroup line boxes, and block children stack with collapsing
 * margins and clearance. During the pass the layout state's width stack holds this box's content
 * width. A child needing more room than that width is reported up through a RenderResult instead
 * of DONE. Auto-width boxes that shrink to their content lay themselves out a second time at the
 * measured width. Painting and page breaking then read the lines, floats and child origins the
 * pass left.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ComputedStyle.FloatSide;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Sizing;
import com.melvatro.html.doc.util.Spacing;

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
        // Height less getMinHeight, measured at the layout state's current width when there is a
        // state and at the box's own width otherwise.
        return getHeight() - getMinHeight(state == null ? width : state.getCurrentWidth());
    }

    /** Width at the given scale: the box's outer width once laid out. */
    public float getMaxWidth(float scale, ElementNode context) {
        return scale * extent;
    }

    public boolean isFirstLineBox(AnnotationGroup line) {
        // Compares by identity, so only the same line object from the last layout counts.
        return !lines.isEmpty() && lines.get(0) == line;
    }

    private static boolean isInline(BlockRender child) {
        // BlockLayoutBox also implements RenderNode, so a block box counts as inline only when its
        // display is inline-block; all text and every other RenderNode do.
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
        // Measured from the box's outer top: the insets above the content, plus the last line's
        // offset, plus its content height.
        return getMinTop(containerWidth) + last.getY() + last.contentHeight;
    }

    @Override
    public int computeWidth(float containerWidth) throws com.melvatro.ForcedTerminationException {
        // While the shrink pass has set fitWidth, that width is used as it is. Otherwise a
        // positive stretch is taken off the container width, so left 20 and right 30 in 500 lay
        // out against 450.
        return fitWidth >= 0 ? fitWidth : super.computeWidth(containerWidth - Math.max(0, stretch(containerWidth)));
    }

    /** Left plus right of an absolute or fixed box of auto width that gives both: it spans between them; -1 for any other box. */
    private int stretch(float w) {
        ComputedStyle s = getStyle();
        // Only an absolute box whose CSS width is auto or unset and which sets both left and right
        // qualifies.
        boolean both = element != null && element.isAbsolute() && (getCssWidth().isAuto() || getCssWidth().isNull())
                && s.getLengthOrNull("left") != null && s.getLengthOrNull("right") != null;
        return both ? toPixels(s.getLengthOrNull("left"), w) + toPixels(s.getLengthOrNull("right"), w) : -1;
    }

    private boolean isOutOfFlow(BlockRender child) {
        // A child lent to an absolute owner counts too; a text child counts only through the first
        // two tests.
        return child instanceof AbsoluteBox || child.absoluteOwner != null
                || (child.element != null && !(child instanceof TextNode) && child.element.isAbsolute());
    }

    @Override
    public RenderResult layout(RenderPass pass) throws IOException {
        renderPass = pass;
        LayoutState state = getRenderContext();
        // Without a layout state, the box's current width serves as the container width.
        float outer = state == null ? width : state.getCurrentWidth();
        containerWidth = outer;
        width = computeWidth(outer);
        // extent is the outer width, the content width plus getMinWidth; getWeight and getMaxWidth
        // read it.
        extent = (int) width + getMinWidth(outer);
        availableWidth = width;
        boxWidth = width + getLeftInset(outer) + getRightInset(outer);
        // Cleared so a second shrink-to-fit pass does not keep the first pass's lines or floats.
        lines.clear();
        floats.clear();
        if (state != null) {
            // Pushed so children resolve against this content width. The finally block pops it on
            // every exit, early returns included.
            state.pushWidth(width);
        }
        // a heading's destination is noted with its box: the table of contents prints the page it lands on
        String destination = state == null || element == null ? null : element.getComputedStyle().getClassString("melvatro-destination-name");
        if (destination != null) {
            state.putAnchor(this, destination);
        }
        int needed = 0;
        // Reset so margins collapsed through this box in an earlier pass are not kept.
        marginTopSet = marginBottomSet = null;
        // margins adjoin the children's while no border, padding or line separates them
        boolean adjoins = !(this instanceof Cell || this instanceof TextRender) && element != null && !isFloated() && !element.isAbsolute()
                && getDisplay() != CssDisplay.INLINE_BLOCK && "visible".equals(getStyle().getStringValue("overflow", "visible"));
        BlockRender prev = null;
        // first is true while the next in-flow child would be the first one, so its top margin may
        // still collapse with this box's.
        boolean first = adjoins && getBorderTop(outer) == 0 && getPaddingTop(outer) == 0;
        try {
            int y = 0;
            AnnotationGroup line = null;
            for (BlockRender child : children) {
                if (isOutOfFlow(child)) {
                    // Laid out only for its own size; y and the margin state stay as they are, and
                    // paintContent places it later.
                    child.layout(pass);
                    continue;
                }
                // A text child is never treated as a float here, even when its style says so.
                if (child.isFloated() && !(child instanceof TextNode)) {
                    RenderResult r = child.layout(pass);
                    if (r != null && r.requiredWidth > 0) {
                        needed = Math.max(needed, r.requiredWidth);
                    }
                    // a float met within a line goes beside it when the line has room left for it
                    boolean beside = line != null && child.extent <= line.remainingWidth;
                    // A 100-wide float met while the open line has 120 left goes at that line's
                    // top and narrows it. With 80 left, it drops below the line's bottom.
                    int top = line == null || beside ? y : y + line.lineBottom;
                    float x = child.element.getFloatSide() == FloatSide.Right
                            ? width - child.extent - floatInset(top, FloatSide.Right) : floatInset(top, FloatSide.Left);
                    child.origin = new LayoutBox(x, top);
                    floats.add(child);
                    if (beside) {
                        // the line narrows by the float; a left one moves the line's start
                        line.totalWidth -= child.extent;
                        line.remainingWidth -= child.extent;
                        if (child.element.getFloatSide() != FloatSide.Right) {
                            line.sizing.getPosition().x += child.extent;
                        }
                    }
                    continue;
                }
                if (isInline(child)) {
                    if (child instanceof TextNode && child.element.getTextContent().isEmpty()) {
                        // white space collapsed away at a line start makes no line
                        continue;
                    }
                    // Inline content separates margins, so the next block collapses neither with
                    // the block before it nor with this box's top.
                    prev = null;
                    first = false;
                    if (!(child instanceof TextNode)) {
                        // An inline box gets its own size before it is fitted into a line.
                        RenderResult r = child.layout(pass);
                        if (r != null && r.requiredWidth > 0) {
                            needed = Math.max(needed, r.requiredWidth);
                        }
                    }
                    // start is the offset in a text child where the next line goes on.
                    int start = 0;
                    while (true) {
                        if (line == null) {
                            line = newLine(y, false);
                        }
                        // Each turn adds the rest of the child to the open line. DONE ends the
                        // loop. needNewRow closes the line, and the text goes on from continueFrom
                        // on a fresh line.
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
                        // An empty line that turns the piece down is swapped for a clipped line at
                        // the same y. Unless that line asks for a new row, the loop ends after it,
                        // so it cannot repeat forever.
                        if (line.getChildCount() == 0) {
                            lines.remove(line);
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
                        // A line that already holds something is closed, and the piece is tried
                        // again on a new line.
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
                // Clearance means clearFloats moved y below a float; then no margin collapses with
                // the child's.
                boolean clearance = cleared != y;
                y = cleared;
                // placed first, its top margin already joined: its lines go beside the floats of this box
                child.origin = new LayoutBox(0, y - (clearance ? 0 : prev != null ? overlap(prev.getMarginBottom(width), child.getMarginTop(width)) : first ? child.getMarginTop(width) : 0));
                RenderResult r = child.layout(pass);
                // A result that is neither DONE nor a width request is passed up at once and the
                // layout stops there; the finally block still pops the width.
                if (r != null && r != RenderResult.DONE) {
                    if (r.requiredWidth > 0) {
                        needed = Math.max(needed, r.requiredWidth);
                    } else {
                        return r;
                    }
                }
                int top = child.getMarginTop(width);
                // A previous bottom margin of 20 and a top margin of 30 share 20, so the child
                // moves up 20 and the gap between them is 30.
                int collapse = clearance ? 0 : prev != null ? overlap(prev.getMarginBottom(width), top) : first ? top : 0;
                if (first && !clearance) {
                    // the first child's top margin goes out of this box, joined with its own
                    setMarginTop(collapsed(getMarginTop(outer), top));
                }
                first = false;
                prev = child;
                // The final origin adds the auto-margin offset; y then moves down by the child's
                // outer height less the shared part.
                child.origin = new LayoutBox(autoMarginLeft(child), y - collapse);
                y += child.getHeight() - collapse;
            }
            if (line != null) {
                y = closeLine(line, y);
            }
            Length cssHeight = getCssHeight(), parentHeight = parentBox == null ? Length.AUTO : parentBox.getCssHeight();
            // a percentage height counts against a parent's fixed height
            boolean given = cssHeight.isFixed() || cssHeight.isRelative() || cssHeight.isRem() || cssHeight.isPercent() && parentHeight.isFixed();
            // With no given height and no border or padding below, the last child's bottom margin
            // leaves the box and collapses with its own.
            if (prev != null && adjoins && !given && getBorderBottom(outer) == 0 && getPaddingBottom(outer) == 0) {
                y -= prev.getMarginBottom(width);
                setMarginBottom(collapsed(getMarginBottom(outer), prev.getMarginBottom(width)));
            }
            for (BlockRender f : floats) {
                // Floats are contained: the content reaches at least the bottom of the lowest one.
                y = Math.max(y, f.getY() + f.getHeight());
            }
            // contentHeight keeps what the content used, before a given height, max-height or
            // min-height changes it.
            contentHeight = y;
            int inset = getSizingInset(outer, false);
            if (given) {
                // a given height holds the content box (the border box under box-sizing:border-box), whatever the content takes
                y = toPixels(cssHeight, cssHeight.isPercent() ? parentBox.toPixels(parentHeight, outer) : outer) - inset;
            }
            // max-height, then min-height bound the height
            Length max = getCssMaxHeight(), min = getCssMinHeight();
            y = max.isNull() || max.isAuto() ? y : Math.min(y, toPixels(max, outer) - inset);
            // min-height is applied last, so it wins when it is larger than max-height.
            y = min.isNull() || min.isAuto() ? y : Math.max(y, toPixels(min, outer) - inset);
            height = y + getMinHeight(outer);
        } finally {
            if (state != null) {
                state.popWidth();
            }
        }
        // The request goes up with this box's outer spacing added so the parent can widen; it is
        // not sent when the layout state is marked fixed.
        if (needed > width && (state == null || !state.fixed)) {
            return new RenderResult((float) needed + getMinWidth(outer));
        }
        if (fitWidth < 0 && (getDisplay() == CssDisplay.INLINE_BLOCK || isFloated() || element != null && element.isAbsolute() && stretch(outer) < 0) && (getCssWidth().isAuto() || getCssWidth().isNull())) {
            // shrink to the content (an inline block, a float, an absolute or fixed box not spanned by left and right): the widest line or block child, laid out again at that width
            float used = 0;
            for (AnnotationGroup line : lines) {
                used = Math.max(used, line.sizing.getPosition().getX() + line.width);
            }
            for (BlockRender child : children) {
                // a block child of auto width by its own content
                int w = child instanceof BlockLayoutBox && (child.getCssWidth().isAuto() || child.getCssWidth().isNull()) ? TableBox2.contentWidth(child) + child.getMinWidth(outer) : child.extent;
                used = isInline(child) || isOutOfFlow(child) ? used : Math.max(used, w);
            }
            // The +1 allowance stops a second pass when the content already fills the box. Width
            // 400 with the widest line at 250.3 lays out again at 252.
            if (used + 1 < width) {
                fitWidth = (int) Math.ceil(used) + 1;
                try {
                    return layout(pass);
                } finally {
                    // Reset so a later layout called by the parent measures the content afresh.
                    fitWidth = -1;
                }
            }
        }
        return RenderResult.DONE;
    }

    /** The used left margin of a block child with auto left or right margins (or a table with align=center) beyond its CSS one. */
    private float autoMarginLeft(BlockRender child) {
        ComputedStyle s = child.getStyle();
        boolean center = s != null && child instanceof TableBox2 && s.getAlign() == CssDisplay.CENTER;
        if (s == null || !center && !s.hasHorizontalMarginAuto()) {
            return 0;
        }
        Spacing css = child.getMarginCss();
        // A centered table takes half the free width, so 500 with a 300-wide table gives 100.
        // Other children go through computeMargins, less their CSS left margin.
        return center ? Math.max(0, width - child.extent) / 2 : child.computeMargins(css, width, child.extent - css.left - css.right).left - css.left;
    }

    /** How much two adjoining margins share: the larger positive (or the more negative) one is left. */
    private static int overlap(int a, int b) {
        // 20 and 30 share 20, -10 and -5 share -10, and 20 and -5 share nothing.
        return a > 0 && b > 0 ? Math.min(a, b) : a < 0 && b < 0 ? Math.max(a, b) : 0;
    }

    private static int collapsed(int a, int b) {
        // The combined margin: 20 and 30 give 30, and 20 and -5 give 15.
        return a + b - overlap(a, b);
    }

    /** Width the floats take on the given side at the height y. */
    private float floatInset(int y, FloatSide side) {
        float inset = 0;
        for (BlockRender f : floats) {
            // Only floats whose vertical range covers y count. A left float's inset is its right
            // edge; a right float's inset is the distance from its left edge to the content's
            // right side.
            if (f.getY() <= y && f.getY() + f.getHeight() > y && f.element.getFloatSide() == side) {
                inset = Math.max(inset, side == FloatSide.Right ? width - f.origin.getX() : f.origin.getX() + f.extent);
            }
        }
        if (parentBox instanceof BlockLayoutBox && !isFloated() && !isOutOfFlow(this) && !(this instanceof TextRender)) {
            // the floats of the enclosing block beside this one (not beside a float, a positioned box or a page header, footer
            // or watermark, which the drivers place), less this box's own margin, border and padding
            float w = containerWidth;
            // y is moved into the parent's coordinates by adding this box's y and top insets.
            inset = Math.max(inset, ((BlockLayoutBox) parentBox).floatInset(getY() + getMinTop(w) + y, side)
                    - (side == FloatSide.Left ? getMarginLeft(w) + getLeftInset(w) : getMarginRight(w) + getRightInset(w)));
        }
        return inset;
    }

    private int clearFloats(BlockRender child, int y) {
        String clear = child.getStyle() == null ? "none" : child.getStyle().getStringValue("clear", "none");
        // With no style, or with clear set to none, y stays as it is.
        if (clear == null || "none".equals(clear)) {
            return y;
        }
        for (BlockRender f : floats) {
            FloatSide side = f.element.getFloatSide();
            if ("both".equals(clear) || ("left".equals(clear) && side == FloatSide.Left) || ("right".equals(clear) && side == FloatSide.Right)) {
                // y moves below the lowest float on a cleared side, in this box's coordinates.
                y = Math.max(y, f.getY() + f.getHeight());
            }
        }
        return y;
    }

    private AnnotationGroup newLine(int y, boolean clipped) {
        // Floats are measured only at the line's top, so a float that starts lower within the line
        // does not narrow it.
        float left = floatInset(y, FloatSide.Left);
        float right = floatInset(y, FloatSide.Right);
        if (lines.isEmpty() && getStyle() != null) {
            // Only the box's first line is indented, and only when the box has a style.
            left += firstLineIndent();
        }
        // The width never drops below 1, even when floats fill the row.
        AnnotationGroup line = new AnnotationGroup(this, new Sizing(Math.max(1, width - left - right), new LayoutBox(left, y)), clipped, lines.size());
        lines.add(line);
        return line;
    }

    /** Where the first line starts: after the text indent. */
    protected int firstLineIndent() {
        return toPixels(getStyle().getLengthOrNull("text-indent"), width);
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
        // y advances by the taller of lineBottom and contentHeight.
        line.height = Math.max(line.lineBottom, line.contentHeight);
        return y + line.height;
    }

    @Override
    public int getMaxExtent() {
        // Lines can reach below the children's extent, so each line's bottom is included.
        int max = super.getMaxExtent();
        for (AnnotationGroup line : lines) {
            max = Math.max(max, line.getY() + line.getHeight());
        }
        return max;
    }

    @Override
    public RenderResult paintContent(com.melvatro.html.doc.render.rtf.GraphicsState g) throws IOException {
        // positioned boxes are painted in the order of their z-index, the later of equal ones on top;
        // at one z-index floats go over the in-flow blocks beside them, positioned boxes over both
        List<BlockRender> painted = new ArrayList<>(children);
        // List.sort is stable, so children with equal keys keep document order, and a later one
        // paints over an earlier one.
        painted.sort(java.util.Comparator.comparingInt(this::zIndex).thenComparingInt(c -> isOutOfFlow(c) ? 2 : c.isFloated() ? 1 : 0));
        for (BlockRender child : painted) {
            // text takes its parent's style, float included, but always goes in the lines
            if (isInline(child) && (!child.isFloated() || child instanceof TextNode)) {
                continue;
            }
            if (isOutOfFlow(child)) {
                // Positioned children are placed at paint time because placed needs the graphics
                // state's page and baseline.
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
            // Any result other than DONE stops painting here and is returned.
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

    private int zIndex(BlockRender child) {
        // Every in-flow child counts as 0, so only positioned children are reordered by z-index.
        return isOutOfFlow(child) ? child.getStyle().getIntOrDefault("z-index", 0) : 0;
    }

    /**
     * Where a positioned child goes, from this content box: at its left and top (or right and bottom) in the padding
     * box of the nearest positioned box (the document's top left and first page without one), or in the page when fixed.
     */
    private LayoutBox placed(BlockRender child, com.melvatro.html.doc.render.rtf.GraphicsState g) {
        ComputedStyle s = child.getStyle();
        int left = toPixels(s.getLengthOrNull("left"), width), top = toPixels(s.getLengthOrNull("top"), width);
        RenderBox cb = this;
        // Walks up to the nearest positioned box; if none is found, the root box serves and root
        // is true.
        while (cb.parentBox != null && !cb.isPositioned()) {
            cb = cb.parentBox;
        }
        boolean root = !cb.isPositioned();
        float w = cb.containerWidth;
        if (s.getLengthOrNull("left") == null && s.getLengthOrNull("right") != null) {
            // A 400-wide containing box with 10 padding on each side, right 20 and a 100-wide
            // child gives left 300.
            left = (int) cb.width + (root ? 0 : cb.getPaddingLeft(w) + cb.getPaddingRight(w)) - toPixels(s.getLengthOrNull("right"), width) - child.extent;
        }
        if (s.getLengthOrNull("top") == null && s.getLengthOrNull("bottom") != null) {
            // At the root, bottom is measured from the graphics state's available height.
            top = (root ? (int) g.availableHeight : cb.getHeight() - cb.getMinHeight(w) + cb.getPaddingTop(w) + cb.getPaddingBottom(w))
                    - toPixels(s.getLengthOrNull("bottom"), width) - child.getHeight();
        }
        if (child.element.getType() == com.melvatro.html.parser.HtmlParser.FIXED) {
            // A fixed child is placed against the current page top and the baseline's x, whatever
            // box contains it.
            return new LayoutBox(left - g.getBaselinePoint().getX(), g.getPageTop() + top - g.getCurrentY());
        }
        // the page's top left, on the page that shows the document's top (the body's slice starts at baseline)
        LayoutBox at = g.getBaselinePoint(), c = root || cb.contentAt == null ? new LayoutBox(0f, g.getPageTop() - g.baseline) : cb.contentAt;
        // The containing content origin less its padding gives the padding box's corner; taking
        // away the baseline point makes the result relative to where this box draws.
        return new LayoutBox(c.getX() - (root ? 0 : cb.getPaddingLeft(cb.containerWidth)) + left - at.getX(),
                c.getY() - (root ? 0 : cb.getPaddingTop(cb.containerWidth)) + top - at.getY());
    }

    /** Breaks go between lines as well as before block children: the earliest one is added. */
    @Override
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        List<LayoutState.BreakPoint> own = new ArrayList<>();
        RenderResult r = super.collectBreaks(own, level, pageHeight);
        // When the superclass found a break before a child, its last one is the first candidate.
        LayoutState.BreakPoint best = r != RenderResult.DONE && !own.isEmpty() ? own.get(own.size() - 1) : null;
        int contentTop = getTopSpacing() + getMinTop(width);
        for (AnnotationGroup line : lines) {
            int lineTop = contentTop + line.getY();
            // Only the first line that crosses the page bottom is tried; lines are in order, so
            // later ones start lower.
            if (lineTop + line.getHeight() > level + pageHeight) {
                // A line that does not start below level cannot move down, and a break later than
                // best is no gain.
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
        // The result carries how many breaks have been collected so far.
        return new RenderResult(breaks.size(), false);
    }
}

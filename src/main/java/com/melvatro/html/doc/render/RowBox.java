/*
 * Keeps one render node as a row inside an annotation group, grows the row's line metrics as nodes
 * are added, and passes drawing, layout, pagination and measuring on to that node. addBox places
 * the node at the current width, enlarges lineBottom and contentHeight, and stores it in child,
 * which most other methods then read. draw, fitsWidth, layoutLines and paginate each push the
 * position from sizing.beginMeasure() onto the graphics state first and pop it before returning,
 * so pushes and pops stay paired. The render context comes from the child when one is set,
 * otherwise from the parent box.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Sizing;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Each RenderNode passed to addBox replaces the one in child, while width, remainingWidth and the
 * line metrics keep adding up across calls.
 */
public class RowBox extends AnnotationGroup {
    
    /**
     * Set only by addBox. While it is null, the methods below fall back to fixed answers: true,
     * -1, 0 or the parent's context.
     */
    public RenderNode child;
    
    /**
     * clipped decides whether addBox caps the running width at totalWidth.
     */
    public RowBox(RenderBox ownerBox, Sizing owner, boolean clipped, int width) {
        super(ownerBox, owner, clipped, width);
    }
    
    @Override
    public RenderResult addBox(BlockRender box, LayoutState state) {
        if (box instanceof RenderNode) {
            RenderNode rn = (RenderNode) box;
            // The depth from baselineOf(state) is treated as the part of the node below its
            // baseline, so height minus depth is the part above it.
            float width = rn.getWidth();
            int newHeight = rn.getHeight();
            int newDepth = rn.baselineOf(state);
            // Space above the baseline already reserved. With lineBottom 20 and contentHeight 5,
            // that is 15.
            float curHeight = lineBottom - contentHeight;
            float newAboveBase = newHeight - newDepth;
            // The row only grows. contentHeight keeps the largest depth, and lineBottom becomes
            // that depth plus the larger part above the baseline. For example, contentHeight 5 and
            // lineBottom 20, then a node of height 24 and depth 3: the node has 21 above, so
            // contentHeight stays 5 and lineBottom becomes 26.
            if (newDepth > contentHeight || newHeight > lineBottom || newAboveBase > curHeight) {
                contentHeight = Math.max(contentHeight, newDepth);
                if (curHeight > newAboveBase) {
                    lineBottom = contentHeight + (int) curHeight;
                } else {
                    lineBottom = contentHeight + (int) newAboveBase;
                }
            }
            // The node is placed at the this.width before the this.width moves past it.
            rn.setX(this.width);
            // a floated box wider than the remaining space shrinks the available width
            if (((RenderBox) box).isFloated() && width > remainingWidth) {
                // The new width is the available width minus the overflow. With available 300,
                // node width 120 and remainingWidth 80, it becomes 300 - 40 = 260.
                this.sizing.setWidth(this.sizing.getAvailable() - (width - remainingWidth));
            }
            // A non-floated node wider than the space left makes remainingWidth negative; nothing
            // here clamps it.
            remainingWidth -= width;
            this.width += width;
            // Only clipped rows hold the this.width at totalWidth; unclipped rows may run past it.
            if (clipped && this.width > totalWidth) {
                this.width = totalWidth;
            }
            // The node is attached before it is recorded as child, and the result is DONE whatever
            // the fit.
            rn.attach(this);
            child = rn;
            return RenderResult.DONE;
        } else if (box instanceof TextNode) {
            // Text goes to addBoxAt at index 0. Any other box type is dropped and still reported
            // as DONE.
            return addBoxAt(box, 0, state);
        }
        return RenderResult.DONE;
    }
    
    @Override
    public void collectAnchors(Map<String, BlockRender>  anchors) {
        if (child != null) {
            // The child itself is registered first, then its descendants, so nothing is collected
            // without a child.
            collectAnchor(anchors, (BlockRender) child);
            ((BlockRender) child).collectAnchors(anchors);
        }
    }
    
    @Override
    public RenderResult draw() throws IOException {
        RenderResult result = RenderResult.DONE;
        // Because getRenderContext prefers the child's context, drawing uses the same state the
        // child paints into.
        GraphicsState ctx = (GraphicsState) getRenderContext();
        ctx.pushPosition(sizing.beginMeasure());
        ctx.pushWidth(this.width);
        if (child != null) {
            CssValue id = ((BlockRender) child).element.getComputedStyle().getCssValue("id");
            
            // An anchor is added only when the child's element has an id and the document context
            // treats ids as destinations.
            if (id != null && ((BlockRender) child).element.getContext().isIdsAsDestinations()) {
                float top = ctx.getBaselinePoint().getY();

                // Only baselines inside [0, available) count, and the anchor is stored relative to
                // the slice start. A baseline y of 500 with sliceStart 400 gives an anchor at 100.
                if ((top >= 0) && (top < ctx.getAvailable())) {
                    float pageOffset = ctx.sliceStart;
                    top -= pageOffset;
                    ctx.addAnchor(top, id.toString());
                }
            }
            
            // The child's paint result is returned; with no child, draw returns DONE.
            result = ((BlockRender) child).paint();
        }
        // Pops run in reverse order of the pushes above.
        ctx.popWidth();
        ctx.popPosition();
        return result;
    }
    
    @Override
    public boolean fitsWidth() throws IOException {
        GraphicsState ctx = (GraphicsState) getRenderContext();
        ctx.pushPosition(sizing.beginMeasure());
        boolean flag = true;
        if (child != null) {
            // With no child the row is reported as fitting.
            flag = ((BlockRender) child).fitsWidth();
        }
        ctx.popPosition();
        return flag;
    }

    @Override
    public int layoutLines(LayoutState.BreakPoint start) throws IOException {
        GraphicsState ctx = (GraphicsState) getRenderContext();
        ctx.pushPosition(sizing.beginMeasure());
        // This needs a non-null child. It holds the child's extent before layout, and lineBottom
        // later grows by the change. For example, an offset of 40 and height going from 10 to 25
        // adds 15.
        int leftMarginM = ((RenderBox) child).parentBox.getY() + ((RenderBox) child).getHeight();
        int lineCount;
        int addition;
        // A WrapperBox child is not laid out here. The offset is start.offset minus the left
        // space, for example 50 - 20 = 30; it is stored in sizing, and the line count comes from
        // the context's break count.
        if (child instanceof WrapperBox) {
            float offset = ctx.getLeftSpace();
            int absOffset = start.offset - (int) offset;
            sizing.setOffset(absOffset);
            lineCount = ctx.getBreakCount();
            // The position is cleared only when the offset is not zero.
            if (absOffset != 0) {
                ctx.clearPosition();
            }
            addition = ((RenderBox) child).parentBox.getY() + ((RenderBox) child).getHeight();
        } else {
            lineCount = ((RenderBox) child).layoutLines(start);
            addition = ((RenderBox) child).parentBox.getY() + ((RenderBox) child).getHeight();
        }
        ctx.popPosition();
        // Adding the change in child extent keeps lineBottom in step with the child's growth.
        lineBottom += addition - leftMarginM;
        return lineCount;
    }
    
    @Override
    public RenderResult paginate(List<LayoutState.BreakPoint> breaks, int top, int pageHeight) throws IOException {
        RenderResult result = RenderResult.DONE;
        GraphicsState ctx = (GraphicsState) getRenderContext();
        ctx.pushPosition(sizing.beginMeasure());
        // The left space is used as the row's top for the page-range test.
        float floatTop = ctx.getLeftSpace();
        // With top 0 and pageHeight 800, a row starting at 820 is skipped, and so is a row that
        // ends at or above 0.
        if (floatTop + getHeightPx() <= top || floatTop > top + pageHeight) {
            // the row lies outside the examined page range
        } else if (((RenderBox) child).pageBreakInside() && (floatTop + getHeightPx() > top + pageHeight)
                   && (getHeightPx() < ctx.getAvailable())) {
            RenderBox bb = isInsideBlock() ? getParentBox() : (RenderBox) child;
            // This branch runs when the child's pageBreakInside() is true, the row crosses the
            // page bottom and is shorter than the available height. A break at the row start is
            // added once, and the result then carries 1.
            LayoutState.BreakPoint sp = getBreakCursor(true, 0);
            if (!ctx.containsBreak(sp)) {
                breaks.add(sp);
                result = new RenderResult(1, ctx);
            }
        } else {
            // In every other case the child decides its own page breaks.
            result = ((BlockRender) child).paginate(breaks, top, pageHeight);
        }
        ctx.popPosition();
        return result;
    }
    
    @Override
    public LayoutState getRenderContext() {
        // The result is null when there is neither a child nor a parent box.
        return (child == null) ? ((getParentBox() == null) ? null : getParentBox().getRenderContext())
            : ((BlockRender) child).getRenderContext();
    }
    
    @Override
    public boolean isFitting(int height) {
        boolean flag = true;
        // Without a child the row fits any height.
        if (child != null)
            flag &= ((BlockRender) child).isFitting(height);
        return flag;
    }
    
    @Override
    public RenderBox getOwner() {
        // Returns null when no child is set.
        return (RenderBox) child;
    }
    
    @Override
    public boolean hasOnlyBlankText() {
        // A TextBox child is checked before the null test, so a text child never counts as blank.
        if (child instanceof TextBox) {
            return false;
        }
        if (child == null) {
            return true;
        }
        // A non-text child counts as blank only when its element's display is BLANK.
        if (((BlockRender) child).element.getDisplay() == CssDisplay.BLANK) {
            return true;
        }
        return false;
    }
    
    @Override
    public boolean precededByBlank(AnnotationGroup pred) {
        // A row never reports that it follows a blank.
        return false;
    }
    
    @Override
    public boolean isInline() {
        // True only for a BlockLayoutBox child whose absoluteOwner is set.
        return (child != null) && (child instanceof BlockLayoutBox) && (((BlockLayoutBox) child).absoluteOwner != null);
    }
    
    @Override
    public boolean isEmpty() {
        // Reads the inherited children list, not child.
        return (children.size() == 0);
    }
    
    @Override
    public StringBuilder dump(int idt, int level) {
        StringBuilder pad = indent(level);
        StringBuilder buf = new StringBuilder(pad);
        // Prints the available and finished sizes as ints, then the child's dump one level deeper.
        buf.append("<row> (").append((int) sizing.getAvailable()).append(", ").append((int) sizing.getFinished()).append(
                                                                                                                      ")\n");
        if (child != null) {
            buf.append(((BlockRender) child).dump(idt, level + 1));
        }
        return buf;
    }
    
    @Override
    public float measureSingleChild(float totalWidth) {
        if (child == null) {
            // -1 stands for no child.
            return -1;
        } else {
            return ((RenderBox) child).getBorderRight(totalWidth);
        }
    }
    
    @Override
    public boolean isBlankStart() {
        if (child == null) {
            return true;
        }
        RenderBox c = (RenderBox) child;
        // A start is blank when the child has no children of its own and is neither a ReplacedBox
        // nor a WrapperBox.
        boolean str = c.getChildCount() == 0 && !(c instanceof ReplacedBox) && !(c instanceof WrapperBox);
        return str;
    }
    
    @Override
    public void trimTrailingText() {
    }
    
    public boolean hasChild() {
        return child != null;
    }
    
    public boolean hasInlineChild() {
        return (child == null) ? false : (child instanceof WrapperBox);
    }
    
    @Override
    public float equalizeHeights() {
        if (child == null) {
            return 0;
        }
        // With a relative CSS width, the row width is divided by the length resolved against 1. A
        // width of 200 with a resolved value of 0.5 gives 400.
        Length len = ((BlockRender) child).getCssWidth();
        if (len.isRelative()) {
            return this.width / len.toFloat(1, element);
        }
        return this.width;
    }
    
}

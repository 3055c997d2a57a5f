/*
 * Puts a box under a new parent level that shifts it by a position of its own. The constructor
 * takes the target's parent, skipping one level when that parent is already a WrapperBox, and
 * makes itself the target's parent. render, renderLayers, renderPart and isBlank each push a new
 * position from the holder, delegate to the wrapped box and pop. The size queries pass straight
 * through to the wrapped box.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.PositionHolder;

import java.io.IOException;
import java.util.List;

class WrapperBox extends RenderBox {
    public RenderBox wrapped;
    /**
     * Each delegating call creates a new position from this holder; origin is also created from it
     * at construction.
     */
    public PositionHolder position;
    public AnnotationGroup ownerGroup;
    /**
     * The owner group's finished sizing plus its pixel height, or 0 without a group: 120 and 30
     * give 150.
     */
    public float offset;

    public WrapperBox(final BlockRender target, final AnnotationGroup parentBlock) {
        super(target.element);
        if (target.getParentBox() instanceof WrapperBox) {
            setParent(target.getParentBox().getParentBox());
        } else {
            setParent(target.getParentBox());
        }
        target.setParent(this);
        wrapped = (RenderBox) target;
        ownerGroup = parentBlock;
        position = new PositionHolder();
        origin = position.create();
        offset = parentBlock != null ? parentBlock.sizing.getFinished() + parentBlock.getHeightPx() : 0;
    }

    @Override
    public int getTopSpacing() {
        // Adds the origin Y to the top spacing of the owner group or parent; with neither, it uses
        // the origin Y alone, or the minimum top when origin is null.
        if ((this.ownerGroup != null) && !(this.ownerGroup instanceof AnnotationGroup)) {
            return (origin != null ? (int) origin.getY() : 0) + ownerGroup.getTopSpacing();
        }
        if (getParentBox() != null) {
            return (origin != null ? (int) origin.getY() : 0) + getParentBox().getTopSpacing();
        }
        if (origin == null) {
            return getMinTop(availableWidth);
        }
        return (int) origin.getY();
    }

    @Override
    public int renderPart(final LayoutState.BreakPoint breakPoint) throws IOException {
        final GraphicsState state = (GraphicsState) getRenderContext();
        // A null break point, or one at the very start of the wrapped box, renders nothing and
        // returns the current break count.
        if ((breakPoint == null) || ((breakPoint.element == wrapped) && (breakPoint.offset == 0))) {
            return state.getBreakCount();
        }
        state.pushPosition(position.create());
        final int res = wrapped.renderPart(breakPoint);
        state.popPosition();
        return res;
    }

    @Override
    public RenderResult renderLayers(final List<LayoutState.BreakPoint> points, final int fromPage, final int toPage) throws IOException {
        final GraphicsState state = (GraphicsState) getRenderContext();
        RenderResult res = RenderResult.DONE;
        // Returning before the push keeps pushes and pops balanced.
        if (wrapped == null) return RenderResult.DONE;
        state.pushPosition(position.create());
        res = wrapped.renderLayers(points, fromPage, toPage);
        state.popPosition();
        return res;
    }

    @Override
    public RenderResult render() throws IOException {
        final GraphicsState state = (GraphicsState) getRenderContext();
        RenderResult res = RenderResult.DONE;
        if (wrapped == null) return RenderResult.DONE;
        state.pushPosition(position.create());
        res = wrapped.render();
        state.popPosition();
        return res;
    }

    @Override
    public boolean isBlank() throws IOException {
        if (wrapped == null) return true;
        final GraphicsState state = (GraphicsState) getRenderContext();
        final boolean res;
        // Even this query pushes the position, so the wrapped box is checked at the same offset it
        // renders at.
        state.pushPosition(position.create());
        res = wrapped.isBlank();
        state.popPosition();
        return res;
    }

    @Override
    public RenderResult layout(final BlockRender.RenderPass pass) {
        return null;
    }

    /**
     * Returns the wrapped box's total width, widened by the size of any negative left or right
     * padding: 100 with left padding -5 gives 105.
     */
    public float getHeightFloat() {
        float w = 0;
        final float paddingLeft = wrapped.getPaddingLeft(wrapped.availableWidth);
        final float paddingRight = wrapped.getPaddingRight(wrapped.availableWidth);
        if (paddingLeft < 0) {
            w -= paddingLeft;
        }
        if (paddingRight < 0) {
            w -= paddingRight;
        }
        return wrapped.getTotalWidth() + w;
    }

    @Override
    public float getTotalWidth() {
        return wrapped.getTotalWidth();
    }

    @Override
    public int getMinContentWidth(final float parentWidth) throws ForcedTerminationException {
        return wrapped.getMinContentWidth(parentWidth);
    }

    @Override
    public int getHeight() {
        return wrapped.getHeight();
    }

    @Override
    public int getHeightPx() {
        return wrapped.getHeightPx();
    }

    @Override
    public BlockRender findNext(final BlockRender root) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getAvailableWidth() {
        return 0;
    }
}

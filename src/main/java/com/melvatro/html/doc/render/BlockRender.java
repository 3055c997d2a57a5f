package com.melvatro.html.doc.render;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Root of the render tree (engine A): one render per element. Holds the element, the parent box,
 * the line box it sits in, its position relative to the parent's content box and its size. The
 * box model (margin, border, padding) is read from the element's computed style. Painting runs
 * paint() -> render() -> draw(); pagination runs collectBreaks/renderPart.
 */
public abstract class BlockRender {

    /** The passes of layout: preferred (shrink) width, special boxes, the final pass, percent alignment. */
    public enum RenderPass { PreferredWidth, Special, Final, AlignPercentual }

    public ElementNode element;
    public RenderBox parentBox;
    /** The line box this render is placed in, null in block flow. */
    public AnnotationGroup group;
    /** Position relative to the parent's content box. */
    public LayoutBox origin = new LayoutBox(0f, 0f);
    public float width;
    public int height;
    public RenderPass renderPass = RenderPass.PreferredWidth;
    public AbsoluteBox absoluteOwner;
    public RenderBox next;

    protected BlockRender(ElementNode element) {
        this.element = element;
    }

    public ElementNode getElement() {
        return element;
    }

    public ComputedStyle getStyle() {
        return element == null ? null : element.getComputedStyle();
    }

    public RenderBox getParentBox() {
        return parentBox;
    }

    public void setParent(RenderBox parent) {
        this.parentBox = parent;
    }

    /** Places this render into a line box. */
    public void attach(AnnotationGroup lineBox) {
        this.group = lineBox;
        if (parentBox == null) {
            parentBox = lineBox;
        }
    }

    public LayoutState getRenderContext() {
        LayoutState state = element == null ? null : element.getRenderer();
        if (state == null && parentBox != null) {
            state = parentBox.getRenderContext();
        }
        return state;
    }

    public RenderPass getRenderPass() {
        return renderPass;
    }

    // ---------------------------------------------------------------- layout

    /** Lays the render out for the given pass; returns DONE or the width it needs. */
    public RenderResult layout(RenderPass pass) throws IOException {
        renderPass = pass;
        LayoutState state = getRenderContext();
        float available = state == null ? width : state.getCurrentWidth();
        width = computeWidth(available);
        height = getMinHeight(available);
        return RenderResult.DONE;
    }

    /** Layout of a pass for a render that keeps its own state (absolute and outlined boxes). */
    public RenderResult renderPass(RenderPass pass) throws IOException {
        return layout(pass);
    }

    public void resetLayout() {
        renderPass = RenderPass.PreferredWidth;
    }

    /** Final layout at a given width. */
    public RenderResult layoutWidth(int width) throws IOException {
        LayoutState state = getRenderContext();
        if (state != null) {
            state.setWidth(width);
        }
        return layout(RenderPass.Final);
    }

    /** The content width this render takes in a container of the given width. */
    public int computeWidth(float containerWidth) {
        Length l = element == null || getStyle() == null ? null : getStyle().getWidth();
        if (l != null && !l.isNull() && !l.isAuto()) {
            return l.toPixels(containerWidth, element);
        }
        return Math.max(0, (int) containerWidth - getMinWidth(containerWidth));
    }

    /** The narrowest width the content can take. */
    public int getMinContentWidth(float containerWidth) {
        return measureWidth(0, containerWidth);
    }

    /** The widest unbreakable part from the given offset. */
    public int measureWidth(int startOffset, float containerWidth) {
        return getOuterWidth(containerWidth);
    }

    public int getOuterWidth(float containerWidth) {
        return (int) width + getMinWidth(containerWidth);
    }

    public int getOuterWidth() {
        LayoutState state = getRenderContext();
        return getOuterWidth(state == null ? width : state.getCurrentWidth());
    }

    public int getPreferredWidth(float containerWidth) {
        return getOuterWidth(containerWidth);
    }

    public int measureHeight(float availableWidth) throws IOException {
        return getHeight();
    }

    /** Extra width the margins, borders and paddings add to the content. */
    public int getExtraWidth(float containerWidth) {
        return getMinWidth(containerWidth);
    }

    // ---------------------------------------------------------------- box model

    protected int toPixels(Length l, float reference) {
        return l == null || l.isNull() || l.isAuto() ? 0 : l.toPixels(reference, element);
    }

    private int side(String name, float reference) {
        ComputedStyle s = getStyle();
        return s == null ? 0 : toPixels(s.getLengthOrNull(name), reference);
    }

    private int border(String side, float reference) {
        ComputedStyle s = getStyle();
        if (s == null) {
            return 0;
        }
        String bs = s.getStringValue("border-" + side + "-style", "none");
        if (bs == null || "none".equals(bs) || "hidden".equals(bs)) {
            return 0;
        }
        return side("border-" + side + "-width", reference);
    }

    protected int getMarginLeft(float w) { return side("margin-left", w); }
    protected int getMarginRight(float w) { return side("margin-right", w); }
    protected int getMarginTop(float w) { return side("margin-top", w); }
    protected int getMarginBottom(float w) { return side("margin-bottom", w); }
    protected int getPaddingLeft(float w) { return side("padding-left", w); }
    protected int getPaddingRight(float w) { return side("padding-right", w); }
    protected int getPaddingTop(float w) { return side("padding-top", w); }
    protected int getPaddingBottom(float w) { return side("padding-bottom", w); }
    protected int getBorderLeft(float w) { return border("left", w); }
    protected int getBorderRight(float w) { return border("right", w); }
    protected int getBorderTop(float w) { return border("top", w); }
    protected int getBorderBottom(float w) { return border("bottom", w); }

    /** Margin, border and padding above the content. */
    protected int getMinTop(float w) {
        return getMarginTop(w) + getBorderTop(w) + getPaddingTop(w);
    }

    protected int getMinBottom(float w) {
        return getMarginBottom(w) + getBorderBottom(w) + getPaddingBottom(w);
    }

    /** Horizontal insets: margins, borders and paddings left and right. */
    protected int getMinWidth(float w) {
        return getMarginLeft(w) + getBorderLeft(w) + getPaddingLeft(w)
                + getMarginRight(w) + getBorderRight(w) + getPaddingRight(w);
    }

    protected int getMinHeight(float w) {
        return getMinTop(w) + getMinBottom(w);
    }

    protected int getMaxWidth(float availableWidth) {
        ComputedStyle s = getStyle();
        Length l = s == null ? null : s.getMaxWidth();
        return l == null || l.isNull() || l.isAuto() ? (int) availableWidth : l.toPixels(availableWidth, element);
    }

    // ---------------------------------------------------------------- geometry

    public float getX() {
        return origin.getX();
    }

    public void setX(float x) {
        origin = new LayoutBox(x, origin.getY());
    }

    public int getY() {
        return (int) origin.getY();
    }

    public int getLeft() {
        return (int) origin.getX();
    }

    public int getTop() {
        return (int) origin.getY();
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightPx() {
        return getHeight();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /** Absolute top of this render in the document. */
    public int getTopSpacing() {
        if (parentBox == null) {
            return getY();
        }
        LayoutState state = getRenderContext();
        float w = state == null ? parentBox.width : state.getCurrentWidth();
        return parentBox.getTopSpacing() + parentBox.getMinTop(w) - parentBox.getMarginTop(w) + getY();
    }

    public int getBottomSpacing() {
        return getTopSpacing() + getHeight();
    }

    public int getRightEdge() {
        return (int) (origin.getX() + getOuterWidth());
    }

    /** The lowest point any descendant reaches, relative to this render's top. */
    public int getMaxExtent() {
        return getHeight();
    }

    public int baselineOf(LayoutState state) {
        return getHeight();
    }

    public float getWeight() {
        return getOuterWidth();
    }

    public boolean isFloated() {
        return element != null && element.isFloating();
    }

    public boolean isRtl() {
        return element != null && element.isRtl();
    }

    public boolean isEmpty() throws IOException {
        return getHeight() == 0 && width == 0;
    }

    public boolean isEmptyBox() {
        return getHeight() == 0;
    }

    public boolean isBlank() {
        return false;
    }

    public boolean isTableBox() {
        return false;
    }

    public boolean isTableCell() {
        return false;
    }

    public boolean isBlockLevel() {
        return element != null && element.getDisplay() != null && element.getDisplay().isBlock();
    }

    /** Whether the content reaches beyond the box's own height. */
    public boolean overflows() {
        return getMaxExtent() > getHeight();
    }

    public boolean pageBreakInside() {
        ComputedStyle s = getStyle();
        return s == null || !"avoid".equals(s.getStringValue("page-break-inside", "auto"));
    }

    public boolean isBreakable() {
        return pageBreakInside();
    }

    public boolean fitsWidth() throws IOException {
        LayoutState state = getRenderContext();
        return state == null || getOuterWidth() <= state.getCurrentWidth();
    }

    public boolean isFitting(int height) {
        return getHeight() <= height;
    }

    public float getFontSize() {
        return element == null ? 0 : element.getFontSize();
    }

    // ---------------------------------------------------------------- paint

    /** Paints this render at the state's current position. */
    public RenderResult paint() throws IOException {
        return render();
    }

    public RenderResult render() throws IOException {
        return draw();
    }

    public RenderResult draw() throws IOException {
        LayoutState state = getRenderContext();
        if (state instanceof GraphicsState) {
            GraphicsState g = (GraphicsState) state;
            g.pushPosition(new LayoutBox(origin.getX(), origin.getY()));
            paintBackground(g);
            paintBorder(g);
            g.popPosition();
        }
        return RenderResult.DONE;
    }

    public void paintBackground(GraphicsState g) {
        ComputedStyle s = getStyle();
        if (s == null) {
            return;
        }
        com.melvatro.html.doc.Color2 bg = s.getColorOrNull("background-color", null);
        if (bg != null) {
            float w = g.getCurrentWidth();
            int left = getMarginLeft(w);
            int top = getMarginTop(w);
            g.setColor(bg);
            g.fillRect(left, top, getOuterWidth(w) - left - getMarginRight(w), getHeight() - top - getMarginBottom(w));
        }
    }

    public void paintBorder(GraphicsState g) {
        ComputedStyle s = getStyle();
        if (s == null) {
            return;
        }
        float w = g.getCurrentWidth();
        int x0 = getMarginLeft(w);
        int y0 = getMarginTop(w);
        int x1 = getOuterWidth(w) - getMarginRight(w);
        int y1 = getHeight() - getMarginBottom(w);
        int[] widths = {getBorderTop(w), getBorderRight(w), getBorderBottom(w), getBorderLeft(w)};
        String[] sides = {"top", "right", "bottom", "left"};
        for (int i = 0; i < 4; i++) {
            if (widths[i] <= 0) {
                continue;
            }
            com.melvatro.html.doc.Color2 c = s.getColorOrDefault("border-" + sides[i] + "-color", g.getColor());
            g.setColor(c);
            switch (i) {
                case 0: g.fillRect(x0, y0, x1 - x0, widths[0]); break;
                case 1: g.fillRect(x1 - widths[1], y0, widths[1], y1 - y0); break;
                case 2: g.fillRect(x0, y1 - widths[2], x1 - x0, widths[2]); break;
                default: g.fillRect(x0, y0, widths[3], y1 - y0); break;
            }
        }
    }

    // ---------------------------------------------------------------- pagination

    /** Adds the break points of this render below level to the list; a leaf offers none. */
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        return RenderResult.DONE;
    }

    public RenderResult paginate(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        return collectBreaks(breaks, level, pageHeight);
    }

    public void addBreak(LayoutState.BreakPoint bp) {
        LayoutState state = getRenderContext();
        if (state != null) {
            state.addBreak(bp);
        }
    }

    /** Paints the part of this render up to the break; returns the number of breaks known. */
    public int renderPart(LayoutState.BreakPoint bp) throws IOException {
        paint();
        LayoutState state = getRenderContext();
        return state == null ? 0 : state.getBreakCount();
    }

    public RenderResult renderLayers(List<LayoutState.BreakPoint> layers, int layer, int page) throws IOException {
        return paint();
    }

    public void collectAnchors(Map<String, BlockRender> anchors) {
        ComputedStyle s = getStyle();
        if (element == null || anchors == null || s == null) {
            return;
        }
        String id = s.getStringValue("id", null);
        if (id != null && !anchors.containsKey(id)) {
            anchors.put(id, this);
        }
    }

    // ---------------------------------------------------------------- dump

    public StringBuilder indent(int level) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        return sb;
    }

    public StringBuilder dump(int what, int level) {
        StringBuilder sb = indent(level);
        sb.append(getClass().getSimpleName()).append(' ').append(element == null ? "anonymous" : element.getTagName())
                .append(" x=").append(getX()).append(" y=").append(getY())
                .append(" w=").append(width).append(" h=").append(getHeight()).append('\n');
        return sb;
    }

    public StringBuilder dumpNode(int what, int level) {
        return dump(what, level);
    }
}

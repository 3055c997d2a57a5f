/*
 * Models one box of the render tree and derives its box geometry from the element's computed
 * style. Margins, borders and paddings are resolved against a reference width by side() and
 * border(), then summed into insets that layout, width measurement, pagination and painting all
 * reuse. layout() and layoutContent() fill the shared size fields (width, height, extent,
 * boxWidth, contentHeight). The painting methods later read those fields, so a render must be laid
 * out before paintBackground, paintBorder, paintOverlay or pushClip produce meaningful rectangles.
 * Every pass reaches its LayoutState through getRenderContext, which uses the element's own
 * renderer or inherits the nearest parent's, and only a GraphicsState actually paints.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.css.CssDimension;
import com.melvatro.css.CssFunction;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.RenderElement;
import com.melvatro.html.doc.render.rtf.GradientBounds;
import com.melvatro.html.doc.render.rtf.GradientFill;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Spacing;

import java.awt.BasicStroke;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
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

    /**
     * May be null for an anonymous render; getStyle then returns null and every style lookup below
     * falls back to 0, AUTO or a default string.
     */
    public ElementNode element;
    /**
     * Set by setParent or, failing that, by attach; getRenderContext, getTopSpacing and
     * hasParentTableCell walk upward through this chain.
     */
    public RenderBox parentBox;
    /** The line box this render is placed in, null in block flow. */
    public AnnotationGroup group;
    /** Position relative to the parent's content box. */
    public LayoutBox origin = new LayoutBox(0f, 0f);
    /**
     * Content width: layoutContent stores the content width here and computeWidth returns a
     * content width. paintOverlay, hasPadding, hasBorder and getTotalWidth also use it as the
     * reference for percentages.
     */
    public float width;
    /**
     * Outer height including both vertical margins, because layoutContent adds getMinHeight;
     * innerHeight and the paint rectangles subtract the margins again.
     */
    public int height;
    /** Line height of the render's text in pixels. */
    public int lineHeight;
    /** Outer width the last layout gave the render. */
    public int extent;
    /** Height of the content box from the last layout. */
    public float contentHeight;
    /** Distance from the top of the render to its baseline, once known. */
    public float baseline;
    /** Leading (line height minus font size) of the render's text. */
    public float leading;
    /** Width of the box's border box, once laid out. */
    public float boxWidth;
    /** Width and height the container offered at the last layout. */
    public float containerWidth;
    /**
     * Set from the state's available height in layoutContent, and 0 when there is no state.
     */
    public float containerHeight;
    /**
     * The pass last handed to layout; resetLayout puts it back to PreferredWidth.
     */
    public RenderPass renderPass = RenderPass.PreferredWidth;
    public AbsoluteBox absoluteOwner;
    public RenderBox next;
    /**
     * Kept only through noteHolder and getHolder; nothing else in this class reads it.
     */
    protected RenderOwner holder;
    /**
     * When non-null these replace the CSS top and bottom margins in getMarginTop and
     * getMarginBottom. Every sum built on them (getMinTop, getMinHeight, the paint rectangles)
     * follows the override, but getMarginCss does not.
     */
    protected Float marginTopSet, marginBottomSet;

    /**
     * The element may be null; see the element field.
     */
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
        // The line box always becomes the group, but it becomes the parent only when no parent was
        // set, so an explicit setParent call wins.
        this.group = lineBox;
        if (parentBox == null) {
            parentBox = lineBox;
        }
    }

    /**
     * The element's own renderer comes first; otherwise the lookup recurses up the parent boxes,
     * and it yields null when none has one. Callers then fall back to the render's own width as
     * the reference.
     */
    public LayoutState getRenderContext() {
        LayoutState state = element == null ? null : element.getRenderer();
        if (state == null && parentBox != null) {
            state = parentBox.getRenderContext();
        }
        return state;
    }

    // ---------------------------------------------------------------- layout

    /** Lays the render out for the given pass; returns DONE or the width it needs. */
    public RenderResult layout(RenderPass pass) throws IOException {
        // Records the pass, then sizes a leaf. Example: available 400, no CSS width, margins 10
        // and 10, paddings 5 and 5, no border. computeWidth gives 400 - 30 = 370, extent is 370 +
        // 30 = 400, and height holds only the vertical insets, since a leaf has no content height.
        renderPass = pass;
        LayoutState state = getRenderContext();
        // Without a state the render's current width is the available width, so a render outside
        // any context keeps its size.
        float available = state == null ? width : state.getCurrentWidth();
        containerWidth = available;
        width = computeWidth(available);
        extent = (int) width + getMinWidth(available);
        height = getMinHeight(available);
        return RenderResult.DONE;
    }

    /**
     * Gives the render a content box of the given size inside its margins, borders and paddings;
     * returns the outer width needed when it does not fit the state's width.
     */
    public RenderResult layoutContent(LayoutState state, float contentWidth, float contentHeight) {
        // Percentages resolve against the state's current width, not the content width, so margins
        // follow the container.
        float reference = state == null ? contentWidth : state.getCurrentWidth();
        this.width = contentWidth;
        this.containerWidth = reference;
        this.containerHeight = state == null ? 0 : state.getAvailable();
        // boxWidth is the border box: content plus borders and paddings, without the margins.
        this.boxWidth = contentWidth + getLeftInset(reference) + getRightInset(reference);
        // Leading stays 0 until a line height is known, which also makes getHalfLeading 0.
        this.leading = lineHeight > 0 ? lineHeight - getFontSize() : 0;
        this.contentHeight = contentHeight;
        // Content height is rounded up before the vertical insets, margins included, are added.
        this.height = (int) Math.ceil(contentHeight) + getMinHeight(reference);
        // Example: content 300.4, margins 10 and 10, borders 1 and 1, paddings 4 and 4. That gives
        // 301 + 10 + 5 + (10 + 1 + 4) = 331. With a state width of 320 the method returns 331 as
        // the width it needs, unless the state is fixed.
        this.extent = (int) Math.ceil(contentWidth) + getMarginLeft(reference) + getLeftInset(reference) + getRightSpace(reference);
        if (state != null && extent > state.getCurrentWidth() && !state.fixed) {
            return new RenderResult((float) extent);
        }
        return RenderResult.DONE;
    }

    /** Layout of a pass for a render that keeps its own state (absolute and outlined boxes). */
    public RenderResult renderPass(RenderPass pass) throws IOException {
        // The base class has no separate state, so this is plain layout.
        return layout(pass);
    }

    public void resetLayout() {
        renderPass = RenderPass.PreferredWidth;
    }

    /** Final layout at a given width. */
    public RenderResult layoutWidth(int width) throws IOException {
        // The width goes into the state before layout reads it back as the available width;
        // without a state layout uses the render's own width instead.
        LayoutState state = getRenderContext();
        if (state != null) {
            state.setWidth(width);
        }
        return layout(RenderPass.Final);
    }

    /** The content width this render takes in a container of the given width. */
    public int computeWidth(float containerWidth) throws ForcedTerminationException {
        // An explicit CSS width resolves against the container. Under border-box the inset is
        // subtracted, so the CSS value is treated as a border-box width. An auto width fills the
        // container minus all horizontal insets, never going below 0.
        Length l = element == null || getStyle() == null ? null : getStyle().getWidth();
        int inset = getSizingInset(containerWidth, true);
        int w = l != null && !l.isNull() && !l.isAuto() ? l.toPixels(containerWidth, element) - inset : Math.max(0, (int) containerWidth - getMinWidth(containerWidth));
        // max-width, then min-width bound the width
        Length max = getCssMaxWidth();
        // Clamping order matters: max-width lowers the width first and min-width raises it last,
        // so min-width wins a conflict. Example: container 500, border-box with paddings 10 and
        // 10, width 50%: 250 - 20 = 230. max-width 200 gives 180, and min-width 220 then gives
        // 200.
        w = max.isNull() || max.isAuto() ? w : Math.min(w, toPixels(max, containerWidth) - inset);
        return hasMinWidth() ? Math.max(w, toPixels(getCssMinWidth(), containerWidth) - inset) : w;
    }

    /** The paddings and borders (left and right, or top and bottom) that a CSS size holds under box-sizing:border-box, else 0. */
    protected int getSizingInset(float w, boolean horizontal) {
        ComputedStyle s = getStyle();
        // String.valueOf turns a null or non-string box-sizing into text that cannot match, so
        // such styles count as content-box and add no inset.
        if (s == null || !"border-box".equals(String.valueOf(s.getBoxSizing()))) {
            return 0;
        }
        return horizontal ? getLeftInset(w) + getRightInset(w) : getTopInset(w) + getBottomInset(w);
    }

    /** The narrowest width the content can take. */
    public int getMinContentWidth(float containerWidth) throws ForcedTerminationException {
        // measureWidth ignores the offset here, so the narrowest width is the laid-out outer
        // width.
        return measureWidth(0, containerWidth);
    }

    /** The widest unbreakable part from the given offset. */
    public int measureWidth(int startOffset, float containerWidth) {
        // Outer width: content plus left and right margin, border and padding; the same sum as
        // getOuterWidth(float), without a checked exception.
        return (int) width + computeX(containerWidth) + getRightSpace(containerWidth);
    }

    /**
     * Identical to measureWidth(0, containerWidth), but declared to throw
     * ForcedTerminationException because it goes through getMinWidth.
     */
    public int getOuterWidth(float containerWidth) throws ForcedTerminationException {
        return (int) width + getMinWidth(containerWidth);
    }

    /**
     * Uses the state's current width as the reference, or the render's own width when there is no
     * context.
     */
    public int getOuterWidth() {
        LayoutState state = getRenderContext();
        return measureWidth(0, state == null ? width : state.getCurrentWidth());
    }

    public int getPreferredWidth(float containerWidth) {
        return measureWidth(0, containerWidth);
    }

    /**
     * The available width is not used; a leaf reports its laid-out height.
     */
    public int measureHeight(float availableWidth) {
        return getHeight();
    }

    /** Extra width the margins, borders and paddings add to the content. */
    public int getExtraWidth(float containerWidth) {
        // Same sum as getMinWidth, without the checked exception.
        return computeX(containerWidth) + getRightSpace(containerWidth);
    }

    // ---------------------------------------------------------------- box model

    protected int toPixels(Length l, float reference) {
        // Null, null-valued and auto lengths all give 0, so auto margins count as 0 in every inset
        // sum; computeMargins handles auto separately.
        return l == null || l.isNull() || l.isAuto() ? 0 : l.toPixels(reference, element);
    }

    /**
     * A property the style lacks comes back null and so contributes 0 pixels.
     */
    private int side(String name, float reference) {
        ComputedStyle s = getStyle();
        return s == null ? 0 : toPixels(s.getLengthOrNull(name), reference);
    }

    /**
     * A border width counts only when its style is neither none nor hidden; a missing style
     * defaults to none. A width given without a style therefore adds nothing.
     */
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
    /**
     * An override is rounded to whole pixels, e.g. 7.5 becomes 8.
     */
    protected int getMarginTop(float w) { return marginTopSet != null ? Math.round(marginTopSet) : side("margin-top", w); }
    protected int getMarginBottom(float w) { return marginBottomSet != null ? Math.round(marginBottomSet) : side("margin-bottom", w); }

    /** Sets the used top margin, replacing the CSS value (a replaced box computes its own). */
    public void setMarginTop(float margin) {
        // Stored boxed so that null can mean the CSS value applies.
        marginTopSet = margin;
    }

    public void setMarginBottom(float margin) {
        marginBottomSet = margin;
    }

    /** The CSS margins (left, top, right, bottom) resolved against the container width. */
    public Spacing getMarginCss() {
        // Resolves against the containerWidth stored by the last layoutContent (0 before any). It
        // reads the CSS values directly, so set overrides are ignored and auto margins are 0.
        float w = containerWidth;
        return new Spacing(side("margin-left", w), side("margin-top", w), side("margin-right", w), side("margin-bottom", w));
    }

    /** Used margins: auto left and right margins share what the box of the given width leaves free. */
    public Spacing computeMargins(Spacing css, float containerWidth, float boxWidth) {
        // Free space is floored at 0, so a box wider than its container gets no negative share
        // when both sides are auto.
        ComputedStyle s = getStyle();
        boolean autoLeft = s != null && s.getMarginLeft().isAuto();
        boolean autoRight = s != null && s.getMarginRight().isAuto();
        float free = Math.max(0, containerWidth - boxWidth);
        // Both auto centres the box; a single auto side takes the free space minus the other
        // side's CSS value. Example: container 600, box 400, left auto, right 50: left becomes 150
        // and right stays 50.
        float left = autoLeft ? (autoRight ? free / 2 : free - css.right) : css.left;
        float right = autoRight ? (autoLeft ? free / 2 : free - css.left) : css.right;
        return new Spacing(left, css.top, right, css.bottom);
    }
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
        // Includes the margin, so this is the full space from the outer top edge to the content.
        return getMarginTop(w) + getBorderTop(w) + getPaddingTop(w);
    }

    protected int getMinBottom(float w) {
        return getMarginBottom(w) + getBorderBottom(w) + getPaddingBottom(w);
    }

    /** Margin, border and padding right of the content. */
    public int getRightSpace(float w) {
        return getMarginRight(w) + getBorderRight(w) + getPaddingRight(w);
    }

    /** Horizontal insets: margins, borders and paddings left and right. */
    protected int getMinWidth(float w) throws ForcedTerminationException {
        // Includes both margins; the same sum as getExtraWidth.
        return computeX(w) + getRightSpace(w);
    }

    /** x of the content box inside the render. */
    public int computeX(float w) {
        // Also the content's x offset from the render's outer left edge, which applyStyle and
        // getLayoutOffset rely on.
        return getMarginLeft(w) + getBorderLeft(w) + getPaddingLeft(w);
    }

    public float getExtent() {
        return extent;
    }

    protected int getMinHeight(float w) {
        return getMinTop(w) + getMinBottom(w);
    }

    /**
     * Without a max-width the available width itself is returned; unlike computeWidth, no
     * border-box inset is subtracted.
     */
    protected int getMaxWidth(float availableWidth) {
        ComputedStyle s = getStyle();
        Length l = s == null ? null : s.getMaxWidth();
        return l == null || l.isNull() || l.isAuto() ? (int) availableWidth : l.toPixels(availableWidth, element);
    }


    // ---------------------------------------------------------------- css sizes

    private static Length orAuto(Length l) {
        // Maps null to AUTO so the getCss getters never return null and callers such as
        // computeWidth can call isNull and isAuto directly.
        return l == null ? Length.AUTO : l;
    }

    public Length getCssWidth() {
        return getStyle() == null ? Length.AUTO : orAuto(getStyle().getWidth());
    }

    public Length getCssHeight() {
        return getStyle() == null ? Length.AUTO : orAuto(getStyle().getHeight());
    }

    public Length getCssMinWidth() {
        return getStyle() == null ? Length.AUTO : orAuto(getStyle().getMinWidth());
    }

    public Length getCssMaxWidth() {
        return getStyle() == null ? Length.AUTO : orAuto(getStyle().getMaxWidth());
    }

    public Length getCssMinHeight() {
        return getStyle() == null ? Length.AUTO : orAuto(getStyle().getMinHeight());
    }

    public Length getCssMaxHeight() {
        return getStyle() == null ? Length.AUTO : orAuto(getStyle().getMaxHeight());
    }

    public com.melvatro.css.CssDisplay getDisplay() {
        return element == null ? null : element.getDisplay();
    }

    public boolean hasPadding() {
        // Percent paddings resolve against the render's own width here.
        return getPadding(width) > 0 || getPaddingTop(width) > 0 || getPaddingBottom(width) > 0;
    }

    /** Left plus right padding. */
    public int getPadding(float w) {
        return getPaddingLeft(w) + getPaddingRight(w);
    }

    /** Left plus right border. */
    public int getBorderWidth(float w) {
        return getBorderLeft(w) + getBorderRight(w);
    }

    public boolean hasBorder() {
        // Percent borders resolve against the render's own width, and a border whose style is none
        // or hidden counts as absent.
        return getBorderWidth(width) > 0 || getBorderTop(width) > 0 || getBorderBottom(width) > 0;
    }

    /** Left plus right margin. */
    public int getMarginWidth(float w) {
        return getMarginLeft(w) + getMarginRight(w);
    }

    /** Border and padding left of the content (inside the margin). */
    public int getLeftInset(float w) {
        return getBorderLeft(w) + getPaddingLeft(w);
    }

    public int getRightInset(float w) {
        return getBorderRight(w) + getPaddingRight(w);
    }

    public int getTopInset(float w) {
        return getBorderTop(w) + getPaddingTop(w);
    }

    public int getBottomInset(float w) {
        return getBorderBottom(w) + getPaddingBottom(w);
    }

    /** Outer width as a float: content plus left and right margins. */
    public float getTotalWidth() {
        // Margins only, with no borders or paddings, resolved against the render's own width.
        return width + getMarginLeft(width) + getMarginRight(width);
    }

    public boolean isPositioned() {
        return element != null && (element.isRelative() || element.isAbsolute());
    }

    public boolean hasTopOffset() {
        ComputedStyle s = getStyle();
        // True only for a top value that is present, not null-valued and not auto.
        return s != null && s.getTop() != null && !s.getTop().isNull() && !s.getTop().isAuto();
    }

    public boolean isInlineElement() {
        com.melvatro.css.CssDisplay d = getDisplay();
        return d == com.melvatro.css.CssDisplay.INLINE || d == com.melvatro.css.CssDisplay.INLINE_BLOCK;
    }

    public boolean isRtlBox() {
        return isRtl();
    }

    public boolean hasParentTableCell() {
        // Starts at the parent, so a render does not count itself; any Cell ancestor at any depth
        // qualifies.
        for (RenderBox b = parentBox; b != null; b = b.parentBox) {
            if (b instanceof Cell) {
                return true;
            }
        }
        return false;
    }

    public int getTextDecoration() {
        return getStyle() == null ? 0 : getStyle().getTextDecoration();
    }

    public ComputedStyle getParentStyle() {
        // Falls back to the render's own style when there is no parent or the parent has no style.
        return parentBox != null && parentBox.getStyle() != null ? parentBox.getStyle() : getStyle();
    }

    /** Font style bits (bold, italic) of the render's font. */
    public int getFontStyle() {
        return getFontMetrics() == null ? 0 : getFontMetrics().style;
    }

    /** y of the first baseline inside the render. */
    public int getBaseOffset(float w) {
        // Example: margin, border and padding on top summing to 12, with a baseline offset of 14,
        // give 26.
        return getMinTop(w) + getBaselineOffset();
    }

    /** Whether the CSS gives the box an explicit width or height. */
    public boolean isConstrained() {
        Length w = getCssWidth(), h = getCssHeight();
        // Either dimension alone being explicit is enough.
        return (!w.isNull() && !w.isAuto()) || (!h.isNull() && !h.isAuto());
    }

    /** Whether the width shrinks to the content: floats, inline blocks and positioned boxes. */
    public boolean isShrinkWrapped() {
        return isFloated() || isInlineElement() || isPositioned();
    }

    /** Paints the render's CSS background and border around its content box, which starts at the current position. */
    public void applyStyle(GraphicsState g) {
        // paintBackground and paintBorder offset their shapes by the margins from the render's
        // outer top-left. Stepping back by the left and top insets from the content position makes
        // the painted border box surround the content. The background is painted before the border
        // so that the border lies on top.
        float w = g.getCurrentWidth();
        g.pushPosition(new LayoutBox(-computeX(w), -getMinTop(w)));
        paintBackground(g);
        paintBorder(g);
        g.popPosition();
    }

    /** The text as displayed: CSS text-transform applied. */
    public String prepareText(String text) {
        // Anonymous renders and null text pass through unchanged; otherwise the element is cast to
        // RenderElement to apply the transform.
        return element == null || text == null ? text : ((RenderElement) element).transformText(text);
    }

    public boolean hasMinWidth() {
        Length l = getCssMinWidth();
        return !l.isNull() && !l.isAuto();
    }

    /** Whether the render is hidden (visibility hidden or collapse) and paints nothing. */
    public boolean isHidden(GraphicsState g) {
        // The graphics state is not consulted; only the visibility property decides, and a render
        // without a style is visible.
        ComputedStyle s = getStyle();
        String v = s == null ? "visible" : s.getStringValue("visibility", "visible");
        return "hidden".equals(v) || "collapse".equals(v);
    }

    /** Opens the render's structure element on the graphics state; closeTag ends it. */
    public boolean openTag(GraphicsState g) {
        // An anonymous render opens nothing. The boolean tells the caller whether a closeTag call
        // is owed.
        if (element == null) {
            return false;
        }
        // The tag records the render's x and y, whether breaking inside is allowed, and a
        // direction of "rtl" only for right-to-left renders.
        g.startTag(LayoutState.StructTag.Span, false, element, null, getX(), getY(), pageBreakInside(), isRtl() ? "rtl" : null);
        return true;
    }

    public void closeTag(GraphicsState g) {
        g.closeTag();
    }

    public int getBaseline() {
        // The fractional part of the stored baseline is truncated.
        return (int) baseline;
    }

    /** Distance from the top of a line of this render's text to its baseline: half the leading plus the ascent. */
    public int getBaselineOffset() {
        // Without font metrics the font size stands in for the ascent. Example: line height 20 and
        // font size 16 give a leading of 4 and half leading 2; with an ascent of 12.8 the offset
        // is (int) 14.8 = 14.
        com.melvatro.fonts.FontMetrics fm = getFontMetrics();
        return (int) (getHalfLeading() + (fm == null ? getFontSize() : fm.getAscent(getFontSize())));
    }

    /** x where the render's content starts in the state's current line. */
    public float getLayoutOffset(GraphicsState g) {
        // The state's left space plus the left margin, border and padding resolved against the
        // state's current width.
        return g.getLeftSpace() + computeX(g.getCurrentWidth());
    }

    /** Whether painting produces output now (not a measuring pass). */
    public boolean isRendering(GraphicsState g) {
        return !g.measuring;
    }

    public float getLeading() {
        return leading;
    }

    public float getHalfLeading() {
        // Half of the leading goes above the text and half below, which getBaselineOffset uses for
        // the top half.
        return getLeading() / 2;
    }

    /** The owner box that places this render out of the flow, if any. */
    public RenderOwner getHolder() {
        return holder;
    }

    public void noteHolder(RenderOwner owner) {
        holder = owner;
    }

    /** The line box this render sits in, or null in block flow. */
    public AnnotationGroup getLineBox() {
        return group;
    }

    public boolean isOwnLine() {
        // A render in a line box never has its own line, even when its display is block-level.
        return group == null && isBlockLevel();
    }

    /** The element's id (or name), used as anchor and form field name. */
    public String getElementId(LayoutState state) {
        // The id is preferred and the name is the fallback; the state is not used.
        ComputedStyle s = getStyle();
        if (s == null) {
            return null;
        }
        String id = s.getStringValue("id", null);
        return id != null ? id : s.getStringValue("name", null);
    }

    /** Whether the render lies inside a link (an ancestor or itself carries an href). */
    public boolean isLinkable(LayoutState state) {
        // Checks the element itself first, then each ancestor; any computed href makes the render
        // linkable.
        for (ElementNode e = element; e != null; e = e.getParent()) {
            ComputedStyle s = e.getComputedStyle();
            if (s != null && s.getStringValue("href", null) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The title of the link the render lies in, shown as the link label when tooltips are on
     * (melvatro.generate.tooltips); null when there is none or they are off.
     */
    public String getLinkText(GraphicsState state) {
        // The nearest element carrying an href decides, and the tooltip setting comes from that
        // element's context.
        for (ElementNode e = element; e != null; e = e.getParent()) {
            ComputedStyle s = e.getComputedStyle();
            if (s != null && s.getStringValue("href", null) != null) {
                return e.getContext().isTooltips() ? s.getStringValue("title", null) : null;
            }
        }
        return null;
    }

    /** Whether the render's text ends in a space (a line ending there can drop it). */
    public boolean hasTrailingSpace() {
        // Takes toString as the render's text.
        String t = toString();
        return t != null && t.endsWith(" ");
    }

    /**
     * Moves the baseline for vertical-align (super, sub or a length) and returns the shift; a
     * position is pushed only when the shift is not zero.
     */
    public float pushStyle(GraphicsState g) {
        // A non-null vertical-align implies a non-null style, so the length branch below never
        // dereferences null.
        ComputedStyle s = getStyle();
        String va = s == null ? null : s.getStringValue("vertical-align", "baseline");
        float shift = 0;
        if ("super".equals(va)) {
            // Negative y moves up. Example: font size 15 raises super by 5 and lowers sub by 3.
            shift = -getFontSize() / 3;
        } else if ("sub".equals(va)) {
            shift = getFontSize() / 5;
        } else if (va != null && !"baseline".equals(va) && s.getLengthOrNull("vertical-align") != null) {
            // A length or percentage resolves against the line height, or the font size before a
            // line height is known, and is negated so that positive values raise the text.
            shift = -toPixels(s.getLengthOrNull("vertical-align"), lineHeight > 0 ? lineHeight : getFontSize());
        }
        // Nothing is pushed for a zero shift, so the caller must pop a position only when the
        // returned shift is not zero.
        if (shift != 0) {
            g.pushPosition(new LayoutBox(0, shift));
        }
        return shift;
    }

    /** Registers the render's id and name as anchors. */
    protected void collectAnchor(Map<String, BlockRender> anchors, BlockRender render) {
        // Does nothing without a map or without a style.
        ComputedStyle s = render.getStyle();
        if (anchors == null || s == null) {
            return;
        }
        for (String key : new String[]{"id", "name"}) {
            String v = s.getStringValue(key, null);
            // The first render registered under a key keeps it; id and name may both point to the
            // same render.
            if (v != null && !anchors.containsKey(v)) {
                anchors.put(v, render);
            }
        }
    }

    /** Paints the CSS outline around the border box, over the content. */
    public void paintOverlay(GraphicsState g) {
        ComputedStyle s = getStyle();
        if (s == null) {
            return;
        }
        String style = s.getStringValue("outline-style", "none");
        // Percent outline widths resolve against the render's own width; a zero or missing width
        // paints nothing.
        int ow = toPixels(s.getLengthOrNull("outline-width"), width);
        if (ow <= 0 || style == null || "none".equals(style)) {
            return;
        }
        // The current colour is restored at the end, and it also serves as the outline colour when
        // none is given.
        Color2 saved = g.getColor();
        g.setColor(s.getColorOrDefault("outline-color", saved));
        // The outline box sits ow outside the border box on every side. Example: margin 10, ow 2,
        // content 100, insets 5 and 5 give x0 = 8 and w = 114.
        int x0 = getMarginLeft(width) - ow, y0 = getMarginTop(width) - ow;
        int w = (int) width + getLeftInset(width) + getRightInset(width) + 2 * ow;
        int h = getHeight() - getMarginTop(width) - getMarginBottom(width) + 2 * ow;
        // Four bands: top, bottom, left, right; the side bands span the full height, so the
        // corners are painted twice.
        g.fillRect(x0, y0, w, ow);
        g.fillRect(x0, y0 + h - ow, w, ow);
        g.fillRect(x0, y0, ow, h);
        g.fillRect(x0 + w - ow, y0, ow, h);
        g.setColor(saved);
    }

    // ---------------------------------------------------------------- geometry

    public float getX() {
        return origin.getX();
    }

    public void setX(float x) {
        // Replaces origin with a new box instead of changing the existing one, and keeps y.
        origin = new LayoutBox(x, origin.getY());
    }

    public int getY() {
        // Coordinates are truncated to whole pixels by the int getters.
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

    public void setDimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        origin = new LayoutBox(x, y);
    }

    /** Height without the vertical margins. */
    public int innerHeight() {
        // The reference width is the state's current width, or the render's own width without a
        // context.
        LayoutState state = getRenderContext();
        float w = state == null ? width : state.getCurrentWidth();
        return getHeight() - getMarginTop(w) - getMarginBottom(w);
    }

    /** Absolute top of this render in the document. */
    public int getTopSpacing() {
        // A render without a parent is taken to be at the top level, so its y is already absolute.
        if (parentBox == null) {
            return getY();
        }
        LayoutState state = getRenderContext();
        float w = state == null ? parentBox.width : state.getCurrentWidth();
        // Because y is relative to the parent's content box, the parent's absolute top and its top
        // insets are added. Example: parent at 100 with margin 10, border 2 and padding 8, and own
        // y 30, gives 150.
        return parentBox.getTopSpacing() + parentBox.getMinTop(w) + getY();
    }

    public int getBottomSpacing() {
        return getTopSpacing() + getHeight();
    }

    public int getRightEdge() {
        // The outer right edge: x plus the outer width from the last layout.
        return (int) origin.getX() + extent;
    }

    /** The lowest point any descendant reaches, relative to this render's top. */
    public int getMaxExtent() {
        // A leaf reaches no lower than its own height, so overflows() is always false at this
        // level.
        return getHeight();
    }

    public int baselineOf(LayoutState state) {
        // A leaf reports its bottom edge as its baseline.
        return getHeight();
    }

    public float getWeight() {
        return width;
    }

    public boolean isFloated() {
        return element != null && element.isFloating();
    }

    public boolean isRtl() {
        return element != null && element.isRtl();
    }

    public boolean isEmpty() throws IOException {
        // isEmpty needs both height and width to be zero, while isEmptyBox looks only at the
        // height.
        return getHeight() == 0 && width == 0;
    }

    public boolean isEmptyBox() {
        return getHeight() == 0;
    }

    public boolean isBlank() throws IOException {
        return false;
    }

    public boolean isTableBox() {
        return false;
    }

    public boolean isTableCell() {
        return false;
    }

    public boolean isBlockLevel() {
        // Block, list-item, table and flex count as block-level; every other display, or a missing
        // element, does not.
        com.melvatro.css.CssDisplay d = element == null ? null : element.getDisplay();
        return d == com.melvatro.css.CssDisplay.BLOCK || d == com.melvatro.css.CssDisplay.LIST_ITEM || d == com.melvatro.css.CssDisplay.TABLE
                || d == com.melvatro.css.CssDisplay.FLEX;
    }

    /** Whether the content reaches beyond the box's own height. */
    public boolean overflows() {
        return getMaxExtent() > getHeight();
    }

    public boolean pageBreakInside() {
        ComputedStyle s = getStyle();
        // Breaking inside is allowed unless page-break-inside is avoid; a render without a style
        // may always break.
        return s == null || !"avoid".equals(s.getStringValue("page-break-inside", "auto"));
    }

    public boolean isBreakable() {
        return pageBreakInside();
    }

    public boolean fitsWidth() throws IOException {
        LayoutState state = getRenderContext();
        // Without a context the render fits by definition.
        return state == null || getOuterWidth() <= state.getCurrentWidth();
    }

    public boolean isFitting(int height) {
        return getHeight() <= height;
    }

    public com.melvatro.fonts.FontMetrics getFontMetrics() {
        return element == null ? null : element.getFontMetrics();
    }

    public float getFontSize() {
        return element == null ? 0 : element.getFontSize();
    }

    // ---------------------------------------------------------------- paint

    /** Paints this render at the state's current position. */
    public RenderResult paint() throws IOException {
        // The chain paint -> render -> draw lets a subclass intervene at any step; here all three
        // end in draw.
        return render();
    }

    public RenderResult render() throws IOException {
        return draw();
    }

    public RenderResult draw() throws IOException {
        LayoutState state = getRenderContext();
        // Only a graphics state paints; a layout-only state makes draw a no-op that still returns
        // DONE.
        if (state instanceof GraphicsState) {
            GraphicsState g = (GraphicsState) state;
            // Moves to the render's top-left so the margin offsets used by paintBackground and
            // paintBorder are relative to it; the pop restores the parent's position.
            g.pushPosition(new LayoutBox(origin.getX(), origin.getY()));
            paintBackground(g);
            paintBorder(g);
            g.popPosition();
        }
        return RenderResult.DONE;
    }

    /**
     * Fills the padding box with the background colour, then tiles the background image over it as
     * background-repeat says; returns whether something was painted.
     */
    public boolean paintBackground(GraphicsState g) {
        ComputedStyle s = getStyle();
        if (s == null) {
            return false;
        }
        Color2 bg = s.getColorOrDefault("background-color", null);
        // Margins resolve against the graphics state's current width, which may differ from the
        // reference used at layout.
        float w = g.getCurrentWidth();
        int left = getMarginLeft(w);
        int top = getMarginTop(w);
        // The border box: from the left and top margins, extent minus both horizontal margins
        // wide, height minus both vertical margins high.
        int bw = extent - left - getMarginRight(w), bh = getHeight() - top - getMarginBottom(w), r = cornerRadius(w);
        if (bg != null) {
            Color2 saved = g.getColor();
            g.setColor(bg);
            if (r > 0) {
                // RoundRectangle2D takes the arc diameter, hence 2 * r.
                g.fill(new RoundRectangle2D.Float(left, top, bw, bh, 2 * r, 2 * r));
            } else {
                g.fillRect(left, top, bw, bh);
            }
            g.setColor(saved);
        }
        // a url() value is held as its string; gradients are CSS functions
        Object src = s.getValue("background-image");
        // Only linear-gradient() is painted, and no gradient is drawn for RTF output.
        GradientFill gradient = src instanceof CssFunction && ((CssFunction) src).name.equals("linear-gradient") && !g.isRtf()
                ? linearGradient((CssFunction) src, g.getBaselinePoint(), left, top, bw, bh) : null;
        if (gradient != null) {
            // The gradient is clipped to the same rounded or square border box as the colour.
            g.fillGradient(gradient, r > 0 ? new RoundRectangle2D.Float(left, top, bw, bh, 2 * r, 2 * r) : new Rectangle2D.Float(left, top, bw, bh));
        }
        CachedImage img = null;
        try {
            // A url() value is looked up in the file cache; RTF output gets no image.
            img = src instanceof String && !g.isRtf() ? element.getContext().getFileCache().getImage((String) src) : null;
        } catch (ForcedTerminationException e) {
            // the conversion stops at the renderer's next termination test
        }
        // An image without positive dimensions is skipped, which also rules out floorMod and loop
        // steps of zero.
        if (img != null && img.getWidth() > 0 && img.getHeight() > 0) {
            String repeat = s.getStringValue("background-repeat", "repeat");
            boolean rx = repeat.equals("repeat") || repeat.equals("repeat-x"), ry = repeat.equals("repeat") || repeat.equals("repeat-y");
            // background-position places one tile; repeated tiles start before the box's edge in step with it
            int px = left + backgroundOffset(s.getValue("background-position-x"), bw - img.getWidth());
            int py = top + backgroundOffset(s.getValue("background-position-y"), bh - img.getHeight());
            // floorMod pulls the first tile back to the last one starting at or before the edge.
            // Example: left 0, px 30, tile 50: floorMod(-30, 50) = 20, so tiling starts at -20 and
            // a tile still falls at 30.
            px = rx ? left - Math.floorMod(left - px, img.getWidth()) : px;
            py = ry ? top - Math.floorMod(top - py, img.getHeight()) : py;
            // The clip cuts tiles that run past the border box and is popped once every tile is
            // drawn.
            g.pushClip();
            g.clipRect(left, top, bw, bh);
            // On an axis that does not repeat, the bound p + 1 makes the loop run exactly once.
            for (int y = py; y < (ry ? top + bh : py + 1); y += img.getHeight()) {
                for (int x = px; x < (rx ? left + bw : px + 1); x += img.getWidth()) {
                    g.drawImage(img, x, y, img.getWidth(), img.getHeight());
                }
            }
            g.popClip();
        }
        return bg != null || img != null || gradient != null;
    }

    /**
     * A linear-gradient() over the box at x, y, w x h (the current position at the page point at):
     * its first and last colour at the ends of the gradient line, in page coordinates; null
     * without a colour. The direction is "to" sides, an angle in deg, or down.
     */
    private static GradientFill linearGradient(CssFunction f, LayoutBox at, int x, int y, int w, int h) {
        GradientFill fill = new GradientFill();
        // The default direction is downward, (0, 1).
        double dx = 0, dy = 1;
        for (CssValue a : f.args) {
            String v = a.toString();
            Color2 c = Color2.getColor(v);
            if (c != null) {
                // The first colour becomes the start and the last colour seen becomes the end; any
                // stops in between are dropped.
                fill.startColor = fill.startColor == null ? c : fill.startColor;
                fill.endColor = c;
            } else if (v.equals("to")) {
                // "to" clears the direction so the side keywords after it set each axis. Example:
                // "to right" gives (1, 0) and "to bottom right" gives (1, 1).
                dx = 0;
                dy = 0;
            } else if (v.equals("left") || v.equals("right")) {
                dx = v.equals("left") ? -1 : 1;
            } else if (v.equals("top") || v.equals("bottom")) {
                dy = v.equals("top") ? -1 : 1;
            } else if (a instanceof CssDimension && "deg".equals(((CssDimension) a).getUnit()) && fill.startColor == null) {
                dx = Math.sin(Math.toRadians(((CssDimension) a).getValue()));
                dy = -Math.cos(Math.toRadians(((CssDimension) a).getValue()));
            }
        }
        if (fill.startColor == null) {
            return null;
        }
        // half the gradient line: the box's extent along the direction
        double l = (Math.abs(dx) * w + Math.abs(dy) * h) / (2 * (dx * dx + dy * dy));
        fill.startBounds = new GradientBounds();
        fill.endBounds = new GradientBounds();
        // Both ends are centred on the box and moved by the page point, so the fill is in page
        // coordinates.
        fill.startBounds.x = (float) (at.getX() + x + w / 2.0 - dx * l);
        fill.startBounds.y = (float) (at.getY() + y + h / 2.0 - dy * l);
        fill.endBounds.x = (float) (at.getX() + x + w / 2.0 + dx * l);
        fill.endBounds.y = (float) (at.getY() + y + h / 2.0 + dy * l);
        return fill;
    }

    /** A background image's offset on one axis: edge and centre keywords, or a length; percentages are of the space the image leaves free. */
    private int backgroundOffset(Object pos, int free) {
        // Keywords are matched through String.valueOf; left, top and any unknown value give 0.
        String k = String.valueOf(pos);
        if (k.equals("right") || k.equals("bottom")) {
            return free;
        }
        if (k.equals("center") || k.equals("middle")) {
            return free / 2;
        }
        // A length resolves against the free space, so 50% of 200 free pixels is 100; any other
        // kind of value gives 0.
        return pos instanceof Length ? ((Length) pos).toPixels(free, element) : 0;
    }

    /**
     * Paints the four borders as bands between the outer and inner edges: x and y hold the outer
     * start, inner start, inner end and outer end of the border box. The top band goes through
     * drawBorder, which boxes with a legend override to leave a gap.
     */
    public boolean paintBorder(GraphicsState g) {
        ComputedStyle s = getStyle();
        if (s == null) {
            return false;
        }
        float w = g.getCurrentWidth();
        // Index 0 is the outer left edge at the left margin, and index 3 is the outer right edge
        // at extent minus the right margin; the inner edges follow from the border widths.
        int[] x = {getMarginLeft(w), 0, 0, extent - getMarginRight(w)};
        int[] y = {getMarginTop(w), 0, 0, getHeight() - getMarginBottom(w)};
        x[1] = x[0] + getBorderLeft(w);
        x[2] = x[3] - getBorderRight(w);
        y[1] = y[0] + getBorderTop(w);
        y[2] = y[3] - getBorderBottom(w);
        // a border colour not given is the element's colour
        Color2 saved = g.getColor(), fg = s.getColorOrDefault("color", saved);
        int r = cornerRadius(w), lw = y[1] - y[0];
        // The rounded path is taken only when all four borders have the top border's width.
        if (r > 0 && lw > 0 && x[1] - x[0] == lw && x[3] - x[2] == lw && y[3] - y[2] == lw) {
            // rounded corners: the border of even width as one stroked rounded rectangle in the top side's colour and style
            int type = parseBorderStyle(s.getStringValue("border-top-style", "solid")), dash = type == 1 ? 3 * lw : lw;
            float savedWidth = g.getLineWidth();
            g.setColor(s.getColorOrDefault("border-top-color", fg));
            g.setStroke(type == 1 || type == 2 ? new BasicStroke(lw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{dash, dash}, 0f) : new BasicStroke(lw));
            // The stroke is centred half a width inside the outer edge so it covers the whole
            // band, and the arc shrinks by lw to match that inset line.
            g.draw(new RoundRectangle2D.Float(x[0] + lw / 2f, y[0] + lw / 2f, x[3] - x[0] - lw, y[3] - y[0] - lw, 2 * r - lw, 2 * r - lw));
            g.setDash(false, false);
            // The dash is turned off and the previous line width restored, so the next shape draws
            // solid.
            g.setStroke(new BasicStroke(savedWidth));
            g.setColor(saved);
            return true;
        }
        if (y[1] > y[0]) {
            drawBorder(x, y, g, s.getColorOrDefault("border-top-color", fg), w);
        }
        String[] sides = {"right", "bottom", "left"};
        // Each side is a trapezoid from its two outer corners to its two inner corners, so
        // neighbouring bands meet on the diagonal. Example: the right band runs (x3,y0), (x3,y3),
        // (x2,y2), (x2,y1).
        int[][] xs = {{x[3], x[3], x[2], x[2]}, {x[0], x[3], x[2], x[1]}, {x[0], x[0], x[1], x[1]}};
        int[][] ys = {{y[0], y[3], y[2], y[1]}, {y[3], y[3], y[2], y[2]}, {y[3], y[0], y[1], y[2]}};
        // A side is painted only when its border width is positive.
        boolean[] present = {x[3] > x[2], y[3] > y[2], x[1] > x[0]};
        for (int i = 0; i < 3; i++) {
            if (present[i]) {
                g.setColor(s.getColorOrDefault("border-" + sides[i] + "-color", fg));
                if (parseBorderStyle(s.getStringValue("border-" + sides[i] + "-style", "solid")) == 0) {
                    g.fillPolygon(xs[i], ys[i], 4);
                } else {
                    strokeBand(g, xs[i], ys[i], parseBorderStyle(s.getStringValue("border-" + sides[i] + "-style", "solid")));
                }
            }
        }
        g.setColor(saved);
        // True when any band was painted.
        return y[1] > y[0] || present[0] || present[1] || present[2];
    }

    /** The radius of the rounded corners (the top left one's), 0 for square corners. */
    private int cornerRadius(float w) {
        // Only the top-left radius is read, and it is applied to every corner.
        return getStyle() == null ? 0 : toPixels(getStyle().getLengthOrNull("border-top-left-radius"), w);
    }

    /** Draws the top border band. */
    protected void drawBorder(int[] x, int[] y, GraphicsState g, Color2 color, float w) {
        // A null colour keeps the current one.
        if (color != null) {
            g.setColor(color);
        }
        int[] xs = {x[0], x[3], x[2], x[1]};
        int[] ys = {y[0], y[0], y[1], y[1]};
        ComputedStyle s = getStyle();
        int type = parseBorderStyle(s == null ? null : s.getStringValue("border-top-style", "solid"));
        // A one-pixel top border is drawn as a single line across the outer width, whatever its
        // style.
        if (y[0] + 1 == y[1]) {
            g.drawLine(x[0], y[0], x[3], y[0]);
        } else if (type == 0) {
            g.fillPolygon(xs, ys, 4);
        } else {
            strokeBand(g, xs, ys, type);
        }
    }

    /** A dashed (1) or dotted (2) band as one stroked centre line, a double one (3) as its outer and inner third. */
    private void strokeBand(GraphicsState g, int[] xs, int[] ys, int type) {
        if (type == 3) {
            for (int k = 0; k < 2; k++) {
                // A double band splits its depth into thirds: k = 0 fills the outer third and k =
                // 1 the inner third, leaving the middle third empty. Example: a 9-pixel band fills
                // 0 to 3 and 6 to 9, with integer division rounding down.
                int[] bx = {xs[0] + (xs[3] - xs[0]) * 2 * k / 3, xs[1] + (xs[2] - xs[1]) * 2 * k / 3, xs[1] + (xs[2] - xs[1]) * (2 * k + 1) / 3, xs[0] + (xs[3] - xs[0]) * (2 * k + 1) / 3};
                int[] by = {ys[0] + (ys[3] - ys[0]) * 2 * k / 3, ys[1] + (ys[2] - ys[1]) * 2 * k / 3, ys[1] + (ys[2] - ys[1]) * (2 * k + 1) / 3, ys[0] + (ys[3] - ys[0]) * (2 * k + 1) / 3};
                g.fillPolygon(bx, by, 4);
            }
            return;
        }
        // The stroke width is the larger of the x and y distances between the first and last
        // points, each an outer and inner corner.
        float lw = Math.max(Math.abs(xs[3] - xs[0]), Math.abs(ys[3] - ys[0])), saved = g.getLineWidth();
        g.setStroke(new BasicStroke(lw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{type == 1 ? 3 * lw : lw, type == 1 ? 3 * lw : lw}, 0f));
        // The stroke runs along the band's centre line, from the midpoint of points 0 and 3 to the
        // midpoint of points 1 and 2.
        g.drawLine((xs[0] + xs[3]) / 2, (ys[0] + ys[3]) / 2, (xs[1] + xs[2]) / 2, (ys[1] + ys[2]) / 2);
        g.setDash(false, false);
        g.setStroke(new BasicStroke(saved));
    }

    /** 0 for a filled border (solid, groove, ridge, inset, outset and unknown styles), 1 dashed, 2 dotted, 3 double. */
    protected int parseBorderStyle(String style) {
        if (style == null) {
            return 0;
        }
        switch (style) {
            case "dashed": return 1;
            case "dotted": return 2;
            case "double": return 3;
            default: return 0;
        }
    }

    /** Clips to the border box when overflow is hidden; returns whether a clip was pushed. */
    public boolean pushClip(GraphicsState g) {
        ComputedStyle s = getStyle();
        // Only overflow hidden clips; every other value leaves drawing unclipped.
        if (s == null || !"hidden".equals(s.getStringValue("overflow", "visible"))) {
            return false;
        }
        float w = g.getCurrentWidth();
        int left = getMarginLeft(w), top = getMarginTop(w);
        g.pushClip();
        // The clip uses the same border box as paintBackground.
        g.clipRect(left, top, extent - left - getMarginRight(w), getHeight() - top - getMarginBottom(w));
        return true;
    }

    public void popClip(GraphicsState g) {
        // Call this only when pushClip returned true, so pushes and pops stay balanced.
        g.popClip();
    }

    // ---------------------------------------------------------------- pagination

    /** Adds the break points of this render below level to the list; a leaf offers none. */
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        return RenderResult.DONE;
    }

    public RenderResult paginate(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        // Pagination of a leaf is the same as collecting its breaks.
        return collectBreaks(breaks, level, pageHeight);
    }

    public void addBreak(LayoutState.BreakPoint bp) {
        LayoutState state = getRenderContext();
        // the drivers hand in breaks they have already listed: each is kept once
        if (state != null && !state.containsBreak(bp)) {
            state.addBreak(bp);
        }
    }

    /** Paints the part of this render up to the break; returns the number of breaks known. */
    public int renderPart(LayoutState.BreakPoint bp) throws IOException {
        // The break point is not used: the whole render is painted.
        paint();
        LayoutState state = getRenderContext();
        return state == null ? 0 : state.getBreakCount();
    }

    public RenderResult renderLayers(List<LayoutState.BreakPoint> layers, int layer, int page) throws IOException {
        // A leaf has no layers; the whole render is painted whatever layer and page are asked for.
        return paint();
    }

    public void collectAnchors(Map<String, BlockRender> anchors) {
        // The render registers only itself.
        collectAnchor(anchors, this);
    }

    // ---------------------------------------------------------------- dump

    public StringBuilder indent(int level) {
        StringBuilder sb = new StringBuilder();
        // Two spaces per level of depth.
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        return sb;
    }

    public StringBuilder dump(int what, int level) {
        StringBuilder sb = indent(level);
        // The flag is not used here; each render writes one line with its class name, tag or
        // "anonymous", and its position and size.
        sb.append(getClass().getSimpleName()).append(' ').append(element == null ? "anonymous" : element.getTagName())
                .append(" x=").append(getX()).append(" y=").append(getY())
                .append(" w=").append(width).append(" h=").append(getHeight()).append('\n');
        return sb;
    }

    public StringBuilder dumpNode(int what, int level) {
        // A leaf has no child nodes, so this is the plain dump.
        return dump(what, level);
    }
}

/*
 * Lays out a block-level box for an HTML element from its computed style: it resolves width and
 * height, checks page breaks, decides on anonymous wrapping and builds CSS transforms for drawing.
 * layoutWidth derives computedWidth from the available width or from the nearest ancestor that has
 * a resolved size, then turns height, max-height and min-height into outerOffset. layoutBlock
 * clamps the available width and height against width, max-width, min-width, height, max-height
 * and min-height, and returns a LayoutBreak carrying the needed width when the box is too wide and
 * the renderer's fitsPage is false. Several yes/no facts are memoised as bits of one flags byte,
 * and widths are cached behind sentinel values, so a box's style must be stable before these are
 * first read.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssConstants;
import com.melvatro.css.CssFunction;
import com.melvatro.css.CssValue;
import com.melvatro.css.CssValueList;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ComputedStyle.AlignValue;
import com.melvatro.html.doc.ComputedStyle.WrapValue;
import com.melvatro.html.doc.css.CssLengthParser;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.elements.StyledElement;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.render.to.RenderTags.RenderPart;
import com.melvatro.html.doc.util.Extents;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.parser.HtmlTag;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Block box whose child-access methods return empty results here, so a lone instance acts as a
 * leaf whose size comes only from its own style.
 */
public class PageBlockBox extends Inline {
    protected static final Color dimGray = new Color(105, 105, 105);
    protected static final Color paleGray = new Color(250, 250, 250);
    public AbsolutePosition container;
    /**
     * Bit 0x1 marks page-break-inside avoid, 0x2 the sibling mark, 0x4 and 0x8 the memoised
     * needsAnonymousWrapper result, and 0x10 and 0x20 the memoised hasBlockingAncestor result.
     */
    protected byte flags;
    protected int width;
    /**
     * -32768 means nothing is cached; while either field holds it, getMinMarginWidth and
     * getMaxMarginWidth resolve the style value instead.
     */
    protected int minContentWidth = -32768;
    protected int maxContentWidth = -32768;

    public PageBlockBox(HtmlElement e) {
        super(e);
        // The property value is compared by identity with the shared AVOID constant; a null
        // element leaves bit 0x1 clear.
        if (e != null && e.getStyle().getProperty("page-break-inside") == CssConstants.AVOID) {
            this.flags = (byte) (this.flags | 1);
        } else {
            // -2 is every bit except 0x1, so only the avoid flag is cleared.
            this.flags = (byte) (this.flags & -2);
        }
    }

    /**
     * Restores the sentinels so the margin-width getters read from style again; cachedMinWidth and
     * cachedMaxWidth are not touched here.
     */
    public void resetContentWidths() {
        this.minContentWidth = -32768;
        this.maxContentWidth = -32768;
    }

    public boolean isPageBreakInsideAvoided() {
        return (this.flags & 1) > 0;
    }

    /**
     * Walks up until it finds a box with a non-auto style length that is absolutely positioned,
     * shrink-to-fit, floating or a table. If no such box exists, the topmost box is returned, so
     * the result is never null.
     */
    public PageBlockBox findEnclosingBlock() {
        if (!getStyleLength().isAuto()
                && (isAbsolutelyPositioned() || isShrinkToFit() || isFloating() || isTable())) {
            return this;
        }
        return getParent() != null ? getParent().findEnclosingBlock() : this;
    }

    /**
     * Unlike findEnclosingBlock, this returns null when no box up the chain is a layout root.
     */
    public PageBlockBox findLayoutParent() {
        if (isLayoutRoot())
            return this;
        return getParent() != null ? getParent().findLayoutParent() : null;
    }

    /**
     * Space left on the page below this box. For example, a page height of 1000 and a top of 240
     * leave 760. pageBox must be set.
     */
    public int getFreeSpace() {
        return this.pageBox.pageHeight - getTop();
    }

    @Override
    public LayoutBreak renderToPage(Node.RenderStep step) throws IOException {
        layoutWidth(getRenderer());
        return LayoutBreak.DEFAULT;
    }

    @Override
    public LayoutBreak splitAcrossPage(List<RenderPart> parts, int guessBlock, int maxBox) throws IOException {
        LayoutBreak ret = LayoutBreak.DEFAULT;
        if (!isPageBreakInsideAvoided())
            return ret;
        PageRenderer pr = (PageRenderer) getRenderer();
        pr.resetLayout();
        // With no page box the probe point sits at y 0, which avoids reading pageBox.pageHeight in
        // getFreeSpace.
        pr.addPoint(new Point2(0.0f, (this.pageBox == null) ? 0.0f : getFreeSpace()));
        // The offset is read between the two resetLayout calls, so only the probe point added just
        // before it is in play.
        float offset = pr.getTopOffset();
        pr.resetLayout();
        if (offset + getTop() > guessBlock && offset <= guessBlock + maxBox && offset + getTop() > guessBlock + maxBox &&
                getTop() < pr.getAvailableWidth()) {
            RenderPart pb = createBreakPart(true, getLineOffset());
            // No break is recorded when the renderer reports the part as its first line box; in
            // that case ret stays DEFAULT.
            if (!pr.isFirstLineBox(pb)) {
                parts.add(pb);
                ret = new LayoutBreak(1, pr);
            }
        }
        // endLayout runs on every path after the probe, whether or not a break was added.
        pr.endLayout();
        return ret;
    }

    @Override
    public int computeLineCount(RenderPart part) throws IOException {
        // The part is ignored; the count is whatever content height the renderer reports.
        return getRenderer().getContentHeight();
    }

    public int getLineOffset() {
        return 0;
    }

    /**
     * Computed once: bit 0x10 records that the check ran and 0x20 holds the answer. The nearest
     * parent, with one ContentWrapper level skipped, decides it. A percent-width parent gives true
     * only if it cannot expand its width. A table, absolutely positioned or non-fixed parent gives
     * false. A fixed-width parent falls through to the last block and gives true. No parent gives
     * false.
     */
    protected boolean hasBlockingAncestor() {
        if ((this.flags & 0x10) == 0) {
            PageBlockBox parent = getParent();
            if (parent == null) {
                this.flags = (byte) (this.flags | 0x10);
            } else {
                if (parent instanceof ContentWrapper)
                    parent = parent.getParent();
                if (parent.getStyleLength().isPercent()) {
                    this.flags = (byte) (this.flags | 0x10);
                    if (!parent.canExpandWidth())
                        this.flags = (byte) (this.flags | 0x20);
                }
                if ((this.flags & 0x10) == 0 && (parent.isTable() || parent.isAbsolutelyPositioned() || !parent.getStyleLength().isFixed()))
                    this.flags = (byte) (this.flags | 0x10);
            }
            // Reached with 0x10 still clear only when no earlier rule matched, which is the
            // fixed-width, non-table, non-absolute parent case.
            if ((this.flags & 0x10) == 0) {
                this.flags = (byte) (this.flags | 0x10);
                this.flags = (byte) (this.flags | 0x20);
            }
        }
        return ((this.flags & 0x20) > 0);
    }

    /**
     * The root, absolutely positioned boxes and tables can always expand. A percent width defers
     * up the chain until a non-percent box answers. A fixed width blocks expansion only when the
     * box also needs an anonymous wrapper.
     */
    public boolean canExpandWidth() {
        PageBlockBox parent = getParent();
        if (parent == null || isAbsolutelyPositioned() || isTable())
            return true;
        Length len = getStyleLength();
        if (len.isPercent())
            return parent.canExpandWidth();
        if (len.isFixed() && needsAnonymousWrapper())
            return false;
        return true;
    }

    public int getPageOffset() {
        return 0;
    }

    /**
     * Memoised in bits 0x4 (computed) and 0x8 (result). A null element or a CENTER tag never needs
     * a wrapper. Otherwise the box needs one if it is a table, has a percent width, is
     * shrink-to-fit without being inline-level, is an inline block that is not a flex item, has
     * the ALWAYS_WRAPPED tag, or its parent needs a wrapper while hasBlockingAncestor holds.
     */
    protected boolean needsAnonymousWrapper() {
        if ((this.flags & 0x4) > 0)
            return ((this.flags & 0x8) > 0);
        if (this.element == null || this.element.getTag() == HtmlTag.CENTER) {
            this.flags = (byte) (this.flags | 0x4);
            return false;
        }
        PageBlockBox parent = getParent();
        boolean sized = isInlineBlock();
        boolean centered = isPercentWidth();
        boolean isroot = isShrinkToFit();
        // Bit 0x4 is set before the condition runs, so any call on this same box made while the
        // condition is being evaluated reads the still-clear 0x8 and gets false.
        this.flags = (byte) (this.flags | 0x4);
        if (isTable() || centered || (isroot && !isInlineLevel()) || (sized && !isFlexItem()) ||
                (parent != null && parent
                        .needsAnonymousWrapper() && hasBlockingAncestor()) ||
                this.element
                        .getTag() == HtmlTag.ALWAYS_WRAPPED) {
            this.flags = (byte) (this.flags | 0x8);
            return true;
        }
        return false;
    }

    public void onLayoutEnd() {
    }

    protected boolean isSiblingMarked() {
        return (this.flags & 0x2) > 0;
    }

    protected void setSiblingMarked(boolean v) {
        if (v) {
            this.flags = (byte) (this.flags | 0x2);
        } else {
            // 0xFFFFFFFD keeps every bit except 0x2.
            this.flags = (byte) (this.flags & 0xFFFFFFFD);
        }
    }

    /**
     * Returning null here means the PageBreak test in computeMinWidth never fires through this
     * base method.
     */
    protected PageBlockBox findChildBox(Inline boxToMatch) {
        return null;
    }

    protected PageBlockBox findNextBox(Inline boxToMatch) {
        return null;
    }

    /**
     * Returning false keeps the context-root zeroing in computeMinWidth from applying when the
     * context root uses this base method.
     */
    protected boolean acceptsNode(Node node) {
        return false;
    }

    protected boolean isBoxStacked(Node box) {
        return false;
    }

    @Override
    public int getOuterHeight(float target) throws ForcedTerminationException {
        return measureWidth(target);
    }

    @Override
    public int computeHeight(float target) throws ForcedTerminationException {
        return 0;
    }

    @Override
    public float getWidth() {
        return this.width;
    }

    @Override
    public int getTop() {
        return this.outerOffset + getHorizontalExtras();
    }

    public void shiftOuterOffset(int dx) {
        this.outerOffset += dx;
    }

    public void setOuterOffset(int off) {
        this.outerOffset = off - getHorizontalExtras();
    }

    /**
     * setPosition and setWidth are inverses through getVerticalExtras. With extras of 30,
     * setWidth(200) stores position 170, and setPosition(170) gives width 200.
     */
    public void setPosition(int off) {
        this.position = off;
        this.width = off + getVerticalExtras();
    }

    @Override
    public void setWidth(int off) {
        this.width = off;
        this.position = off - getVerticalExtras();
    }

    @Override
    protected int getMinMarginWidth() {
        // A value cached through setMaxWidthCache, which writes minContentWidth, takes priority
        // over the style's left value.
        if (this.minContentWidth > -32768)
            return this.minContentWidth;
        return Length
                .resolveLength(((StyledElement) this.element)
                                .getStyleInfo().left,
                        this.containingWidth, this.element);
    }

    @Override
    protected int getMaxMarginWidth() {
        // A value cached through setMinWidthCache, which writes maxContentWidth, takes priority
        // over the style's right value.
        if (this.maxContentWidth > -32768)
            return this.maxContentWidth;
        return Length
                .resolveLength(((StyledElement) this.element)
                                .getStyleInfo().right,
                        this.containingWidth, this.element);
    }

    @Override
    protected int getMinWidthValue() {
        return computeMinWidth(this.containingWidth);
    }

    int cachedMinWidth = Integer.MIN_VALUE;

    /**
     * Resolves the style's top value. A negative containingWidth marks a nested call from the
     * collapse loop below: it resolves against computedWidth and returns the raw value.
     * Inline-level, flex-item, percent-width and image boxes also return the raw value. Only the
     * full path reads and writes cachedMinWidth, so nested calls never cache.
     */
    protected int computeMinWidth(float containingWidth) {
        if (this.element == null)
            return 0;
        int min = Length
                .resolveLength(((StyledElement) this.element).getStyleInfo().top,
                        (containingWidth < 0.0F) ? this.computedWidth : containingWidth, this.element);
        if (containingWidth < 0.0F || this instanceof ImageBox || isInlineLevel() || isFlexItem() || isPercentWidth()) {
            return min;
        }
        if (this.cachedMinWidth > Integer.MIN_VALUE)
            return this.cachedMinWidth;
        // collapse with the margins of the following boxes while nothing separates them
        PageBlockBox child = this;
        // Each box's padding is checked before moving on, so the box that stops the walk still
        // counts. For example, this box with top 10 and zero paddings, followed by a sibling with
        // top 25 and left padding 4, gives 25, and the walk stops at that sibling.
        while (child.getPaddingLeft() == 0 && child.getPaddingLeftValue() == 0 && !child.isAbsolutelyPositioned()
                && (child = child.getNextSibling()) != null) {
            min = Math.max(min, child.computeMinWidth(-1.0F));
        }
        if (getParent() != null) {
            PageBlockBox sibling = getParent().findChildBox(this);
            // A following PageBreak with no minimum space cancels the collapsed value entirely.
            if (sibling instanceof PageBreak && !((PageBreak) sibling).hasMinSpace()) {
                min = 0;
            }
        }
        // The value is also dropped when a non-flex context root accepts this box and is either a
        // table or has zero left paddings.
        if (this.contextRoot != null && !this.contextRoot.isFlexItem() && this.contextRoot.acceptsNode(this) &&
                (this.contextRoot.isTable() || (this.contextRoot.getPaddingLeft() == 0 && this.contextRoot.getPaddingLeftValue() == 0))) {
            min = 0;
        }
        this.cachedMinWidth = min;
        return min;
    }

    @Override
    protected int getMaxWidthValue() {
        return computeMaxWidth(this.containingWidth);
    }

    int cachedMaxWidth = Integer.MIN_VALUE;

    /**
     * Mirrors computeMinWidth using the style's bottom value and walking last child boxes instead
     * of next siblings. A negative argument here falls back to the containingWidth field rather
     * than computedWidth.
     */
    protected int computeMaxWidth(float containingWidth) {
        if (this.element == null)
            return 0;
        int max = Length
                .resolveLength(((StyledElement) this.element).getStyleInfo().bottom,
                        (containingWidth < 0.0F) ? this.containingWidth : containingWidth, this.element);
        if (containingWidth < 0.0F || isInlineLevel() || isFlexItem()) {
            return max;
        }
        if (this.cachedMaxWidth > Integer.MIN_VALUE)
            return this.cachedMaxWidth;
        // collapse with the margins of the last child boxes while nothing separates them
        PageBlockBox child = this;
        // The walk goes down while the current box has no left border and no padding from
        // getPaddingRightValue. The box that stops it still contributes its value.
        while (child.getBorderLeft() == 0 && child.getPaddingRightValue() == 0
                && (child = child.getLastChildBox()) != null) {
            max = Math.max(max, child.computeMaxWidth(-1.0F));
        }
        if (getParent() != null) {
            PageBlockBox sibling = getParent().findNextBox(this);
            if (sibling instanceof PageBreak && !((PageBreak) sibling).hasMinSpace()) {
                max = 0;
            }
        }

        if (this.contextRoot != null && !this.contextRoot.isFlexItem() && this.contextRoot.isBoxStacked(this) &&
                (this.contextRoot.isTable() || (this.contextRoot.getBorderLeft() == 0 && this.contextRoot.getPaddingRightValue() == 0))) {
            max = 0;
        }
        this.cachedMaxWidth = max;
        return max;
    }

    @Override
    protected int getTotalMinWidthExtra() {
        return Length
                .resolveLength(((StyledElement) this.element)
                                .getPaddingInfo().left,
                        this.containingWidth, this.element);
    }

    @Override
    protected int getTotalMaxWidthExtra() {
        return Length
                .resolveLength(((StyledElement) this.element)
                                .getPaddingInfo().right,
                        this.containingWidth, this.element);
    }

    @Override
    protected int getPaddingLeftValue() {
        if (this.element == null)
            return 0;
        return Length
                .resolveLength(((StyledElement) this.element).getPaddingInfo().top,
                        this.containingWidth, this.element);
    }

    @Override
    protected int getPaddingRightValue() {
        if (this.element == null)
            return 0;
        return Length
                .resolveLength(((StyledElement) this.element).getPaddingInfo().bottom,
                        this.containingWidth, this.element);
    }

    protected int getBorderSpacingHorizontal() {
        // The declared border-spacing value is turned into a Length using the element's font size
        // before being resolved; the element must be non-null.
        return Length
                .resolveLength(getBoxMargins().toLength(this.element.getStyle().getDeclaredValue("border-spacing-horizontal"), this.element.getFontSize()), this.containingWidth, this.element);
    }

    protected int getBorderSpacingVertical() {
        return Length
                .resolveLength(getBoxMargins().toLength(this.element.getStyle().getDeclaredValue("border-spacing-vertical"), this.element.getFontSize()), this.containingWidth, this.element);
    }

    @Override
    public int getVerticalExtras() {
        return getPaddingTop() + getPaddingBottom() + getTotalMinWidthExtra() + getTotalMaxWidthExtra() + getMinMarginWidth() + getMaxMarginWidth();
    }

    @Override
    protected int getHorizontalExtras() {
        return getPaddingLeft() + getBorderLeft() + getPaddingLeftValue() + getPaddingRightValue() + getMinWidthValue() + getMaxWidthValue();
    }

    @Override
    protected int getVerticalPaddingBorder() {
        return getPaddingTop() + getPaddingBottom() + getTotalMinWidthExtra() + getTotalMaxWidthExtra();
    }

    protected int getHorizontalPaddingBorder() {
        // Same as getHorizontalExtras without the min and max width values; getHorizontalSpace
        // returns the same sum.
        return getPaddingLeft() + getBorderLeft() + getPaddingLeftValue() + getPaddingRightValue();
    }

    protected int getTotalContentWidth() {
        return getMinMarginWidth() + getMaxMarginWidth();
    }

    @Override
    protected int getMinBlockExtent() {
        int minWidth = getMinMarginWidth();
        return minWidth + getPaddingTop() + getTotalMinWidthExtra() - ((minWidth >= 0) ? 0 : 1);
    }

    @Override
    public int getMinInlineExtent() {
        int minWidth = getMinWidthValue();
        return minWidth + getPaddingLeft() + getPaddingLeftValue() - ((minWidth >= 0) ? 0 : 1);
    }

    protected int getHorizontalSpace() {
        return getPaddingLeft() + getBorderLeft() + getPaddingLeftValue() + getPaddingRightValue();
    }

    protected int getVerticalSpace() {
        // When centred vertically, only half of the top plus bottom padding counts. Integer
        // division makes 7 + 6 count as 6 before the extras are added.
        if (isCenteredVertically())
            return (getPaddingTop() + getPaddingBottom()) / 2 + getTotalMinWidthExtra() + getTotalMaxWidthExtra();
        return getPaddingTop() + getPaddingBottom() + getTotalMinWidthExtra() + getTotalMaxWidthExtra();
    }

    public Node getChild(int index) {
        return null;
    }

    @Override
    public Node addChild(Node child) {
        return null;
    }

    @Override
    public int getChildrenCount() {
        return 0;
    }

    public void reorderLastChild(Node ref) {
    }

    public PageBlockBox findContainingBlock(Node ref) {
        return null;
    }

    public Positioned addPositioned(AbsolutePosition p) {
        // Hands the request to the parent, so the box must have one.
        return getParent().addPositioned(p);
    }

    /**
     * Inline-level boxes use align-self or align-items end and flex-end. Other boxes use
     * vertical-align bottom, which is the path taken here since isInlineLevel returns false.
     */
    protected boolean isEndAligned() {
        if (isInlineLevel())
            return (this.element.getStyle().getAlignSelf() == AlignValue.ItemPositionEnd ||
                    this.element.getStyle().getAlignSelf() == AlignValue.ItemPositionFlexEnd ||
                    this.element.getStyle().getAlignItems() == AlignValue.ItemPositionEnd ||
                    this.element.getStyle().getAlignItems() == AlignValue.ItemPositionFlexEnd);
        return (this.element.getStyle().getPropertyValue("vertical-align") == CssConstants.BOTTOM);
    }

    protected boolean isCenterAligned() {
        // Inline-level boxes check align-self or align-items center; other boxes accept
        // vertical-align middle or center.
        if (isInlineLevel())
            return (this.element.getStyle().getAlignSelf() == AlignValue.ItemPositionCenter ||
                    this.element.getStyle().getAlignItems() == AlignValue.ItemPositionCenter);
        return (this.element.getStyle().getPropertyValue("vertical-align") == CssConstants.MIDDLE ||
                this.element.getStyle().getPropertyValue("vertical-align") == CssConstants.CENTER);
    }

    protected void setMinWidthCache(int width) {
        // Writes maxContentWidth. A cached value up to 8191 keeps the larger of old and new, for
        // example 120 and 90 give 120. The sentinel or a value above 8191, such as 9000, is
        // replaced by the new width.
        this.maxContentWidth = (this.maxContentWidth != -32768 && this.maxContentWidth <= 8191)
                ? Math.max(this.maxContentWidth, width) : width;
    }

    protected void setMaxWidthCache(int width) {
        // Writes minContentWidth under the same keep-the-larger rule, with 8191 as the limit.
        this.minContentWidth = (this.minContentWidth != -32768 && this.minContentWidth <= 8191)
                ? Math.max(this.minContentWidth, width) : width;
    }

    protected int computeWidth() throws ForcedTerminationException {
        return getOuterHeight(this.containingWidth);
    }

    /**
     * layoutWidth calls methods on all three of these results without null checks, so the style
     * must return a Length for each.
     */
    public Length getHeightStyle() {
        return this.element.getStyle().getLength("height");
    }

    public Length getMinHeightStyle() {
        return this.element.getStyle().getLength("min-height");
    }

    public Length getMaxHeightStyle() {
        return this.element.getStyle().getLength("max-height");
    }

    /**
     * Resolves computedWidth first, then height from the height, max-height and min-height styles.
     * A positive height is written into outerOffset, and ancestor Elements are told when the
     * height depends on content.
     */
    protected void layoutWidth(RenderTags rv) {
        float boxWidth = this.computedWidth;
        if (isAbsolutelyPositioned() || this instanceof FloatBox) {
            // For example, an available width of 600 and extras of 20 give a computedWidth of 580;
            // an absolutely positioned box then takes off the extras again, giving an outerOffset
            // of 560.
            this.computedWidth = (int) rv.getAvailableWidth() - getHorizontalExtras();
            if (isAbsolutelyPositioned())
                this.outerOffset = this.computedWidth - getHorizontalExtras();
        } else if (this instanceof LayoutNode &&
                (this.element.getTag() == HtmlTag.HTML || this.element.getTag() == HtmlTag.BODY)) {
            // HTML and BODY layout nodes take the full available width, and their outerOffset
            // excludes the horizontal extras.
            this.computedWidth = (int) rv.getAvailableWidth();
            this.outerOffset = this.computedWidth - getHorizontalExtras();
        } else if (this instanceof Element) {
            // An Element that already has a positive outerOffset returns before any height is
            // resolved.
            if (this.outerOffset > 0)
                return;
            this.computedWidth = ((Element) this).getOwnerBox().getOffsetY();
        } else {
            PageBlockBox parentBox = getParent();
            // Each pass either sets computedWidth and breaks, or moves one ancestor up. If the
            // chain ends first, computedWidth keeps its earlier value.
            while (parentBox != null && parentBox.element != null) {
                // This check is about this box, not the ancestor, so it decides on the first pass.
                if (this instanceof LayoutNode) {
                    this.computedWidth = (int) rv.getAvailableWidth();
                    break;
                }
                if (parentBox.isAbsolutelyPositioned() || this instanceof FloatBox) {
                    this.computedWidth = (int) rv.getAvailableWidth() - parentBox.getHorizontalExtras();
                    break;
                }
                // Ancestors whose element has no container are skipped.
                if (parentBox.element.getContainer() == null) {
                    parentBox = parentBox.getParent();
                    continue;
                }
                if (isFlexItem()) {
                    // A flex item, or a box under an Element, gets width 0 when that ancestor's
                    // outerOffset is not yet positive.
                    if (parentBox.outerOffset <= 0) {
                        this.computedWidth = 0;
                        break;
                    }
                } else if (parentBox instanceof Element) {
                    if (parentBox.outerOffset <= 0) {
                        this.computedWidth = 0;
                        break;
                    }
                } else {
                    if (parentBox instanceof LayoutNode) {
                        // A LayoutNode ancestor gives its inner outerOffset when that is positive,
                        // otherwise its own computedWidth.
                        this.computedWidth = (parentBox.outerOffset > 0) ? (parentBox.outerOffset - parentBox.getHorizontalExtras()) : parentBox.computedWidth;
                        break;
                    }
                    Length st = parentBox.getHeightStyle();
                    // Ancestors with no height or an auto height are skipped.
                    if (st == null || st.isAuto()) {
                        parentBox = parentBox.getParent();
                        continue;
                    }
                }
                Length st = parentBox.getHeightStyle();
                Length st2 = getHeightStyle();
                // A layout root with a percent height under a percent-height ancestor gets 0.
                if (isLayoutRoot() && st != null && st.isPercent() && st2 != null && st2.isPercent()) {
                    this.computedWidth = 0;
                    break;
                }
                // For example, an ancestor outerOffset of 400 and padding plus border of 24 give
                // 376.
                this.computedWidth = parentBox.outerOffset - parentBox.getHorizontalPaddingBorder();
                break;
            }
        }
        boxWidth = this.computedWidth;
        Length st2 = getHeightStyle(), st3;
        boolean hasHeightLimit = false;
        int height = 0;
        // Height starts at 0 unless it is specified and usable; percentages resolve against the
        // computedWidth just found.
        if (st2.isSpecified() && st2.isUsable())
            height = Length
                    .resolveLength(st2, boxWidth, this.element);
        if (st2.dependsOnContent())
            hasHeightLimit = true;
        st3 = getMaxHeightStyle();
        if (st3.isSpecified() && !st3.isNone()) {
            int i = Length
                    .resolveLength(st3, boxWidth, this.element);
            // max-height lowers the height, for example 300 capped at 200 gives 200.
            height = Math.min(height, i);
        }
        if (st3.dependsOnContent())
            hasHeightLimit = true;
        st3 = getMinHeightStyle();
        if (st3.isSpecified() && !st3.isNone()) {
            int i = Length
                    .resolveLength(st3, boxWidth, this.element);
            // min-height raises it, so an unset height of 0 with a min-height of 150 gives 150.
            height = Math.max(height, i);
        }
        if (st3.dependsOnContent())
            hasHeightLimit = true;
        if (hasHeightLimit) {
            Node b;
            // Only the nearest Element ancestor is marked; the walk also stops at the first
            // ancestor without an element.
            for (b = getParent(); b != null && b.element != null; b = b.getParent()) {
                if (b instanceof Element) {
                    ((Element) b).heightDependsOnContent = true;
                    break;
                }
            }
        }
        // Only positive heights change outerOffset. A table removes its extras and twice the
        // vertical border spacing, for example 300 - 10 - 2 * 2 gives 286. A content-dependent
        // height or a layout root goes through setOuterOffset, so getTop returns the height.
        // Otherwise the height is stored as it is.
        if (height > 0) {
            if (isTable()) {
                this.outerOffset = height - getHorizontalExtras() - 2 * getBorderSpacingVertical();
            } else if (hasHeightLimit || isLayoutRoot()) {
                setOuterOffset(height);
            } else {
                this.outerOffset = height;
            }
        }
    }

    /**
     * Here hspace holds the vertical extras and the BB values hold padding plus border. The method
     * writes position, outerOffset and width, and returns a LayoutBreak with the needed width when
     * the box cannot fit and fitsPage is false.
     */
    protected LayoutBreak layoutBlock(RenderTags rv, float availableWidth, float availableHeight, boolean boxOnly) {
        int hspace = getVerticalExtras();
        int horizontalBBs = getVerticalPaddingBorder();
        int verticalBBs = getHorizontalPaddingBorder();
        // When the box is not box-sized, styled sizes are not reduced by padding or border.
        if (!isBoxSized()) {
            horizontalBBs = 0;
            verticalBBs = 0;
        }
        // Room left inside the container, never below 0. For example, 500 - 40 gives 460.
        this.position = Math.max(0, this.containingWidth - hspace);
        float maxWidth = -1.0F;
        Length st = getStyleLength();
        if ((!st.isPercent() || !isFlexItem()) && !st.isAuto()) {
            float width = st.toPixels(this.containingWidth, this.element);
            // For example, a styled width of 480 plus 40 of extras is 520, which exceeds 460.
            // Without fitsPage the method stops with a break of 520; otherwise the width is kept
            // and the vertical space is added on top of it.
            if (width + hspace > this.position) {
                if (!rv.fitsPage)
                    return new LayoutBreak(width + hspace);
                availableWidth = width +
                        getVerticalSpace();
            } else if (width > 0.0F) {
                availableWidth = width - horizontalBBs;
            }
            if (isPercentWidth())
                maxWidth = width - horizontalBBs;
        }
        st = getMaxWidthStyleValue();
        if (!st.isAuto()) {
            // max-width caps availableWidth only when the capped value is positive. For example,
            // 300 - 20 lowers 400 to 280.
            maxWidth = st.toPixels(this.containingWidth, this.element);
            if (maxWidth - horizontalBBs > 0.0F &&
                    availableWidth > maxWidth - horizontalBBs) {
                availableWidth = maxWidth - horizontalBBs;
            }
        }
        float minWidth = -1.0F;
        st = getMinWidthStyle();
        if (!st.isAuto()) {
            minWidth = st.toPixels(this.containingWidth, this.element);
            if (minWidth > 0.0F) {
                // min-width is compared with position alone, while the break it returns carries
                // min-width plus the extras.
                if (minWidth > this.position) {
                    if (!rv.fitsPage) {
                        return new LayoutBreak(minWidth + hspace);
                    }
                    availableWidth = minWidth +
                            getVerticalSpace();
                }
                if (availableWidth < minWidth - horizontalBBs)
                    availableWidth = minWidth - horizontalBBs;
                if (maxWidth > 0.0F && minWidth - horizontalBBs > maxWidth) {
                    float clampedWidth = minWidth - horizontalBBs;
                }
            }
        }

        float height = -1.0F;
        st = getHeightStyleValue();
        // A percent height is ignored when boxOnly is set.
        if (!st.isAuto() && (!boxOnly || !st.isPercent())) {
            height = Length.resolveFloat(st, this.containingWidth, this.element);
            if (height > 0.0F) {
                availableHeight = height - verticalBBs;
                if (isPercentWidth()) {
                    float percentHeight = height - verticalBBs;
                }
            }
        }
        st = getMaxHeightStyleValue();
        // max-height lowers availableHeight only when its inner value is positive.
        if (!st.isAuto()) {
            float h = Length.resolveFloat(st, this.containingWidth, this.element);
            if (h - verticalBBs > 0.0F &&
                    availableHeight > h - verticalBBs) {
                availableHeight = h - verticalBBs;
            }
        }
        height = -1.0F;
        // min-height raises availableHeight only when its inner value is positive and larger.
        st = getMinHeightStyleValue();
        if (!st.isAuto()) {
            height = Length.resolveFloat(st, this.containingWidth, this.element);
            if (height - verticalBBs > 0.0F &&
                    height - verticalBBs > availableHeight) {
                availableHeight = height - verticalBBs;
            }
        }
        // Tables keep the full available width. A NestedBlockBox loses the vertical space twice,
        // for example 280 - 12 - 12 gives 256.
        this.position = availableWidth - ((this instanceof TableBox) ? 0 : getVerticalSpace());
        if (this instanceof NestedBlockBox)
            this.position -= getVerticalSpace();
        // A negative available height becomes 0, and width is rebuilt from position plus the
        // extras.
        this.outerOffset = Math.max(0, (int) availableHeight);
        this.width = (int) this.position + getVerticalExtras();
        if (this.width > this.containingWidth &&
                !rv.fitsPage)
            return new LayoutBreak(this.width);
        return LayoutBreak.DEFAULT;
    }

    /**
     * page-break-after is read second and overwrites any before break, so at most one part is
     * added. ALWAYS, LEFT and RIGHT produce the same forced break.
     */
    protected LayoutBreak checkPageBreaks(RenderTags rv) {
        if (this.element == null || isAbsolutelyPositioned())
            return LayoutBreak.DEFAULT;
        RenderPart pageBreak = null;
        CssValue brk = this.element.getStyle().getProperty("page-break-before");
        if (brk == CssConstants.ALWAYS) {
            pageBreak = createForcedBreak(true);
        } else if (brk == CssConstants.LEFT) {
            pageBreak = createForcedBreak(true);
        } else if (brk == CssConstants.RIGHT) {
            pageBreak = createForcedBreak(true);
        }
        brk = this.element.getStyle().getProperty("page-break-after");
        if (brk == CssConstants.ALWAYS) {
            pageBreak = createForcedBreak(false);
        } else if (brk == CssConstants.LEFT) {
            pageBreak = createForcedBreak(false);
        } else if (brk == CssConstants.RIGHT) {
            pageBreak = createForcedBreak(false);
        }
        if (pageBreak != null)
            rv.addPart(pageBreak);
        return LayoutBreak.DEFAULT;
    }

    protected void mergeRenderParts(RenderTags dstTag, RenderTags srcTag) {
        // The source list is left intact, and a missing destination list is created on first use.
        if (srcTag.parts != null) {
            if (dstTag.parts == null) {
                dstTag.parts = new ArrayList<>();
            }
            dstTag.parts.addAll(srcTag.parts);
        }
    }

    /**
     * Returns the start and end offsets around a box of boxWidth inside width. In the centred
     * cases, width 600, box 400, vertical space 20 and zero insets give extra 180, so the start
     * and end are both 90. Right alignment puts all of the 180 at the start and keeps the resolved
     * end.
     */
    protected Extents computeOffsets(Node parent, float width, float boxWidth) {
        int minMax = getVerticalSpace();
        // A non-null parent must have an element, because its style is read here.
        ComputedStyle policy = (parent == null) ? null : parent.element.getStyle();
        Length left = ((StyledElement) this.element).getStyleInfo().left;
        Length right = ((StyledElement) this.element).getStyleInfo().right;
        // Percent-width, inline-block and shrink-to-fit boxes, and boxes not strictly narrower
        // than width (including a boxWidth of 0 or less), keep their resolved left and right
        // values.
        if (isPercentWidth() || isInlineBlock() || isShrinkToFit() || !(boxWidth > 0.0F) || !(boxWidth < width))
            return new Extents(Length.resolveLength(left, width, this.element), Length
                    .resolveLength(right, width, this.element));
        if (policy != null && parent != null && !parent.isInlineBlock() &&
                left.isAuto() && right.isAuto()) {
            float start = Length.resolveFloat(left, width, this.element);
            float end = Length.resolveFloat(right, width, this.element);
            float extra = width - boxWidth - minMax - start - end;
            // extra is floored at 0 before halving, so an oversized box starts at its left inset.
            // The trailer can still go negative; for example, width 300, box 290 and space 20 give
            // -10.
            int startOffset = (int) (Math.max(0.0F, extra / 2.0F) + start);
            float trailer = width - boxWidth - minMax - startOffset + end;
            return new Extents(startOffset, (int) trailer);
        }
        // Centring also applies under a CENTER parent, under a table parent that centres, or when
        // the box itself has text-align center, unless it is shrink-to-fit.
        if ((getParent() != null && !isShrinkToFit() && (getParent().element.getTag() == HtmlTag.CENTER || (getParent().isTable() && getParent().element.getStyle().hasCenterAlign()) || (getParent().isTable() && getParent().element.getStyle().getTextAlign() == CssConstants.CENTER))) || (this.element.getStyle().getTextAlign() == CssConstants.CENTER && !isShrinkToFit())) {
            float start = Length.resolveFloat(left, width, this.element);
            float end = Length.resolveFloat(right, width, this.element);
            float extra = width - boxWidth - minMax - start - end;
            int startOffset = (int) (Math.max(0.0F, extra / 2.0F) + start);
            float trailer = width - boxWidth - minMax - startOffset + end;
            return new Extents(startOffset, (int) trailer);
        }
        if ((getParent() != null && !isShrinkToFit() && getParent().isTable() && getParent().element.getStyle().hasRightAlign()) || (this.element
                .getStyle()
                .getTextAlign() == CssConstants.RIGHT && !isShrinkToFit())) {
            float start = Length.resolveFloat(left, width, this.element);
            float end = Length.resolveFloat(right, width, this.element);
            float extra = width - boxWidth - minMax - start - end;
            int startOffset = (int) (Math.max(0.0F, extra) + start);
            float trailer = end;
            return new Extents(startOffset, (int) trailer);
        }
        // With an auto right side, the end offset takes whatever width is left after the resolved
        // start.
        if (right.isAuto()) {
            int startOffset = Length.resolveLength(left, width, this.element);
            float extra = width - boxWidth - minMax - startOffset;
            return new Extents(startOffset, (int) extra);
        }
        boolean rtol = isRightToLeft();
        // With an auto left side, or right-to-left text, the start takes the remainder and the end
        // keeps its resolved value.
        if (left.isAuto() || rtol) {
            int end = Length.resolveLength(right, width, this.element);
            float st = width - boxWidth - minMax - end;
            return new Extents((int) st, end);
        }
        int ms = Length.resolveLength(left, width, this.element);
        int me = Length.resolveLength(right, width, this.element);
        return new Extents(ms, me);
    }

    /**
     * Composes every transform function in order into one AffineTransform pivoted on the box
     * centre. It returns true exactly when it has called rv.saveState and applied the transform.
     */
    protected boolean applyTransform(RenderTags rv) {
        float base = this.containingWidth;
        // Every argument is parsed with an em factor fixed at 1.
        float em = 1.0F;
        CssValue property = this.element.getStyle().getProperty("transform");
        CssFunction[] transforms;
        if (property instanceof CssValueList) {
            CssValueList seq = (CssValueList) property;
            transforms = new CssFunction[seq.size()];
            int k = 0;
            // Items that are not functions are dropped and the array is trimmed. For example, a
            // list of translate, an identifier and scale leaves two functions.
            for (int i = 0; i < transforms.length; i++) {
                CssValue item = seq.get(i);
                if (item instanceof CssFunction)
                    transforms[k++] = (CssFunction) item;
            }
            if (k == 0)
                return false;
            if (k != transforms.length) {
                CssFunction[] tmp = new CssFunction[k];
                System.arraycopy(transforms, 0, tmp, 0, k);
                transforms = tmp;
            }
        } else if (property instanceof CssFunction) {
            transforms = new CssFunction[] {(CssFunction) property};
        } else {
            return false;
        }
        AffineTransform t = new AffineTransform();
        Point2 p = rv.getOrigin();
        // transforms are applied around the centre of the box
        t.translate(p.getX() + this.position / 2.0F, p.getY() + getOffsetY() / 2);
        boolean changed = false;
        for (CssFunction tr : transforms) {
            // Names are matched case-sensitively. A function with the wrong number of arguments is
            // skipped and does not set changed.
            if ("translate".equals(tr.name)) {
                if (tr.args.length > 0) {
                    float x = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    float y = 0.0F;
                    if (tr.args.length > 1)
                        y = CssLengthParser.parseLength(tr.args[1], em, this.element.getFontSize()).toPixels(base, this.element);
                    t.translate(x, y);
                    changed = true;
                }
            } else if ("translatex".equals(tr.name)) {
                if (tr.args.length == 1) {
                    float tx = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    t.translate(tx, 0.0D);
                    changed = true;
                }
            } else if ("translatey".equals(tr.name)) {
                if (tr.args.length == 1) {
                    float ty = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    t.translate(0.0D, ty);
                    changed = true;
                }
            } else if ("skew".equals(tr.name) || "skewx".equals(tr.name)) {
                if (tr.args.length == 1) {
                    float deg = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    // The argument's pixel value is treated as degrees; for example, 45 gives a
                    // shear factor of tan(pi/4) = 1.
                    float rd = (float) Math.toRadians(deg);
                    t.shear((float) Math.tan(rd), 0.0D);
                    changed = true;
                }
            } else if ("skewy".equals(tr.name)) {
                if (tr.args.length == 1) {
                    float deg = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    float rd = (float) Math.toRadians(deg);
                    t.shear(0.0D, (float) Math.tan(rd));
                    changed = true;
                }
            } else if ("scale".equals(tr.name)) {
                if (tr.args.length > 0) {
                    float x = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    // A scale with one argument uses it for both axes.
                    float y = x;
                    if (tr.args.length > 1)
                        y = CssLengthParser.parseLength(tr.args[1], em, this.element.getFontSize()).toPixels(base, this.element);
                    t.scale(x, y);
                    changed = true;
                }
            } else if ("scalex".equals(tr.name)) {
                if (tr.args.length == 1) {
                    float sx = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    t.scale(sx, 1.0D);
                    changed = true;
                }
            } else if ("scaley".equals(tr.name)) {
                if (tr.args.length == 1) {
                    float sy = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                    t.scale(1.0D, sy);
                    changed = true;
                }
            } else if ("matrix".equals(tr.name)) {
                // AffineTransform takes the six values in the order m00, m10, m01, m11, m02, m12.
                if (tr.args.length == 6) {
                    float[] m = new float[6];
                    for (int i = 0; i < m.length; i++)
                        m[i] = CssLengthParser.parseLength(tr.args[i], em, this.element.getFontSize()).toPixels(base, this.element);
                    AffineTransform w = new AffineTransform(m);
                    t.concatenate(w);
                    changed = true;
                }
            } else if (("rotate".equals(tr.name) || "rotatez".equals(tr.name)) &&
                    tr.args.length == 1) {
                // The angle is taken in degrees and applied about the pivot.
                float angle = CssLengthParser.parseLength(tr.args[0], em, this.element.getFontSize()).toPixels(base, this.element);
                t.rotate((float) Math.toRadians(angle));
                changed = true;
            }
        }
        // Moves back from the pivot so that the functions act around the box centre rather than
        // the page origin.
        t.translate(-(p.getX() + this.position / 2.0F), -(p.getY() + getOffsetY() / 2));
        // When nothing applied, the renderer's state is left untouched.
        if (!changed)
            return changed;
        rv.saveState();
        rv.concatenate(t);
        return changed;
    }

    protected boolean applyRotation(PageRenderer rv) {
        if (isRotated()) {
            AffineTransform at = new AffineTransform();
            Point2 p = rv.getOrigin();
            at.translate(p.getX(), p.getY());
            // A rotation of -270 degrees turns the content a quarter turn, after which it is
            // shifted back by half the position and offset.
            at.rotate((float) Math.toRadians(-270.0D));
            at.translate(-p.getX(), -(p.getY() + this.position / 2.0F + getOffsetY() / 2));
            rv.saveState();
            rv.concatenate(at);
            return true;
        }
        return false;
    }

    public int getLayoutHeight() {
        return getOffsetY();
    }

    protected void finishRender(RenderTags rv) {
        rv.finishRender();
    }

    protected boolean isInlineLevel() {
        return false;
    }

    protected boolean isRootBox() {
        // True only when the parent's box style has flex-wrap set to nowrap.
        return (getParent() != null && getParent().getBoxStyle().getFlexWrap() == WrapValue.FlexNoWrap);
    }

    public float getWidthSum() {
        return getMinWidthValue() + getMaxWidthValue();
    }

    public boolean isRootOfNewContext() {
        // True without a context root, or when this box is that root's last child box.
        return (this.contextRoot == null || this == this.contextRoot
                .getLastChildBox());
    }

    /**
     * Returning null here sends getTextBaseline to its getTop fallbacks.
     */
    Context getFirstLineBox() {
        return null;
    }

    Context getLastLineBox() {
        return null;
    }

    /**
     * A NO_BASELINE tag gives 0. An inline block uses its last line, and other boxes use their
     * first line. A flex item whose parent's align-self is not baseline uses getTop. The line
     * baseline and its offset are each cut to int, so an extent of 8, a baseline of 12.7 and an
     * offset of 3.4 give 23.
     */
    public float getTextBaseline(RenderTags rv) {
        Context line;
        if (this.element.getTag() == HtmlTag.NO_BASELINE)
            return 0.0F;
        if (isInlineBlock() && (line = getLastLineBox()) != null)
            return getMinInlineExtent() + (int) line.lineInfo.getBaseline() + (int) line
                    .getBaselineOffset(rv);
        if (isFlexItem() && getParent().getBoxStyle()
                .getAlignSelf() != AlignValue.ItemPositionBaseline)
            return getTop();
        line = getFirstLineBox();
        if (line != null)
            return getMinInlineExtent() + (int) line.lineInfo.getBaseline() + (int) line
                    .getBaselineOffset(rv);
        return getTop();
    }

    /**
     * Reads the break property from the element passed in, not from this box, and notifies the
     * renderer for always, left or right.
     */
    protected void applyPageBreak(PageRenderer rv, HtmlElement e, boolean before) {
        CssValue brk = e.getStyle().getProperty(before ? "page-break-before" :
                "page-break-after");
        if (brk == CssConstants.ALWAYS || brk == CssConstants.LEFT ||
                brk == CssConstants.RIGHT)
            rv.onPageBreak();
    }
}

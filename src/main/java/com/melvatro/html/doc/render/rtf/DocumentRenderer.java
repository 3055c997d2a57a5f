/*
 * Builds a render tree from parsed elements and then answers the page-geometry questions that
 * subclasses ask while paginating. layoutRoot starts a recursive layoutElement walk with one
 * BuildState renderer. The walk attaches each render to an accepting container and records floats,
 * absolute, fixed, header and footer renders in this object's lists. The page-size, margin, float
 * and break-point queries then read those lists together with breakPoints, pageSizes and
 * pageMargins. Layout must therefore run before any geometry query, and breakPoints is assigned
 * from outside through its public field.
 */
package com.melvatro.html.doc.render.rtf;

import com.melvatro.ForcedTerminationException;
import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import com.melvatro.StatusMessage;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.BlockBox;
import com.melvatro.html.doc.render.BlockLayoutBox;
import com.melvatro.html.doc.render.BlockRender;
import com.melvatro.html.doc.render.Cell;
import com.melvatro.html.doc.render.CaptionRenderer;
import com.melvatro.html.doc.render.ElementRenderer;
import com.melvatro.html.doc.render.Measurable;
import com.melvatro.html.doc.render.RenderBox;
import com.melvatro.html.doc.render.TableBox;
import com.melvatro.html.doc.render.TableBox2;
import com.melvatro.html.doc.render.TextNode;
import com.melvatro.html.doc.render.TextRender;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.util.PageSetup;
import com.melvatro.util.StringUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public abstract class DocumentRenderer {
    /**
     * The root of the laid-out tree; getRootRender exposes it, while layoutRoot returns its tree
     * without storing it here.
     */
    protected RenderBox rootRender;
    /**
     * Set by layoutElement when it lays out the parse context's page element.
     */
    protected TableBox2 pageRender;
    protected int contentWidth;
    protected int pageHeight;
    protected String documentTitle;
    /**
     * Break levels scanned in list order by findSuperAt, nextBreakOffset and listAbsoluteItems;
     * page n ends at the level of the n-th entry.
     */
    public ArrayList<LayoutState.BreakPoint> breakPoints;
    protected String headerText;
    protected String footerText;
    protected int pageNumber;
    /**
     * Keys are page-range conditions tested with StringUtil.inRange against a page number; the
     * same holds for pageMargins.
     */
    protected HashMap<String, PageSize> pageSizes;
    protected HashMap<String, PageMargins> pageMargins;

    /**
     * Each float and item list stays null until layoutElement records the first render of that
     * kind.
     */
    protected ArrayList<Measurable> leftFloats;
    protected ArrayList<Measurable> rightFloats;
    protected ArrayList<Measurable> topFloats;
    protected ArrayList<Measurable> bottomFloats;
    protected ArrayList<Measurable> absoluteItems;
    protected ArrayList<Measurable> fixedItems;
    /**
     * headerItem and footerItem hold one render each, so a later header or footer replaces an
     * earlier one.
     */
    protected Measurable headerItem;
    protected Measurable footerItem;
    protected HashMap<String, String> statusAttributes;
    protected Vector<StatusMessage> statusMessages;
    public PageSetup settings;
    public int pageCounter;
    protected String author;

    public abstract RenderResult render(ParseContext parseContext, MELVATRO melvatro, int yOffset, OutputStream out) throws IOException;

    public RenderBox getRootRender() {
        return this.rootRender;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setTitle(String title) {
        this.documentTitle = title;
    }

    public void setHeaderText(String text) {
        this.headerText = text;
    }

    public void setFooterText(String text) {
        this.footerText = text;
    }

    public void setStatusAttributes(HashMap<String, String> statusAttributes) {
        this.statusAttributes = statusAttributes;
    }

    protected BlockRender layoutElement(ElementNode element, boolean isRoot, BlockRender parentRender, BlockRender grandParentRender, ElementRenderer renderer, GraphicsState graphicsState, ParseContext parseContext) throws ForcedTerminationException {
        // The renderer may decline an element by returning null, and callers treat null as a
        // hidden element with no box.
        BlockRender render = renderer.createRender(element, parentRender);
        if (render == null) {
            return null;
        }
        BlockRender attached = null;
        // Fixed and footer renders are not attached here; they are attached to the root box at the
        // end of the root call.
        if (parentRender != null && (parentRender instanceof RenderBox) && render.getElement().getType() != HtmlParser.FIXED && render.getElement().getType() != HtmlParser.FOOTER) {
            BlockRender result = ((RenderBox) parentRender).addChild(render);
            // addChild may hand back a different render, which then stands in for the one just
            // created.
            if (result != null) {
                render = result;
            } else {
                // the parent refused the child: wrap it and climb to an accepting container
                if (render instanceof Cell) {
                    // A refused Cell is replaced by a BlockLayoutBox for the same element, and a
                    // refused block, table or caption by a TextNode in the element's direction;
                    // other refused renders are kept as they are.
                    render = new BlockLayoutBox(element);
                } else if ((render instanceof BlockBox) || (render instanceof TableBox) || (render instanceof CaptionRenderer)) {
                    render = new TextNode(element, element.isRtl());
                }
                // Climb one structural level from the refusing parent: a cell goes to its row's
                // parent, a block to its root box's parent, a table to its table's parent, a
                // caption to its grandparent and a TableBox2 to its parent. attached remembers the
                // parent that refused.
                BlockRender parentProposed = parentRender;
                if (parentProposed instanceof Cell) {
                    parentRender = ((Cell) parentProposed).getRowBox().getParentBox();
                    attached = parentProposed;
                } else if (parentProposed instanceof BlockBox) {
                    parentRender = ((BlockBox) parentProposed).getRootBox().getParentBox();
                    attached = parentProposed;
                } else if (parentProposed instanceof TableBox) {
                    parentRender = ((TableBox) parentProposed).getTable().getParentBox();
                    attached = parentProposed;
                } else if (parentProposed instanceof CaptionRenderer) {
                    parentRender = ((CaptionRenderer) parentProposed).getParentBox().getParentBox();
                    attached = parentProposed;
                } else if (parentProposed instanceof TableBox2) {
                    parentRender = ((TableBox2) parentProposed).getParentBox();
                    attached = parentProposed;
                }
                // When the climbed box finds a nearer containing box, that box is used and
                // attached is cleared, so no reordering is asked for.
                RenderBox parentContainer = ((RenderBox) parentRender).findContainingBox(render);
                if (parentContainer != null) {
                    parentRender = parentContainer;
                    attached = null;
                }
                render.setParent((RenderBox) parentRender);
                BlockRender added = ((RenderBox) parentRender).addChild(render);
                // Only a child placed on the climbed ancestor itself is reordered among that
                // ancestor's children.
                if (attached != null) {
                    ((RenderBox) parentRender).reorderChild(added);
                }
            }
        }
        if (element == parseContext.getPageContext()) {
            // The cast requires the page context element to have produced a TableBox2.
            this.pageRender = (TableBox2) render;
        }
        // An element has a single type, so each render lands in at most one list, or in the header
        // or footer slot.
        if (render instanceof Measurable) {
            if (render.getElement().getType() == HtmlParser.LEFT_FLOAT) {
                if (this.leftFloats == null) {
                    this.leftFloats = new ArrayList<>();
                }
                this.leftFloats.add((Measurable) render);
            }
            if (render.getElement().getType() == HtmlParser.RIGHT_FLOAT) {
                if (this.rightFloats == null) {
                    this.rightFloats = new ArrayList<>();
                }
                this.rightFloats.add((Measurable) render);
            }
            if (render.getElement().getType() == HtmlParser.TOP_FLOAT) {
                if (this.topFloats == null) {
                    this.topFloats = new ArrayList<>();
                }
                this.topFloats.add((Measurable) render);
            }
            if (render.getElement().getType() == HtmlParser.BOTTOM_FLOAT) {
                if (this.bottomFloats == null) {
                    this.bottomFloats = new ArrayList<>();
                }
                this.bottomFloats.add((Measurable) render);
            }
            if (render.getElement().getType() == HtmlParser.ABSOLUTE) {
                if (this.absoluteItems == null) {
                    this.absoluteItems = new ArrayList<>();
                }
                this.absoluteItems.add((Measurable) render);
            }
            if (render.getElement().getType() == HtmlParser.FIXED) {
                if (this.fixedItems == null) {
                    this.fixedItems = new ArrayList<>();
                }
                this.fixedItems.add((Measurable) render);
            }
            if (render.getElement().getType() == HtmlParser.HEADER) {
                this.headerItem = (Measurable) render;
            }
            if (render.getElement().getType() == HtmlParser.FOOTER) {
                this.footerItem = (Measurable) render;
            }
        }
        if (element instanceof ContainerElement) {
            // Children come from collectTargets rather than getChildren. When this render was
            // re-homed, its children go first under the parent that refused it (attached), not
            // under the render itself.
            for (ElementNode next : ((ContainerElement) element).collectTargets(null, graphicsState)) {
                // A child refused under the current render is retried once under parentRender,
                // which may already be the climbed container. Of a child that makes no box (hidden),
                // only the demo banners are laid out.
                if (layoutElement(next, isRoot, attached != null ? attached : render, parentRender, renderer, graphicsState, parseContext) == null
                        && layoutElement(next, isRoot, parentRender, parentRender, renderer, graphicsState, parseContext) == null) {
                    layoutBanners(next, render, renderer, graphicsState, parseContext);
                }
            }
            // A table render closes its last open cell only after all of its children are laid
            // out.
            if (render != null && render.isTableBox()) {
                ((TableBox2) render).finishLastCell();
            }
        }
        // the footer and the fixed items are attached to the root box
        if (!(render == null || parentRender != null || (this.fixedItems == null && this.footerItem == null))) {
            // Reached only for the root render and only after a footer or at least one fixed item
            // was recorded.
            if (this.footerItem != null) {
                // The footer is reparented onto the root element as both parent and container,
                // unlike the fixed items below.
                this.footerItem.getElement().setParent((ContainerElement) render.getElement());
                this.footerItem.getElement().setContainer((ContainerElement) render.getElement());
                ((RenderBox) render).addChild((BlockRender) this.footerItem);
            }
            // An empty list stands in when only a footer was recorded.
            for (Measurable m : this.fixedItems != null ? this.fixedItems : new ArrayList<Measurable>()) {
                // the element keeps its parent, whose font and colour it inherits
                m.getElement().setContainer((ContainerElement) render.getElement());
                ((RenderBox) render).addChild((BlockRender) m);
            }
        }
        return render;
    }

    /**
     * Lays out the root element. A hidden root still gives the box the pages are cut from: like a
     * page box it takes no room and paints nothing, and it holds only the demo banners.
     */
    protected RenderBox layoutRoot(ElementNode root, GraphicsState graphicsState, ParseContext parseContext) throws ForcedTerminationException {
        // One BuildState instance serves the whole recursive walk, including any banners.
        ElementRenderer renderer = new BuildState();
        BlockRender render = layoutElement(root, false, null, null, renderer, graphicsState, parseContext);
        if (render == null) {
            // The fallback render gives the pages a box to cut from even when the root is hidden.
            render = new TextRender(root);
            layoutBanners(root, render, renderer, graphicsState, parseContext);
        }
        return (RenderBox) render;
    }

    /**
     * Lays out the demo banners inside an element that makes no box, under the given box: they are
     * drawn on every page whatever the styles say, while the rest of the element's content stays
     * hidden.
     */
    private void layoutBanners(ElementNode element, BlockRender parentRender, ElementRenderer renderer, GraphicsState graphicsState, ParseContext parseContext) throws ForcedTerminationException {
        if (element instanceof ContainerElement) {
            for (ElementNode next : ((ContainerElement) element).getChildren()) {
                // A banner is a WATERMARK whose injected class is "banner"; once found, its own
                // children are not searched for further banners.
                if (next.getTag() == HtmlParser.WATERMARK && "banner".equals(next.getComputedStyle().getClassString("injected"))) {
                    layoutElement(next, false, parentRender, parentRender, renderer, graphicsState, parseContext);
                } else {
                    layoutBanners(next, parentRender, renderer, graphicsState, parseContext);
                }
            }
        }
    }

    /**
     * Returns the last significant break at or below controlPoint. The scan stops at the first
     * break above it, so the list is read as rising in level. Example: forced break at 100, plain
     * at 200, forced at 300 and controlPoint 250 leave bp100.
     */
    protected LayoutState.BreakPoint findSuperAt(int controlPoint) {
        if (this.breakPoints != null) {
            LayoutState.BreakPoint prevBp = null;
            for (LayoutState.BreakPoint bp : this.breakPoints) {
                if (bp.computeLevel() > controlPoint) {
                    return prevBp;
                }
                // A break counts when it is forced, changes page size, carries a marker wider than
                // zero, or is the last one; any other break leaves the previous choice in place.
                prevBp = !bp.forced && bp.pageSize == null
                        && (bp.marker == null || !(bp.marker.getMaxWidth(1.0f, bp.element == null ? null : bp.element.getElement()) > 0.0f))
                        && !bp.last ? prevBp : bp;
            }
            return prevBp;
        }
        return null;
    }

    /**
     * Gives the distance from pageOffset to the first break above it, capped at defaultValue.
     * Example: pageOffset 1000 with breaks 800 and 1500 and default 900 gives 500; a break at 2500
     * instead gives 900.
     */
    protected int nextBreakOffset(int pageOffset, int controlPoint, int defaultValue) {
        if (this.breakPoints != null) {
            // Short.MIN_VALUE marks that no break lay above pageOffset; a found distance is always
            // positive, so it cannot collide.
            int superOffset = Short.MIN_VALUE;
            for (LayoutState.BreakPoint bp : this.breakPoints) {
                int bpLevel = bp.computeLevel();
                if (bpLevel <= pageOffset) {
                    continue;
                }
                superOffset = bpLevel - pageOffset;
                if (superOffset > defaultValue) {
                    superOffset = defaultValue;
                }
                break;
            }
            if (superOffset == Short.MIN_VALUE) {
                return defaultValue;
            }
            return superOffset;
        }
        return defaultValue;
    }

    /**
     * Without vertical this is the page width inside the margins. With vertical it is the height
     * left after the top and bottom floats and the header and absolute items that apply at
     * blockTop.
     */
    protected int availableWidth(int pageIndex, PageSize pageSize, int blockTop, int blockHeight, float scale, boolean vertical, LayoutState state) throws IOException {
        if (pageSize == null) {
            pageSize = pageSizeAt(pageIndex);
        }
        PageMargins margins = pageMarginsAt(pageIndex);
        if (!vertical) {
            // Subtracting 0.5 before truncating makes a width of 451 at scale 1 come out as 450;
            // availableHeight omits this step.
            return Math.max(0, (int) ((pageSize.width - margins.left - margins.right) / scale - 0.5f));
        }
        // blockTop and blockHeight reach the float lookups as their level and relativeTop.
        Measurable topObst = findTopFloat(pageIndex, blockTop, blockHeight);
        Measurable bottomObst = findBottomFloat(pageIndex, blockTop, blockHeight);
        Measurable header = getHeaderItem();
        List<Measurable> measurables = listAbsoluteItems(pageIndex, state);
        int result = (int) ((pageSize.height - margins.top - margins.bottom) / scale - 0.5f);
        if (topObst != null) {
            int obstH = topObst.innerHeight();
            // A measured height of zero means the item has not been laid out yet, so it is laid
            // out in the Special pass and measured again.
            if (obstH == 0) {
                topObst.layout(BlockRender.RenderPass.Special);
                obstH = topObst.innerHeight();
            }
            result -= obstH;
        }
        // The test reads the height before any lazy layout, so a bottom float not yet measured
        // (height 0) passes whenever result is still positive.
        if (bottomObst != null && bottomObst.innerHeight() < result) {
            int obstH = bottomObst.innerHeight();
            if (obstH == 0) {
                bottomObst.layout(BlockRender.RenderPass.Special);
                obstH = bottomObst.innerHeight();
            }
            result -= obstH;
        }
        // The header and absolute items are subtracted only while some height remains; result then
        // clamps at zero.
        if (!(measurables == null || measurables.isEmpty())) {
            if (result > 0) {
                return Math.max(0, result - sumFloatHeights(state, header, measurables));
            }
        }
        return Math.max(0, result);
    }

    /**
     * The counterpart of availableWidth with plain truncation: a page height of 842 with 72 top
     * and 72 bottom margins at scale 1 yields 698, where availableWidth yields 697.
     */
    protected int availableHeight(int pageIndex, PageSize pageSize, int blockTop, int blockHeight, float scale, boolean horizontal, LayoutState state) throws IOException {
        if (pageSize == null) {
            pageSize = pageSizeAt(pageIndex);
        }
        PageMargins margins = pageMarginsAt(pageIndex);
        if (horizontal) {
            // The horizontal case returns the page width inside the margins, not reduced by
            // floats.
            return Math.max(0, (int) ((pageSize.width - margins.left - margins.right) / scale));
        }
        Measurable topObst = findTopFloat(pageIndex, blockTop, blockHeight);
        Measurable bottomObst = findBottomFloat(pageIndex, blockTop, blockHeight);
        Measurable header = getHeaderItem();
        List<Measurable> measurables = listAbsoluteItems(pageIndex, state);
        int result = (int) ((pageSize.height - margins.top - margins.bottom) / scale);
        if (topObst != null) {
            int obstH = topObst.innerHeight();
            if (obstH == 0) {
                topObst.layout(BlockRender.RenderPass.Special);
                obstH = topObst.innerHeight();
            }
            result -= obstH;
        }
        if (bottomObst != null && bottomObst.innerHeight() < result) {
            int obstH = bottomObst.innerHeight();
            if (obstH == 0) {
                bottomObst.layout(BlockRender.RenderPass.Special);
                obstH = bottomObst.innerHeight();
            }
            result -= obstH;
        }
        if (!(measurables == null || measurables.isEmpty())) {
            if (result > 0) {
                return Math.max(0, result - sumFloatHeights(state, header, measurables));
            }
        }
        return Math.max(0, result);
    }

    /**
     * Adds the header height to the heights of the given items, laying out any that still measure
     * zero. The header counts only when the list is non-empty: a header of 40 and items of 100 and
     * 60 give 200, and an empty list gives 0.
     */
    protected int sumFloatHeights(LayoutState layoutState, Measurable headerItem, List<Measurable> measurables) throws IOException {
        int result = 0;
        if (!(measurables == null || measurables.isEmpty())) {
            if (headerItem != null) {
                int headerH = headerItem.innerHeight();
                if (headerH == 0) {
                    headerItem.layout(BlockRender.RenderPass.Special);
                    headerH = headerItem.innerHeight();
                }
                result = 0 + headerH;
            }
            for (Measurable item : measurables) {
                int itemH = item.innerHeight();
                if (itemH == 0) {
                    item.layout(BlockRender.RenderPass.Special);
                    itemH = item.innerHeight();
                }
                result += itemH;
            }
        }
        return result;
    }

    /**
     * Returns the total float height in use on a page rather than the space left. Unlike
     * availableHeight, the bottom float counts whatever the remaining height.
     */
    protected int floatSpaceAt(LayoutState state, int pageIndex, int level, int relativeTop) throws IOException {
        Measurable topObst = findTopFloat(pageIndex, level, relativeTop);
        Measurable bottomObst = findBottomFloat(pageIndex, level, relativeTop);
        Measurable header = getHeaderItem();
        List<Measurable> measurables = listAbsoluteItems(pageIndex, state);
        int result = 0;
        if (topObst != null) {
            int obstH = topObst.innerHeight();
            if (obstH == 0) {
                topObst.layout(BlockRender.RenderPass.Special);
                obstH = topObst.innerHeight();
            }
            result = 0 + obstH;
        }
        if (bottomObst != null) {
            int obstH = bottomObst.innerHeight();
            if (obstH == 0) {
                bottomObst.layout(BlockRender.RenderPass.Special);
                obstH = bottomObst.innerHeight();
            }
            result += obstH;
        }
        if (!(measurables == null || measurables.isEmpty())) {
            result += sumFloatHeights(state, header, measurables);
        }
        return result;
    }

    protected int floatSpace(LayoutState state) throws IOException {
        // Page 1 with level equal to relativeTop lets selectFloat take the first unscoped float
        // even when it sits at or below the level.
        return floatSpaceAt(state, 1, 0, 0);
    }

    /**
     * Returns the page number containing offset: one plus the count of leading breaks at or below
     * it. Breaks at 1000 and 2000 put offset 1500 on page 2 and offset 2500 on page 3.
     */
    protected int countBreaksBefore(LayoutState state, int offset) {
        int pageNumber = 1;
        int i = 0;
        while (i < state.breakPoints.size()) {
            if (((LayoutState.BreakPoint) state.breakPoints.get(i)).computeLevel() > offset) {
                return pageNumber;
            }
            pageNumber++;
            i++;
        }
        return pageNumber;
    }

    protected int lookupLine(LayoutState state, HashMap<String, BlockRender> ids, String name) {
        // Integer.MIN_VALUE signals an unknown anchor name, so callers must test for it before
        // using the result as a position.
        BlockRender anchor = ids.get(name);
        if (anchor == null) {
            return Integer.MIN_VALUE;
        }
        return anchor.getTopSpacing();
    }

    protected PageSize pageSizeAt(int pageNumber) {
        return findPageSize(pageNumber, this.pageSizes);
    }

    /**
     * A null map gives A4, as does a page that no condition matches.
     */
    public static PageSize findPageSize(int pageNumber, HashMap<String, PageSize> pageSizes) {
        if (pageSizes == null) {
            return PageSize.A4;
        }
        // Keys are tried in HashMap iteration order, so when conditions overlap, the entry
        // returned follows that order, not insertion order.
        for (String condition : pageSizes.keySet()) {
            if (StringUtil.inRange(pageNumber, condition)) {
                return pageSizes.get(condition);
            }
        }
        return PageSize.A4;
    }

    protected PageMargins pageMarginsAt(int pageNumber) {
        // Instances of PageRenderer default to zero margins, while other renderers use the shared
        // default margins.
        PageMargins defmargs = this instanceof PageRenderer ? new PageMargins(0.0f, 0.0f, 0.0f, 0.0f) : PageMargins.DEFAULT_PAGE_MARGINS;
        if (this.pageMargins == null) {
            return defmargs;
        }
        for (String condition : this.pageMargins.keySet()) {
            if (StringUtil.inRange(pageNumber, condition)) {
                return this.pageMargins.get(condition);
            }
        }
        return defmargs;
    }

    /**
     * Picks one float for a page in two passes. First, an unscoped float qualifies when it starts
     * above level, or as the first choice on page 1 when level equals relativeTop. A scoped float
     * qualifies when the page is in its scope and it starts at or above level, and later ones
     * overwrite earlier ones. Then any injected float scoped to the page replaces that choice.
     * Example: unscoped floats at y 50 and 400, level 300 and page 2 give the one at 50.
     */
    private Measurable selectFloat(ArrayList<Measurable> measurables, int pageIndex, int level, int relativeTop) {
        if (measurables == null) {
            return null;
        }
        Measurable result = null;
        for (Measurable m : measurables) {
            if (m.getElement().getComputedStyle().getStringValue("injected", null) != null) {
                continue;
            }
            String scope = m.getElement().getComputedStyle().getStringValue("scope", null);
            int offset = m.getY();
            if (scope == null) {
                if (offset >= level && (pageIndex != 1 || level - relativeTop != 0 || result != null)) {
                    continue;
                }
                result = m;
                continue;
            }
            if (StringUtil.inRange(pageIndex, scope) && offset <= level) {
                result = m;
            }
        }
        // injected items scoped to this page take precedence
        for (Measurable m : measurables) {
            if (m.getElement().getComputedStyle().getStringValue("injected", null) == null
                    || !StringUtil.inRange(pageIndex, m.getElement().getComputedStyle().getStringValue("scope", null))) {
                continue;
            }
            result = m;
        }
        return result;
    }

    /**
     * Keeps the floats whose scope condition includes the page; the choice rests only on the page
     * and scope, in list order.
     */
    private List<Measurable> filterFloats(ArrayList<Measurable> measurables, int pageIndex, int level, int relativeTop) {
        ArrayList<Measurable> result = new ArrayList<>();
        if (measurables == null) {
            return result;
        }
        for (Measurable m : measurables) {
            if (StringUtil.inRange(pageIndex, m.getElement().getComputedStyle().getStringValue("scope", null))) {
                result.add(m);
            }
        }
        return result;
    }

    protected Measurable findLeftFloat(int pageIndex, int level, int relativeTop) {
        return selectFloat(this.leftFloats, pageIndex, level, relativeTop);
    }

    protected Measurable findRightFloat(int pageIndex, int level, int relativeTop) {
        return selectFloat(this.rightFloats, pageIndex, level, relativeTop);
    }

    protected Measurable findTopFloat(int pageIndex, int level, int relativeTop) {
        return selectFloat(this.topFloats, pageIndex, level, relativeTop);
    }

    protected Measurable findBottomFloat(int pageIndex, int level, int relativeTop) {
        return selectFloat(this.bottomFloats, pageIndex, level, relativeTop);
    }

    protected List<Measurable> listLeftFloats(int pageNo, int level, int relativeTop) {
        return filterFloats(this.leftFloats, pageNo, level, relativeTop);
    }

    /**
     * Finds the band of levels page pageIndex spans, [startLevel, level), from the break list.
     * With no list the band runs from 0 to Integer.MAX_VALUE, and pages past the last break take
     * the band from the last break onward. Example: breaks at 1000 and 2000 give page 2 the band
     * [1000, 2000) and page 3 the band [2000, MAX).
     */
    protected List<Measurable> listAbsoluteItems(int pageIndex, LayoutState state) {
        if (this.absoluteItems == null) {
            return null;
        }
        int startLevel = 0;
        int level = 0;
        int n = 0;
        if (this.breakPoints != null) {
            for (LayoutState.BreakPoint bp : this.breakPoints) {
                startLevel = level;
                level = bp.computeLevel();
                n++;
                if (n == pageIndex) {
                    break;
                }
            }
            if (n < pageIndex) {
                startLevel = level;
                level = Integer.MAX_VALUE;
            }
        } else {
            level = Integer.MAX_VALUE;
        }
        List result = new ArrayList();
        for (Measurable abs : this.absoluteItems) {
            int offset = ((BlockRender) abs).getTopSpacing();
            if (startLevel <= offset && offset < level) {
                // Within the band, only items that start no further than the state's last width
                // past the band's start are kept: a width of 300 on page 2 keeps items from 1000
                // to 1300.
                if (startLevel + state.getLastWidth() >= offset) {
                    result.add(abs);
                }
            }
        }
        return result;
    }

    /**
     * Returns a new list holding the fixed items, or null when none were recorded; changes to the
     * returned list do not alter fixedItems.
     */
    protected List<Measurable> listFloatingItems() {
        if (this.fixedItems == null) {
            return null;
        }
        List result = new ArrayList();
        for (Measurable m : this.fixedItems) {
            result.add(m);
        }
        return result;
    }

    protected Measurable getHeaderItem() {
        return this.headerItem;
    }

    protected Measurable getFooterItem() {
        return this.footerItem;
    }

    public void setPageSizes(HashMap<String, PageSize> pageSizes) {
        this.pageSizes = pageSizes;
    }

    public void setPageMargins(HashMap<String, PageMargins> pageMargins) {
        this.pageMargins = pageMargins;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setSettings(PageSetup settings) {
        this.settings = settings;
    }
}

/*
 * Lays out and pages one row group of a table whose parent must be a TableBox2. addChild gathers
 * TableRowBox rows, wrapping loose Element and TableBox2 children in rows and turning page breaks
 * into break rows. placeCell records cells in columns, where each TableColumn entry stands for one
 * row of the group (row.index minus startIndex) and its cells run along that row. renderToPage
 * stacks the rows, stretches multi-row cells, then aligns and finishes cells, while the allocate
 * methods share out a width in percent, undefined and proportional passes. The paging methods
 * translate the renderer by a position and restore it before each return.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.Display;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.elements.DocElement;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.render.to.RenderTags.RenderPart;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.parser.HtmlTag;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class TableBox extends PageBlockBox {
    boolean fixedLayout;
    /**
     * One entry per row of the group, indexed by the row's index minus startIndex; its GridSlot
     * list runs along that row. renderToPage, placeCell, getSlot and indexOfCellInRow grow it on
     * demand.
     */
    Vector<TableColumn> columns = new Vector<>();
    /**
     * Created by the first addChild call that gets past the display check; indexOfRow,
     * resizeColumns and ensureColumns expect it to exist.
     */
    ArrayList<TableRowBox> rows;
    HashSet<Element> cellSet;
    boolean splittable;
    /**
     * Index of this group's first row within the whole table; row indices are startIndex plus the
     * position in rows, so subtracting it gives a local position.
     */
    public int startIndex;

    public TableBox() {
        this(null);
    }

    public TableBox(DocElement e) {
        super(e);
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }


    public boolean containsRow(TableRowBox row) {
        if (rows == null) {
            return false;
        }
        return rows.contains(row);
    }

    /**
     * Stacks the rows top to bottom, rendering each at its offset, then runs four passes over all
     * rows as separate loops so each pass sees every row after the previous one: span stretching,
     * layout update, cell alignment and cell finishing.
     */
    @Override
    public LayoutBreak renderToPage(Align align) throws IOException {
        RenderTags renderTags = getRenderer();
        int ySpacing = getTableElement().getCellSpacingY();
        rowOffset = 0;
        int ri = startIndex;

        if (rows != null) {
            for (TableRowBox row : rows) {
                row.index = ri++;

                // Rows are renumbered from startIndex here, so abs counts 0, 1, 2 and so on; one
                // add per row keeps columns long enough because abs grows by one each turn.
                int abs = row.index - startIndex;

                if (columns.size() < abs + 1) {
                    columns.add(new TableColumn());
                }
                columns.get(abs).row = row;

                // rowOffset accumulates the group's height: each row adds its extent plus the
                // vertical cell spacing.
                row.position = new Point2(0, rowOffset);
                renderTags.translate(row.position);
                row.renderToPage(align);
                renderTags.restore();
                rowOffset += row.getExtent() + ySpacing;
            }
            // Drops the spacing added after the last row; rows of 20 and 30 with spacing 2 give 20
            // + 2 + 30 = 52.
            rowOffset -= ySpacing;

            // Gathers the grid slots of all rows and orders them by the span count of their last
            // block, ascending, then by that block's row index, so smaller spans are stretched
            // first; slots with no block sort to the front and layoutCellSpan skips them.
            ArrayList list = new ArrayList();
            for (TableRowBox row : rows) {
                list = row.collectSegments(list);
            }
            Collections.sort(list, new Comparator<GridSlot>() {
                @Override public int compare(GridSlot e1, GridSlot e2) {
                    if (e1 == null || e1.getLastBlock() == null)
                        return -1;
                    if (e2 == null || e2.getLastBlock() == null)
                        return 1;

                    int val = e1.getLastBlock().getColSpan() - e2.getLastBlock().getColSpan();
                    if (val == 0) {
                        val = ((TableRowBox) e1.getLastBlock().getParent()).index
                                - ((TableRowBox) e2.getLastBlock().getParent()).index;
                    }
                    return val;
                }
            });
            for (GridSlot slot : (ArrayList<GridSlot>) list) {
                layoutCellSpan(slot);
            }

            for (TableRowBox row : rows) {
                row.updateLayout();
            }

            for (TableRowBox row : rows) {
                row.alignCells();
            }
            for (TableRowBox row : rows) {
                row.finishCells();
            }
        }

        flushTags(renderTags);
        return LayoutBreak.DEFAULT;
    }

    /**
     * Stretches a block whose getColSpan is at least 2 (that count is the number of rows it covers
     * here) so its height reaches over all of them, growing rows when its getExtraHeight is
     * larger, then sets its alignment offset. Only the owning slot acts: slots flagged
     * spannedRight or spannedDown return at once, as do empty ones.
     */
    public void layoutCellSpan(GridSlot slot) {
        Element cell = slot.getLastBlock();
        if ((cell == null) || slot.spannedRight || slot.spannedDown || (cell.getColSpan() < 2)) {
            return;
        }
        int startRow = ((TableRowBox) slot.getLastBlock().getParent()).index;
        int firstRow = startRow - startIndex;
        // The covered range is clamped to the last row; a block starting at local row 2 with span
        // 3 covers rows 2 to 4, or 2 to 3 if the group has only four rows.
        int lastRow = Math.min(rows.size() - 1, startRow - startIndex + cell.getColSpan() - 1);
        TableRowBox first = rows.get(firstRow);
        TableRowBox last = rows.get(lastRow);

        int top = first.getAbsoluteTop();
        int bottom = last.getAbsoluteTop() + last.getExtent();
        // First row top 100, last row top 140 with extent 30: bottom 170, heightTaken 70; a needed
        // 90 calls resizeColumns with 21, and the height is then re-read from the moved last row.
        int heightTaken = bottom - top;
        int heightNeeded = cell.getExtraHeight();
        if (heightTaken < heightNeeded) {
            resizeColumns(firstRow, lastRow, heightNeeded - heightTaken + 1);
            cell.setHeight(last.getAbsoluteTop() + last.getExtent() - top);
        } else {
            cell.setHeight(bottom - top);
        }
        // Center alignment puts half the free space above the content, end alignment all of it;
        // other alignments leave extraHeight as it was.
        if (cell.isCenterAligned()) {
            cell.extraHeight = ((int) (cell.cellHeight - cell.contentHeight)) / 2;
        } else if (cell.isEndAligned()) {
            cell.extraHeight = ((int) (cell.cellHeight - cell.contentHeight));
        }
    }

    /**
     * A grid position: the blocks placed on it in placement order, so getLastBlock is the latest,
     * plus flags telling whether it continues a block that started in an earlier entry
     * (spannedDown) or earlier along the same entry (spannedRight).
     */
    public static class GridSlot {
        public void addBlock(Element block) {
            if (blocks == null) {
                blocks = new Vector<>();
            }
            blocks.add(block);
        }

        public boolean containsBlock(Element block) {
            return blocks != null && blocks.contains(block);
        }

        public Element getLastBlock() {
            return (hasBlocks()) ? blocks.get(blocks.size() - 1) : null;
        }
        boolean hasBlocks() {
            return blocks != null && blocks.size() > 0;
        }

        public int getBlockCount() {
            return (blocks == null) ? 0 : blocks.size();
        }

        public Vector<Element> blocks;
        public boolean spannedRight;
        public boolean spannedDown;
        /**
         * Renders the slot as a four-character debug cell: a space instead of the leading bar for
         * spannedRight, R for spannedDown with one block, the block count when several overlap,
         * and X whenever it is empty.
         */
        @Override public String toString() {
            String middle = "   ";
            if (spannedDown) {
                middle = " R ";
                if (blocks.size() > 1)
                    middle = " " + blocks.size() + " ";
            }
            if (!hasBlocks())
                middle = " X ";
            return (spannedRight ? " " : "|") + middle;
        }
    }

    /**
     * One row's worth of grid slots (see columns), with the row it belongs to and a cached width
     * spec.
     */
    public static class TableColumn {
        ArrayList<GridSlot> cells = new ArrayList<>();
        TableRowBox row;
        float width;
        Length widthSpec;

        /**
         * Pads the list with empty slots so any index is valid; getCell(3) on an empty list
         * creates four slots.
         */
        public GridSlot getCell(int index) {
            for (int size = cells.size(); size < index + 1; size++) {
                cells.add(new GridSlot());
            }
            return cells.get(index);
        }

        public void setCell(int index, GridSlot cell) {
            for (int size = cells.size(); size < index + 1; size++) {
                cells.add(new GridSlot());
            }
            cells.set(index, cell);
        }

        /**
         * Computed once and cached: starts as UNDEFINED and takes the first non-null spec of any
         * slot's last block, stopping at the first defined one. Until this runs widthSpec stays
         * null, and updateColumnWidth leaves such an entry alone.
         */
        public Length getWidthSpec() {
            if (widthSpec == null) {
                widthSpec = Length.UNDEFINED;
                for (GridSlot cs : cells) {
                    if (((widthSpec == null) || widthSpec.isUndefined())
                            && cs.getLastBlock() != null
                            && cs.getLastBlock().getWidthSpec() != null) {
                        widthSpec = cs.getLastBlock().getWidthSpec();
                        if (!widthSpec.isUndefined()) {
                            break;
                        }
                    }
                }
            }
            return widthSpec;
        }

        /**
         * True when no slot holds a block; toDebugString skips such entries.
         */
        public boolean hasNoContent() {
            if (cells == null || cells.isEmpty()) {
                return true;
            }
            for (GridSlot cs : cells) {
                if (cs.hasBlocks()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Collects styles for each row's children and then the row itself; nothing happens before the
     * first row is added.
     */
    @Override public void collectStyles(Map<String, Node> classesSet) {
        if (rows == null)
            return;
        for (TableRowBox r : rows) {
            collectChildStyles(classesSet, r);
            r.collectStyles(classesSet);
        }
    }

    /**
     * Recomputes line breaks for the rows a page part touches and shifts later rows by the change.
     * With page-break-inside avoided and the part outside this box, a part position lying within
     * the box's extent below the content height stores the overlap in the position's x (content
     * height 500, extent 80, part at 530 gives 30), invalidates the layout and returns early.
     */
    @Override
    public int computeLineCount(RenderPart part) throws IOException {
        PageRenderer renderer = (PageRenderer) getRenderer();
        renderer.translate(position);

        int partY = part.getPosition();
        if (isPageBreakInsideAvoided() && !part.isInside(this)) {
            float bottom = renderer.getContentHeight();
            if ((partY > bottom) && (partY < (bottom + getExtent()))) {
                position.setX(partY - bottom);
                renderer.restore();
                renderer.invalidateLayout();
                return renderer.getResult();
            }
        }

        float baseY = renderer.getBaseY();
        if (rows != null) {
            int yShift = 0;
            // Each row's position x is reset to the running yShift; a row is recomputed when the
            // part's start flag matches the row's (and the part is not at its end) or the part
            // position falls strictly inside the row's span measured from baseY.
            for (TableRowBox row : rows) {
                row.position.setX(yShift);
                if ((part.atStart == row.isStartRow() && !part.atEnd)
                        || (partY > (baseY + row.position.getX()) && partY < (baseY + row.position.getX() + row.getExtentF() - 1))) {

                    int oldHeight = row.getExtent();
                    float oldY = row.position.getX();

                    row.computeLineCount(part);

                    // dw is the row's growth plus how far its stored offset moved; it feeds both
                    // yShift for the rows after it and rowOffset for the group's extent.
                    int dw = row.getExtent() - oldHeight + (int) (row.position.getX() - oldY);
                    yShift += dw;
                    rowOffset += dw;
                }
            }

            // Only net growth marks the rows dirty; a net shrink leaves them as they are.
            if (yShift > 0) {
                for (TableRowBox row : rows) {
                    row.setDirty(true);
                }
            }
        }
        renderer.restore();
        return renderer.getResult();
    }

    /**
     * A break asked for at or above the top of a new page goes to the enclosing table group if
     * there is one, asked without the new-page flag, or else to the table element; every other
     * request goes to the superclass with the flag cleared.
     */
    @Override public RenderPart findBreakPoint(boolean onNewPage, int posY) {
        if (onNewPage && posY <= 0) {
            TableBox outerTable = getParentTable();
            if (outerTable != null) {
                return outerTable.findBreakPoint(false, posY);
            }
            return getTableElement().findBreakPoint(onNewPage, posY);
        }
        return super.findBreakPoint(false, posY);
    }

    /**
     * With page-break-inside avoided, a group that overruns the space left but fits on a page gets
     * one break before it, marks the table element's hasBorderBox and returns a LayoutBreak of 1.
     * Otherwise rows are asked in order and the first non-default result is returned without
     * asking later rows.
     */
    @Override public LayoutBreak splitAcrossPage(List<RenderPart> breaks, int headerHeight, int footerHeight) throws IOException {
        if (isPageBreakInsideAvoided()) {
            PageRenderer renderer = (PageRenderer) getRenderer();
            renderer.translate(position);

            float absY = renderer.getBaseY();
            int spacing = getTableElement().getSpacingSum(spacingBase);
            if (        (absY + getExtent() + spacing) > (headerHeight + footerHeight)
                    &&  (getExtent() + spacing) < renderer.getPageBottom()) {
                // The table does not fit in the remaining space but fits on a page: break before it
                breaks.add(findBreakPoint(true,0));
                renderer.restore();
                getTableElement().hasBorderBox = true;

                return new LayoutBreak(1, renderer);
            }
            renderer.restore();
        }

        LayoutBreak rc = LayoutBreak.DEFAULT;
        if (rows != null) {
            PageRenderer renderer = (PageRenderer) getRenderer();
            renderer.translate(position);
            for (TableRowBox row : rows) {
                LayoutBreak pc = row.splitAcrossPage(breaks, headerHeight, footerHeight);
                if (pc != LayoutBreak.DEFAULT) {
                    rc = pc;
                    break;
                }
            }
            renderer.restore();
            return rc;
        }
        return rc;
    }

    private TableBox getParentTable() {
        return getTableElement().findParentTable(this);
    }

    /**
     * True when there is nothing to paint here: past the page end without header repeat, or the
     * layout rect start plus extent at or above 0, or the start past the page bottom. A visible
     * background colour or any background image gives false; otherwise false as soon as one row is
     * not blank.
     */
    @Override
    public boolean isBlank() throws IOException {
        boolean rc = true;
        if (rows != null) {
            PageRenderer renderer = (PageRenderer) getRenderer();

            // This return comes before translate, so it needs no restore.
            if (!renderer.isRepeatHeader() && renderer.getCursorY() + 1 > renderer.getPageBottom()) {
                return rc;
            }
            renderer.translate(position);
            Point2 rect = renderer.getLayoutRect();
            if (rect.getX() + getExtent() <= 0.0F || rect.getX() > renderer.getPageBottom()) {
                renderer.restore();
                return rc;
            }
            ColorValue bg = element == null ? null : element.getStyle().get("background-color", (ColorValue) null);
            if (bg != null && bg.alpha > 0) {
                renderer.restore();
                return false;
            }
            if (element != null && element.getStyle().getString("background-image") != null) {
                renderer.restore();
                return false;
            }
            // The loop stops at the first non-blank row unless that row spans two or more pages,
            // in which case later rows are still checked.
            for (TableRowBox row : rows) {
                if (!row.isBlank() && (rc || row.pagesSpanned > 1)) {
                    rc = false;
                    if (row.pagesSpanned < 2) {
                        break;
                    }
                }
            }
            renderer.restore();
            return rc;
        }
        return rc;
    }

    /**
     * Paints the group and its rows for the current page. A group wholly above the page only emits
     * its section box and a page-start call when tagged output applies; one starting below the
     * page bottom returns KEEP_TOGETHER. Otherwise it sets opacity, paints border and box, paints
     * every row's content before rendering any row, and returns the first non-default row result,
     * replaced later only by a row spanning several pages.
     */
    @Override
    public LayoutBreak render() throws IOException {
        LayoutBreak rc = LayoutBreak.DEFAULT;
        PageRenderer renderer = (PageRenderer) getRenderer();
        if (rows != null) {
            if (!renderer.isRepeatHeader() && renderer.getCursorY() + 1 > renderer.getPageBottom()) {
                return rc;
            }
            renderer.translate(position);
            Point2 rect = renderer.getLayoutRect();
            if (rect.getX() + getExtent() <= 0.0F) {
                // The three identical guards decide whether tagged structure is written: the group
                // must be renderable, the renderer must have no fixed height and the table element
                // must not be UNTAGGED.
                if (isRenderable(renderer) && (renderer.fixedHeight <= 0F) && (getTableElement().getElement().getTag() != HtmlTag.UNTAGGED)) {
                    renderer.drawBox(
                            getTableElement().getSectionType(this),
                            getBoxTag(renderer),
                            getBoxWidth(),
                            getBoxHeight(),
                            getBoxStyle(),
                            null);
                    renderer.onPageStart();
                }
                renderer.restore();
                return rc;
            }
            if (rect.getX() > renderer.getPageBottom()) {
                renderer.restore();
                return LayoutBreak.KEEP_TOGETHER;
            }

            // Opacity below 1 is set here and undone just before the final restore; the earlier
            // returns come before it and need no undo.
            float opacity = element == null ? 1.0f : element.getStyle().get("opacity", 1.0f);
            if (opacity < 1.0f) {
                renderer.setOpacity(opacity);
            }

            if (element != null) {
                setMinWidth((int) getTableElement().getLayoutWidth());
                paintBorder(renderer);
            }

            if (isRenderable(renderer) && (renderer.fixedHeight <= 0F) && (getTableElement().getElement().getTag() != HtmlTag.UNTAGGED)) {
                renderer.drawBox(getTableElement().getSectionType(this), getBoxTag(renderer), getBoxWidth(), getBoxHeight(), getBoxStyle(), null);
            }

            // All row contents are painted in one pass before any row renders its own page part.
            for (TableRowBox row : rows) {
                row.paintContent(renderer);
            }

            for (TableRowBox row : rows) {
                LayoutBreak pc = row.render();
                if (pc != LayoutBreak.DEFAULT) {
                    if (rc == LayoutBreak.DEFAULT || row.pagesSpanned > 1) {
                        rc = pc;
                        if (row.pagesSpanned < 2) {
                            break;
                        }
                    }
                }
            }

            if (isRenderable(renderer) && (renderer.fixedHeight <= 0F) && (getTableElement().getElement().getTag() != HtmlTag.UNTAGGED)) {
                renderer.onPageStart();
            }

            if (opacity < 1.0f) {
                renderer.restoreOpacity();
            }
            renderer.restore();
            return rc;
        }
        return rc;
    }

    /**
     * Absolute position is the parent's plus this box's offset; a null position counts as 0 only
     * when there is a parent.
     */
    @Override public int getAbsoluteX() {
        if (getParent() != null) {
            return getParent().getAbsoluteX() + ((position != null) ? (int) position.getX() : 0);
        }
        return (int) position.getX();
    }

    @Override public int getAbsoluteY() {
        if (getParent() != null) {
            return getParent().getAbsoluteY() + ((position != null) ? (int) position.getY() : 0);
        }
        return (int) position.getY();
    }

    /**
     * Exchanges the last two rows and their indices: A(5), B(6) becomes B(5), A(6). Fewer than two
     * rows is a no-op.
     */
    public void swapLastTwoRows() {
        if (rows == null || rows.size() < 2) {
            return;
        }

        TableRowBox last = rows.remove(rows.size()-1);
        last.index--;
        rows.add(rows.size()-1, last);
        rows.get(rows.size()-1).index++;
    }

    /**
     * Turns children into rows: rows are numbered startIndex plus their position and the previous
     * row is closed when a new one arrives; loose Elements join the last row, or a new one built
     * on their element; TableBox2 children get a new row; PageBreaks become a BreakBox row;
     * Positioned and TextBox children are dropped with null. Any other node is returned without
     * being added.
     */
    @Override public Node addChild(Node node) {
        if (node == null || node.element.getDisplay() == Display.NONE) {
            return null;
        }
        if (rows == null) {
            rows = new ArrayList<>();
        }
        if (node instanceof TableRowBox) {
            if (rows.size() > 0) {
                TableRowBox row = rows.get(rows.size() - 1);
                // An empty previous row makes columns at least as long as rows before that row is
                // closed.
                if (row.cells == null || row.cells.size() == 0) {
                    ensureColumns();
                    row = rows.size() > 0 ? rows.get(rows.size() - 1) : null;
                }
                if (row != null) {
                    row.closeRow();
                }
            }
            ((TableRowBox) node).setIndex(nextRowIndex());
            rows.add((TableRowBox) node);
            node.setParent(this);
        } else if (node instanceof Element) {
            TableRowBox row = null;

            if (rows.size() > 0) {
                row = rows.get(rows.size() - 1);
            } else {
                row = new TableRowBox(node.element);
                row.setParent(this);
                row.setIndex(nextRowIndex());
                rows.add(row);
            }
            // The returned node is what the row's addChild gives back, not necessarily the
            // argument.
            node = row.addChild(node);
        } else if (node instanceof TableBox2) {
            TableRowBox row = new TableRowBox(node.element);
            row.setParent(this);
            row.setIndex(nextRowIndex());
            rows.add(row);
            node = row.addChild(node);
        } else if (node instanceof PageBreak) {
            BreakBox breakBox = new BreakBox(node.element);
            breakBox.setParent(this);
            breakBox.setIndex(nextRowIndex());

            rows.add(breakBox);
        } else if (node instanceof Positioned) {
            return null;
        } else if (node instanceof TextBox) {
            return null;
        }
        return node;
    }

    private int nextRowIndex() {
        return startIndex + rows.size();
    }

    @Override
    public int getRowCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    /**
     * Casts the parent, so the group must be attached to a TableBox2 before any method that
     * reaches the table element runs.
     */
    public TableBox2 getTableElement() {
        return (TableBox2) getParent();
    }

    /**
     * When set, placeCell ignores new cells and the grid stays as it is.
     */
    private boolean layoutFrozen;

    public boolean isLayoutFrozen() {
        return layoutFrozen;
    }

    public void setLayoutFrozen(boolean layoutFrozen) {
        this.layoutFrozen = layoutFrozen;
    }

    /**
     * Raises an entry's width spec from a single-span cell's getHeightStyle length when that
     * length is auto or absolute and non-negative. Percent specs replace a non-percent or smaller
     * percent (20% gives way to 30%); fixed ones replace an undefined or absolute spec, or a
     * resolved one with fewer pixels. Other types change nothing.
     */
    private void updateColumnWidth(TableColumn col, Element cs) {
        if (cs.getColSpan() != 1) {
            return;
        }
        Length ws = cs.getHeightStyle();

        if (!(ws.isAuto() || (ws.isAbsolute() && ws.toPixels(1, element) >= 0))) {
            return;
        }

        Length wc = col.widthSpec;
        if (wc == null) {
            return;
        }
        switch (ws.getType()) {
            case Percent: {
                if ((!wc.isPercent()) || (wc.getValue() < ws.getValue())) {
                    col.widthSpec = ws;
                }
                break;
            }
            case Fixed: {
                if (wc.isUndefined() || wc.isAbsolute() || (wc.isResolved() && wc.toPixels(1, element) < ws.toPixels(1, element))) {
                    col.widthSpec = ws;
                }
                break;
            }
            default: {
            }
        }
    }

    /**
     * Shares width over entries from..to, then restacks every row from top 0 with the vertical
     * cell spacing and sets rowOffset to the stacked height without the trailing spacing. An
     * out-of-range span does nothing.
     */
    public void resizeColumns(int from, int to, int width) {
        if (from < 0 || to >= rows.size()) {
            return;
        }
        allocateColumnWidths(from, to, width);

        final int ySpacing = getTableElement().getCellSpacingY();
        int yShift = 0;

        for (TableRowBox row : rows) {
            row.position = new Point2(0, yShift);
            yShift += row.getExtent() + ySpacing;
        }

        rowOffset = yShift - ySpacing;
    }

    /**
     * Sizes all entries into maxWidth and returns the width used; the content width becomes extent
     * plus maxWidth minus the leftover. Indefinite, negative or columnless input comes back
     * unchanged. maxWidth 400 with 30 left returns 370.
     */
    float fitContentWidth(int maxWidth) {
        if (Length.isIndefinite(maxWidth) || maxWidth < 0) {
            return maxWidth;
        }
        final int cc = columns.size();
        if (cc == 0) {
            return maxWidth;
        }
        final int myWidth = getExtent() + maxWidth;
        final int remW = allocateColumnWidths(0, cc - 1, maxWidth);
        setContentWidth(myWidth - remW);
        for (TableRowBox row : rows) {
            row.updateLayout();
        }
        return maxWidth - remW;
    }


    /**
     * Returns the width left over after sizing the columns in the given range.
     */
    int allocateColumnWidths(int from, int to, int width) {
        // Counts entries with an undefined spec and sums percent values over from..to, to clamped
        // to the last entry, computing and caching each spec on the way. The width then flows
        // through the percent pass, its remainder through the undefined pass, and that remainder
        // through the proportional pass, whose leftover is returned.
        if (Length.isIndefinite(width) || width < 0) {
            return width;
        }
        final int maxIdx = Math.min(columns.size() - 1, to);
        int fixedDimensions = 0;
        int relativeDimensions = 0;
        for (int i = from; i <= maxIdx; i++) {
            Length w = columns.get(i).getWidthSpec();
            if (w != null) {
                if (w.isUndefined()) {
                    fixedDimensions++;
                } else if (w.isPercent()) {
                    relativeDimensions += w.getValue();
                }
            }
        }
        return allocateProportional(from, maxIdx, allocateFixedColumns(from, maxIdx, allocatePercentColumns(from, maxIdx, width, relativeDimensions), fixedDimensions));
    }

    /**
     * Gives each percent entry in range tableWidth times its percent over 100 minus the row's
     * current extent, clamped between 0 and the width left, laying rows side by side from 0.
     * rowOffset 100 and width 400 give tableWidth 500; a 30% entry whose row extent is 50 gets 150
     * - 50 = 100, leaving 300.
     */
    int allocatePercentColumns(int from, int to, int width, int relativeDimensions) {
        if (relativeDimensions == 0) {
            return width;
        }
        int xShift = 0;

        if (rows == null) {
            return width;
        }
        if (Length.isIndefinite(width) || rows.size() == 0) {
            return width;
        }

        final int tableWidth = rowOffset + width;
        // Percents count up to 100 in total; once the running remainder reaches 0 or less, later
        // percent entries get nothing: 60, 60, 60 gives remainders 40 and -20, so the third gets
        // nothing.
        int remainDimensions = Math.min(relativeDimensions, 100);
        int ix = 0;
        for (TableRowBox row : rows) {
            if (ix < from || ix > to) {
                ix++;
                continue;
            }
            row.position.setX(xShift);
            if (remainDimensions > 0 && columns.get(ix).widthSpec.isPercent()) {
                float apparentWidth = Math.max(0, Math.min(width, tableWidth * columns.get(ix).widthSpec.getValue() / 100 - row.getExtent()));
                row.setWidth((int) apparentWidth);
                xShift += apparentWidth;
                width -= apparentWidth;
                remainDimensions -= columns.get(ix).widthSpec.getValue();
            }
            ix++;
            rowOffset = (int) row.position.getX() + row.getExtent();
        }

        return width;
    }

    /**
     * Splits the width evenly over entries whose spec is undefined, each taking the width left
     * divided by the entries left, so integer remainders go to later ones: 100 over three gives
     * 33, 33 and 34.
     */
    int allocateFixedColumns(int from, int to, int width, int fixedDimensions) {
        if (fixedDimensions == 0) {
            return width;
        }
        int xShift = 0;

        if (rows == null) {
            return width;
        }
        if (Length.isIndefinite(width) || rows.size() == 0) {
            return width;
        }

        int ix = 0;
        for (TableRowBox row : rows) {
            if (ix < from || ix > to) {
                ix++;
                continue;
            }
            row.position.setX(xShift);
            if (fixedDimensions > 0 && columns.get(ix++).getWidthSpec().isUndefined()) {
                int apparentWidth = width / fixedDimensions;
                row.setWidth(apparentWidth);
                xShift += apparentWidth;
                width -= apparentWidth;
                fixedDimensions--;
            }
            rowOffset = (int) row.position.getX() + row.getExtent();
        }

        return width;
    }

    /**
     * Gives the width to the rows in range in proportion to their current extents, laid side by
     * side, and returns what rounding leaves; with a zero total nothing changes and the whole
     * width is returned. 100 over extents 1, 1 and 1 gives 33 each and returns 1.
     */
    int allocateProportional(int from, int to, int width) {
        int xShift = 0;

        if (rows == null) {
            return width;
        }
        if (Length.isIndefinite(width) || rows.size() == 0) {
            return width;
        }

        int extent = 0;
        int ix = 0;
        for (TableRowBox r : rows) {
            if (ix < from || ix > to) {
                ix++;
                continue;
            }
            ix++;
            extent += r.getExtent();
        }

        if (extent > 0) {
            ix = 0;
            for (TableRowBox r : rows) {
                if (ix < from || ix > to) {
                    ix++;
                    continue;
                }
                ix++;
                r.position.setX(xShift);
                float apparentWidth = width * r.getExtent() / extent;
                r.setWidth((int) apparentWidth);
                xShift += apparentWidth;
                rowOffset = (int) r.position.getX() + r.getExtent();
            }
        }
        return width - xShift;
    }

    // Places the cell into the grid and marks the slots covered by its spans.
    void placeCell(Element cs, TableRowBox row) {
        // A frozen group keeps its grid and nothing else is done.
        if (isLayoutFrozen()) {
            return;
        }

        int colSpan = cs.getColSpan();
        int rowSpan = cs.getRowSpan();

        // The row's local position picks its entry, growing columns as needed; the first slot
        // without a block, scanning from the start, is where the cell goes, and cellIdx counts the
        // earlier slots not flagged spannedRight.
        int col = row.index - startIndex;

        for (int size = columns.size(); size < col + 1; size++) {
            columns.add(new TableColumn());
        }

        updateColumnWidth(columns.get(col), cs);

        int rowIdx = 0;
        int cellIdx = 0;

        TableColumn rc = columns.get(col);
        rc.row = row;

        for (; rowIdx < rc.cells.size(); rowIdx++) {
            GridSlot cell = rc.cells.get(rowIdx);
            if (!cell.hasBlocks()) {
                break;
            }
            if (!cell.spannedRight) {
                cellIdx++;
            }
        }

        // getColSpan covers that many consecutive entries and getRowSpan that many slots along
        // each; every covered slot gets the block, slots in later entries are flagged spannedDown
        // and later slots in the same entry spannedRight. Spans 2 and 2 placed at slot 1 of entry
        // 0 fill entries 0 and 1, slots 1 and 2, with only the first slot unflagged.
        for (int i = 0; i < colSpan; i++) {
            for (int size = columns.size(); size < col + i + 1; size++) {
                columns.add(new TableColumn());
            }
            rc = columns.get(col + i);
            for (int x = 0; x < rowSpan; x++) {
                GridSlot slot = rc.getCell(rowIdx + x);
                slot.addBlock(cs);
                if (i > 0) {
                    slot.spannedDown = true;
                }

                if (x > 0) {
                    slot.spannedRight = true;
                }
                // The table element's grid column at each covered slot index is marked spanned
                // when it exists.
                GridColumn c = getTableElement().cellAt(rowIdx+x);
                if  (c!= null)
                    c.isSpanned = true;
            }
        }
        // Grows the table element's column count to the last covered slot index plus one; a count
        // of 3 and a block ending at slot 4 adds 2.
        if (getTableElement().getColumnCount() < rowIdx + rowSpan) {
            getTableElement().addColumnSpan(rowIdx + rowSpan - getTableElement().getColumnCount());
        }
        cs.setIndices(cellIdx, rowIdx);
    }

    public int countRows() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    public int indexOfRow(TableRowBox row) {
        return rows.indexOf(row);
    }

    public TableRowBox getFirstRow() {
        if (rows == null) {
            return null;
        }
        return rows.get(0);
    }

    /**
     * getSlot and getCellElement create missing entries and empty slots, so reading past the grid
     * enlarges it, and getCellElement then returns null.
     */
    public GridSlot getSlot(int colindex, int rowIndex) {
        for (int size = columns.size(); size < (colindex + 1); size++) {
            columns.add(new TableColumn());
        }
        return columns.get(colindex).getCell(rowIndex);
    }

    /**
     * Returns the first slot position in entry row whose latest block is cs, or -1; the entry is
     * created if missing.
     */
    public int indexOfCellInRow(int row, Element cs) {
        for (int size = columns.size(); size < (row + 1); size++) {
            columns.add(new TableColumn());
        }
        TableColumn tc = columns.get(row);
        for (int ix = 0, l = tc.cells.size(); ix < l; ix++) {
            if (tc.cells.get(ix).getLastBlock() == cs) {
                return ix;
            }
        }
        return -1;
    }

    public Element getCellElement(int col, int row) {
        GridSlot ce = getSlot(col, row);
        return ce.getLastBlock();
    }

    /**
     * Dumps the tag, or anonymous, each row, then a text grid: one line of slots per non-empty
     * entry, cut to the table element's column count, between border lines.
     */
    @Override public StringBuilder toDebugString(int kind, int indent) {
        StringBuilder addition = indent(indent);
        StringBuilder buff = new StringBuilder(addition);

        buff.append("<").append(element == null ? "anonymous" : element.getTag()).append(">\n");

        if (rows != null) {
            for (TableRowBox row : rows) {
                buff.append(row.toDebugString(kind, indent + 1));
            }
            appendBorder(buff);

            for (TableColumn rc : columns) {
                if (rc.hasNoContent()) {
                    continue;
                }
                for (int i = 0, l = Math.min(rc.cells.size(), getTableElement().getColumnCount()); i < l; i++) {
                    GridSlot cs = rc.cells.get(i);
                    buff.append(cs.toString());
                }
                buff.append("|\n");
                appendBorder(buff);
            }
        }
        return buff;
    }

    /**
     * Draws one border line from the table element's flatRows, four characters per spanned
     * position: a segment of span 3 gives a plus followed by 11 dashes. Nothing is drawn when
     * flatRows is null.
     */
    private void appendBorder(StringBuilder buff) {
        if (getTableElement().flatRows == null) {
            return;
        }
        for (TableBox2.RowSegment break1 : getTableElement().flatRows) {
            buff.append("+---");
            for (int i = 1, l = break1.span; i < l; buff.append("----"), i++);
        }
        buff.append("+\n");
    }

    /**
     * Pads columns so there is an entry for every row.
     */
    public void ensureColumns() {
        for (int cc = columns.size(); cc < rows.size(); cc++) {
            columns.add(new TableColumn());
        }
    }

    public TableRowBox getLastRow() {
        if (rows == null || rows.size() == 0) {
            return null;
        }
        return rows.get(rows.size() - 1);
    }

    /**
     * For each owning slot (neither spanned flag) within the table's column count whose latest
     * block has forceBreak set, sets that block's background on the renderer, switches its
     * alignment to AlignPercentual and flushes.
     */
    public void renderCellBackgrounds(RenderTags renderer) throws IOException {
        if (rows == null) {
            return;
        }
        for (TableColumn rc : columns) {
            for (int i = 0, l = Math.min(rc.cells.size(), getTableElement().getColumnCount()); i < l; i++) {
                GridSlot cs = rc.cells.get(i);
                if (!cs.spannedRight  && !cs.spannedDown) {
                    Element c = cs.getLastBlock();

                    if (c != null && c.forceBreak) {
                        renderer.setBackground(c.getBackground());
                        c.setAlign(Align.AlignPercentual);
                        renderer.flush();
                    }
                }
            }
        }
    }

    /**
     * A group without an element is renderable when the table element is; otherwise visibility
     * comes from the element's layout info.
     */
    @Override public boolean isRenderable(RenderTags renderer) {
        if (element == null) {
            return getTableElement().isRenderable(renderer);
        }
        return element.getLayoutInfo().isVisible();
    }

    /**
     * Visits slots row by row, c running up to that row's getRowCount; each visited slot must hold
     * a block, since its latest block is used directly.
     */
    @Override public void onLayoutEnd() {
        if (rows == null) {
            return;
        }
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).getRowCount(); c++) {
                GridSlot cs = getSlot(r, c);
                cs.getLastBlock().onLayoutEnd();
            }
        }
    }

    /**
     * Largest getMaxCellHeight among the slots onLayoutEnd visits; 0 with no rows.
     */
    @Override
    public int getMaxCellHeight() {
        int h = 0;
        if (rows == null) {
            return h;
        }
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < rows.get(r).getRowCount(); c++) {
                GridSlot cs = getSlot(r, c);
                h = Math.max(h, cs.getLastBlock().getMaxCellHeight());
            }
        }
        return h;
    }
}

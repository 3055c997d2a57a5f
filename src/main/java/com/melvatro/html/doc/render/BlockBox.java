/*
 * Lays out, paginates and paints one table row. The row keeps its own cells in children, but most
 * passes walk the table's grid for this row, found at rowIndex minus the table's startIndex, and
 * mostly skip slots whose box has another parent or is merged or spanned. Layout sizes each cell
 * from the root's columnWidths and takes the row height from single-row cells. updateHeights then
 * pushes that height back into the cells, and balanceRowSpans stretches multi-row cells across the
 * rows they cover. Pagination runs through collectBreaks and fitOnPage, which record top-of-row
 * break cursors or shift the row's origin. Painting draws the background, then the cells at their
 * column offsets, then the border, all inside a pushed origin position.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class BlockBox extends RenderBox {

    /**
     * Cells accepted by addChild, in insertion order. The list stays null until the first accepted
     * child, and readers treat null as an empty row. Layout, pagination and painting look cells up
     * through the table's grid rather than iterating this list.
     */
    ArrayList<Cell> children;

    /**
     * Absolute row index across the root. Subtracting getTable().startIndex gives the row within
     * this table's grid, and getPreviousBlock falls back to the root when that difference goes
     * negative.
     */
    int rowIndex;
    /**
     * Largest row span among this row's own multi-row cells, raised only by balanceRowSpans. When
     * it is above 1, visibility and painting measure the tallest cell, so a cell reaching below
     * the row keeps it from the off-page skip.
     */
    int maxRowSpan;
    /**
     * Set to -1 when fitOnPage moves the row's origin below a break. Otherwise it is recomputed
     * from a cell's height change after that cell's fitOnPage, as new height minus (old height
     * minus the previous shift).
     */
    int overflowShift;

    /**
     * Anonymous row with no element; applyPageBreaks does nothing for it and dump prints it as
     * anonymous.
     */
    public BlockBox() {
        super(null);
    }

    public BlockBox(ElementNode element) {
        super(element);
    }

    /**
     * Lays out the cells of this row, each within the width of the columns it spans.
     */
    @Override
    public RenderResult layout(BlockRender.RenderPass pass) throws IOException {
        LayoutState context = getRenderContext();
        float spacing = getRootBox().horizontalSpacing();
        int depth;

        // The previous height is the floor applied after the cells are measured, so a later layout
        // pass never shrinks the row.
        int oldHeight = height;
        height = 0;

        // The row's own content is laid out first, and the break count is taken afterwards, so
        // only breaks added by the cells below count toward allowSplit.
        layoutContent(context, 0, 0);

        int breaks = context.breakPoints == null ? 0 : context.breakPoints.size();

        // i is a grid column. The increment at the bottom of the body skips the columns a wide
        // cell covers, so each cell is laid out once, from its first column.
        for (int i = 0; i < getRootBox().getCellCount(); i++) {

            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                continue;

            // Slots whose box has another parent are left to that parent.
            if (child.getParentBox() != this)
                continue;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).merged
                    || getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                continue;

            // The cell width is the sum of the column steps it covers, read as differences of
            // consecutive columnWidths entries. Example: columnWidths {0, 100, 250, 400} and a
            // two-column cell at i = 0 give 100 + 150 = 250.
            depth = 0;

            for (int s = 0; s < child.getColSpan(); s++) {
                depth += getRootBox().columnWidths[i + 1 + s] - getRootBox().columnWidths[i + s];
            }

            // A cell that stops before the last column loses the horizontal spacing. Since depth
            // is an int, the compound subtraction truncates, so 250 minus 2.5 gives 247. A cell
            // reaching the last column gains one unit instead when isTableCell() holds.
            if (i + child.getColSpan() < getRootBox().columnWidths.length - 1)
                depth -= spacing;
            else if (isTableCell())
                depth++;

            i += child.getColSpan() - 1;

            // The cell is laid out with fixed set and its width pushed. Both are undone right
            // after, in reverse order, so the context is unchanged for the next cell.
            boolean fixed = context.fixed;
            context.fixed = true;

            context.pushWidth(depth);

            child.layout(pass);

            context.popWidth();

            context.fixed = fixed;

            // The stored width is the pushed width minus whatever the cell's getMinWidth returns
            // for that width.
            child.setWidth(depth - child.getMinWidth(depth));

            // Only single-row cells decide the row height; multi-row cells are sized across rows
            // by balanceRowSpans.
            if (child.getRowSpan() == 1)
                height = Math.max(height, child.getHeight());
        }

        height = Math.max(height, oldHeight);

        // If the cells added break points during this pass, the root is marked as allowing splits.
        if ((context.breakPoints == null ? 0 : context.breakPoints.size()) > breaks)
            getRootBox().allowSplit = true;

        // Pushes the final row height into single-row cells and updates their vertical offsets
        // before page breaks are applied.
        updateHeights();

        applyPageBreaks(context);

        return RenderResult.DONE;
    }

    @Override
    public void collectAnchors(Map<String, BlockRender> anchors) {
        if (children == null)
            return;
        for (Cell child : children) {
            collectAnchor(anchors, child);
            child.collectAnchors(anchors);
        }
    }

    @Override
    protected RenderResult applyPageBreaks(LayoutState context) {
        if (element == null)
            return RenderResult.DONE;

        LayoutState.BreakPoint fromCursor = null;

        BlockBox previous = getPreviousBlock();

        int beforeOddBonus = getRootBox().isTableCell() ?
                (previous == null || previous.getMaxBottomSpace() <= 0)
                        ? 0
                        : previous.getMaxBottomSpace() / 2 :
                0;

        int afterOddBonus = getRootBox().isTableCell() ?
                (getMaxBottomSpace() > 0) ? getMaxBottomSpace() / 2 : 0 :
                0;

        CssValue v = getStyle().getCssValue("page-break-before");

        if (v == CssDisplay.ALWAYS) {
            fromCursor = getBreakCursor(true, beforeOddBonus);
        } else if (v == CssDisplay.LEFT) {
            fromCursor = getBreakCursor(true, beforeOddBonus);
        } else if (v == CssDisplay.RIGHT) {
            fromCursor = getBreakCursor(true, beforeOddBonus);
        }

        v = getStyle().getCssValue("page-break-after");

        if (v == CssDisplay.ALWAYS) {
            fromCursor = getBreakCursor(false, afterOddBonus);
        } else if (v == CssDisplay.LEFT) {
            fromCursor = getBreakCursor(false, afterOddBonus);
        } else if (v == CssDisplay.RIGHT) {
            fromCursor = getBreakCursor(false, afterOddBonus);
        }

        if (fromCursor != null)
            context.addBreak(fromCursor);

        return RenderResult.DONE;
    }

    @Override
    public int fitOnPage(LayoutState.BreakPoint overflowCursor) throws IOException {
        GraphicsState context = (GraphicsState) getRenderContext();

        context.pushPosition(origin);

        int oldHeight = height;

        float currentY = context.getCurrentY();

        int breakY = overflowCursor.computeLevel();

        // Measures the row together with the following rows its cells span into, so the tests
        // below cover the full extent reached by spanning cells.
        int spaceHeight = getTotalHeight();

        // The 20-unit margin means a row ending just above the break is still processed. With
        // currentY 690, height 15 and breakY 720, the sum 705 is not below 700, so the row goes on
        // to the checks.
        if ((currentY + spaceHeight) < breakY - 20) {
            context.popPosition();
            return context.getBreakCount();
        }

        // The whole row is moved only when pageBreakInside() is true, when page-break-before is
        // always, or when the table is a header.
        if (pageBreakInside()
                || getStyle().getCssValue("page-break-before") == CssDisplay.ALWAYS
                || getTable().isHeader()) {

            int possibleSpace = getRootBox().verticalSpacing();

            int offs = 0;
            int topSpace = getMaxTopSpace();

            // For table-cell tables the gap is half the top space rounded up, forced to 0 when the
            // top space is under 3. Top space 5 gives (4 / 2) + 1 = 3, and top space 2 gives 1 - 1
            // = 0.
            if (isTableCell()) {
                possibleSpace = topSpace == 0
                        ? 0
                        : (topSpace - 1) / 2 + 1;

                if (topSpace < 3) {
                    possibleSpace -= (3 - topSpace);
                    if (possibleSpace < 0)
                        possibleSpace = 0;
                }

                // With no gap, a non-relative break right after the previous row, and a row that
                // is not self-contained, the full top space is used instead.
                if (possibleSpace == 0
                        && overflowCursor.element == getPreviousBlock()
                        && !overflowCursor.relative) {

                    if (hasForeignRows())
                        possibleSpace = topSpace;
                }
            }

            // Header height is reserved only for a row that may not break inside and whose grid
            // slots all belong to it.
            int headerHeight = pageBreakInside() && !hasForeignRows()
                    ? getRootBox().getHeaderHeight(true)
                    : 0;

            // Three placements are handled: a break inside this row, a break right after the
            // previous row, and a break falling anywhere from the gap above the row to its bottom.
            if (overflowCursor.isWithin(this)) {
                // A relative break inside a row with a header to repeat marks the row as shifted
                // without moving it, unless this is the root's getTable().
                if (overflowCursor.relative && headerHeight > 0 && this != getRootBox().getTable()) {
                    overflowShift = -1;
                    context.popPosition();
                    context.clearPosition();
                    return context.getBreakCount();
                }
            } else if (!overflowCursor.relative && overflowCursor.element == getPreviousBlock()) {
                // Moves the row so its top lands past the break plus header and gap. With currentY
                // 700, breakY 720, header 30 and gap 3, 53 is added to origin.y.
                origin.y += (breakY - currentY
                        + headerHeight
                        + possibleSpace);
                overflowShift = -1;
                context.popPosition();
                context.clearPosition();
                return context.getBreakCount();
            } else if (breakY >= currentY - possibleSpace && breakY < currentY + spaceHeight) {
                // The row is moved only if it and the header fit in the available space; a taller
                // row falls through to per-cell fitting.
                if (spaceHeight + headerHeight < context.getAvailable()) {
                    origin.y += (breakY - currentY
                            + headerHeight
                            + possibleSpace);
                    overflowShift = -1;
                    context.popPosition();
                    context.clearPosition();
                    return context.getBreakCount();
                }
            }
        }

        // Per-cell fitting skips empty slots, boxes of other rows and spanned slots, and lets each
        // remaining cell fit the break itself.
        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                continue;

            int oldChildHeight = child.getHeight();

            child.fitOnPage(overflowCursor);

            int newChildHeight = child.getHeight();

            // The shift tracks how much this cell grew: old height 40, new height 55 and shift 0
            // give 55 - 40 = 15.
            if (newChildHeight != oldChildHeight) {
                overflowShift = newChildHeight - (oldChildHeight - overflowShift);
            }

            if (child.getRowSpan() == 1)
                height = Math.max(height, newChildHeight);
        }

        // A changed row height is pushed to the single-row cells without recomputing vertical
        // offsets, because isTotal is true.
        if (oldHeight != height)
            adjustRowHeights(true);

        context.popPosition();

        return context.getBreakCount();
    }

    /**
     * True when any grid slot of this row is empty, holds a box owned by another row, or is marked
     * spanned. fitOnPage and collectBreaks then measure and move the row differently.
     */
    private boolean hasForeignRows() {
        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                return true;

            if (child.getParentBox() != this)
                return true;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                return true;
        }

        return false;
    }

    /**
     * Asks the root whether it counts this row as a header cell; paint passes the answer to
     * startTag.
     */
    public boolean isOnCurrentPage() {
        return getRootBox().isHeaderCell(this);
    }

    @Override
    public LayoutState.BreakPoint getBreakCursor(boolean top, int oddBonus) {
        if (!top)
            return super.getBreakCursor(top, oddBonus);

        BlockBox prev = getPreviousBlock();

        if (prev != null)
            return prev.getBreakCursor(false, oddBonus);

        return getTable().locate(top, oddBonus);
    }

    /**
     * Returns this row's height plus the heights of every later row reached by any own cell's row
     * span. Example: rowIndex 4 with a cell spanning 3 rows sets relLast to 6 and adds rows 5 and
     * 6. Those rows are looked up on the root by absolute index, and missing rows add nothing.
     */
    int getTotalHeight() {

        int th = getHeightPx();

        int numCells = getRootBox().getCellCount();
        int relLast = rowIndex;

        int tableRow = rowIndex - getTable().startIndex;

        for (int i = 0; i < numCells; i++) {
            TableBox.GridCell cell = getTable().getCell(tableRow, i);

            if (cell != null
                    && cell.getBox() != null
                    && cell.getBox().getParentBox() == this) {

                int newLast = rowIndex + cell.getBox().getRowSpan() - 1;
                relLast = Math.max(relLast, newLast);
            }

        }

        if (rowIndex != relLast) {
            for (int j = rowIndex + 1; j <= relLast; j++) {
                BlockBox b = getRootBox().getCellAt(j);
                if (b != null) {
                    th += b.getHeightPx();
                }
            }
        }

        return th;
    }

    @Override
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> pagePoints, int top, int bottom) throws IOException {
        RenderResult pgr = RenderResult.DONE;

        GraphicsState context = (GraphicsState) getRenderContext();

        context.pushPosition(origin);

        int spaceHeight = getTotalHeight();
        float currentY = context.getCurrentY();

        if ((currentY + spaceHeight) < (top - 20) || currentY > top + context.getAvailable()) {
            context.popPosition();
            return pgr;
        }

        if (pageBreakInside()) {
            BlockBox prev = getPreviousBlock();

            // For a row that may not break inside, the space to keep free is the repeated header
            // plus vertical spacing; the spacing is added only when there is a header.
            int possibleSpace = getRootBox().getHeaderHeight(false);

            if (possibleSpace > 0) {
                possibleSpace += getRootBox().verticalSpacing();
            }

            int prevBottom = prev == null ? 0 : prev.getMaxBottomSpace();
            int prevSpaceHeight = prev == null ? 0 : prev.getHeightPx();
            int headerHeight = 0;

            // In table-cell tables the bonus handed to getBreakCursor is half the previous row's
            // bottom space plus one. A bottom space of 4 gives (5 / 2) + 1 = 3, and no bottom
            // space gives 0.
            if (getRootBox().isTableCell()) {
                headerHeight = prevBottom <= 0
                        ? 0
                        : ((prevBottom + 1) / 2 + 1);
            }

            // A row that is not self-contained is measured alone; otherwise spanned rows and the
            // header space are included.
            int thisBoxHeight = hasForeignRows()
                    ? getHeightPx()
                    : spaceHeight + possibleSpace;

            // A break is needed when the row crosses top + bottom, either measured from its own
            // top or, when the previous row starts above top, using the enlarged height. The row
            // that is the root's getTable() is exempt when it is taller than the available space.
            if (!(thisBoxHeight >= context.getAvailable() && this == getRootBox().getTable())
                    &&
                    (currentY + spaceHeight > top + bottom
                            || (currentY - prevSpaceHeight < top && currentY + thisBoxHeight > top + bottom))
            ) {
                // A row with foreign slots gets a break only if it fits in the available space.
                if (!hasForeignRows() || thisBoxHeight < context.getAvailable()) {
                    LayoutState.BreakPoint cursor;
                    boolean foundAlready = false;

                    // When this row is the root's getTable(), the cursor comes from the root, and
                    // a cursor at level 0 is treated as already present.
                    if (this == getRootBox().getTable()) {
                        cursor = getRootBox().getBreakCursor(true, 0);
                        if (cursor.computeLevel() == 0)
                            foundAlready = true;
                    } else {
                        cursor = this.getBreakCursor(true, headerHeight);
                    }

                    // Duplicates are checked both in the points collected so far and in the
                    // context's recorded breaks, so repeated passes do not add the same break
                    // twice.
                    for (LayoutState.BreakPoint crs : pagePoints) {
                        if (crs.element == cursor.element && crs.relative == cursor.relative) {
                            foundAlready = true;
                        }
                    }

                    if (!foundAlready && context.breakPoints != null) {
                        for (LayoutState.BreakPoint crs : context.breakPoints) {
                            if (crs.element == cursor.element && crs.relative == cursor.relative) {
                                foundAlready = true;
                            }
                        }
                    }

                    if (!foundAlready) {

                        pagePoints.add(cursor);

                        // The position is popped before the early return, so pushes and pops stay
                        // balanced.
                        context.popPosition();

                        getRootBox().breakRequested = true;
                        return new RenderResult(1, context);
                    }
                }
            }
        }

        int oldBreakCount = pagePoints.size();

        // With no break at the row top, each non-merged, non-spanned cell paginates; the last
        // result that is not DONE is the one returned.
        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                continue;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).merged
                    || getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                continue;

            RenderResult r = child.paginate(pagePoints, top, bottom);

            if (r != RenderResult.DONE)
                pgr = r;
        }

        if (pagePoints.size() > oldBreakCount)
            getRootBox().allowSplit = true;

        context.popPosition();

        return pgr;
    }

    @Override
    protected int getVerticalSpace(float relativeY) {
        return getMaxTopSpace() / 2
                + getBorderTop(relativeY)
                + getBorderBottom(relativeY);
    }

    @Override
    public int getTopSpacing() {
        return (origin != null
                ? (int) origin.getY()
                : 0)
                + getTable().getTopSpacing();
    }

    @Override
    public int getBottomSpacing() {
        return (origin != null
                ? (int) origin.getY() + getHeight()
                : 0)
                + getTable().getBottomSpacing();
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void updateHeights() {
        adjustRowHeights(false);
    }

    /**
     * Sets every own single-row cell to the row height. Unless isTotal, it also recomputes the
     * vertical offset from the slack: allocatedHeight 60 and contentHeight 40 give 10 for middle
     * alignment and 20 for bottom, and other cells keep their offset.
     */
    public void adjustRowHeights(boolean isTotal) {
        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).merged
                    || getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                continue;

            if (child.getRowSpan() != 1) {
                continue;
            }

            child.setHeight(height);

            if (!isTotal) {
                if (child.isVerticalMiddle()) {
                    child.verticalOffset = ((int) (child.allocatedHeight - child.contentHeight)) / 2;
                } else if (child.isVerticalBottom()) {
                    child.verticalOffset = ((int) (child.allocatedHeight - child.contentHeight));
                }
            }
        }
    }

    /**
     * Runs balanceRowSpans with vertical offsets recomputed.
     */
    public void balanceRows() {
        balanceRowSpans(false);
    }

    /**
     * Sizes multi-row cells to the rows they cover in two passes. The first pass records, for each
     * span count, the tallest own cell with that span. The map is created only when such a cell
     * exists, and the second pass applies the same filters, so every lookup there finds an entry.
     * maxRowSpan is raised in both passes.
     */
    public void balanceRowSpans(boolean isTotal) {
        HashMap<Integer, Integer> spans = null;

        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).merged
                    || getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                continue;

            if (child.getRowSpan() < 2)
                continue;

            maxRowSpan = Math.max(maxRowSpan, child.getRowSpan());

            if (spans == null)
                spans = new HashMap<>();

            // tallest cell for each row span
            int pos = child.getHeight();
            Integer r = spans.get(child.getRowSpan());
            if (r == null)
                r = new Integer(0);
            r = Math.max(r, pos);
            spans.put(child.getRowSpan(), r);
        }

        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).merged
                    || getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                continue;

            if (child.getRowSpan() < 2)
                continue;

            maxRowSpan = Math.max(maxRowSpan, child.getRowSpan());

            // Last covered row, relative to the table, clamped to the table's last row so that a
            // span past the end uses the final row.
            int tRowIndex = Math.min(getTable().children.size() - 1, rowIndex - getTable().startIndex + child.getRowSpan() - 1);
            BlockBox lowCell = getTable().children.get(tRowIndex);

            int prevY = getTopSpacing();
            int thisY = lowCell.getTopSpacing() + lowCell.getHeightPx();

            // The span height is the distance from this row's top to the bottom of the last
            // covered row. With this row at 100 and the last row at 160 with height 30, it is 90.
            // If the tallest cell with that span is 95, the table is asked to widenColumns over
            // those rows by 6, and the cell height is then read again from the last row.
            int spanPos = thisY - prevY;
            int r = spans.get(child.getRowSpan());
            if (spanPos < r) {
                getTable().widenColumns(rowIndex - getTable().startIndex, tRowIndex, r - spanPos + 1);

                child.setHeight(lowCell.getTopSpacing() + lowCell.getHeightPx() - prevY);
            } else {
                child.setHeight(thisY - prevY);
            }

            // Vertical offsets follow the same rule as in adjustRowHeights.
            if (!isTotal) {
                if (child.isVerticalMiddle()) {
                    child.verticalOffset = ((int) (child.allocatedHeight - child.contentHeight)) / 2;
                } else if (child.isVerticalBottom()) {
                    child.verticalOffset = ((int) (child.allocatedHeight - child.contentHeight));
                }
            }
        }
    }

    /**
     * Appends the grid slots of this row's own multi-row cells to the caller's list and returns
     * that same list, so calls for several rows can fill one collection.
     */
    public ArrayList<TableBox.GridCell> collectSpanningCells(ArrayList<TableBox.GridCell> cells) {
        for (int i = 0; i < getRootBox().getCellCount(); i++) {

            TableBox.GridCell cell = getTable().getCell(rowIndex - getTable().startIndex, i);
            Cell child = cell.getBox();

            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (cell.merged || cell.spanned)
                continue;

            if (child.getRowSpan() < 2)
                continue;

            cells.add(cell);
        }

        return cells;
    }

    /**
     * Sets each own multi-row cell's height to the distance from this row's top to the bottom of
     * the last row it covers, clamped to the table. It does not widen anything or touch vertical
     * offsets.
     */
    public void updateSpanHeights() {
        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            Cell child = getTable().getCell(rowIndex - getTable().startIndex, i).getBox();

            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (getTable().getCell(rowIndex - getTable().startIndex, i).merged
                    || getTable().getCell(rowIndex - getTable().startIndex, i).spanned)
                continue;

            if (child.getRowSpan() < 2)
                continue;

            int tRowIndex = Math.min(getTable().children.size() - 1, rowIndex - getTable().startIndex + child.getRowSpan() - 1);
            BlockBox lowCell = getTable().children.get(tRowIndex);

            int prevY = getTopSpacing();

            child.setHeight(lowCell.getTopSpacing() + lowCell.getHeightPx() - prevY);
        }
    }

    @Override
    public void extendHeight(int depth) {
        height += depth;
        updateHeights();
    }

    /**
     * Returns the largest of every box's getBorderLeft in the row's non-merged slots that have a
     * box, and the row's own getBorderTop, all at the row width. Spanned slots are included, and a
     * row with no borders yields 0.
     */
    public int getMaxTopSpace() {

        int possibleSpace = 0;

        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            TableBox.GridCell cell = getTable().getCell(rowIndex - getTable().startIndex, i);

            if (cell.getBox() == null)
                continue;

            if (cell.merged)
                continue;

            for (Cell child : cell.boxes) {
                possibleSpace = Math.max(possibleSpace, child.getBorderLeft(width));
            }
        }

        possibleSpace = Math.max(possibleSpace, getBorderTop(width));

        return possibleSpace;
    }

    /**
     * Same scan using getBorderRight on the cells and getBorderBottom on the row; applyPageBreaks
     * and collectBreaks halve the result for break bonuses.
     */
    public int getMaxBottomSpace() {

        int possibleSpace = 0;

        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            TableBox.GridCell cell = getTable().getCell(rowIndex - getTable().startIndex, i);

            if (cell.getBox() == null)
                continue;

            if (cell.merged)
                continue;

            for (Cell child : cell.boxes) {
                possibleSpace = Math.max(possibleSpace, child.getBorderRight(width));
            }
        }

        possibleSpace = Math.max(possibleSpace, getBorderBottom(width));

        return possibleSpace;
    }

    @Override
    public boolean isVisibleOnPage() throws IOException {
        boolean vis = true;

        GraphicsState context = (GraphicsState) getRenderContext();

        context.pushPosition(origin);

        LayoutBox current = context.getBaselinePoint();

        int rowHeight = 0;

        // With multi-row spans the tallest own cell can reach below the row, so its height joins
        // the off-page test.
        if (maxRowSpan > 1) {

            for (int j = 0; j < getRootBox().getCellCount(); j++) {
                Cell child = getTable().getCell(rowIndex - getTable().startIndex, j).getBox();

                if (child == null)
                    continue;

                if (child.getParentBox() != this)
                    continue;

                if (getTable().getCell(rowIndex - getTable().startIndex, j).merged
                        || getTable().getCell(rowIndex - getTable().startIndex, j).spanned) {
                    continue;
                }

                rowHeight = Math.max(rowHeight, child.getHeightPx());
            }
        }

        // Does box fit into page?
        if (current.getY() + Math.max(rowHeight, getHeightPx()) <= 0) {
            context.popPosition();
            return vis;
        }

        // Does top of box fit into page?
        if (!context.getInline() && (current.getY() + getMaxTopSpace() >= context.getAvailable())) {
            context.popPosition();
            return vis;
        }

        if (current.getY() + height < 0 && maxRowSpan < 2) {
            context.popPosition();
            return vis;
        }

        if (isInlineElement()) {
            context.popPosition();
            return false;
        }

        Color2 bgcol = getStyle().getColorOrDefault("background-color", (Color2) null);
        if (bgcol != null && bgcol.getAlpha() > 0) {
            context.popPosition();
            return false;
        }

        if (getStyle().getValue("background-image") != null) {
            context.popPosition();
            return false;
        }

        boolean rtl = getRootBox().isRtl();

        for (int j = 0; j < getRootBox().getCellCount(); j++) {
            TableBox.GridCell cell = getTable().getCell(rowIndex - getTable().startIndex, j);
            Cell child = cell.getBox();
            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (cell.merged
                    || cell.spanned) {
                continue;
            }

            if (current.getY() + child.getHeightPx() < 0) {
                continue;
            }

            // In right-to-left tables x is mirrored against the root's getHeight2 value: 500, with
            // a column start of 100 and a cell width of 150, gives 250.
            float newX = !rtl ? getRootBox().columnWidths[j]
                    : getRootBox().getHeight2() - getRootBox().columnWidths[j] - child.getWidth();

            context.pushPosition(new LayoutBox(newX, 0));

            vis = child.isVisibleOnPage();

            context.popPosition();

            if (!vis)
                break;
        }

        context.popPosition();

        return vis;
    }

    /**
     * Draws the row and its cells.
     */
    @Override
    public RenderResult paint() throws IOException {
        RenderResult pgr = RenderResult.DONE;

        GraphicsState context = (GraphicsState) getRenderContext();

        // The row width is set to the root's getHeight2 value before painting, and the background
        // extent below copies it.
        setWidth((int) getRootBox().getHeight2());

        context.pushPosition(origin);

        LayoutBox current = context.getBaselinePoint();

        int rowHeight = 0;

        if (maxRowSpan > 1) {

            for (int j = 0; j < getRootBox().getCellCount(); j++) {
                Cell child = getTable().getCell(rowIndex - getTable().startIndex, j).getBox();

                if (child == null)
                    continue;

                if (child.getParentBox() != this)
                    continue;

                if (getTable().getCell(rowIndex - getTable().startIndex, j).merged
                        || getTable().getCell(rowIndex - getTable().startIndex, j).spanned) {
                    continue;
                }

                rowHeight = Math.max(rowHeight, child.getHeightPx());
            }
        }

        // Does box fit into page?
        if (current.getY() + Math.max(rowHeight, getHeightPx()) <= context.getPageTop()) {
            context.popPosition();
            return pgr;
        }

        // Opacity below 1 is set before painting and restored on every later return path.
        float opacity = getStyle().getFloatOrDefault("opacity", 1.0F);
        if (opacity < 1)
            context.setOpacity(opacity);

        // Does top of box fit into page?
        if (!context.getInline() && (current.getY() + getMaxTopSpace() >= context.getAvailable())) {
            // A row whose top does not fit returns a stop result built from the context instead of
            // DONE, after restoring opacity and position.
            RenderResult stop = new RenderResult(context);
            if (opacity < 1)
                context.restoreOpacity();
            context.popPosition();
            return stop;
        }

        if (current.getY() + height < 0 && maxRowSpan < 2) {
            if (opacity < 1)
                context.restoreOpacity();
            context.popPosition();
            return pgr;
        }

        // The row's structure tag opens only for a non-empty row that isVisibleOnPage reports true
        // for, and only while context.remaining is 0 or less.
        if (children != null && !children.isEmpty()
                && isVisibleOnPage()
                && context.remaining <= 0
                ) {
            context.startTag(LayoutState.StructTag.TR, isOnCurrentPage(), element, null, 0, context.getCurrentY(), pageBreakInside(), null);
        }

        boolean rtl = getRootBox().isRtl();

        // the row's background over its group's, under its cells'
        extent = (int) width;
        paintBackground(context);

        // Cells are drawn at their column offset, mirrored for right-to-left as in
        // isVisibleOnPage. The first result that is not DONE is kept and returned.
        for (int j = 0; j < getRootBox().getCellCount(); j++) {
            TableBox.GridCell cell = getTable().getCell(rowIndex - getTable().startIndex, j);
            Cell child = cell.getBox();

            if (child == null)
                continue;

            if (child.getParentBox() != this)
                continue;

            if (cell.merged
                    || cell.spanned) {
                continue;
            }

            if (current.getY() + child.getHeightPx() < 0) {
                continue;
            }

            float newX = !rtl ? getRootBox().columnWidths[j]
                    : getRootBox().getHeight2() - getRootBox().columnWidths[j] - child.getWidth();

            context.pushPosition(new LayoutBox(newX, 0));

            RenderResult r = child.draw();

            context.popPosition();

            if (r != RenderResult.DONE && pgr == RenderResult.DONE)
                pgr = r;
        }

        // Closes the tag under the same test used to open it above.
        if (children != null && !children.isEmpty()
                && isVisibleOnPage()
                && context.remaining <= 0
                ) {
            context.closeTag();
        }

        // The border is painted after the cells.
        if (children != null)
            paintBorder(context);

        if (opacity < 1)
            context.restoreOpacity();

        context.popPosition();

        return pgr;
    }

    /**
     * Paints the row's content through the inherited paintContent inside the row's origin. It uses
     * the same off-page skip as isVisibleOnPage and the same opacity handling as paint, and it
     * always returns DONE.
     */
    public RenderResult paintContent(GraphicsState context) throws IOException {
        RenderResult pgr = RenderResult.DONE;

        setWidth((int) getRootBox().getHeight2());

        context.pushPosition(origin);

        LayoutBox current = context.getBaselinePoint();

        int rowHeight = 0;

        if (maxRowSpan > 1) {

            for (int j = 0; j < getRootBox().getCellCount(); j++) {
                Cell child = getTable().getCell(rowIndex - getTable().startIndex, j).getBox();

                if (child == null)
                    continue;

                if (child.getParentBox() != this)
                    continue;

                if (getTable().getCell(rowIndex - getTable().startIndex, j).merged
                        || getTable().getCell(rowIndex - getTable().startIndex, j).spanned) {
                    continue;
                }

                rowHeight = Math.max(rowHeight, child.getHeightPx());
            }
        }

        // Does box fit into page?
        if (current.getY() + Math.max(rowHeight, getHeightPx()) <= 0) {
            context.popPosition();
            return pgr;
        }

        float opacity = getStyle().getFloatOrDefault("opacity", 1.0F);
        if (opacity < 1)
            context.setOpacity(opacity);


        if (children != null)
            super.paintContent(context);

        if (opacity < 1)
            context.restoreOpacity();

        context.popPosition();

        return pgr;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BlockRender addChild(BlockRender child) {
        // Null children and children whose element has display none are refused with null.
        if (child == null || child.element.getDisplay() == CssDisplay.NONE)
            return null;

        if (children == null)
            children = new ArrayList<>();

        Cell c = null;

        // A Cell is stored, reparented and placed into the table's grid for this row.
        if (child instanceof Cell) {
            c = (Cell) child;
            children.add(c);
            child.setParent(this);

            TableBox t = getTable();
            if (t != null)
                t.placeCell(c, this);

        } else if (child instanceof TableBox2) {

            // A TableBox2 is wrapped in a new Cell that shares its element. The cell is placed in
            // the grid, and the return value becomes whatever the wrapper's addChild returns.
            c = new Cell(child.element);
            c.setParent(this);
            children.add(c);
            child.setParent(c);
            child = c.addChild(child);

            TableBox t = getTable();
            if (t != null)
                t.placeCell(c, this);

        } else if (child instanceof WrapperBox) {
            // A WrapperBox goes to the table instead, which then moves its last child up. It
            // returns at once, before border balancing.
            getTable().addChild(child);

            getTable().moveLastChildUp();

            return child;

        } else
            return null;

        // In table-cell tables the new cell's borders are matched with its neighbors. When two
        // compared widths differ, the thinner side is adjusted by half the difference rounded up:
        // 1 against 4 gives (4 - 1 + 1) / 2 = 2.
        if (isTableCell()) {
            float relOffs = width;
            Cell prev = c.getLeftNeighbor();
            Cell next = c.getRightNeighbor();
            HashSet<Cell> spanneds = c.getSpannedCells();

            // With no left neighbor the cell is compared with the root, and the root's left margin
            // takes up the difference when the cell's side is wider.
            if (prev == null) {
                int prevh = c.getBorderBottom(relOffs);
                int thish = getRootBox().getBorderBottom(relOffs);
                if (thish > prevh) {
                    c.adjustTop((thish - prevh + 1) / 2, relOffs);
                } else if (prevh > thish) {
                    int offs = (prevh - thish + 1) / 2;
                    getRootBox().setLeftMargin((float) offs, relOffs);
                }

            } else {
                int prevh = c.getBorderBottom(relOffs);
                int thish = prev.getBorderTop(relOffs);
                if (thish > prevh) {
                    c.adjustTop((thish - prevh + 1) / 2, relOffs);
                } else if (prevh > thish) {
                    prev.adjustBottom((prevh - thish + 1) / 2, relOffs);
                }
            }

            if (next != null) {
                int prevh = c.getBorderTop(relOffs);
                int thish = next.getBorderBottom(relOffs);
                if (thish > prevh) {
                    c.adjustBottom((thish - prevh + 1) / 2, relOffs);
                } else if (prevh > thish) {
                    next.adjustTop((prevh - thish + 1) / 2, relOffs);
                }
            }

            // Cells returned by getSpannedCells are compared one by one with the cell's
            // getBorderLeft; null entries are skipped.
            if (spanneds != null) {
                int prevh = c.getBorderLeft(relOffs);

                if (spanneds != null && spanneds.size() > 0) {
                    for (Cell thisc : spanneds) {
                        if (thisc == null)
                            continue;

                        int thish = thisc.getBorderRight(relOffs);
                        if (thish > prevh) {
                            c.adjustStart((thish - prevh + 1) / 2, relOffs);
                            continue;
                        } else if (prevh > thish) {
                            thisc.adjustEnd((prevh - thish + 1) / 2, relOffs);
                        }
                    }
                }

            } else {
                // With no spanned cells the root's getBorderLeft is the reference, and
                // adjustTopMargin on the root takes up a wider cell side.
                int prevh = c.getBorderLeft(relOffs);
                int thish = getRootBox().getBorderLeft(relOffs);
                if (thish > prevh) {
                    c.adjustStart((thish - prevh + 1) / 2, relOffs);
                } else if (prevh > thish) {
                    int offs = (prevh - thish + 1) / 2;
                    getRootBox().adjustTopMargin(offs, relOffs);
                }
            }
        }

        return child;
    }

    /**
     * For table-cell tables, matches the last added cell's getBorderTop against the root's. A
     * wider root side adjusts the cell's bottom, and a wider cell side sets the root's right
     * margin, each by half the difference rounded up (3 against 6 gives 2).
     */
    public void balanceLastCell() {

        if (children == null || children.size() == 0)
            return;

        if (!isTableCell())
            return;

        float relOffs = width;

        Cell thisc = children.get(children.size() - 1);

        int prevh = thisc.getBorderTop(relOffs);
        int thish = getRootBox().getBorderTop(relOffs);

        if (thish > prevh) {
            thisc.adjustBottom((thish - prevh + 1) / 2, relOffs);

        } else if (prevh > thish) {
            int offs = (prevh - thish + 1) / 2;
            getRootBox().setRightMargin(offs, relOffs);
        }
    }

    /**
     * Runs balanceLastCell, then compares each non-merged grid slot's getBorderRight with the
     * root's. Here the half difference is truncated rather than rounded up, so 5 against 2 gives 1
     * and a difference of 1 yields 0.
     */
    public void balanceCellMargins() {

        if (children == null || children.size() == 0)
            return;

        if (!isTableCell())
            return;

        balanceLastCell();

        for (int i = 0; i < getRootBox().getCellCount(); i++) {
            TableBox.GridCell thisc = getTable().getCell(rowIndex - getTable().startIndex, i);
            Cell cell = thisc.getBox();

            if (cell == null
                    || thisc.merged)
                continue;

            float relOffs = width;

            int prevh = cell.getBorderRight(relOffs);
            int thish = getRootBox().getBorderRight(relOffs);

            if (thish > prevh) {
                cell.adjustEnd((thish - prevh) / 2, relOffs);

            } else if (prevh > thish) {
                int offs = (prevh - thish) / 2;
                getRootBox().setBottomMargin(offs, relOffs);
            }
        }
    }


    @Override
    public boolean isTableCell() {
        return getRootBox() == null
                ? true
                : getRootBox().isTableCell();
    }

    /**
     * The root is the grandparent when there is one. A row whose parent has no parent treats that
     * parent as the root, and a row with no parent gets null. Either cast throws a
     * ClassCastException when the box is not a TableBox2.
     */
    public TableBox2 getRootBox() {
        if (getParentBox() == null || getParentBox().getParentBox() == null)
            return (TableBox2) getParentBox();

        return (TableBox2) getParentBox().getParentBox();
    }

    /**
     * Parent cast to TableBox; the grid lookups throughout assume it is set.
     */
    public TableBox getTable() {
        return (TableBox) getParentBox();
    }

    /**
     * Finds the row above by absolute index. With startIndex 5, row 5 asks the root for row 4
     * because its relative index would be -1, while row 7 takes child 1 of its own table. Rows at
     * 0 or below have none.
     */
    public BlockBox getPreviousBlock() {
        if (rowIndex <= 0)
            return null;

        BlockBox prev = null;

        if (rowIndex > 0) {
            if (rowIndex - 1 - getTable().startIndex < 0) {
                prev = getRootBox().getCellAt(rowIndex - 1);
            } else {
                prev = getTable().children.get(rowIndex - 1 - getTable().startIndex);
            }
        }

        return prev;
    }

    public int getChildCount() {
        return children == null ? 0 : children.size();
    }

    /**
     * Number of columns covered by own cells, as the sum of their colspans.
     */
    public int getTotalLines() {
        if (children == null)
            return 0;

        int size = 0;

        for (Cell cell : children) {
            size += cell.getColSpan();
        }

        return size;
    }

    /**
     * Indexes the insertion-ordered list; an index outside it throws as ArrayList does.
     */
    public Cell getChild(int childIndex) {
        if (children == null)
            return null;

        return children.get(childIndex);
    }

    /**
     * Looks up the grid slot at column x, not the x-th child, and returns null when the row has no
     * children at all.
     */
    public Cell getCellAt(int x) {
        if (children == null)
            return null;

        return getTable().getCell(rowIndex - getTable().startIndex, x).getBox();
    }

    /**
     * Maps a column to the own cell covering it by accumulating colspans in insertion order. With
     * colspans 1, 3 and 2, column 2 falls in the range 1 to 3 and gives child 1; column 6 or any
     * negative column gives -1.
     */
    public int findChildForLine(int path) {
        if (children == null)
            return -1;

        int childIndex = 0;
        int rootWidth = 0;

        for (Cell cell : children) {
            if (path >= rootWidth && path < rootWidth + cell.getColSpan())
                return childIndex;

            childIndex++;
            rootWidth += cell.getColSpan();
        }

        return -1;
    }

    /**
     * Inverse of findChildForLine: returns the first column of the child at childIndex, which is 4
     * for child 2 with the colspans above, or -1 when the index is out of range.
     */
    public int findLineForChild(int childIndex) {
        if (children == null)
            return -1;

        int index = 0;
        int rootWidth = 0;

        for (Cell cell : children) {
            if (childIndex == index)
                return rootWidth;

            index++;
            rootWidth += cell.getColSpan();
        }

        return -1;
    }

    public int getChildIndex(Cell cell) {
        return cell.getIndex();
    }

    /**
     * Column start offset for the cell's index, read from the root's columnWidths.
     */
    public int getChildPosition(Cell cell) {
        return getRootBox().columnWidths[cell.getIndex()];
    }


    /**
     * output debug trace for this box.
     *
     * @return text to print
     */
    @Override
    public StringBuilder dump(int deapth, int level) {
        StringBuilder s = indent(level);
        StringBuilder r = new StringBuilder(s);

        r.append("<");
        r.append(this.element == null ? "anonymous" : (Object) this.element.getTag());
        r.append(">\n");

        // Children are dumped one level deeper with the same depth argument, and no closing tag is
        // written.
        if (children != null) {
            for (Cell child : children) {
                r.append(child.dump(deapth, level + 1));
            }
        }

        return r;
    }

    /**
     * Checks only direct child elements, comparing each tag by reference with HtmlParser.TOC.
     */
    public boolean hasTocAnchor() {
        if (this.element == null || this.element.getChildren() == null)
            return false;

        for (ElementNode child : this.element.getChildren()) {
            if (child.getTag() == HtmlParser.TOC) {
                return true;
            }
        }

        return false;
    }
}

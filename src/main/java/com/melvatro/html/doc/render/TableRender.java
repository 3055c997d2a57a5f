/*
 * Writes a table into the RTF graphics state row by row. draw first builds a grid with one entry
 * per column for every row, filling gaps with placeholder cells from createCellRenderer. It then
 * decides left layout from the preceding siblings, sums enclosing margins for nested tables and
 * sends the table style to the context. For each row it builds RtfCells carrying width, height,
 * padding, borders, colors, alignment and merge flags, starts the row, paints cells that are
 * neither covered nor continued, and ends the row; endTable closes the table. The same cell object
 * in neighbouring grid positions marks a span.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.Color2;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.elements.TextNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.parser.HtmlParser;
import com.melvatro.rtf.RtfCell;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Only draw is overridden; the rest of the table behaviour comes from TableBox2.
 */
public final class TableRender extends TableBox2 {

    public TableRender(TableElement element) {
        super(element);
    }

    @Override
    public RenderResult draw() throws IOException {
        GraphicsState ctx = (GraphicsState) getRenderContext();

        String w = "hidden";
        // A hidden table writes nothing, not even an empty table; a missing visibility counts as
        // visible.
        if (w.equals(getStyle().getStringValue("visibility" , "visible"))) {
            return RenderResult.DONE;
        }

        ArrayList<BlockBox> rows = getRows();

        Cell[][] cells = new Cell[rows.size()][];

        int i = 0;
        int cellCount = getCellCount();

        for (BlockBox box : rows) {
            // Every row gets cellCount entries, so the grid is rectangular even when rows hold
            // fewer cells.
            cells[i] = new Cell[cellCount];

            for (int j = 0; j < cellCount; j++) {

                cells[i][j] = box.getCellAt(j);

                if (cells[i][j] == null) {
                    // Gaps get placeholder cells, which lets the later loops dereference every
                    // grid entry without null checks.
                    cells[i][j] = createCellRenderer(box);
                }
            }

            i++;
        }

        String breakStyle = "page-break-inside";

        // The match is case-insensitive, and a missing property counts as auto.
        boolean pageBreakAvoid =
            "avoid".equalsIgnoreCase(getStyle().getStringValue(breakStyle, "auto"));
        ComputedStyle.TextAlign align = element.getTextAlign();
        boolean isLeftLayout = true;

        ContainerElement parent = element.getParent();
        if (parent != null) {
            ElementNode child;
            int k = 0;

            // If this element is not among its parent's children, k ends at the child count and
            // the look-back starts from the last child.
            for (k = 0; k < parent.getChildCount(); k++) {

                child = parent.getChild(k);

                if (element == child) {
                    break;
                }
            }

            // look back over the preceding siblings, skipping blank text
            for (; k - 1 >= 0; k--) {
                child = parent.getChild(k - 1);
                // The first sibling that is not text decides: a BoxElement turns off left layout,
                // and any other element keeps it. Text that is not blank also turns it off.
                if (!(child instanceof TextNode)) {
                    if (child instanceof BoxElement) {
                        isLeftLayout = false;
                    }
                    break;
                } else if ("".equals(((TextNode) child).getTextContent().trim())) {
                    continue;
                } else {
                    isLeftLayout = false;
                    break;
                }
            }
        }

        // contentWidth is the base for the table's margin and border lookups, and for the cells'
        // right and bottom borders and padding.
        float contentWidth = width;

        //default cell border color
        Color2 linep = new Color2(0xece9d8);

        // Extra bottom margin, nonzero only for nested tables.
        int fudge = 0;

        if (getParentBox().getElement().getType() == HtmlParser.NESTED) {
            RenderBox findDiv = getParentBox();
            // When the style is not vertical writing, left and right margins are summed; otherwise
            // top and bottom margins are.
            boolean vertical = !getStyle().isVerticalWriting();
            // sum up the margins of all enclosing boxes
            while (findDiv instanceof RenderBox) {
                if (vertical) {
                    fudge += findDiv.getMarginLeft(contentWidth) + findDiv.getMarginRight(contentWidth);
                } else {
                    fudge += findDiv.getMarginTop(contentWidth) + findDiv.getMarginBottom(contentWidth);
                }
                findDiv = findDiv.getParentBox();
            }
        }

        int borderLeft = getBorderLeft(contentWidth);
        int borderRight = getBorderRight(contentWidth);
        ctx.setTableStyle(
                getStyle().getColorOrDefault("background-color", null),
                isLeftLayout,
                (int) getWidth(),
                getMarginLeft(contentWidth),
                getMarginBottom(contentWidth) + fudge,
                borderLeft, getMarginRight(contentWidth),
                borderRight, null, pageBreakInside(), null);

        // A positive table height lets every cell keep its own measured height.
        boolean hasRowHeight = getStyle().getIntOrDefault("height", -1) > 0;

        Color2 bleft = getStyle().getColorOrDefault("border-left-color", linep);
        Color2 bright = getStyle().getColorOrDefault("border-right-color", linep);
        Color2 btop = getStyle().getColorOrDefault("border-top-color", linep);
        Color2 bbottom = getStyle().getColorOrDefault("border-bottom-color", linep);

        for (i = 0; i < cells.length; i++) {
            RtfCell[] rtfCells = new RtfCell[cells[i].length];
            BlockBox rbox = rows.get(i);
            boolean rowBreakAvoid =
                "avoid".equalsIgnoreCase(rbox.getStyle().getStringValue(breakStyle, "auto"));

            Object leftColMarker = null;
            Object rightColMarker = null;
            Object topColMarker = null;
            Object bottomColMarker = null;

            ComputedStyle tableStyle = getStyle();

            // The table's border styles default to none and decide below whether a cell border can
            // be dropped.
            String tdLeftColStyle = tableStyle.getStringValue("border-left-style", "none");
            String tdRightColStyle = tableStyle.getStringValue("border-right-style", "none");
            String tdTopColStyle = tableStyle.getStringValue("border-top-style", "none");
            String tdBottomColStyle = tableStyle.getStringValue("border-bottom-style", "none");

            for (int j = 0; j < cells[i].length; j++) {

                ctx.reserveSpaceCell();

                // The width index is j plus the column span, capped at the last column. With 4
                // columns, j 2 and span 3, index 3 is used.
                int colIdx = Math.min(columnWidths.length - 1, j + cells[i][j].getColSpan());

                int cellWidth = columnWidths[colIdx];
                rtfCells[j] = new RtfCell();
                rtfCells[j].align = align;
                rtfCells[j].rightEdge = cellWidth;

                if (!hasRowHeight && cells[i][j].getStyle().getIntOrDefault("height", -1) <= 0) {
                    // Without any positive height on the table or the cell, the row height is left
                    // at Short.MAX_VALUE.
                    rtfCells[j].height = java.lang.Short.MAX_VALUE;
                } else {
                    rtfCells[j].height = cells[i][j].getHeight();
                }

                float box = this.availableWidth;
                // Left and top widths are measured against availableWidth, right and bottom
                // against contentWidth.
                float bl = cells[i][j].getBorderLeft(box);
                float bt = cells[i][j].getBorderTop(box);
                float br = cells[i][j].getBorderRight(contentWidth);
                float bb = cells[i][j].getBorderBottom(contentWidth);

                String tdsLeftColStyle =
                    cells[i][j].getStyle().getStringValue("border-left-style", "none");
                String tdsRightColStyle =
                    cells[i][j].getStyle().getStringValue("border-right-style", "none");
                String tdsTopColStyle =
                    cells[i][j].getStyle().getStringValue("border-top-style", "none");
                String tdsBottomColStyle =
                    cells[i][j].getStyle().getStringValue("border-bottom-style", "none");

                if (isTableCell() &&
                    cells[i][j].getStyle().getCssName("border-left-style") != null) {
                    // A table cell that names a border style gets a width of 1 on that side; the
                    // none checks below can still set it back to 0.
                    bl = 1;
                }
                if (isTableCell() &&
                    cells[i][j].getStyle().getCssName("border-top-style") != null) {
                    bt = 1;
                }
                if (isTableCell() &&
                    cells[i][j].getStyle().getCssName("border-right-style") != null) {
                    br = 1;
                }
                if (isTableCell() &&
                    cells[i][j].getStyle().getCssName("border-bottom-style") != null) {
                    bb = 1;
                }

                if ("none".equals(tdsLeftColStyle) &&
                    (tdLeftColStyle == null || "none".equals(tdLeftColStyle))) {
                    // A side is zeroed only when both the cell style and the table style are none.
                    // A cell with none inside a table with solid keeps its width.
                    bl = 0;
                }

                if ("none".equals(tdsTopColStyle) &&
                    (tdTopColStyle == null || "none".equals(tdTopColStyle))) {
                    bt = 0;
                }

                if ("none".equals(tdsRightColStyle) &&
                    (tdRightColStyle == null || "none".equals(tdRightColStyle))) {
                    br = 0;
                }

                if ("none".equals(tdsBottomColStyle) &&
                    (tdBottomColStyle == null || "none".equals(tdBottomColStyle))) {
                    bb = 0;
                }

                if (cells[i][j].getDisplay() == CssDisplay.PLACEHOLDER) {
                    // Placeholder cells from createCellRenderer never get borders.
                    bt = bb = bl = br = 0;
                }

                // The cell's margins are written as RTF padding.
                rtfCells[j].padding.top = cells[i][j].getMarginTop(contentWidth);
                rtfCells[j].padding.left = cells[i][j].getMarginLeft(contentWidth);
                rtfCells[j].padding.right = cells[i][j].getMarginRight(contentWidth);
                rtfCells[j].padding.bottom = cells[i][j].getMarginBottom(contentWidth);

                rtfCells[j].borderWidths.left = bl;
                rtfCells[j].borderWidths.right = br;
                rtfCells[j].borderWidths.top = bt;
                rtfCells[j].borderWidths.bottom = bb;
                rtfCells[j].borderColors = new RtfCell.BorderColors();

                // Each side's colour falls back to the table's colour for that side, which itself
                // falls back to linep.
                Color2 ctrt = cells[i][j].getStyle().getColorOrDefault("border-top-color", btop);
                if (ctrt != null) {
                    rtfCells[j].borderColors.top = ctrt;
                }

                Color2 cclr = cells[i][j].getStyle().getColorOrDefault("border-left-color",
                                                                               bleft);
                if (cclr != null) {
                    rtfCells[j].borderColors.left = cclr;
                }
                Color2 ccbt = cells[i][j].getStyle().getColorOrDefault("border-bottom-color",
                                                                               bbottom);
                if (ccbt != null) {
                    rtfCells[j].borderColors.bottom = ccbt;
                }

                Color2 ccrt = cells[i][j].getStyle().getColorOrDefault("border-right-color",
                                                                               bright);
                if (ccrt != null) {
                    rtfCells[j].borderColors.right = ccrt;
                }

                // Outside vertical writing the alignment is always Right; otherwise the cell's
                // alignment is resolved with the row's as fallback.
                rtfCells[j].valign = !getStyle().isVerticalWriting() ? ComputedStyle.TextAlign.Right :
                        cells[i][j].element.resolveTextAlign(rbox.element.resolveTextAlign(null));

                // vertical-align falls back to the row's value, then to null.
                rtfCells[j].verticalAlign = cells[i][j].getStyle().getStringValue("vertical-align", rbox.getStyle().getStringValue("vertical-align", null));
                rtfCells[j].background = cells[i][j].getStyle().getColorOrDefault("background-color", null);

                if (j > 0 && cells[i][j] == cells[i][j - 1]) { //merged cells
                    // A cell equal to its left neighbour belongs to a column span and is not
                    // painted again.
                    rtfCells[j].covered = true;
                }
                if (i > 0 && cells[i][j] == cells[i - 1][j]) {
                    // A cell equal to the one above continues a vertical merge. mergeStart is set
                    // only when the cell does not continue one and the cell below is the same.
                    rtfCells[j].mergeContinue = true;
                } else if (i < cells.length - 1 && cells[i][j] == cells[i + 1][j]) {
                    rtfCells[j].mergeStart = true;
                }

                // The background is registered for each cell even when it is null.
                ctx.addCellBackground(rtfCells[j].background);

            }
            boolean convertHeader = false;

            // The header is copied only on the first row, when that row avoids breaks, the table
            // has a header row with a tbody, and melvatro-new-page-table-header-copy is not DISABLED.
            if (rowBreakAvoid && i == 0 && headerRow != null && rows.size() > headerRow.children.size() && getStyle().getCssName("melvatro-new-page-table-header-copy") != CssDisplay.DISABLED) {
                convertHeader = true;
            }

            // The keep-with-next flag is set on every row except the last when the table avoids
            // page breaks inside it.
            ctx.startRow(rtfCells, rbox.getStyle().getColorOrDefault("background-color", null),
                    pageBreakAvoid && i < cells.length - 1, rowBreakAvoid, convertHeader, null, 0.0F, 0.0F, pageBreakInside(), null);

            for (int j = 0; j < cells[i].length; j++) {
                // A continued cell gets a break cell for its parent element and pauses the context
                // instead of painting its content again.
                if (i > 0 && cells[i][j] == cells[i - 1][j]) {
                    if (!rtfCells[j].covered) {
                        ctx.addBreakCell(LayoutState.StructTag.TD, true, cells[i][j].element.getParent(), null, 0.0F, 0.0F, pageBreakInside(), null);
                        ctx.setPaused(true);
                    }
                } else {
                    if (!rtfCells[j].covered) {
                        cells[i][j].paint();
                    }
                }
            }
            // endRow closes the row started above, and endTable after the loop closes the table.
            ctx.endRow();
        }
        ctx.endTable();
        return RenderResult.DONE;
    }

    /**
     * Builds a placeholder cell for a grid gap, with an empty style and PLACEHOLDER display. It is
     * tagged header or body from the row's table and parented to the row so it sits in that row
     * like a real cell.
     */
    private CellRenderer createCellRenderer(BlockBox box) {
        // create element and cell
        ComputedStyle s =   new ComputedStyle();
        CssDisplay display = CssDisplay.PLACEHOLDER;
        CellRenderer cell = new CellRenderer(
                new TableCellElement((ContainerElement) box.element, s, box.getTable().isHeader() ? HtmlParser.HEADER :
                        HtmlParser.BODY, display, element.getContext()));

        cell.setParent(box);
        return cell;
    }
}

/*
 * Renders an HTML table onto the page renderer returned by getRenderer, as RTF-style row and cell
 * records. Rows from the parent class are filled out to the full column count. Then one RtfElement
 * descriptor is built per grid slot, holding width, height, padding, borders, colours, alignment
 * and span flags. Borders shared by neighbouring slots are then reconciled, and each row is drawn.
 * The renderer calls run in a fixed order: beginTableBox, then beginCell per slot, then per row
 * drawRtfList (first row only), drawRowRecord, cell content, onParagraphEnd, and finally
 * onDocumentEnd. A slot holding the same cell object as its neighbour is treated as a span
 * continuation.
 */
package com.melvatro.html.doc.render;

import com.melvatro.css.CssKeyword;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.CssColor;
import com.melvatro.html.doc.CssStyle;
import com.melvatro.html.doc.elements.BlockElement;
import com.melvatro.html.doc.elements.CellElement;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.DocumentNode;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.elements.TextNode;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.parser.HtmlTag;
import com.melvatro.rtf.RtfElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Table box whose render pass turns the laid-out grid into renderer records; columnEdges and
 * header are inherited from the parent class.
 */
public final class TableRenderer extends TableBox2 {

    public TableRenderer(HtmlElement element){
        super(element);
    }

    @Override
    public LayoutBreak render() throws IOException {

        PageRenderer html2pdf = (PageRenderer) getRenderer();

        // Returning before any markElement or renderer call means a hidden table emits nothing at
        // all, not even its rows.
        if ("hidden".equals(element.getStyle().getValue("visibility", "visible")))
            return LayoutBreak.DEFAULT;

        ArrayList rows = getRows();

        Element[][] cells = new Element[rows.size()][];


        Iterator i = rows.iterator();
        int idx = 0;
        int numCols = getColumnCount();

        while (i.hasNext()) {
            TableRowBox row = (TableRowBox) i.next();

            cells[idx] = new Element[numCols];

            for (int cellPtr = 0; cellPtr < numCols; cellPtr++) {

                // getCell returns null where a row has no cell at that position; a filler is put
                // there so every grid row has exactly numCols entries. Later loops compare
                // neighbouring slots without null checks, so they rely on this.
                cells[idx][cellPtr] = row.getCell(cellPtr);

                if (cells[idx][cellPtr] == null) {
                    cells[idx][cellPtr] = createCellRenderer(row);
                }
            }

            idx++;
        }

        // Compared case-insensitively; used when drawing to ask every row except the last to stay
        // on the same page as the next one.
        boolean keepin = "avoid".equalsIgnoreCase(element.getStyle().getValue("page-break-inside", "auto"));
        // Opens the table mark; it is closed by the matching false call after onDocumentEnd.
        markElement(html2pdf, element, true);


        CssStyle.RenderBlock blockType = element.getBlockType();


        // the table counts as first unless a block element or non-blank text precedes it
        boolean isFirst = true;

        ContainerElement parent = element.getParent();

        if(parent != null){

            int idxSelf = 0;

            // Finds the table's own position among its parent's children. If it is not found,
            // idxSelf ends at parent.size() and the backward scan starts from the last child.
            for (idxSelf = 0; idxSelf < parent.size(); idxSelf++) {
                DocumentNode o = parent.get(idxSelf);

                if (element == o) break;
            }

            // Whitespace-only text is skipped, and the first non-text node ends the scan; only a
            // BlockElement there clears isFirst. Example: children [block, "  ", table] give
            // false, while [inline span, table] leave true.
            for (int i2 = idxSelf - 1; i2 >= 0; i2--) {
                DocumentNode o = parent.get(i2);

                if (!(o instanceof TextNode)) {
                    if (o instanceof BlockElement) {
                        isFirst = false;
                    }
                    break;
                }

                if (!"".equals(((TextNode) o).getText().trim())) {
                    isFirst = false;
                    break;
                }

            }

        }

        // horizontal offset of a table nested in another table
        int x = 0;

        if(getParentBlock().getElement().getType() == HtmlTag.TABLE){

            PageBlockBox parent2 = getParentBlock();

            boolean _rtl = element.isRtl();

            // Walks up the ancestor chain until getParentBlock is no longer a PageBlockBox, adding
            // one offset per ancestor that has an element. For LTR this adds left padding plus
            // minimum margin, so ancestors (5, 10) and (3, 0) give x = 18. For RTL it adds right
            // padding plus content width.
            while(parent2 instanceof PageBlockBox){

                if(parent2.getElement() != null){

                    if(_rtl)
                        x = x + parent2.getPaddingRight() + parent2.getContentWidth();
                    else
                        x += parent2.getPaddingLeft() + parent2.getMinMarginWidth();

                }

                parent2 = parent2.getParentBlock();

            }

        }

        CssValue id = element.getStyle().getAttribute("id");

        // Only when the id is registered as a class on the renderer, a word break and then an
        // anchor are emitted so the table can be targeted.
        if (id != null && html2pdf.hasCssClass(id.toString())) {
            html2pdf.onWordBreak(id.toString());
            html2pdf.onAnchor(id.toString());
        }

        CssColor col = element.getStyle().getColor("background-color", null);

        // The top spacing passed on is the larger of this box's left spacing and the right spacing
        // of the box the parent finds for this table, if any; for example 4 and 6 give 6.
        int topSpacing = getLeftSpacing();

        PageBlockBox pb3 = getParentBlock().findChildBox(this);

        if (pb3 != null)
            topSpacing = Math.max(topSpacing, pb3.getRightSpacing());

        int bottomSpacing = getRightSpacing();

        // The first offset is the room left beside the table, for example available 600 minus
        // margin 20 minus content 500 gives 80. The x offset from nesting is added to the margin.
        html2pdf.beginTableBox(col, isFirst, getAvailableWidth() - getMinMarginWidth() - getContentWidth(), 0.0f, getMinMarginWidth() + x, topSpacing, getContentWidth(), bottomSpacing, null, getTextAlign(), null);

        // A positive table height makes every cell use its computed cell height; otherwise only
        // cells with their own positive height do.
        boolean isCellHeight = element.getStyle().getInt("height", -1) > 0;

        // This fallback colour must equal the one in isDefaultBorderColor, because the
        // reconciliation pass treats it as "no explicit border colour".
        CssColor defCol = new CssColor(0xece9d8);

        CssColor borderLeftColor = getStyle().getColor("border-left-color", defCol);
        CssColor borderRightColor = getStyle().getColor("border-right-color", defCol);
        CssColor borderTopColor = getStyle().getColor("border-top-color", defCol);
        CssColor borderBottomColor = getStyle().getColor("border-bottom-color", defCol);

        RtfElement[][] rtfs = new RtfElement[cells.length][];


        for (int ri = 0; ri < cells.length; ri++) {

            rtfs[ri] = new RtfElement[cells[ri].length];

            TableRowBox curRow = (TableRowBox) rows.get(ri);


            String borderLeftStyle = null;
            String borderRightStyle = null;
            String borderTopStyle = null;
            String borderBottomStyle = null;


            // The table's own border styles serve as cell defaults only on the outer edges of the
            // grid; inner edges default to "none".
            String leftRowBorder = getStyle().getValue("border-left-style", "none");
            String rightRowBorder = getStyle().getValue("border-right-style", "none");
            String topRowBorder = getStyle().getValue("border-top-style", "none");
            String bottomRowBorder = getStyle().getValue("border-bottom-style", "none");

            for (int ci = 0; ci < cells[ri].length; ci++) {

                // Called once per grid slot, including fillers and span repeats, so the renderer
                // sees one cell start per column in every row.
                html2pdf.beginCell();

                // Right edge of the cell's column span, clamped to the last edge. With edges [0,
                // 100, 250, 400], ci = 1 and colspan 2 give index 3, so 400; colspan 3 also clamps
                // to index 3.
                int colsum = columnEdges[Math.min(columnEdges.length - 1, ci + cells[ri][ci].getColSpan())];

                rtfs[ri][ci] = new RtfElement();
                rtfs[ri][ci].renderBlock = blockType;
                rtfs[ri][ci].column = colsum;
                // The width is that of column ci alone, even for a spanning cell; with the edges
                // above, ci = 1 gives 150. Captions get -1.
                rtfs[ri][ci].width = element.getType() == HtmlTag.CAPTION ? -1 : columnEdges[ci + 1] - columnEdges[ci];
                if (isCellHeight || cells[ri][ci].element.getStyle().getInt("height", -1) > 0) {
                    rtfs[ri][ci].height = cells[ri][ci].getCellHeight();
                } else {
                    rtfs[ri][ci].height = Short.MAX_VALUE;
                }

                float bw1 = cells[ri][ci].getBorderLeftWidth();
                float bw2 = cells[ri][ci].getBorderTopWidth();
                float bw3 = cells[ri][ci].getBorderRightWidth();
                float bw4 = cells[ri][ci].getBorderBottomWidth();

                borderLeftStyle = cells[ri][ci].getStyle().getValue("border-left-style", ci == 0 ? leftRowBorder : "none");
                borderTopStyle = cells[ri][ci].getStyle().getValue("border-top-style", ri == 0 ? topRowBorder : "none");
                borderRightStyle = cells[ri][ci].getStyle().getValue("border-right-style", ci == cells[ri].length - 1 ? rightRowBorder : "none");
                borderBottomStyle = cells[ri][ci].getStyle().getValue("border-bottom-style", ri == cells.length - 1 ? bottomRowBorder : "none");

                // The CSS "solid" value is stored under the name "single"; other style names pass
                // through unchanged.
                if ("solid".equals(borderLeftStyle))
                    borderLeftStyle = "single";

                if (borderLeftStyle != null)
                    rtfs[ri][ci].borderStyle.left = borderLeftStyle;

                if ("solid".equals(borderTopStyle))
                    borderTopStyle = "single";

                if (borderTopStyle != null)
                    rtfs[ri][ci].borderStyle.top = borderTopStyle;

                if ("solid".equals(borderRightStyle))
                    borderRightStyle = "single";

                if (borderRightStyle != null)
                    rtfs[ri][ci].borderStyle.right = borderRightStyle;

                if ("solid".equals(borderBottomStyle))
                    borderBottomStyle = "single";

                if (borderBottomStyle != null)
                    rtfs[ri][ci].borderStyle.bottom = borderBottomStyle;


                // A border side that is set and has a raw style forces a width of 1.0, whatever
                // the computed width was.
                if (cells[ri][ci].element.getBorderSides().left.isSet() && cells[ri][ci].getStyle().hasRaw("border-left-style") != null)
                    bw1 = 1.0f;

                if (cells[ri][ci].element.getBorderSides().top.isSet() && cells[ri][ci].getStyle().hasRaw("border-top-style") != null)
                    bw2 = 1.0f;

                if (cells[ri][ci].element.getBorderSides().right.isSet() && cells[ri][ci].getStyle().hasRaw("border-right-style") != null)
                    bw3 = 1.0f;

                if (cells[ri][ci].element.getBorderSides().bottom.isSet() && cells[ri][ci].getStyle().hasRaw("border-bottom-style") != null)
                    bw4 = 1.0f;

                // These run after the forced 1.0 widths, so a "none" style on both the cell and
                // the table edge still zeroes the width.
                if ("none".equals(borderLeftStyle) && (leftRowBorder == null || "none".equals(leftRowBorder)))
                    bw1 = 0;

                if ("none".equals(borderTopStyle) && (topRowBorder == null || "none".equals(topRowBorder)))
                    bw2 = 0;

                if ("none".equals(borderRightStyle) && (rightRowBorder == null || "none".equals(rightRowBorder)))
                    bw3 = 0;

                if ("none".equals(borderBottomStyle) && (bottomRowBorder == null || "none".equals(bottomRowBorder)))
                    bw4 = 0;


                // Applied last, so a hidden cell ends up with no border width whatever its styles
                // say.
                if (cells[ri][ci].getDisplay() == CssKeyword.NONE) {
                    bw1 = 0;
                    bw2 = 0;
                    bw3 = 0;
                    bw4 = 0;
                }

                rtfs[ri][ci].padding.left = cells[ri][ci].getPaddingLeft();
                rtfs[ri][ci].padding.right = cells[ri][ci].getPaddingRight();
                rtfs[ri][ci].padding.top = cells[ri][ci].getPaddingTop();
                rtfs[ri][ci].padding.bottom = cells[ri][ci].getPaddingBottom();

                rtfs[ri][ci].borderWidth.left = bw1;
                rtfs[ri][ci].borderWidth.right = bw3;
                rtfs[ri][ci].borderWidth.top = bw2;
                rtfs[ri][ci].borderWidth.bottom = bw4;

                rtfs[ri][ci].borderColor = new RtfElement.Colors();

                // Each side falls back to the table's colour for that side, which itself falls
                // back to the default colour.
                CssColor e = cells[ri][ci].element.getStyle().getColor("border-top-color", borderTopColor);

                if (e != null)
                    rtfs[ri][ci].borderColor.top = e;

                e = cells[ri][ci].element.getStyle().getColor("border-left-color", borderLeftColor);

                if (e != null)
                    rtfs[ri][ci].borderColor.left = e;

                e = cells[ri][ci].element.getStyle().getColor("border-bottom-color", borderBottomColor);

                if (e != null)
                    rtfs[ri][ci].borderColor.bottom = e;

                e = cells[ri][ci].element.getStyle().getColor("border-right-color", borderRightColor);

                if (e != null)
                    rtfs[ri][ci].borderColor.right = e;

                rtfs[ri][ci].rowSpan = cells[ri][ci].getRowSpan();
                rtfs[ri][ci].colSpan = cells[ri][ci].getColSpan();

                if (element.getType() == HtmlTag.CAPTION) {
                    rtfs[ri][ci].alignment = CssStyle.RenderBlock.Left;
                } else {
                    // Captions align left and RTL tables align right. Otherwise the cell's
                    // alignment is used, with the row's alignment as its fallback.
                    rtfs[ri][ci].alignment = element.isRtl() ? CssStyle.RenderBlock.Right : cells[ri][ci].element.getAlign(curRow.element.getAlign((CssStyle.RenderBlock) null));
                }

                // Uses the cell's vertical-align, else the row's, else null.
                rtfs[ri][ci].verticalAlign = cells[ri][ci].element.getStyle().getValue("vertical-align", curRow.element.getStyle().getValue("vertical-align", null));

                rtfs[ri][ci].backgroundColor = cells[ri][ci].element.getStyle().getColor("background-color", col);

                // Spans are detected by object identity with the neighbouring slot. Vertically
                // only one flag is set, and sameAsAbove takes priority over sameAsBelow.
                if (ci > 0 && cells[ri][ci] == cells[ri][ci - 1])
                    rtfs[ri][ci].sameAsLeft = true;

                if (ri > 0 && cells[ri][ci] == cells[ri - 1][ci])
                    rtfs[ri][ci].sameAsAbove = true;

                else if (ri < cells.length - 1 && cells[ri][ci] == cells[ri + 1][ci])
                    rtfs[ri][ci].sameAsBelow = true;

                rtfs[ri][ci].styleDef = cells[ri][ci].getStyle().getStyleDef();

            }
        }


        // make borders shared by neighbouring cells agree
        for (int iRow = 0; iRow < cells.length; iRow++) {
            // Above and left neighbours win, with their width, style and colour copied across,
            // when the current side is thinner, or the neighbour is not "solid" while the current
            // side is, or only the current colour is the default. Otherwise the current side's
            // values are copied to the neighbour. Example: above bottom 2 and below top 1 make
            // both 2.
            for (int iCol = 0; iCol < cells[iRow].length; iCol++) {

                if (iRow > 0) {
                    if (rtfs[iRow][iCol].borderWidth.top < rtfs[iRow - 1][iCol].borderWidth.bottom
                            || !"solid".equals(rtfs[iRow - 1][iCol].borderStyle.bottom) && "solid".equals(rtfs[iRow][iCol].borderStyle.top)
                            || !isDefaultBorderColor(rtfs[iRow - 1][iCol].borderColor.bottom) && isDefaultBorderColor(rtfs[iRow][iCol].borderColor.top)) {
                        rtfs[iRow][iCol].borderWidth.top = rtfs[iRow - 1][iCol].borderWidth.bottom;
                        rtfs[iRow][iCol].borderStyle.top = rtfs[iRow - 1][iCol].borderStyle.bottom;
                        rtfs[iRow][iCol].borderColor.top = rtfs[iRow - 1][iCol].borderColor.bottom;
                    } else {
                        rtfs[iRow - 1][iCol].borderWidth.bottom = rtfs[iRow][iCol].borderWidth.top;
                        rtfs[iRow - 1][iCol].borderStyle.bottom = rtfs[iRow][iCol].borderStyle.top;
                        rtfs[iRow - 1][iCol].borderColor.bottom = rtfs[iRow][iCol].borderColor.top;
                    }
                }

                if (iCol > 0) {
                    if (rtfs[iRow][iCol].borderWidth.left < rtfs[iRow][iCol - 1].borderWidth.right
                            || !"solid".equals(rtfs[iRow][iCol - 1].borderStyle.right) && "solid".equals(rtfs[iRow][iCol].borderStyle.left)
                            || !isDefaultBorderColor(rtfs[iRow][iCol - 1].borderColor.right) && isDefaultBorderColor(rtfs[iRow][iCol].borderColor.left)) {
                        rtfs[iRow][iCol].borderWidth.left = rtfs[iRow][iCol - 1].borderWidth.right;
                        rtfs[iRow][iCol].borderStyle.left = rtfs[iRow][iCol - 1].borderStyle.right;
                        rtfs[iRow][iCol].borderColor.left = rtfs[iRow][iCol - 1].borderColor.right;
                    } else {
                        rtfs[iRow][iCol - 1].borderWidth.right = rtfs[iRow][iCol].borderWidth.left;
                        rtfs[iRow][iCol - 1].borderStyle.right = rtfs[iRow][iCol].borderStyle.left;
                        rtfs[iRow][iCol - 1].borderColor.right = rtfs[iRow][iCol].borderColor.left;
                    }
                }
            }
        }


        // The drawing pass: one row record per grid row, followed by that row's cell content.
        for (int ri = 0; ri < cells.length; ri++) {
            RtfElement[] row = rtfs[ri];
            TableRowBox tableRow = (TableRowBox) rows.get(ri);

            boolean keepRowIn = "avoid".equalsIgnoreCase(tableRow.getStyle().getValue("page-break-inside", "auto"));

            boolean hdrCopy = false;

            // A repeated header is requested only for rows that avoid breaking inside, when the
            // inherited header has a copy and the table's raw option is not OFF.
            if (keepRowIn && header != null && header.headerCopy != null && element.getStyle().hasRaw("melvatro-new-page-table-header-copy") != CssKeyword.OFF)
                hdrCopy = true;

            // The list of cell descriptors is sent once, using the first row's descriptors.
            if (ri == 0)
                html2pdf.drawRtfList(row);

            markElement(html2pdf, tableRow.element, true);
            // The keep-with-next flag is false for the last row, so the table never asks to stay
            // with whatever follows it.
            html2pdf.drawRowRecord(row, tableRow.element.getStyle().getColor("background-color", null), keepin && ri < cells.length - 1, keepRowIn, hdrCopy, null, 0.0f, 0.0f, getTextAlign(), null);

            for (int ci = 0; ci < cells[ri].length; ci++) {

                // A continuation of a vertical span is not rendered again; a TD continuation box
                // is drawn in its place, marked "notlastrowspan" while the span goes on into the
                // next row. Slots flagged sameAsLeft are skipped in both branches.
                if (ri > 0 && cells[ri][ci] == cells[ri - 1][ci]) {
                    if (!row[ci].sameAsLeft) {
                        html2pdf.drawCellBox(RenderTags.StructureRole.TD, true, cells[ri][ci].element.getIndex(),
                                null, 0.0f, 0.0f, getTextAlign(),
                                ri < cells.length - 1 && cells[ri][ci] == cells[ri + 1][ci] ? "notlastrowspan" : null);

                        html2pdf.onFlush(true);
                    }
                } else {
                    if (!row[ci].sameAsLeft)
                        cells[ri][ci].render();
                }

            }

            // Ends the row before its mark is closed, so content and marks stay nested per row.
            html2pdf.onParagraphEnd();

            markElement(html2pdf, tableRow.element, false);
        }

        // Ends the table after all rows have been drawn, before its outer mark is closed.
        html2pdf.onDocumentEnd();
        markElement(html2pdf, element, false);

        return LayoutBreak.DEFAULT;
    }

    /**
     * True only when the colour equals the fallback border colour used in render; the
     * reconciliation pass uses it to let an explicit neighbour colour win.
     */
    private boolean isDefaultBorderColor(CssColor trBgColor) {
        CssColor defCol = new CssColor(0xece9d8);
        return defCol.equals(trBgColor);
    }

    // empty filler cell for a row position without a cell
    private Element createCellRenderer(TableRowBox row) {

        // The filler's parent is the row element if that is a container, otherwise the row
        // element's parent. Its tag is THEAD for header rows and TBODY for others.
        CssStyle style = new CssStyle();

        TableCell cell = new TableCell(new CellElement(row.element instanceof ContainerElement ? (ContainerElement) row.element : row.element.getParent(),
                style, row.isHeaderRow() ? HtmlTag.THEAD : HtmlTag.TBODY, CssKeyword.NONE, element.getContainer(), true));
        // Links the filler back to its row, as real cells are linked.
        cell.setRow(row);

        return cell;
    }

}

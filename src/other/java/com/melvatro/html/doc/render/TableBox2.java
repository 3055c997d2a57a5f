/*
 * Builds, lays out and paints a table from child nodes. addChild sorts rows, sections, columns and
 * absolute boxes into a header, body sections, a footer and column containers, and addMissingCells
 * closes the row grid after parsing. Width queries go through layoutTable and the TableLayout
 * chosen in the constructor, and the min and max widths stay cached until resetSizes. layout sizes
 * the box, stacks the sections with the vertical spacing and places the absolute boxes. Page
 * breaks go through splitAcrossPage and applySplit; paint and paintBorders draw the table, and a
 * collapsed table repaints its sections once for each wider border width.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.Keyword;
import com.melvatro.html.doc.ColorValue;
import com.melvatro.html.doc.Document;
import com.melvatro.html.doc.Style;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.elements.TableElement;
import com.melvatro.html.doc.render.to.LayoutBreak;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderTags;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Pair;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.doc.util.WidthRange;
import com.melvatro.html.parser.Tag;

import java.awt.BasicStroke;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * A table box holding an optional header, body sections, an optional footer, absolute boxes, and
 * column containers whose columns give the column count. Layout, painting and row indexing all go
 * through the sections in header, bodies, footer order.
 */
public class TableBox2 extends PageBlockBox implements Sized {

    /**
     * Absolutely positioned children, kept apart from the sections. The list is created on first
     * use, so null means there are none.
     */
    private ArrayList<AbsoluteBox> absoluteBoxes;
    /**
     * At most one header section. addChild sets it for a header group, a header row or a THEAD
     * element.
     */
    TableBox header;
    /**
     * Body sections in the order they were added; null until the first body arrives.
     */
    private ArrayList<TableBox> bodies;
    private TableBox footer;
    /**
     * Section that receives loose rows and elements. It is cleared when an explicit section
     * arrives, so the next loose row opens a new section.
     */
    private TableBox currentBody;
    /**
     * Column containers, both column groups and anonymous groups of loose columns. buildRows
     * flattens them into flatRows.
     */
    private ArrayList<InlineContainer> rows;
    /**
     * Anonymous container collecting consecutive loose columns; null when the next loose column
     * must start a new one.
     */
    private InlineContainer currentRow;
    /**
     * Fixed or automatic column algorithm, chosen once in the constructor.
     */
    private TableLayout tableLayout;

    /**
     * Width left for column content. setLayoutWidth, setInnerWidth and setWidth recompute it, and
     * it is 0 after resetSizes.
     */
    public int contentWidth;
    /**
     * -32768 means not computed yet; resetSizes restores it.
     */
    public int maxWidth = -32768;
    public int minWidth = -32768;
    /**
     * Summed height of the absolute boxes that are not bottom-aligned. It is added to the content
     * top, which pushes the sections down, and to getHeight.
     */
    private int floatHeight;
    /**
     * Summed height of the bottom-aligned absolute boxes. It is added to getHeight and places
     * those boxes above the bottom margin.
     */
    private int absoluteHeight;

    boolean privateFlag;

    /**
     * Read once in the constructor from border-collapse. When true, the spacing and the table's
     * own paddings count as 0 and borders are halved.
     */
    private boolean collapsedBorders;
    /**
     * In this class paddingTop and paddingBottom appear only in horizontal sums: widths, content
     * left and frame. setPadding and setSpacing can only raise them.
     */
    protected int paddingTop;
    protected int paddingBottom;
    /**
     * Both row spacings only grow. In a collapsed table they add to the non-content height, and
     * minRowSpacing also adds to the content top.
     */
    protected int minRowSpacing;
    protected int maxRowSpacing;

    /**
     * X position of each grid column edge, plus the right edge of the last column. The array is
     * sized at the first setColumnEdge call, and layout reads its last entry for the table width.
     */
    int[] columnEdges;
    /**
     * Flat list of columns built by buildRows; it stays null until buildRows runs with column
     * containers.
     */
    Vector<RowSegment> flatRows;
    /**
     * -1 marks the count as stale. buildRows resets it and getColumnCount fills it again.
     */
    int cachedColumnCount = -1;

    /**
     * Horizontal shift applied before painting and before the blank check; set by setFloatWidth.
     */
    private float floatWidth;
    public boolean hasBorderBox;
    public boolean emptyFlag;

    /**
     * Cached number of rows across all sections; 0 means not counted yet.
     */
    private int blockCount;
    /**
     * Cache for firstCellWithContent. Nothing in this class clears it once it is set, so rows
     * added later do not change it.
     */
    private TableRow firstCell;
    /**
     * Available width of the last layout; layout skips the work when the same width comes again.
     */
    float lastPaintY = -163840.0F;

    /**
     * Picks the column algorithm and the border model from the element's style. Neither field is
     * assigned anywhere else, so both stay fixed for the life of the box.
     */
    public TableBox2(HtmlElement tag) {
        super(tag);
        // The fixed algorithm is used only when table-layout is fixed and the width is not auto.
        if (Keyword.FIXED == tag.getStyle().getKeyword("table-layout") && !getWidthLength().isAuto()) {
            tableLayout = new FixedTableLayout(this);
        } else {
            tableLayout = new TableColumnsLayout(this);
        }
        collapsedBorders = tag.getStyle().getKeyword("border-collapse") == Keyword.COLLAPSE;
    }

    /**
     * Only clears the cached widths; sections and rows are kept.
     */
    @Override
    public void invalidate() {
        resetSizes();
    }

    /**
     * Passed on to every section; Special layout calls it before rebuilding the column layout.
     */
    @Override
    public void onLayoutEnd() {
        for (TableBox body : getSections()) {
            body.onLayoutEnd();
        }
    }

    /**
     * Largest value over all sections, or 0 for a table without sections.
     */
    @Override
    public int maxSectionHeight() {
        int extra = 0;
        for (TableBox body : getSections()) {
            extra = Math.max(extra, body.maxSectionHeight());
        }
        return extra;
    }

    /**
     * Min and max both go back to -32768, so the next getMaxWidthFor or getMinWidthFor computes
     * them again. Positions, heights and section layout are not touched.
     */
    @Override
    public void resetSizes() {
        contentWidth = 0;
        maxWidth = -32768;
        minWidth = -32768;
    }

    /**
     * Sorts a child into its place and returns the node that now holds it, or null when the child
     * is dropped. Null children, display none, positioned boxes and inline boxes are dropped. The
     * instanceof tests run in this order, so the first matching branch wins.
     */
    @Override
    public Node addChild(Node child) {
        if (child == null) {
            return null;
        }
        // A display none child is dropped before its type is checked at all.
        if (child.element.getDisplay() == Keyword.NONE) {
            return null;
        }

        if (child instanceof AbsoluteBox) {
            // A hidden absolute box is not attached, but it is still returned.
            if (child.element.getStyle().lookup("visibility") != Keyword.HIDDEN) {
                if (absoluteBoxes == null) {
                    absoluteBoxes = new ArrayList<AbsoluteBox>();
                }
                absoluteBoxes.add((AbsoluteBox) child);
                child.setParent(this);
            }
        } else if (child instanceof TableBox) {
            // A second header group is not kept; the existing header is returned in its place.
            if (header != null && child.getSourceElement().getDisplay() == Keyword.TABLE_HEADER_GROUP) {
                child = header;
            } else {
                TableBox section = (TableBox) child;
                // Row indices continue across sections: a section's first row index is the number
                // of rows already in the table.
                section.setFirstRowIndex(countBlocks());
                // The first row index is set before the section is attached, so countBlocks does
                // not include the section's own rows.
                section.setParent(this);
                if (section.getSourceElement().getDisplay() == Keyword.TABLE_HEADER_GROUP) {
                    header = section;
                } else if (section.getSourceElement().getDisplay() == Keyword.TABLE_FOOTER_GROUP) {
                    // A later footer group replaces the earlier one in the footer field.
                    footer = section;
                } else {
                    if (bodies == null) {
                        bodies = new ArrayList<TableBox>();
                    }
                    bodies.add(section);
                }
                // Clearing currentBody makes the next loose row open a new anonymous section.
                currentBody = null;
            }
        } else if (child instanceof TableRow) {
            TableRow tr = (TableRow) child;
            boolean isHeader = tr.isHeaderRow();
            // A loose row with no open section gets an anonymous one, which becomes the header for
            // a header row and a body otherwise.
            if (currentBody == null) {
                createBody();
                if (isHeader) {
                    header = currentBody;
                } else {
                    if (bodies == null) {
                        bodies = new ArrayList<TableBox>();
                    }
                    bodies.add(currentBody);
                }
            } else {
                // With an open section but no bodies yet, a non-header row starts a new body, and
                // a header row opens a header only when none exists.
                if (bodies == null && !isHeader) {
                    bodies = new ArrayList<TableBox>();
                    createBody();
                    bodies.add(currentBody);
                } else if (bodies == null && header == null && isHeader) {
                    createBody();
                    header = currentBody;
                }
            }
            // The row goes into the open section, and whatever that section returns is the result
            // of this method.
            child = currentBody.addChild(child);
        } else if (child instanceof Element || child instanceof PageBreak) {
            Node node = child;
            if (currentBody == null) {
                // An element inside a THEAD joins the existing header instead of opening a new
                // section.
                if (node.getSourceElement().getTagType() == Tag.THEAD && header != null) {
                    currentBody = header;
                } else {
                    createBody();
                }

                // When currentBody was set to the existing header above, this assignment leaves
                // header unchanged.
                if (node.getSourceElement().getTagType() == Tag.THEAD) {
                    header = currentBody;
                } else {
                    if (bodies == null) {
                        bodies = new ArrayList<TableBox>();
                    }
                    bodies.add(currentBody);
                }
            }
            child = currentBody.addChild(node);
        } else if (child instanceof TableBox2) {
            if (currentBody == null) {
                createBody();
                if (bodies == null) {
                    bodies = new ArrayList<TableBox>();
                }
                bodies.add(currentBody);
            }
            child = currentBody.addChild(child);
        } else if (child instanceof PositionedBox || child instanceof InlineBox) {
            child = null;
        } else if (child instanceof InlineContainer) {
            InlineContainer inline = (InlineContainer) child;
            inline.setParent(this);
            if (rows == null) {
                rows = new ArrayList<InlineContainer>();
            }
            rows.add(inline);
            // A new column group ends the current run of loose columns, so the next loose column
            // starts a new container.
            currentRow = null;
        } else if (child instanceof TableColumn) {
            TableColumn column = (TableColumn) child;
            if (rows == null) {
                rows = new ArrayList<InlineContainer>();
            }
            // Loose columns are collected in an anonymous container created on demand.
            if (currentRow == null) {
                currentRow = new InlineContainer();
                rows.add(currentRow);
                currentRow.setParent(this);
            }
            // The result is whatever the container's addChild returns.
            child = currentRow.addChild((Node) column);
        }

        return child;
    }

    /**
     * Opens an anonymous section that starts at the current row count. The caller decides whether
     * it becomes the header or a body.
     */
    public void createBody() {
        currentBody = new TableBox();
        // countBlocks recounts, so rows added to earlier sections since the last count are
        // included.
        currentBody.setFirstRowIndex(countBlocks());
        currentBody.setParent(this);
    }

    /**
     * Closes the row grid after parsing. The last row is taken from the footer first, then from
     * the last body, then from the header. A last row that has no cells and needed no extension is
     * removed, and whichever row is last afterwards is finished.
     */
    public void addMissingCells() {
        TableRow trTmp = null;
        TableBox bxTmp = null;
        if (footer != null) {
            bxTmp = footer;
            trTmp = bxTmp.getLastRow();
        }
        // An empty footer gives a null row, so the search falls through to the last body and then
        // to the header.
        if (trTmp == null && bodies != null) {
            bxTmp = bodies.get(bodies.size() - 1);
            trTmp = bxTmp.getLastRow();
        }
        if (trTmp == null && header != null) {
            bxTmp = header;
            trTmp = bxTmp.getLastRow();
        }
        // extendRowCells always runs first, so a non-empty last row has its rowspans completed.
        // The row is removed only when nothing was added and it has no cells.
        if (!extendRowCells(trTmp) && trTmp != null && bxTmp != null
                && (trTmp.cells == null || trTmp.cells.size() == 0)) {
            // a last row that is empty and was not extended is removed
            bxTmp.removeLastRow();
            // The row before the removed one is the one that gets finished; at most one empty row
            // is removed.
            trTmp = bxTmp.getLastRow();
        }
        if (trTmp != null) {
            trTmp.finishRow();
        }
    }

    /**
     * Appends empty rows so that every cell in the last row whose rowspan reaches past the current
     * row count has rows to span. It then stretches the other cells of that row so they end on the
     * same final row. Example: with 3 rows (0 to 2) and a rowspan 3 cell on row 2, maxRow is 5, so
     * rows 3 and 4 are added and rowSum ends at 5; a rowspan 1 cell on row 2 has maxRow 3 and
     * becomes rowspan 3. Returns true when rows were added, and also for a null row, so the caller
     * never removes a null row.
     */
    private boolean extendRowCells(TableRow trTmp) {
        if (trTmp == null) {
            return true;
        }
        boolean iterated = false;
        TableBox bxTmp = trTmp.getSection();
        // rowNum is relative to the section because getSlot works on section rows, while rowIndex
        // and rowSum count rows across the whole table.
        int rowNum = trTmp.rowIndex - bxTmp.firstRowIndex;
        int rowSum = countBlocks();
        // Before columns are built getColumnCount is 0, so no slot is checked and nothing is
        // added.
        for (int colNum = 0; colNum < getColumnCount(); colNum++) {
            TableBox.GridSlot gridSlot = bxTmp.getSlot(rowNum, colNum);
            Element cell = gridSlot.getCell();
            if (cell != null && !gridSlot.spanned) {
                // maxRow is the table row just past the cell's last spanned row: row index 2 with
                // rowspan 3 gives 5.
                int maxRow = ((TableRow) cell.getParent()).rowIndex + cell.getRowSpan();
                // rowSum is not reset between columns, so each column only adds the rows still
                // missing after the earlier columns.
                for (; rowSum < maxRow; rowSum++) {
                    // New rows reuse the last row's element and are appended to the same section,
                    // with table-wide indices counting up from rowSum.
                    TableRow row2add = new TableRow(trTmp.element);
                    row2add.setParent(bxTmp);
                    row2add.setRowIndex(rowSum);
                    // Rows are appended straight to rowList, so blockCount stays stale until the
                    // next countBlocks.
                    bxTmp.rowList.add(row2add);
                    iterated = true;
                }
            }
        }
        // This second pass needs the final rowSum, which is only known once every column has been
        // checked.
        if (iterated) {
            for (int colNum = 0; colNum < getColumnCount(); colNum++) {
                TableBox.GridSlot gridSlot = bxTmp.getSlot(rowNum, colNum);
                Element cell = gridSlot.getCell();
                if (cell != null && !gridSlot.spanned) {
                    int maxRow = ((TableRow) cell.getParent()).rowIndex + cell.getRowSpan();
                    // Cells that already reach rowSum, such as the one that set it, keep their
                    // span.
                    if (maxRow < rowSum) {
                        cell.setRowSpan(cell.getRowSpan() + rowSum - maxRow);
                    }
                }
            }
        }
        return iterated;
    }

    /**
     * Turns a CSS width into a content width by removing borders and paddings, floored at 0.
     * Example: 200 with borders 2 and 2 and paddings 5 and 5 gives 186.
     */
    int clampNonNegative(int i) {
        return Math.max(0, i - getHorizontalExtras());
    }

    /**
     * Computes the min and max widths: the column layout result plus the fixed horizontal amount
     * from getFixedHeight, then adjusted by the layout. A positive CSS min-width then raises both
     * values and max-width lowers both. max-width is applied last, so it wins on conflict.
     */
    void layoutTable(float tableWidth) throws ForcedTerminationException {
        // Columns are flattened first, so the layout and getFixedHeight see the current column
        // count.
        buildRows(true);
        WidthRange pair = tableLayout.computeWidths(tableWidth);
        minWidth = pair.getMin();
        maxWidth = pair.getMax();
        // Example: column widths of 100 to 300 with a fixed horizontal amount of 10 give 110 to
        // 310 before adjustWidths.
        float sumOfSpacing = getFixedHeight();
        minWidth += sumOfSpacing;
        maxWidth += sumOfSpacing;
        pair = tableLayout.adjustWidths(minWidth, maxWidth);
        minWidth = pair.getMin();
        maxWidth = pair.getMax();
        Style style = element.getStyle();
        // min-width counts only when it resolves above 0. availableWidth here holds whatever the
        // last layout call stored, not tableWidth.
        if (style.getMinWidthValue().hasValue()
                && style.getMinWidthValue().resolveFloat(availableWidth, element) > 0.0F) {
            // Both ends are raised: a clamped min-width of 400 lifts a min of 150 and a max of 300
            // both to 400.
            maxWidth = Math.max(maxWidth, clampNonNegative(style.getMinWidthValue().resolve(availableWidth, element)));
            minWidth = Math.max(minWidth, clampNonNegative(style.getMinWidthValue().resolve(availableWidth, element)));
        }
        // max-width is applied without the positive check used for min-width, so a clamped result
        // of 0 sets both widths to 0.
        if (style.getMaxWidthValue().hasValue()) {
            maxWidth = Math.min(maxWidth, clampNonNegative(style.getMaxWidthValue().resolve(availableWidth, element)));
            minWidth = Math.min(minWidth, clampNonNegative(style.getMaxWidthValue().resolve(availableWidth, element)));
        }
    }

    /**
     * -32768 in both fields means the widths are not computed yet. Once either is set, the cached
     * values are returned and the argument is ignored until resetSizes.
     */
    @Override
    public int getMaxWidthFor(float f1) throws ForcedTerminationException {
        if (maxWidth != -32768 || minWidth != -32768) {
            return maxWidth;
        }
        // Both widths are computed in one call, so a following getMinWidthFor is answered from the
        // cache.
        layoutTable(f1);
        return maxWidth;
    }

    /**
     * Same cache rule as getMaxWidthFor: whichever of the two is called first computes both
     * widths.
     */
    @Override
    public int getMinWidthFor(float f1) throws ForcedTerminationException {
        if (maxWidth != -32768 || minWidth != -32768) {
            return minWidth;
        }

        layoutTable(f1);
        return minWidth;
    }

    /**
     * Adds the margins and the paddingTop and paddingBottom fields to the minimum width.
     */
    @Override
    public int getMinOuterWidth(float f1) throws ForcedTerminationException {
        return getMinWidthFor(f1) + getMarginLeft() + getMarginRight() + paddingTop + paddingBottom;
    }

    /**
     * Lays out the table. Widths come first, then header, bodies and footer stacked top to bottom,
     * then absolute boxes. The sections are placed unless the mode is AlignPercentual. Outside
     * layout-only mode, a table wider than the available width returns a break carrying its width.
     */
    @Override
    public LayoutBreak layout(Node.LayoutMode layoutMode) throws IOException {
        RenderTags rp = getRenderer();
        // midHeight is the vertical border spacing, 0 for collapsed borders. It separates the
        // stacked sections and pads the content height.
        int midHeight = getVerticalSpacing();
        rp.markTranslation();
        // The available width is truncated to an int, and lastPaintY is compared with this
        // truncated value.
        availableWidth = (int) rp.getAvailableWidth();
        // Special mode discards all cached widths and restarts the table layout from the previous
        // content width.
        if (layoutMode == Node.LayoutMode.Special) {
            // The content width is read before contentWidth is zeroed below, so init gets the
            // width of the previous layout.
            float originalWidth = getContentWidth();
            maxWidth = -32768;
            minWidth = -32768;
            boxWidth = 0.0F;
            width = 0;
            contentWidth = 0;
            onLayoutEnd();
            tableLayout.reset();
            tableLayout.init(originalWidth);
        } else {
            // Outside Special, ApplyComputed and AlignPercentual, an unchanged available width
            // means the previous layout still holds.
            if (availableWidth == lastPaintY && layoutMode != Node.LayoutMode.ApplyComputed
                    && layoutMode != Node.LayoutMode.AlignPercentual) {
                return LayoutBreak.DEFAULT;
            }
        }
        // Stored before the work is done, so a later call with the same width returns early even
        // when this call returns a break.
        lastPaintY = availableWidth;
        contentHeight = 0;
        layoutWidth(rp);

        // Vertical spacing above and below is added only to a positive height.
        if (contentHeight > 0) {
            // Example: a height of 100 with spacing 2 becomes 104.
            contentHeight += 2 * midHeight;
        }

        // The height set by layoutWidth is kept, to compare against the height the sections
        // actually need.
        int atLayoutHeight = contentHeight;

        // buildRows runs again here and resets the column count cache before the column layout
        // below.
        buildRows(true);

        // Auto margins are zeroed here and recomputed by applyAutoMargins inside layoutHeight.
        if (((TableElement) getSourceElement()).getMargins().left.isAuto()) {
            autoMarginLeft = 0;
        }
        if (((TableElement) getSourceElement()).getMargins().right.isAuto()) {
            autoMarginRight = 0;
        }

        float availableSize = availableWidth;
        // A TOC table is laid out 2 units narrower.
        layoutHeight((int) availableSize + (this.element.getTagType() == Tag.TOC ? -2 : 0));
        // position still uses the floatHeight of the previous layout; it is recomputed after the
        // absolute boxes below.
        position = new Point2(getContentLeft(), getContentTop() + floatHeight);
        // The column widths are computed for the full available width, not for the TOC width
        // reduced by 2 above.
        tableLayout.computeWidths(availableSize);
        tableLayout.layout(layoutMode, rp);
        rp.translate(position);

        int startY = 0;

        if (header != null) {
            rp.markTranslation();
            // The header sits at the top of the section area, at y 0.
            header.position = new Point2(0.0F, startY);
            rp.translate(header.position);

            // Sections get ApplyComputed so they use the column widths just computed; MaxWidth and
            // Special are passed through unchanged.
            header.layout((layoutMode == Node.LayoutMode.MaxWidth ||
                    layoutMode == Node.LayoutMode.Special) ? layoutMode : Node.LayoutMode.ApplyComputed);
            rp.popTranslation();
            // Each section starts below the previous one plus the vertical spacing. Example: a
            // header 30 high with spacing 2 puts the first body at 32.
            startY += header.getOccupiedHeight() + midHeight;
        }

        rp.popTranslation();
        position = new Point2(getContentLeft(), getContentTop() + floatHeight);
        rp.translate(position);

        if (bodies != null) {
            for (Iterator<TableBox> it = bodies.iterator(); it.hasNext();) {
                rp.markTranslation();
                TableBox body = it.next();
                body.position = new Point2(0.0F, startY);
                rp.translate(body.position);
                body.layout((layoutMode == Node.LayoutMode.MaxWidth ||
                        layoutMode == Node.LayoutMode.Special) ? layoutMode : Node.LayoutMode.ApplyComputed);
                rp.popTranslation();
                startY += body.getOccupiedHeight() + midHeight;
            }
        }

        if (footer != null) {
            rp.markTranslation();
            footer.position = new Point2(0.0F, startY);
            rp.translate(footer.position);
            footer.layout((layoutMode == Node.LayoutMode.MaxWidth ||
                    layoutMode == Node.LayoutMode.Special) ? layoutMode : Node.LayoutMode.ApplyComputed);
            rp.popTranslation();
            startY += footer.getOccupiedHeight() + midHeight;
        }

        // columnEdges must be non-null here. Its last entry is the right edge of the last column,
        // and spacing on both sides is added to it.
        setLayoutWidth(columnEdges[columnEdges.length - 1] + getHorizontalSpacing() * 2);

        // When the height from layoutWidth exceeds the stacked sections plus the non-content
        // height, the excess goes to the sections. Example: atLayoutHeight 300, startY 200 and
        // non-content 20 give extra 80. If the first body absorbs all of it, extra2 is 0 and the
        // content height becomes 280 plus spacing.
        if (atLayoutHeight > startY + getNonContentWidth()) {
            int extra = atLayoutHeight - startY - getNonContentWidth();
            int extra2 = reduceForHeader(extra, rp);
            // Sections below the one that grew move down. startY is not updated by this, so the
            // leftover extra is added explicitly on the next line.
            relayoutSections();
            setContentHeight(startY + extra - extra2 + midHeight);
        } else {
            setContentHeight(startY + midHeight);
        }

        rp.popTranslation();
        // Absolute boxes are laid out in layout-only mode, within the width left after margins and
        // the paddingTop and paddingBottom fields; the flag is restored afterwards. Bottom-aligned
        // box heights add to absoluteHeight; all others add to floatHeight, which shifts the table
        // content down.
        if (absoluteBoxes != null) {
            boolean transientFlag = rp.layoutOnly;
            rp.layoutOnly = true;
            rp.setMaxWidth(getWidth() - getMarginLeft() - getMarginRight() - paddingTop - paddingBottom);
            absoluteHeight = 0;
            floatHeight = 0;
            for (AbsoluteBox aBox : absoluteBoxes) {
                rp.markTranslation();
                aBox.layout(layoutMode);
                if (aBox.isBottomAligned()) {
                    absoluteHeight += aBox.getHeight();
                } else {
                    floatHeight += aBox.getHeight();
                }
            }

            rp.resetTranslation();
            rp.layoutOnly = transientFlag;
        }

        // position is recomputed because floatHeight may have grown.
        position = new Point2(getContentLeft(), getContentTop() + floatHeight);

        // In layout-only mode an over-wide table is laid out completely instead of returning a
        // break.
        if (!rp.layoutOnly && getWidth() > availableWidth) {
            return new LayoutBreak(getWidth());
        }

        if (layoutMode != Node.LayoutMode.AlignPercentual) {
            // paintBodies calls place on every section, in every mode except AlignPercentual.
            paintBodies(rp);
        }
        finishLayout(rp);

        // context is set through setContext and may be null, in which case no caption height is
        // stored.
        if (context != null) {
            context.captionHeight = getCaptionHeight(rp);
        }
        // Auto margins are applied again with the final width.
        applyAutoMargins(availableSize);
        position = new Point2(getContentLeft(), getContentTop() + floatHeight);
        // Setting the layout width to its own truncated value recomputes width and contentWidth
        // with the final margins, which applyAutoMargins may have changed.
        setLayoutWidth((int) getLayoutWidth());

        return LayoutBreak.DEFAULT;
    }

    /**
     * Restacks bodies and footer below the header after section heights changed, leaving the
     * header where it is. Returns the Y below the last section, including one spacing.
     */
    public int relayoutSections() {
        int bodypos = 0;
        int midHeight = this.getVerticalSpacing();

        // The header is not moved; only its y and height are read, so the result depends on the
        // header having been laid out.
        if (header != null) {
            bodypos = (int) header.position.getY() + header.getOccupiedHeight() + midHeight;
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                body.position = new Point2(0.0F, bodypos);
                // Example: a header at 0 that is 30 high with spacing 2 puts the first body at 32;
                // a body 50 high then puts the next one at 84.
                bodypos = (int) body.position.getY() + body.getOccupiedHeight() + midHeight;
            }
        }
        if (footer != null) {
            footer.position = new Point2(0.0F, bodypos);
            bodypos = (int) footer.position.getY() + footer.getOccupiedHeight() + midHeight;
        }
        return bodypos;
    }

    /**
     * A table never indents, so this is always 0.
     */
    @Override
    public int getTextIndent() {
        return 0;
    }

    /**
     * Moves the sections to their new places after a page split at rp's split Y. A part owned by
     * this table needs no work.
     */
    @Override
    public int applySplit(RenderTags.RenderPart rp) throws IOException {
        PageRenderer renderer = (PageRenderer) getRenderer();
        if (rp == null || rp.owner == this) {
            return renderer.getResultY();
        }
        int midHeight = getVerticalSpacing();

        if (absoluteBoxes != null) {
            // Absolute boxes are split first, each inside its own translation mark.
            for (AbsoluteBox aBox : absoluteBoxes) {
                renderer.markTranslation();
                aBox.applySplit(rp);
            }
        }

        renderer.translate(position);
        // refHeight, the split line, is compared with bodyY. bodyY is the renderer offset after
        // moving to the table position and down one spacing, which is the top of the section area.
        int refHeight = rp.getSplitY();
        renderer.translate(new Point2(0.0F, midHeight));
        float bodyY = renderer.getOffsetY();
        int bodypos = 0;
        int bodyheight = 0;

        if (header != null) {
            renderer.markTranslation();
            // The full header height plus spacing is used even when header copying is switched
            // off.
            bodyheight = getHeaderHeight(false);

            // The table is pushed one unit past the split line, so the header is not left alone at
            // the page end, when all of these hold: the split falls in the header band, the first
            // body row must not break inside, that row's height is below the split Y, and header
            // plus row fit on one page.
            if (!rp.includes(this)) {
                TableRow block = firstCellWithContent();
                boolean willBreak = block == null ? false : block.avoidBreakInside();
                int blocky = block == null ? 0 : block.getHeight();
                if (willBreak && refHeight > bodyY && refHeight < bodyY + bodyheight + midHeight
                        && blocky < refHeight && bodyheight + blocky < renderer.getPageHeight()) {
                    // Example: bodyY 500 and a split at 520 move the table down by 21, one unit
                    // past the split line.
                    position.offsetY(refHeight - bodyY + 1.0F);
                    renderer.popTranslation();
                    renderer.popTranslation();
                    renderer.dropTranslation();
                    return renderer.getResultY();
                }
            }
            header.applySplit(rp);
            // The bodies restack from below the header, using the header's position after its own
            // applySplit.
            bodypos = (int) header.position.getY() + bodyheight + midHeight;
        }

        if (bodies != null) {
            for (Iterator<TableBox> it = bodies.iterator(); it.hasNext();) {
                renderer.markTranslation();
                TableBox body = it.next();
                // Each body is moved before the crossing test, so the test uses its new place.
                body.position = new Point2(0.0F, bodypos);

                // Only the body crossed by the split line is split; the other bodies only get new
                // positions.
                boolean put = refHeight >= bodyY + body.position.getY()
                        && refHeight <= bodyY + body.position.getY() + body.getOccupiedHeight();
                if (put) {
                    body.applySplit(rp);
                }
                bodypos = (int) body.position.getY() + body.getOccupiedHeight() + midHeight;
            }
        }

        if (footer != null) {
            renderer.markTranslation();
            footer.position = new Point2(0.0F, bodypos);
            footer.applySplit(rp);
            bodypos = (int) footer.position.getY() + footer.getOccupiedHeight() + midHeight;
        }

        renderer.popTranslation();
        renderer.popTranslation();

        // Spacing below the last section is added only when there is content.
        if (bodypos > 0) {
            bodypos += midHeight;
        }
        setContentHeight(bodypos);
        // The table is marked as split when the split line passes through it.
        if (refHeight > bodyY && refHeight < bodyY + getHeight()) {
            setSplit(true);
        }

        if (context != null) {
            context.captionHeight = getCaptionHeight(renderer);
        }
        return renderer.getResultY();
    }

    /**
     * Decides the page breaks for the table against the limit y0 + y1, adding split parts to
     * partList. The checks run in this order: keep the whole table together, keep the header with
     * the first row, then absolute boxes, header, bodies and footer. The first non-default break
     * is returned.
     */
    @Override
    public LayoutBreak splitAcrossPage(List<RenderTags.RenderPart> partList, int y0, int y1) throws IOException {
        LayoutBreak layoutBreak = LayoutBreak.DEFAULT;

        PageRenderer renderer = (PageRenderer) getRenderer();
        renderer.markTranslation();

        // A table that must not break inside and crosses the limit moves whole to the next page,
        // but only when it is shorter than a page. The part is added only if the renderer does not
        // already hold it.
        if (avoidBreakInside()) {
            renderer.translate(position);
            // startY is the top of the table in page coordinates, after moving to its position.
            float startY = renderer.getOffsetY();
            float height = getHeight();

            // Example: with y0 + y1 at 700, a table starting at 600 and 200 high crosses the
            // limit, and it moves whole when the page is taller than 200.
            if (startY + height > y0 + y1 && getHeight() < renderer.getPageHeight()) {
                RenderTags.RenderPart rp = createSplitPart(true, 0);
                if (!renderer.hasPart(rp)) {
                    partList.add(rp);
                    // When the renderer already holds the part, DEFAULT is returned here and the
                    // later checks are skipped.
                    layoutBreak = new LayoutBreak(1, renderer);
                }
                renderer.popTranslation();
                return layoutBreak;
            }
            renderer.popTranslation();
        }
        TableRow block = firstCellWithContent();

        if (block != null && block.avoidBreakInside()) {
            // spaceBefore is 0 when the header is not copied to new pages, which skips this check.
            int spaceBefore = getHeaderHeight(true);
            // block is already known to be non-null here, so only spaceBefore decides.
            if (spaceBefore > 0 && block != null) {
                // Example: a header of 40, a first row whose minimal height is 60 and spacing 2
                // give 102.
                int skeep = spaceBefore + block.getMinimalHeight() + getVerticalSpacing();
                renderer.translate(position);
                float startY = renderer.getOffsetY();
                // If header, spacing and the first row's minimal height do not fit, the table
                // moves whole when that fits on a page. Otherwise, when the header alone exceeds
                // four fifths of a page, the table is split at the limit.
                if (startY + skeep >= y0 + y1) {
                    if (skeep < renderer.getPageHeight()) {
                        partList.add(createSplitPart(true, 0));
                        renderer.popTranslation();
                        return new LayoutBreak(1, renderer);
                    }
                    if (spaceBefore > renderer.getPageHeight() * 4.0F / 5.0F) {
                        // The split offset is the distance from the table top to the limit: a
                        // limit of 700 and a start of 650 give 50.
                        partList.add(createSplitPart(true, (int) (y0 + y1 - startY)));
                        renderer.popTranslation();
                        return new LayoutBreak(1, renderer);
                    }
                }
                renderer.popTranslation();
            }
        }

        if (absoluteBoxes != null) {
            for (AbsoluteBox aBox : absoluteBoxes) {
                renderer.markTranslation();
                // Absolute boxes are checked before the sections, each in its own mark. The first
                // one that asks for a break ends the method.
                layoutBreak = aBox.splitAcrossPage(partList, y0, y1);
                if (layoutBreak != LayoutBreak.DEFAULT) {
                    return layoutBreak;
                }
            }
        }

        renderer.translate(position);
        // Sections are tested relative to the section area, which starts one vertical spacing
        // below the table position.
        renderer.translate(new Point2(0.0F, getVerticalSpacing()));

        if (header != null) {
            renderer.markTranslation();
            // Header, bodies and footer are tried in turn, and the first non-default break is
            // returned after both translations are popped.
            layoutBreak = header.splitAcrossPage(partList, y0, y1);
            if (layoutBreak != LayoutBreak.DEFAULT) {
                renderer.popTranslation();
                renderer.popTranslation();
                return layoutBreak;
            }
        }

        if (bodies != null) {
            for (Iterator<TableBox> it = bodies.iterator(); it.hasNext();) {
                renderer.markTranslation();
                TableBox body = it.next();
                layoutBreak = body.splitAcrossPage(partList, y0, y1);
                if (layoutBreak != LayoutBreak.DEFAULT) {
                    renderer.popTranslation();
                    renderer.popTranslation();
                    return layoutBreak;
                }
            }
        }

        if (footer != null) {
            renderer.markTranslation();
            layoutBreak = footer.splitAcrossPage(partList, y0, y1);
            if (layoutBreak != LayoutBreak.DEFAULT) {
                renderer.popTranslation();
                renderer.popTranslation();
                return layoutBreak;
            }
        }

        renderer.popTranslation();
        renderer.popTranslation();
        return layoutBreak;
    }

    /**
     * Calls place on every section relative to the table position, without painting them, and pops
     * the translation again before returning.
     */
    public void paintBodies(RenderTags rp) throws IOException {
        rp.translate(position);

        if (header != null) {
            header.place(rp);
        }

        if (bodies != null) {
            for (TableBox body : bodies) {
                body.place(rp);
            }
        }

        if (footer != null) {
            footer.place(rp);
        }
        rp.popTranslation();
    }

    @Override
    public int getAbsoluteX() {
        if (getParent() != null) {
            return (context != null ? (int) context.origin.getTop() : 0)
                    + (position != null ? (int) position.getY() : 0) + getVerticalSpacing()
                    + getParent().getAbsoluteX();
        }
        return (int) position.getY();
    }

    @Override
    public int getAbsoluteY() {
        if (getParent() != null) {
            return (context != null ? (int) context.origin.getLeft() : 0)
                    + (position != null ? (int) position.getX() : 0)
                    + getHorizontalSpacing() + getParent().getAbsoluteY();
        }
        return (int) position.getX();
    }

    /**
     * Gives a positive residual height to the first body, or to the header when there are no
     * bodies, or else to the footer. Returns the part that section did not absorb; non-positive
     * values come back unchanged.
     */
    int reduceForHeader(int heightResidual, RenderTags rp) {
        if (heightResidual <= 0) {
            return heightResidual;
        }
        if (bodies != null && bodies.size() > 0) {
            // distributeHeight returns how much the section took, and the rest is returned.
            // Example: a residual of 80 and a body that takes 50 leave 30.
            heightResidual -= bodies.get(0).distributeHeight(heightResidual);
        } else if (header != null) {
            heightResidual -= header.distributeHeight(heightResidual);
        } else if (footer != null) {
            heightResidual -= footer.distributeHeight(heightResidual);
        }
        return heightResidual;
    }

    /**
     * Always true; the padding getters use it together with isCollapsed.
     */
    @Override
    public boolean isTableBox() {
        return true;
    }

    /**
     * The lengths read here are the width, max-width and min-width specs, and the result goes to
     * setInnerWidth. Tags other than TABLE and TOC take the whole reference size. A table whose
     * width resolves to a positive value uses it. Otherwise the width is the larger of the
     * preferred width plus the fixed horizontal amount and getTableMaxLimit(), plus paddingTop and
     * paddingBottom, capped by the reference size minus margins. max-width then caps the result
     * and min-width raises it, so min-width wins here.
     */
    private void layoutHeight(int refHeight) throws ForcedTerminationException {
        float pageHeight = refHeight;
        boolean relative = false;
        Length height = element.getWidthSpec();

        if (element.getTagType() != Tag.TABLE && element.getTagType() != Tag.TOC) {
            // Tags other than TABLE and TOC ignore the width spec and take the whole reference
            // size.
            setInnerWidth((int) pageHeight);
        } else {
            // resolveHeight gives 0 for a percent width against an unbounded reference, and 0
            // falls through to the computed width.
            int heightInt = resolveHeight(height, pageHeight);
            if (heightInt > 0) {
                setInnerWidth(heightInt);
            } else {
                // max is the reference size minus the margins, floored at 0.
                int max = Math.max(0, refHeight - (getMarginLeft() + getMarginRight()));
                setInnerWidth(Math.min(max, getTableMaxLimit()));
                int baseHeight = getTableMaxLimit();
                // Example: reference 600, margins 0, preferred width 300, fixed amount 10, table
                // max limit 200 and both fields 0 give min(600, max(310, 200)) = 310.
                setInnerWidth(Math.min(max,
                        Math.max(tableLayout.getPreferredWidth() + getFixedHeight(), baseHeight)
                                + paddingTop + paddingBottom));
            }
        }
        // relative records whether any of the width lengths is a percentage, which decides whether
        // the ancestor walk below runs.
        relative |= getWidthLength().isPercent();

        height = getMaxWidthLength();
        // A max-width that is unspecified or none is skipped, and one that resolves to 0 or less
        // is ignored.
        if (height.isSpecified() && !height.isNone()) {
            int height2 = resolveHeight(height, pageHeight);
            if (height2 > 0) {
                setInnerWidth(Math.min((int) getInnerWidth(), height2));
            }
        }
        relative |= height.isPercent();

        height = getMinWidthLength();
        if (height.isSpecified() && !height.isNone()) {
            int height2 = resolveHeight(height, pageHeight);
            if (height2 > 0) {
                // Example: an inner width of 310 with a min-width of 400 becomes 400, even when
                // max-width lowered it before.
                setInnerWidth(Math.max((int) getInnerWidth(), height2));
            }
        }

        // Any percent length marks the ancestor elements as having relative content. The walk
        // stops at the first ancestor already marked.
        if (relative | height.isPercent()) {
            for (Node ancestor = getParent(); ancestor != null && ancestor.element != null; ancestor = ancestor.getParent()) {
                if (ancestor instanceof Element) {
                    Element elem = (Element) ancestor;
                    if (elem.hasRelativeContent) {
                        break;
                    }
                    elem.hasRelativeContent = true;
                }
            }
        }

        // The offsets are recomputed with the final inner width.
        applyAutoMargins(pageHeight);
    }

    /**
     * Takes the previous auto margin amounts out of width before computeOffset recomputes the
     * offsets. A reference size over 16383 counts as unbounded and is passed as 0.
     */
    private void applyAutoMargins(float pageHeight) {
        PageBlockBox cb = getContainingBlock();
        if (getSourceElement().getStyle().getMarginLeftValue().isAuto()) {
            // width loses the old auto amount, so computeOffset starts from the width without auto
            // margins.
            width -= autoMarginLeft;
            autoMarginLeft = 0;
        }
        if (getSourceElement().getStyle().getMarginRightValue().isAuto()) {
            width -= autoMarginRight;
            autoMarginRight = 0;
        }
        Pair pair = computeOffset(cb, pageHeight > 16383.0F ? 0.0F : pageHeight, getInnerWidth());
        setOffsetY(pair.y);
        setOffsetX(pair.x);
    }

    /**
     * Callers treat a result of 0 or less as not specified.
     */
    int resolveHeight(Length height, float refHeight) {
        if (height.isSpecified() && height.isPercent() && refHeight > 16383.0F) {
            // a percentage of an unbounded size cannot be resolved
            return 0;
        }
        return height.resolve(refHeight, element);
    }

    /**
     * Difference between the context's caption height and this table's own; 0 without a context.
     */
    @Override
    public int getFreeSpace() {
        return context == null ? 0 : context.captionHeight - getCaptionHeight(null);
    }

    /**
     * Draws the table's own border, either side by side or as one shape, for the pass chosen by
     * rp.layerWidth. Widths come from the box, styles from border-*-style with none as the
     * default, and colors from border-*-color, with defaults from resolveBorderColor.
     */
    @Override
    protected void paintBorders(PageRenderer rp) {
        // A table without borders records nothing into layerWidths, even in the collecting pass.
        if (!hasBorders()) {
            return;
        }
        float leftWidth = getBorderLeft();
        float topWidth = getBorderTop();
        float rightWidth = getBorderRight();
        float bottomWidth = getBorderBottom();

        // Styles are read as strings, so an explicit none and a missing style are treated the
        // same.
        String leftStyle = this.element.getStyle().getString("border-left-style", "none");
        String rightStyle = this.element.getStyle().getString("border-right-style", "none");
        String topStyle = this.element.getStyle().getString("border-top-style", "none");
        String bottomStyle = this.element.getStyle().getString("border-bottom-style", "none");

        // A side with an auto width but a border style is drawn 1 unit wide. A style of none then
        // forces the width to 0, whatever it was.
        if (this.element.getBorderWidths().left.isAuto()
                && this.element.getStyle().getKeyword("border-left-style") != null) {
            leftWidth = 1.0F;
        }
        if (this.element.getBorderWidths().top.isAuto()
                && this.element.getStyle().getKeyword("border-top-style") != null) {
            topWidth = 1.0F;
        }
        if (this.element.getBorderWidths().right.isAuto()
                && this.element.getStyle().getKeyword("border-right-style") != null) {
            rightWidth = 1.0F;
        }
        if (this.element.getBorderWidths().bottom.isAuto()
                && this.element.getStyle().getKeyword("border-bottom-style") != null) {
            bottomWidth = 1.0F;
        }
        // the side to draw depends on border-style rather than width
        if ("none".equals(leftStyle)) {
            leftWidth = 0.0F;
        }
        if ("none".equals(topStyle)) {
            topWidth = 0.0F;
        }
        if ("none".equals(rightStyle)) {
            rightWidth = 0.0F;
        }
        if ("none".equals(bottomStyle)) {
            bottomWidth = 0.0F;
        }
        boolean paintLeft = false;
        boolean paintTop = false;
        boolean paintRight = false;
        boolean paintBottom = false;
        // layerWidth selects the pass. 0 is the collecting pass of a collapsed table, which
        // records all four widths in layerWidths for later passes. -1 is separate-borders mode,
        // which draws every side with a positive width. Any other value is a layer pass, in which
        // only sides exactly that wide are drawn.
        if (rp.layerWidth == 0.0F) {
            // The set is created here when paint has not provided one.
            if (rp.layerWidths == null) {
                rp.layerWidths = new HashSet<>();
            }
            // accumulate layer borders
            rp.layerWidths.add(new Float(topWidth));
            rp.layerWidths.add(new Float(bottomWidth));
            rp.layerWidths.add(new Float(leftWidth));
            rp.layerWidths.add(new Float(rightWidth));
            paintLeft = leftWidth == 1.0F;
            paintTop = leftWidth == 1.0F;
            paintRight = leftWidth == 1.0F;
            paintBottom = leftWidth == 1.0F;
        } else if (rp.layerWidth == -1.0F) {
            paintLeft = leftWidth > 0.0F;
            paintTop = topWidth > 0.0F;
            paintRight = rightWidth > 0.0F;
            paintBottom = bottomWidth > 0.0F;
        }
        // These tests also run after the collecting and separate-borders branches, but a
        // layerWidth of 0 or -1 never equals a positive width.
        if (rp.layerWidth == leftWidth && leftWidth > 0.0F) {
            paintLeft = true;
        }
        if (rp.layerWidth == rightWidth && rightWidth > 0.0F) {
            paintRight = true;
        }
        if (rp.layerWidth == topWidth && topWidth > 0.0F) {
            paintTop = true;
        }
        if (rp.layerWidth == bottomWidth && bottomWidth > 0.0F) {
            paintBottom = true;
        }

        // When no side is selected for this pass, nothing is drawn and no renderer state has
        // changed.
        if (!paintLeft && !paintRight && !paintTop && !paintBottom) {
            return;
        }

        // xs and ys hold four edges per axis. Index 0 and 1 are the outer and inner edges of the
        // left or top side; index 2 and 3 are the inner and outer edges of the right or bottom
        // side. A collapsed border straddles the box edge: a left width of 3 with padding 0 gives
        // outer windowX-2 and inner windowX+1. Separate borders lie fully outside: windowX-3 and
        // windowX.
        int[] xs = new int[4];
        int[] ys = new int[4];

        // Coordinates are page positions, so the edge checks below compare them with 0 and with
        // the page height.
        Point2 inWindow = rp.getPagePosition();
        int windowX = (int) inWindow.getX();
        int windowY = (int) inWindow.getY();
        ColorValue lightColor = new ColorValue(15526360);
        ColorValue darkColor = new ColorValue(11315353);
        // initialColor seeds the chain of default colors that starts with the left side.
        ColorValue initialColor = darkColor;
        ColorValue backColor = rp.getColor();
        // Collapsed tables are painted one unit wider.
        int paintedWidth = (int) boxWidth + (isCollapsed() ? 1 : 0);
        // paintedHeight is contentHeight alone, without floatHeight or absoluteHeight.
        int paintedHeight = contentHeight;
        xs[0] = windowX - getPaddingLeft() - (int) (isCollapsed() ? (leftWidth + 1.0F) / 2.0F : leftWidth);
        xs[1] = windowX - getPaddingLeft() + (int) (isCollapsed() ? leftWidth / 2.0F : 0.0F);
        xs[2] = windowX + paintedWidth + getPaddingRight()
                - (int) (isCollapsed() ? (rightWidth + 1.0F) / 2.0F : 0.0F);
        xs[3] = windowX + paintedWidth + getPaddingRight()
                + (int) (isCollapsed() ? rightWidth / 2.0F : rightWidth);
        ys[0] = windowY - getPaddingTop() - (int) (isCollapsed() ? (topWidth + 1.0F) / 2.0F : topWidth);
        ys[1] = windowY - getPaddingTop() + (int) (isCollapsed() ? topWidth / 2.0F : 0.0F);
        ys[2] = windowY + paintedHeight + getPaddingBottom()
                - (int) (isCollapsed() ? (bottomWidth + 1.0F) / 2.0F : 0.0F);
        ys[3] = windowY + paintedHeight + getPaddingBottom()
                + (int) (isCollapsed() ? bottomWidth / 2.0F : bottomWidth);

        // A top edge above the page is moved down one unit together with the inner top edge.
        if (ys[0] < 0) {
            ys[0]++;
            ys[1]++;
        }

        // Borders lying wholly below or above a bounded page are skipped.
        if (!rp.isUnbounded() && ys[0] >= rp.getPageHeight() - 1.0F) {
            return;
        }
        if (!rp.isUnbounded() && ys[2] < 0) {
            return;
        }

        // When the inner bottom edge passes the page end, both bottom edges are pinned to the last
        // page row and no bottom border is drawn. When only the outer edge passes, the bottom
        // border is shortened to end on the last row. Example: page 1000, bottom width 4, ys[3]
        // 1002 gives ys[3] 999 and ys[2] 995.
        if (rp.getPageHeight() > 0.0F && ys[2] > rp.getPageHeight()) {
            ys[3] = (int) (rp.getPageHeight() - 1.0F);
            ys[2] = ys[3];
            paintBottom = false;
        } else if (rp.getPageHeight() > 0.0F && ys[3] > rp.getPageHeight()) {
            // cut the bottom border at the page end
            ys[3] = (int) (rp.getPageHeight() - 1.0F);
            ys[2] = ys[3] - (int) bottomWidth;
        }

        // Radii are computed for the padding box size. A null result means square corners, which
        // the per-side draw*Border helpers handle.
        int[][] radii = getBorderRadii(paintedWidth + getPaddingLeft() + getPaddingRight(),
                paintedHeight + getPaddingTop() + getPaddingBottom());

        // Each side's default color depends on its style and on the previous side's default,
        // chained left, right, top, bottom. An explicit border-*-color overrides the default.
        ColorValue leftDefault = resolveBorderColor(darkColor, lightColor, initialColor, "border-left-style", leftStyle);
        ColorValue leftColor = this.element.getStyle().getColor("border-left-color", leftDefault);
        ColorValue rightDefault = resolveBorderColor(darkColor, lightColor, leftDefault, "border-right-style", rightStyle);
        ColorValue rightColor = this.element.getStyle().getColor("border-right-color", rightDefault);
        ColorValue topDefault = resolveBorderColor(darkColor, lightColor, rightDefault, "border-top-style", topStyle);
        ColorValue topColor = this.element.getStyle().getColor("border-top-color", topDefault);
        ColorValue bottomDefault = resolveBorderColor(darkColor, lightColor, topDefault, "border-bottom-style", bottomStyle);
        ColorValue bottomColor = this.element.getStyle().getColor("border-bottom-color", bottomDefault);

        float oldStroke = rp.getLineWidth();
        // In tagged output the border is wrapped as an artifact, so it is kept apart from the
        // table's structure content.
        boolean tagged = isTagged(rp);

        if (tagged) {
            rp.beginArtifact(getStructureTag(rp), boxWidth, paintedHeight, getAnchor(), null);
        }

        boolean painted = false;
        // The single-shape path needs all four sides drawn with the same color, style and width.
        if (paintLeft && paintTop && paintRight && paintBottom
                && leftColor.equals(rightColor)
                && leftColor.equals(topColor)
                && leftColor.equals(bottomColor)
                && leftStyle == rightStyle
                && leftStyle == topStyle
                && leftStyle == bottomStyle
                && leftWidth == rightWidth && leftWidth == topWidth && leftWidth == bottomWidth) {
            // all four sides are alike, so the border is drawn at once
            if (leftColor != null) {
                rp.setColor(leftColor);
            }
            // The stroke is as wide as the sides, and the dotted and dashed styles select the dash
            // pattern.
            rp.setStroke(new BasicStroke(leftWidth));
            rp.setDashed("dotted".equals(leftStyle), "dashed".equals(leftStyle));
            int x = xs[0];
            int y = ys[0];
            if (radii != null) {
                // A double border with radii is drawn as two 1-unit rounded outlines. The inner
                // outline uses the inner edges, with radii adjusted by minus half the widths. The
                // outer outline uses the outer edges, with radii adjusted by half the widths plus
                // a half.
                if (!"double".equals(leftStyle)) {
                    // One rounded shape runs from the outer left and top edges to the inner right
                    // and bottom edges.
                    rp.drawRoundRect(x, y, xs[2] - x, ys[2] - y, radii[0], radii[1], false);
                } else {
                    rp.setStroke(new BasicStroke(1.0F));
                    int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F,
                            -bottomWidth / 2.0F);
                    rp.drawRoundRect(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], inner[0], inner[1], true);
                    int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F,
                            (rightWidth + 1.0F) / 2.0F, (bottomWidth + 1.0F) / 2.0F);
                    rp.drawRoundRect(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], outer[0], outer[1], true);
                }
                painted = true;
            } else if (!"dotted".equals(leftStyle) && !"dashed".equals(leftStyle)) {
                rp.drawRect((double) x, (double) y, (double) (xs[2] - x),
                        (double) (ys[2] - y - (isCutAtBottom() && bottomWidth % 2.0F != 0.0F ? 1 : 0)));
                painted = true;
            }
        }

        if (!painted) {
            // Sides are drawn left, right, top, bottom. With square corners each side goes through
            // its draw*Border helper with a 1-unit base stroke.
            if (paintLeft) {
                if (radii == null) {
                    rp.setStroke(new BasicStroke(1.0F));
                    drawLeftBorder(xs, ys, rp, leftColor, leftStyle);
                } else {
                    if (leftColor != null) {
                        rp.setColor(leftColor);
                    }
                    // sides is a code passed to drawRoundBorderSide. For the left side it is 4
                    // when both top and bottom widths are non-zero. Otherwise it is 411 minus 1
                    // for a zero top and minus 10 for a zero bottom: top 0 with bottom 2 gives
                    // 410, and both 0 gives 400.
                    int sides = 4;
                    if (topWidth == 0.0F || bottomWidth == 0.0F) {
                        sides = 411 - (topWidth == 0.0F ? 1 : 0) - (bottomWidth == 0.0F ? 10 : 0);
                    }
                    if (!"double".equals(leftStyle)) {
                        rp.setStroke(new BasicStroke(leftWidth));
                        rp.setDashed("dotted".equals(leftStyle), "dashed".equals(leftStyle));
                        // The shape starts at the outer corner. Its width and height lose half of
                        // each side's band, and the half-band offsets are passed separately.
                        // Example: an outer width of 200 with bands of 4 on each side gives 196
                        // and an x offset of 2.
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, sides,
                                (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth,
                                (int) bottomWidth, "double".equals(leftStyle));
                    } else {
                        rp.setStroke(new BasicStroke(1.0F));
                        int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F,
                                -bottomWidth / 2.0F);
                        // A double side is drawn as two 1-unit outlines, one on the inner edges
                        // and one on the outer edges, with radii shrunk and grown by half the
                        // widths.
                        rp.drawRoundBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], sides, 0.0, 0.0, inner[0],
                                inner[1], (int) topWidth, (int) bottomWidth, true);
                        int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F,
                                (rightWidth + 1.0F) / 2.0F, (bottomWidth + 1.0F) / 2.0F);
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], sides, 0.0, 0.0, outer[0],
                                outer[1], (int) topWidth, (int) bottomWidth, true);
                    }
                }
            }
            if (paintRight) {
                if (radii == null) {
                    rp.setStroke(new BasicStroke(1.0F));
                    drawRightBorder(xs, ys, rp, rightColor, rightStyle);
                } else {
                    if (rightColor != null) {
                        rp.setColor(rightColor);
                    }
                    // Same scheme as the left side, based on 211 with the roles of top and bottom
                    // swapped: bottom 0 subtracts 1, top 0 subtracts 10.
                    int sides = 2;
                    if (topWidth == 0.0F || bottomWidth == 0.0F) {
                        sides = 211 - (bottomWidth == 0.0F ? 1 : 0) - (topWidth == 0.0F ? 10 : 0);
                    }
                    if (!"double".equals(rightStyle)) {
                        rp.setStroke(new BasicStroke(rightWidth));
                        rp.setDashed("dotted".equals(rightStyle), "dashed".equals(rightStyle));
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, sides,
                                (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth,
                                (int) bottomWidth, "double".equals(rightStyle));
                    } else {
                        rp.setStroke(new BasicStroke(1.0F));
                        int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F,
                                -bottomWidth / 2.0F);
                        rp.drawRoundBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], sides, 0.0, 0.0, inner[0],
                                inner[1], (int) topWidth, (int) bottomWidth, true);
                        int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F,
                                (rightWidth + 1.0F) / 2.0F, (bottomWidth + 1.0F) / 2.0F);
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], sides, 0.0, 0.0, outer[0],
                                outer[1], (int) topWidth, (int) bottomWidth, true);
                    }
                }
            }
            // Top and bottom use the fixed side codes 1 and 3, with no variants for zero widths.
            if (paintTop) {
                if (radii == null) {
                    rp.setStroke(new BasicStroke(1.0F));
                    drawTopBorder(xs, ys, rp, topColor, topStyle);
                } else {
                    if (topColor != null) {
                        rp.setColor(topColor);
                    }
                    if (!"double".equals(topStyle)) {
                        rp.setStroke(new BasicStroke(topWidth));
                        rp.setDashed("dotted".equals(topStyle), "dashed".equals(topStyle));
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, 1, (xs[1] - xs[0]) / 2,
                                (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth, (int) bottomWidth, true);
                    } else {
                        rp.setStroke(new BasicStroke(1.0F));
                        int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F,
                                -bottomWidth / 2.0F);
                        rp.drawRoundBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], 1, 0.0, 0.0, inner[0],
                                inner[1], (int) topWidth, (int) bottomWidth, true);
                        int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F,
                                (rightWidth + 1.0F) / 2.0F, (bottomWidth + 1.0F) / 2.0F);
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], 1, 0.0, 0.0, outer[0],
                                outer[1], (int) topWidth, (int) bottomWidth, false);
                    }
                }
            }
            if (paintBottom) {
                if (radii == null) {
                    rp.setStroke(new BasicStroke(1.0F));
                    drawBottomBorder(xs, ys, rp, bottomColor, bottomStyle);
                } else {
                    if (bottomColor != null) {
                        rp.setColor(bottomColor);
                    }
                    if (!"double".equals(bottomStyle)) {
                        rp.setStroke(new BasicStroke(bottomWidth));
                        rp.setDashed("dotted".equals(bottomStyle), "dashed".equals(bottomStyle));
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, 3, (xs[1] - xs[0]) / 2,
                                (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth, (int) bottomWidth,
                                "double".equals(bottomStyle));
                    } else {
                        rp.setStroke(new BasicStroke(1.0F));
                        int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F,
                                -bottomWidth / 2.0F);
                        rp.drawRoundBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], 3, 0.0, 0.0, inner[0],
                                inner[1], (int) topWidth, (int) bottomWidth, true);
                        int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F,
                                (rightWidth + 1.0F) / 2.0F, (bottomWidth + 1.0F) / 2.0F);
                        rp.drawRoundBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], 3, 0.0, 0.0, outer[0],
                                outer[1], (int) topWidth, (int) bottomWidth, true);
                    }
                }
            }
        }

        // Stroke, dash and color are put back so that later painting is not affected by the border
        // settings.
        rp.setStroke(new BasicStroke(oldStroke));
        rp.setDashed(false, false);
        rp.setColor(backColor);
        if (tagged) {
            rp.endArtifact();
        }
    }

    /**
     * The table is blank when it has no size, is hidden or lies off a bounded page. It is not
     * blank when it has borders, a visible background color or image, or any absolute box or
     * section that is not blank.
     */
    @Override
    public boolean isBlank() throws IOException {
        PageRenderer renderer = (PageRenderer) getRenderer();
        renderer.markTranslation();
        boolean result = true;
        // a box without width and height is not painted
        if (boxWidth < 1.0F && contentHeight < 1) {
            return true;
        }
        // an invisible subtree is not painted
        if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
            return true;
        }

        // The blank check uses the same float shift as paint, so both agree on where the table
        // lies.
        renderer.translate(new Point2(floatWidth, getFreeSpace()));

        // Above the page: the bottom of the table lies above 0.
        if (!renderer.isUnbounded() && renderer.getCurrentY() + getHeight() < 0.0F) {
            renderer.popTranslation();
            return true;
        }
        // Below a bounded page: the top of the table lies past the last page row.
        if (!renderer.isUnbounded() && renderer.getCurrentY() + 1.0F > renderer.getPageHeight()) {
            renderer.popTranslation();
            return true;
        }

        // Borders make the table visible whatever its content is.
        if (hasBorders()) {
            renderer.popTranslation();
            return false;
        }

        renderer.translate(position);

        // The result of pushLayer tells whether a layer must be popped on each exit below.
        boolean addedToLayers = pushLayer(renderer);

        ColorValue backgroundColor = element.getStyle().getOwnColor("background-color", (ColorValue) null);

        // A background color counts only when its alpha is above 0.
        if (backgroundColor != null && backgroundColor.alpha > 0) {
            if (addedToLayers) {
                popLayer(renderer);
            }
            renderer.popTranslation();
            renderer.popTranslation();
            return false;
        }

        // Any background-image value found by lookup counts as visible.
        if (element.getStyle().lookup("background-image") != null) {
            if (addedToLayers) {
                popLayer(renderer);
            }
            renderer.popTranslation();
            renderer.popTranslation();
            return false;
        }

        if (absoluteBoxes != null) {
            // Absolute boxes are checked from the margin box origin: the table position is popped
            // here and translated again after the loop.
            renderer.popTranslation();
            float startY = getMarginTop();

            for (AbsoluteBox aBox : absoluteBoxes) {
                if (aBox.isBottomAligned()) {
                    continue;
                }
                // The boxes stack downward from the top margin, each one below the height of the
                // previous box.
                renderer.translate(new Point2(getMarginLeft() + paddingTop, startY));
                if (!aBox.isBlank()) {
                    renderer.popTranslation();
                    result = false;
                    break;
                }
                renderer.popTranslation();
                startY += (float) aBox.getHeight();
            }
            renderer.translate(position);
        }

        float originX = getHorizontalSpacing();
        float originY = getVerticalSpacing();

        // Sections are checked in the section area, one spacing right of and below the position.
        renderer.translate(new Point2(originX, originY));

        if (result && header != null && !header.isBlank()) {
            result = false;
        }

        if (result && bodies != null) {
            for (TableBox body : bodies) {
                if (!body.isBlank()) {
                    result = false;
                    break;
                }
            }
        }

        if (result && footer != null && !footer.isBlank()) {
            result = false;
        }

        renderer.popTranslation();
        renderer.popTranslation();

        if (absoluteBoxes != null) {
            // Bottom-aligned boxes stack downward from absoluteHeight above the bottom margin.
            // Example: height 500, absoluteHeight 60 and a bottom margin of 10 put the first box
            // at 430.
            int startY = getHeight() - absoluteHeight - getMarginBottom();
            for (AbsoluteBox aBox : absoluteBoxes) {
                if (aBox.isBottomAligned()) {
                    renderer.translate(new Point2(getMarginLeft() + paddingTop, startY));
                    if (!aBox.isBlank()) {
                        renderer.popTranslation();
                        result = false;
                        break;
                    }
                    renderer.popTranslation();
                    startY += aBox.getHeight();
                }
            }
        }

        if (addedToLayers) {
            popLayer(renderer);
        }

        renderer.popTranslation();

        return result;
    }

    /**
     * Paints background, borders, absolute boxes, then the header or its repeated copy, the bodies
     * and the footer, and then the extra border passes of a collapsed table. Layer state and
     * opacity are restored at the end.
     */
    @Override
    public LayoutBreak paint() throws IOException {
        PageRenderer renderer = (PageRenderer) getRenderer();

        LayoutBreak layoutBreak = LayoutBreak.DEFAULT;
        if ("hidden".equals(this.element.getStyle().getString("visibility", "visible"))) {
            return layoutBreak;
        }
        // Nothing is painted when the table ends above the page or starts below a bounded page.
        if (renderer.getCurrentY() + getHeight() < 0.0F) {
            return layoutBreak;
        }
        if (!renderer.isUnbounded() && renderer.getCurrentY() + 1.0F > renderer.getPageHeight()) {
            return layoutBreak;
        }

        renderer.translate(new Point2(floatWidth, getFreeSpace()));
        renderer.translate(position);

        boolean addedToLayers = pushLayer(renderer);
        // An opacity below 1 applies to the whole table and is restored after the bottom-aligned
        // boxes.
        float alpha = this.element.getStyle().getFloat("opacity", 1.0F);

        if (alpha < 1.0F) {
            renderer.setOpacity(alpha);
        }
        paintBackground(renderer);
        HashSet oldLayers = renderer.layerWidths;
        float oldY = renderer.layerWidth;

        if (isCollapsed()) {
            // collapsed borders are collected and painted layer by layer afterwards
            renderer.layerWidths = new HashSet<>();
            renderer.layerWidth = 0.0F;
        } else {
            // -1 makes paintBorders draw every side with a positive width at once.
            renderer.layerWidth = -1.0F;
        }

        // paint never draws the own border of a collapsed table.
        if (!isCollapsed()) {
            paintBorders(renderer);
        }

        // Structure tags open here and close after the footer, so the sections nest inside them; a
        // TOC table opens a TOC group instead.
        if (isTagged(renderer)) {
            if (this.element.getTagType() == Tag.TOC) {
                renderer.beginTocGroup(false, -1, -1, getStructureTag(renderer), getWidth(), getHeight(),
                        getAnchor(), "TOC");
            } else {
                renderer.beginStructure(null, false, getWidth(), getHeight(), 0, 0, 0, 0,
                        getStructureTag(renderer), getAnchor(), null);
            }
        }

        if (absoluteBoxes != null) {
            // Absolute boxes are painted from the margin box origin, outside the translation to
            // the table position, and position is translated again after the loop.
            renderer.popTranslation();
            float startY = getMarginTop();
            for (AbsoluteBox aBox : absoluteBoxes) {
                if (aBox.isBottomAligned()) {
                    continue;
                }
                renderer.translate(new Point2(getMarginLeft() + paddingTop, startY));
                // Only the first box that asks for a break is kept, and it stops the loop. The
                // in-place header, the bodies and the footer are then not painted.
                LayoutBreak boxBreak = aBox.paint();
                if (boxBreak != LayoutBreak.DEFAULT && layoutBreak == LayoutBreak.DEFAULT) {
                    layoutBreak = boxBreak;
                    renderer.popTranslation();
                    break;
                }
                renderer.popTranslation();
                startY += (float) aBox.getHeight();
            }
            renderer.translate(position);
        }

        float originX = getHorizontalSpacing();
        float originY = getVerticalSpacing();

        Point2 localPos = new Point2(originX, originY);

        renderer.translate(localPos);

        // getHeaderHeight(true) is 0 when header copying is switched off, which skips the copy
        // logic below.
        int headerHeight = getHeaderHeight(true);
        // A header taller than four fifths of the page is not repeated, since headerHeight 0
        // disables the copy. Example: on a 1000 high page, headers over 800 are not copied.
        if (headerHeight > renderer.getPageHeight() * 4.0F / 5.0F) {
            headerHeight = 0;
        }

        // separatorY stays -1 when no header copy is placed. A value of 0 or more is the page Y
        // where the repeated header is painted. -2 means the first row below the header area may
        // break inside: no copy is painted, the header is painted in its normal place, and an
        // empty header section is emitted.
        float separatorY = -1.0F;
        // A header no taller than the spacing gets no copy.
        if (headerHeight > getVerticalSpacing()) {
            // A negative page Y means the top of the table lies above this page, so the table
            // continues from an earlier page.
            float pageY = renderer.getPagePosition().getY();
            if (pageY < 0.0F) {
                // the table started on a previous page: find where the header copy goes
                int previousHeight = 0;
                int previousDepth = 0;
                if (bodies != null) {
                    for (TableBox body : bodies) {
                        // Each body's rows are visited in page coordinates through the body and
                        // row translations.
                        renderer.translate(body.position);
                        int r = 0;
                        while (r < body.rowCount()) {
                            TableRow row0 = body.rowList.get(r);
                            renderer.translate(row0.position);
                            float absY = renderer.getPagePosition().getY();
                            renderer.popTranslation();
                            // Rows whose top lies within the header height plus spacing from the
                            // page top would sit under the header copy. They are skipped, and
                            // their height and split depth are remembered.
                            if (!(absY >= headerHeight + getVerticalSpacing())) {
                                previousHeight = row0.getOccupiedHeight();
                                previousDepth = row0.splitDepth;
                                r++;
                                continue;
                            }
                            // A row with a negative split depth gets the copy directly above it:
                            // absY 120 and header 40 give 80. Otherwise the previous row's height
                            // is subtracted and its split depth added back: absY 120,
                            // previousHeight 60, previousDepth 30 and header 40 give 51.
                            if (row0.splitDepth < 0) {
                                separatorY = absY - headerHeight;
                            } else {
                                separatorY = absY - previousHeight + previousDepth - headerHeight + 1.0F;
                            }
                            if (!row0.avoidBreakInside()) {
                                separatorY = -2.0F;
                            }
                            break;
                        }
                        // The body translation is popped after its rows, and a copy position found
                        // ends the body loop.
                        renderer.popTranslation();
                        if (separatorY >= 0.0F) {
                            break;
                        }
                    }
                }

                // The footer loop only updates previousHeight and previousDepth; it never sets
                // separatorY.
                if (footer != null && separatorY < 0.0F) {
                    renderer.translate(footer.position);
                    for (int r = 0; r < footer.rowCount(); r++) {
                        TableRow row0 = footer.rowList.get(r);
                        renderer.translate(row0.position);
                        renderer.popTranslation();
                        previousHeight = row0.getOccupiedHeight();
                        previousDepth = row0.splitDepth;
                    }
                    renderer.popTranslation();
                }

                if (separatorY >= 0.0F) {
                    // The copy is moved from the current page Y to separatorY. Example: a page Y
                    // of -300 and a separatorY of 50 give a shift of 350.
                    renderer.translate(new Point2(0.0F, separatorY - pageY));
                    header.paint();
                    renderer.popTranslation();
                }
            }
        }

        // The header is painted in place only when no copy was placed (separatorY below 0) and no
        // absolute box asked for a break.
        if (layoutBreak == LayoutBreak.DEFAULT && header != null && separatorY < 0.0F) {
            LayoutBreak headerBreak = header.paint();
            if (headerBreak != LayoutBreak.DEFAULT) {
                layoutBreak = headerBreak;
            }
        }

        if (separatorY < -1.0F) {
            renderer.beginSection(getSectionType(header), getStructureTag(renderer), getWidth(), 1.0F,
                    getAnchor(), null);
            renderer.endSection();
        }

        // includeRGroup stays true when there are no bodies or when the first body returns a
        // break; an empty body section is then emitted.
        boolean includeRGroup = true;
        if (layoutBreak == LayoutBreak.DEFAULT && bodies != null) {
            for (TableBox body : bodies) {
                LayoutBreak bodyBreak = body.paint();
                // layoutBreak is DEFAULT when this loop starts, so the first body that returns a
                // break sets it and ends the loop. Later bodies and the footer are then not
                // painted.
                if (bodyBreak != LayoutBreak.DEFAULT && layoutBreak != LayoutBreak.KEEP_TOGETHER) {
                    if (layoutBreak == LayoutBreak.DEFAULT) {
                        layoutBreak = bodyBreak;
                    }
                    break;
                }
                includeRGroup = false;
            }
        }
        // a generated body section when no body was painted
        if (includeRGroup) {
            renderer.beginSection(RenderTags.StructureRole.TBody, "Dummy body", getWidth(), 1.0F, getAnchor(), null);
            renderer.endSection();
        }

        if (layoutBreak == LayoutBreak.DEFAULT && footer != null) {
            // The footer's own break result is not used.
            footer.paint();
        }
        if (isTagged(renderer)) {
            if (this.element.getTagType() == Tag.TOC) {
                renderer.endTocGroup(false);
            } else {
                renderer.endStructure();
            }
        }
        renderer.popTranslation();

        // Layer passes for collapsed borders. The widths collected in the first pass are sorted
        // ascending. Every width above 1 repaints all sections with layerWidth set to that width,
        // so paintBorders draws only sides of that width and wider borders end up on top of
        // narrower ones.
        if (isCollapsed() && renderer.layerWidths.size() > 0) {
            List lst = new ArrayList<>(renderer.layerWidths);
            Collections.sort(lst);
            for (Float currSide : (List<Float>) lst) {
                // width 1 borders were painted with the cells
                if (currSide > 1.0F) {
                    renderer.layerWidth = currSide;
                    // Each pass repaints every section from the section area origin.
                    renderer.translate(localPos);

                    if (header != null) {
                        header.paint();
                    }

                    if (bodies != null) {
                        for (TableBox body : bodies) {
                            body.paint();
                        }
                    }

                    if (footer != null) {
                        footer.paint();
                    }

                    // The header copy is painted again in each layer pass so that its wider
                    // borders appear as well.
                    if (separatorY >= 0.0F && headerHeight > 0) {
                        float pageY = renderer.getPagePosition().getY();
                        if (pageY < 0.0F) {
                            renderer.translate(new Point2(0.0F, -(pageY + 1.0F)));
                            header.paint();
                            renderer.popTranslation();
                        }
                    }
                    renderer.popTranslation();
                }
            }
        }
        // Restores the layer state saved before painting, so the caller's own layer collection or
        // pass continues without this table's changes.
        renderer.layerWidths = oldLayers;
        renderer.layerWidth = oldY;
        renderer.popTranslation();

        if (absoluteBoxes != null) {
            // Bottom-aligned boxes are painted last, after the layer passes, so they lie above the
            // sections.
            int startY = getHeight() - absoluteHeight - getMarginBottom();
            for (AbsoluteBox aBox : absoluteBoxes) {
                if (aBox.isBottomAligned()) {
                    renderer.translate(new Point2(getMarginLeft() + paddingTop, startY));
                    aBox.paint();
                    renderer.popTranslation();
                    startY += aBox.getHeight();
                }
            }
        }
        if (alpha < 1.0F) {
            renderer.restoreOpacity();
        }
        if (addedToLayers) {
            popLayer(renderer);
        }
        renderer.popTranslation();
        return layoutBreak;
    }

    /**
     * Flattens the column containers into flatRows and clears the column count cache, so
     * getColumnCount follows the new list.
     */
    public void buildRows(boolean removeLastEmpty) {
        if (rows == null) {
            return;
        }
        if (flatRows == null) {
            flatRows = new Vector<RowSegment>();
        } else {
            flatRows.clear();
        }
        cachedColumnCount = -1;
        for (InlineContainer rowContainer : rows) {
            if (rowContainer.getChildCount() == 0) {
                // a column group without columns still counts as one column
                rowContainer.addChild((Node) new TableColumn(rowContainer.span, rowContainer.getWidthLength()));
            }
            for (TableColumn column : rowContainer.columns) {
                // A column that spans several grid columns stays one segment, carrying its span.
                flatRows.add(new RowSegment(column));
            }
        }

        if (removeLastEmpty) {
            // trailing columns that were not declared are dropped
            for (int i = flatRows.size() - 1; i >= 0 && !flatRows.get(i).column.declared; i--) {
                flatRows.remove(i);
            }
        }
    }

    public Vector<RowSegment> getFlatRows() {
        return flatRows;
    }

    /**
     * Adds up the child counts of the column containers, so a spanning column counts once.
     */
    public int countRowChildren() {
        if (rows == null) {
            return 0;
        }

        int middle = 0;
        for (InlineContainer rowContainer : rows) {
            middle += rowContainer.getChildCount();
        }

        return middle;
    }

    /**
     * Sum of the column spans, cached until the next buildRows; 0 before flatRows exists. Example:
     * spans 2 and 1 give 3.
     */
    public int getColumnCount() {
        if (flatRows == null) {
            return 0;
        }
        if (cachedColumnCount < 0) {
            int middle = 0;
            for (RowSegment rs : flatRows) {
                middle += rs.span;
            }
            cachedColumnCount = middle;
        }
        return cachedColumnCount;
    }

    /**
     * Counts column containers, not table rows.
     */
    @Override
    public int getRowCount() {
        if (rows == null) {
            return 0;
        }
        return rows.size();
    }

    /**
     * Finds the column covering grid column pos by adding up spans. Example: with spans 2 and 1,
     * pos 0 and 1 give the first column, 2 the second, and 3 gives null.
     */
    public TableColumn cellAt(int pos) {
        if (rows == null) {
            return null;
        }
        int offset = 0;
        for (InlineContainer rowContainer : rows) {
            // Empty containers add no positions here, although buildRows gives each of them one
            // column.
            if (rowContainer.getChildCount() == 0) {
                continue;
            }
            for (TableColumn column : rowContainer.columns) {
                if (pos >= offset && pos < offset + column.getSpan()) {
                    return column;
                }
                offset += column.getSpan();
            }
        }
        return null;
    }

    /**
     * Returns the span of the column at colN, not a pixel width; 0 when there is none.
     */
    public int getColumnWidthAt(int colN) {
        TableColumn col = cellAt(colN);
        if (col == null) {
            return 0;
        }
        return col.getSpan();
    }

    /**
     * Adds a declared column. It joins the last container only when that container has no source
     * element; otherwise a new anonymous container is started.
     */
    public void addColumnSpan(int span) {
        if (rows == null) {
            rows = new ArrayList<InlineContainer>();
        }
        InlineContainer rowContainer;
        if (rows.size() == 0) {
            rowContainer = new InlineContainer();
            rowContainer.setParent(this);
            rows.add(rowContainer);
        } else {
            rowContainer = rows.get(rows.size() - 1);
            if (rowContainer.getSourceElement() != null) {
                rowContainer = new InlineContainer();
                rowContainer.setParent(this);
                rows.add(rowContainer);
            }
        }
        TableColumn column = new TableColumn(span);
        column.setParent(rowContainer);
        // declared protects the column from buildRows' removal of trailing columns.
        column.declared = true;
        rowContainer.addChild((Node) column);
    }

    /**
     * Position of a row. The header counts as one slot, matched only by its first row; each body
     * row counts; in the footer only the first row matches. Returns -1 otherwise. Example: with a
     * 2-row header, body row index 3 gives 4.
     */
    public int indexOfCell(TableRow row) {
        int out = 0;
        if (header != null && header.rowCount() > 0) {
            if (header.rowList.get(0) == row) {
                return out;
            }
            out++;
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                for (int r = 0; r < body.rowCount(); r++) {
                    if (body.rowList.get(r) == row) {
                        return out;
                    }
                    out++;
                }
            }
        }
        if (footer != null && footer.rowCount() > 0 && footer.rowList.get(0) == row) {
            return out;
        }
        return -1;
    }

    /**
     * Registers each absolute box and section before recursing into it. A footer without rows is
     * skipped, while an empty header or body is still registered.
     */
    @Override
    public void collectStyles(Map<String, Node> map) {
        if (absoluteBoxes != null) {
            for (AbsoluteBox aBox : absoluteBoxes) {
                registerNode(map, aBox);
                aBox.collectStyles(map);
            }
        }

        if (header != null) {
            registerNode(map, header);
            header.collectStyles(map);
        }

        if (bodies != null) {
            for (TableBox body : bodies) {
                registerNode(map, body);
                body.collectStyles(map);
            }
        }

        if (footer != null && footer.rowCount() > 0) {
            registerNode(map, footer);
            footer.collectStyles(map);
        }
    }

    /**
     * Returns the section before the given one in header, bodies, footer order; null for the
     * header or for a section not in this table.
     */
    public TableBox findPreviousSection(TableBox table) {
        if (table == null) {
            return null;
        }
        TableBox previous = null;
        if (header != null) {
            previous = header;
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                if (body == table) {
                    return previous;
                }
                previous = body;
            }
        }
        // Example: for the first body the header is returned, or null when there is no header.
        if (footer != null && footer == table) {
            return previous;
        }

        return null;
    }

    /**
     * Row at a table-wide index, counting header, body and footer rows. Example: with a 2-row
     * header and bodies of 3 and 4 rows, index 6 is row 1 of the second body.
     */
    public TableRow cellByIndex(int rix) {
        if (rix < 0) {
            return null;
        }
        if (header != null) {
            if (rix < header.rowCount()) {
                return header.rowList.get(rix);
            }
            rix -= header.rowCount();
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                if (rix < body.rowCount()) {
                    return body.rowList.get(rix);
                }
                rix -= body.rowCount();
            }
        }
        if (footer != null) {
            if (rix < footer.rowCount()) {
                return footer.rowList.get(rix);
            }
            rix -= footer.rowCount();
        }

        return null;
    }

    /**
     * First row of the first non-empty body, else of the footer; header rows never count. A row
     * once found stays cached; a null result is looked up again on the next call.
     */
    public TableRow firstCellWithContent() {
        if (firstCell == null) {
            if (bodies != null && bodies.size() > 0) {
                for (TableBox body : bodies) {
                    if (body.rowCount() > 0) {
                        firstCell = body.rowList.get(0);
                        return firstCell;
                    }
                }
            }
            if (footer != null && footer.rowCount() > 0) {
                firstCell = footer.rowList.get(0);
                return firstCell;
            }
        }
        return firstCell;
    }

    /**
     * Returns the first section with rows, in header, bodies, footer order.
     */
    public TableBox lastSectionWithContent() {
        if (header != null && header.rowCount() > 0) {
            return header;
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                if (body.rowCount() > 0) {
                    return body;
                }
            }
        }
        if (footer != null && footer.rowCount() > 0) {
            return footer;
        }

        return null;
    }

    /**
     * Full left and right borders and paddings, also for collapsed tables, whose own paddings read
     * as 0. Example: borders of 2 and paddings of 5 give 14.
     */
    public int getHorizontalExtras() {
        return getBorderLeft() + getBorderRight() + getPaddingLeft() + getPaddingRight();
    }

    /**
     * Horizontal space that is not column content. Separate borders: both borders, one spacing
     * before each column and after the last, and both paddings; borders 1 and 1, spacing 2 and 3
     * columns give 10. Collapsed: half of each side border rounded up; borders 3 and 2 give 3.
     */
    public int getFixedHeight() {
        if (!collapsedBorders) {
            return getBorderLeft() + getBorderRight()
                    + getHorizontalSpacing() * (getColumnCount() + 1)
                    + getPaddingLeft() + getPaddingRight();
        }
        return (getBorderLeft() + 1) / 2 + (getBorderRight() + 1) / 2;
    }

    /**
     * Collapsed tables have no border spacing; otherwise this is the horizontal border-spacing
     * value.
     */
    public int getHorizontalSpacing() {
        if (collapsedBorders) {
            return 0;
        }
        return getBorderSpacingH();
    }

    /**
     * Same rule for the vertical spacing, which separates the stacked sections.
     */
    public int getVerticalSpacing() {
        if (collapsedBorders) {
            return 0;
        }
        return getBorderSpacingV();
    }

    /**
     * The edge array is sized once, at the first call, from the spans in flatRows: one entry per
     * column plus the final edge. Later column changes do not resize it. A non-negative x is
     * rounded to nearest, so 10.5 gives 11.
     */
    public void setColumnEdge(int w, float x) {
        if (columnEdges == null) {
            int width = 0;
            if (flatRows != null) {
                for (RowSegment rs : flatRows) {
                    width += rs.span;
                }
            }
            columnEdges = new int[width + 1];
        }
        // w must be below the size chosen at the first call; a larger index throws
        // ArrayIndexOutOfBoundsException.
        columnEdges[w] = (int) (x + 0.5);
    }

    public int[] getColumnEdges() {
        return columnEdges;
    }

    /**
     * Returns the same length as getWidthLength.
     */
    public Length getBorderSpec() {
        return getWidthLength();
    }

    public Document getOwnerDocument() {
        return element.getDocument();
    }

    /**
     * A new list in header, bodies, footer order on each call.
     */
    public ArrayList<TableBox> getSections() {
        ArrayList<TableBox> result = new ArrayList<TableBox>();
        if (header != null) {
            result.add(header);
        }
        if (bodies != null) {
            result.addAll(bodies);
        }
        if (footer != null) {
            result.add(footer);
        }
        return result;
    }

    /**
     * Rows of all sections in header, bodies, footer order, skipping sections whose row list is
     * null; a new list is built on each call.
     */
    public ArrayList<TableRow> getAllCells() {
        ArrayList<TableRow> result = new ArrayList<TableRow>();
        if (header != null && header.rowList != null) {
            result.addAll(header.rowList);
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                if (body.rowList != null) {
                    result.addAll(body.rowList);
                }
            }
        }
        if (footer != null && footer.rowList != null) {
            result.addAll(footer.rowList);
        }
        return result;
    }

    /**
     * Returns an empty result unless bit 8 of options is set.
     */
    @Override
    public StringBuilder dumpTree(int options, int level) {
        StringBuilder result = new StringBuilder();
        if ((options & 8) == 0) {
            return result;
        }
        result.append(indent(level));
        result.append("<").append(element == null ? "anonymous" : (Object) element.getTagType()).append("> x=")
                .append(position.getX()).append(", y=").append(position.getY()).append(", w=").append(width)
                .append(", h=").append(getHeight()).append("\n");
        if (absoluteBoxes != null) {
            for (AbsoluteBox aBox : absoluteBoxes) {
                result.append(aBox.dumpTree(options, level + 1));
            }
        }
        if (rows != null) {
            for (InlineContainer row : rows) {
                result.append(row.dumpTree(options, level + 1));
            }
        }
        if (header != null) {
            result.append(header.dumpTree(options, level + 1));
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                result.append(body.dumpTree(options, level + 1));
            }
        }
        if (footer != null) {
            result.append(footer.dumpTree(options, level + 1));
        }
        if (columnEdges != null) {
            final DecimalFormat df = new DecimalFormat("#.##");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for (int i = 0; i < columnEdges.length; i++) {
                // Edges are ints, so the pattern prints them without decimals, for example
                // [0][120][240].
                result.append("[" + df.format(columnEdges[i]) + "]");
            }
            result.append('\n');
        }
        ArrayList<TableRow> allCells = getAllCells();
        if (allCells != null) {
            int pos = 0;
            final DecimalFormat df = new DecimalFormat("#.##");
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            for (int c = 0; c < allCells.size(); c++) {
                // Each row is shown by the sum of the heights before it: rows of 20, 30 and 40
                // print (0)(20)(50).
                result.append("(" + df.format(pos) + ")");
                pos += allCells.get(c).getOccupiedHeight();
            }
            result.append("{" + (int) getWidth() + "x" + getHeight() + "}");
            result.append('\n');
        }
        return result;
    }

    @Override
    public boolean isCollapsed() {
        return collapsedBorders;
    }

    public float getContentWidth() {
        return contentWidth;
    }

    public float getLayoutWidth() {
        return boxWidth;
    }

    /**
     * Negative values are ignored. Example: content 500 with a frame of 20 gives width 520.
     */
    public void setLayoutWidth(int content) {
        if (content < 0) {
            return;
        }
        boxWidth = content;
        width = (int) boxWidth + getHorizontalFrame();

        // contentWidth is width minus margins, the fixed horizontal amount and the two padding
        // fields.
        contentWidth = width - getMarginLeft()
                - getMarginRight() - getFixedHeight() - paddingTop - paddingBottom;
    }

    /**
     * target excludes margins and the paddingTop and paddingBottom fields; getInnerWidth returns
     * the same quantity from width.
     */
    @Override
    public void setInnerWidth(int target) {
        if (target < 0) {
            return;
        }
        width = target + getMarginLeft() + getMarginRight() + paddingTop + paddingBottom;
        boxWidth = width - getHorizontalFrame();

        // Example: a target of 310 with a fixed amount of 10 and both fields 0 gives contentWidth
        // 300.
        contentWidth = target - getFixedHeight() - paddingTop - paddingBottom;
    }

    /**
     * Sets the outer width; box width and content width follow from it.
     */
    @Override
    public void setWidth(int width) {
        this.width = width;
        boxWidth = width - getHorizontalFrame();
        contentWidth = this.width - getMarginLeft()
                - getMarginRight() - getFixedHeight() - paddingTop - paddingBottom;
    }

    @Override
    public float getInnerWidth() {
        return width - getMarginLeft()
                - getMarginRight() - paddingTop - paddingBottom;
    }

    /**
     * Collapsed tables have no padding.
     */
    @Override
    protected int getPaddingLeft() {
        if (isCollapsed() && isTableBox()) {
            return 0;
        }
        return super.getPaddingLeft();
    }

    @Override
    protected int getPaddingRight() {
        if (isCollapsed() && isTableBox()) {
            return 0;
        }
        return super.getPaddingRight();
    }

    @Override
    protected int getPaddingTop() {
        if (isCollapsed() && isTableBox()) {
            return 0;
        }
        return super.getPaddingTop();
    }

    @Override
    protected int getPaddingBottom() {
        if (isCollapsed() && isTableBox()) {
            return 0;
        }
        return super.getPaddingBottom();
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    protected int getMarginTop() {
        // Percent margins resolve against availableWidth.
        int value = Length.toPixels(((BoxElement) element).getMargins().top, availableWidth, element);
        if (continuation != null && continuation.isHead(this) && continuation.getBorderTop() == 0
                && continuation.getPaddingTop() == 0) {
            // a continued part of a split table has no top margin
            value = 0;
        }

        return value;
    }

    /**
     * Percent margins resolve against availableWidth here too. The last part of a split table
     * drops its bottom margin when the continuation has no bottom border and no bottom padding.
     */
    @Override
    protected int getMarginBottom() {
        int value = Length.toPixels(((BoxElement) element).getMargins().bottom, availableWidth, element);
        if (continuation != null && continuation.isTail(this) && continuation.getBorderBottom() == 0
                && continuation.getPaddingBottom() == 0) {
            value = 0;
        }

        return value;
    }

    /**
     * Keeps the largest value seen, rounded to nearest (3.5 gives 4), then derives box and content
     * width again.
     */
    public void setPadding(float f1, float f2) {
        paddingTop = Math.max(paddingTop, (int) (f1 + 0.5F));
        boxWidth = width - getHorizontalFrame();
        // contentWidth becomes the rounded box width, without subtracting the fixed amount that
        // setInnerWidth subtracts.
        contentWidth = (int) (boxWidth + 0.5F);
    }

    /**
     * Keeps the largest value seen, truncated (3.9 gives 3).
     */
    public void setSpacing(float f1, float f2) {
        paddingBottom = Math.max(paddingBottom, (int) f1);
        boxWidth = width - getHorizontalFrame();
        contentWidth = (int) (boxWidth + 0.5F);
    }

    /**
     * Both row spacings only grow; a smaller value leaves them unchanged.
     */
    public void setMinRowSpacing(int w, float x) {
        minRowSpacing = Math.max(minRowSpacing, (int) (w + 0.5F));
    }

    public void setMaxRowSpacing(int w, float x) {
        maxRowSpacing = Math.max(maxRowSpacing, (int) (w + 0.5F));
    }

    /**
     * Taken from the first cell of the table's first row, offset by the content top and spacing;
     * without such a cell the whole height is used.
     */
    @Override
    public int getCaptionHeight(RenderTags q1) {
        TableRow firstRow = cellByIndex(0);
        if (firstRow != null && firstRow.getCell(0) != null && firstRow.getRowCount() >= 1) {
            return firstRow.getCell(0).getCaptionHeight(q1) + getContentTop() + getVerticalSpacing();
        }
        return getHeight();
    }

    @Override
    public float getFloatWidth() {
        return floatWidth;
    }

    /**
     * Includes the heights of floating and bottom-aligned absolute boxes, minus 1. Example: 100
     * plus 20 and 0 gives 119.
     */
    @Override
    public int getHeight() {
        return super.getHeight() + floatHeight + absoluteHeight - 1;
    }

    @Override
    public void setFloatWidth(float width) {
        floatWidth = width;
    }

    /**
     * Collapsed: margins, half of each side border rounded up, and the paddingTop and
     * paddingBottom fields. Separate: full borders, paddings and margins.
     */
    @Override
    public int getHorizontalFrame() {
        if (isCollapsed()) {
            return getMarginLeft() + getMarginRight()
                    + (getBorderLeft() + 1) / 2 + (getBorderRight() + 1) / 2
                    + paddingTop + paddingBottom;
        }
        return getBorderLeft() + getBorderRight()
                + getPaddingLeft() + getPaddingRight()
                + getMarginLeft() + getMarginRight();
    }

    /**
     * Vertical space outside the content, plus 1. Collapsed: half the top border rounded up, half
     * the bottom rounded down, both row spacings and the margins; borders 3 and 3 contribute 2 and
     * 1.
     */
    @Override
    protected int getNonContentWidth() {
        if (isCollapsed()) {
            return (getBorderTop() + 1) / 2 + getBorderBottom() / 2
                    + minRowSpacing + maxRowSpacing
                    + getMarginTop() + getMarginBottom() + 1;
        }
        return getBorderTop() + getBorderBottom()
                + getPaddingTop() + getPaddingBottom()
                + getMarginTop() + getMarginBottom() + 1;
    }

    /**
     * Collapsed: margin, half the left border rounded up and the paddingTop field, so a border of
     * 3 adds 2. Separate: margin, full border and padding.
     */
    @Override
    protected int getContentLeft() {
        if (isCollapsed()) {
            return getMarginLeft() + (getBorderLeft() + 1) / 2 + paddingTop;
        }
        return getMarginLeft() + getBorderLeft() + getPaddingLeft();
    }

    /**
     * Collapsed: margin, half the top border rounded up and minRowSpacing. Separate: margin, full
     * border and padding.
     */
    @Override
    public int getContentTop() {
        if (isCollapsed()) {
            return getMarginTop() + (getBorderTop() + 1) / 2 + minRowSpacing;
        }
        return getMarginTop() + getBorderTop() + getPaddingTop();
    }

    /**
     * Space below the content. Example: a collapsed bottom border of 4 with maxRowSpacing 2 gives
     * 4; a separate border of 1 with padding 3 and spacing 2 gives 6.
     */
    protected int getSpacingSum(float f1) {
        if (isCollapsed()) {
            // a collapsed border of width 1 is not halved
            int e1 = getBorderBottom();
            return (e1 == 1 ? 1 : e1 / 2) + maxRowSpacing;
        }
        return getBorderBottom() + getPaddingBottom() + getVerticalSpacing();
    }

    /**
     * Forces a recount. computeBlockCount alone returns the cached count only when it is positive,
     * so a count of 0 is always recomputed.
     */
    public int countBlocks() {
        blockCount = 0;
        return computeBlockCount();
    }

    /**
     * Adds the row list sizes of all sections into blockCount and keeps the sum, so callers that
     * need a fresh count after rows are added must use countBlocks.
     */
    public int computeBlockCount() {
        if (blockCount > 0) {
            return blockCount;
        }
        if (header != null && header.rowList != null) {
            blockCount += header.rowList.size();
        }
        if (bodies != null) {
            for (TableBox body : bodies) {
                blockCount += body.rowList == null ? 0 : body.rowList.size();
            }
        }
        if (footer != null && footer.rowList != null) {
            blockCount += footer.rowList.size();
        }
        return blockCount;
    }

    /**
     * The context holds the caption height that layout and applySplit store and that getFreeSpace
     * reads.
     */
    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * With copy set, returns 0 when melvatro-new-page-table-header-copy is no, so callers skip the
     * repeated header.
     */
    public int getHeaderHeight(boolean copy) {
        if (header != null
                && (!copy || element.getStyle().getKeyword("melvatro-new-page-table-header-copy") != Keyword.NO)) {
            return header.getOccupiedHeight() + getVerticalSpacing();
        }
        return 0;
    }

    public boolean isInHeader(TableRow tableRow) {
        if (header == null) {
            return false;
        }
        return header.containsRow(tableRow);
    }

    /**
     * A section not in this table is reported as TBody.
     */
    public RenderTags.StructureRole getSectionType(TableBox tb) {
        if (header == tb) {
            return RenderTags.StructureRole.THead;
        }
        if (bodies != null && bodies.contains(tb)) {
            return RenderTags.StructureRole.TBody;
        }
        if (footer == tb) {
            return RenderTags.StructureRole.TFoot;
        }
        return RenderTags.StructureRole.TBody;
    }

    @Override
    public char getFillChar() {
        return ' ';
    }

    /**
     * Plain holder of a column's start index, span, percent and width; the constructor's start
     * argument is stored as index.
     */
    public class ColumnSpec {
        int index;
        int span;
        float percent;
        float width;

        public ColumnSpec(int start, int span, float percent, float width) {
            this.index = start;
            this.span = span;
            this.percent = percent;
            this.width = width;
        }
    }

    /**
     * One flattened column; its span is copied when the segment is created.
     */
    public class RowSegment {
        public int span;
        public TableColumn column;

        public RowSegment(TableColumn column) {
            this.span = column.getSpan();
            this.column = column;
        }
    }
}

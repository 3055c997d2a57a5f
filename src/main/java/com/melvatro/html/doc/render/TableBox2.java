package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.TableCellElement;
import com.melvatro.html.doc.elements.TableColumnElement;
import com.melvatro.html.doc.elements.TableRowElement;
import com.melvatro.html.doc.elements.TableRowGroupElement;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A table: its captions and its row groups (TableBox), whose rows (BlockBox) hold the cells. The
 * column widths come from TableColumnWidths; the grid sits inside the table's content box with the
 * border spacing around and between the cells. On a page break inside the table the rows below move
 * down so that the header rows can be painted again at the top of the next page.
 */
public class TableBox2 extends RenderBox {

    /** A column as the col and colgroup elements declare it. */
    public static class ColumnSpec {
        private final int span;
        private final Length width;

        ColumnSpec(int span, Length width) {
            this.span = span;
            this.width = width;
        }

        public int getSpan() {
            return span;
        }

        public Length getSpecifiedWidth() {
            return width;
        }
    }

    /** The row groups in document order; rows placed directly in the table get an anonymous one. */
    final ArrayList<TableBox> sections = new ArrayList<>();
    /** The thead group, painted again at the top of each page the table continues on. */
    TableBox headerRow;
    private final ArrayList<CaptionRenderer> captions = new ArrayList<>();
    private ArrayList<ColumnSpec> columns;
    private final TableColumnWidths columnLayout = new TableColumnWidths(this);
    /** Content width of each column of an auto-width table, and its narrowest; null when the table has a width. */
    float[] columnPreferred, columnMinimum;
    /** The sum of columnPreferred. */
    private float content;

    /** Start x of each grid column, and at index getCellCount() the right edge of the grid. */
    public int[] columnWidths = new int[1];
    /** Set when rows or cells gave break points: the table may be split across pages. */
    public boolean allowSplit;
    /** Set when a row asked for a page break in front of it. */
    public boolean breakRequested;
    private int cellCount = -1;
    /** Top of the grid in the content box, below the top captions. */
    private int gridTop;
    /** Grid offsets where a continuation page starts and the header is painted again. */
    private final ArrayList<Integer> headerRepeats = new ArrayList<>();
    /** Room the collapsed-border balancing of the cells gives the grid at the table's edges. */
    private int insetLeft, insetTop, insetRight, insetBottom;

    public TableBox2(ElementNode element) {
        super(element);
    }

    @Override
    public BlockRender addChild(BlockRender child) {
        if (child == null || (child.element != null && child.element.getDisplay() == CssDisplay.NONE)) {
            return null;
        }
        cellCount = -1;
        if (child instanceof CaptionRenderer) {
            child.setParent(this);
            captions.add((CaptionRenderer) child);
            return child;
        }
        if (child instanceof TableBox) {
            TableBox section = (TableBox) child;
            section.setParent(this);
            section.startIndex = getRows().size();
            sections.add(section);
            if (headerRow == null && section.isHeader()) {
                headerRow = section;
            }
            return section;
        }
        if (child instanceof BlockBox || child instanceof Cell) {
            TableBox section = sections.isEmpty() ? null : sections.get(sections.size() - 1);
            if (section == null || section.element != null) {
                section = (TableBox) addChild(new TableBox(null));
            }
            return section.addChild(child);
        }
        // blank text between the table's parts is dropped; other content goes out of the table
        String text = child.element == null ? null : child.element.getTextContent();
        if (text != null && text.trim().isEmpty()) {
            return super.addChild(child);
        }
        return null;
    }

    /**
     * Called when all children are in: puts the tfoot groups after the others (rows numbered again in
     * that order) and evens out the cell edges of collapsed borders, row by row.
     */
    public void finishLastCell() {
        cellCount = -1;
        for (TableBox section : new ArrayList<>(sections)) {
            if (section.isFooter()) {
                sections.remove(section);
                sections.add(section);
            }
        }
        int index = 0;
        for (TableBox section : sections) {
            section.startIndex = index;
            for (BlockBox row : section.children) {
                row.setRowIndex(index++);
            }
        }
        for (BlockBox row : getRows()) {
            row.balanceCellMargins();
        }
    }

    @Override
    public boolean isTableBox() {
        return true;
    }

    /** Collapsed borders: neighbouring cells share their edges. */
    @Override
    public boolean isTableCell() {
        return "collapse".equals(getStyle().getStringValue("border-collapse", "separate"));
    }

    /** All rows, group by group. */
    public ArrayList<BlockBox> getRows() {
        ArrayList<BlockBox> rows = new ArrayList<>();
        for (TableBox section : sections) {
            rows.addAll(section.children);
        }
        return rows;
    }

    /** The row at index among all rows of the table, or null. */
    public BlockBox getCellAt(int index) {
        for (TableBox section : sections) {
            if (index >= section.startIndex && index < section.startIndex + section.children.size()) {
                return section.children.get(index - section.startIndex);
            }
        }
        return null;
    }

    /** The first row, where a break in front of the table falls. */
    public BlockBox getTable() {
        return getCellAt(0);
    }

    public TableBox getFirstNonEmptyRow() {
        for (TableBox section : sections) {
            if (section.getBody() != null) {
                return section;
            }
        }
        return null;
    }

    public boolean isHeaderCell(BlockBox row) {
        return headerRow != null && row.getTable() == headerRow;
    }

    /** The number of grid columns: the widest row group, at least the declared columns. */
    public int getCellCount() {
        if (cellCount < 0) {
            int n = 0;
            for (ColumnSpec c : getColumns()) {
                n += c.getSpan();
            }
            for (TableBox section : sections) {
                n = Math.max(n, section.getColumnCount());
            }
            cellCount = n;
        }
        return cellCount;
    }

    private ArrayList<ColumnSpec> getColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            if (element instanceof ContainerElement) {
                for (ElementNode cur : ((ContainerElement) element).getChildren()) {
                    if (cur instanceof TableColumnElement) {
                        addColumn((TableColumnElement) cur);
                    } else if (cur instanceof ContainerElement && !(cur instanceof TableRowElement)
                            && !(cur instanceof TableRowGroupElement) && !(cur instanceof TableCellElement)) {
                        for (ElementNode col : ((ContainerElement) cur).getChildren()) {
                            if (col instanceof TableColumnElement) {
                                addColumn((TableColumnElement) col);
                            }
                        }
                    }
                }
            }
        }
        return columns;
    }

    private void addColumn(TableColumnElement col) {
        columns.add(new ColumnSpec(col.getSpan(), col.getComputedStyle().getLengthValue("width")));
    }

    /** The declared column covering grid column i; a column nothing declares has no width. */
    public ColumnSpec findCell(int i) {
        int start = 0;
        for (ColumnSpec c : getColumns()) {
            if (i < start + c.getSpan()) {
                return c;
            }
            start += c.getSpan();
        }
        return new ColumnSpec(1, Length.NOT_SET);
    }

    /** 1 when a cell of some row covers column i, 0 for an empty column. */
    public int cellWidth(int i) {
        for (TableBox section : sections) {
            for (int r = 0; r < section.children.size(); r++) {
                if (section.getCell(r, i).getBox() != null) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public float horizontalSpacing() {
        return isTableCell() ? 0 : spacing("border-spacing-horizontal");
    }

    public int verticalSpacing() {
        return isTableCell() ? 0 : spacing("border-spacing-vertical");
    }

    private int spacing(String name) {
        Length l = getStyle().getLengthValue(name);
        return l.isNull() || l.isAuto() ? 0 : Math.max(0, l.toPixels(0, element));
    }

    /** The spacing left and right of the grid and between its columns. */
    public float totalHorizontalSpacing() {
        return horizontalSpacing() * (getCellCount() + 1);
    }

    public Length getTableWidth() {
        return getStyle().getWidth();
    }

    public void setColumnWidth(int i, float x) {
        columnWidths[i] = Math.round(x);
    }

    /** The width of the grid, from the first column's start to the last column's end. */
    public float getHeight2() {
        return columnWidths[columnWidths.length - 1];
    }

    /**
     * The height of the header rows painted again on a continuation page; with copy, the spacing
     * below them too. 0 without a thead or when melvatro-new-page-table-header-copy is disabled.
     */
    public int getHeaderHeight(boolean copy) {
        if (headerRow == null || headerRow.children.isEmpty()
                || getStyle().getCssName("melvatro-new-page-table-header-copy") == CssDisplay.DISABLED) {
            return 0;
        }
        return headerRow.getHeight() + (copy ? verticalSpacing() : 0);
    }

    // ---------------------------------------------------------------- collapsed borders

    public void setLeftMargin(float inset, float w) {
        insetLeft = (int) inset;
    }

    public void adjustTopMargin(int inset, float w) {
        insetTop += inset;
    }

    public void setRightMargin(int inset, float w) {
        insetRight = inset;
    }

    public void setBottomMargin(int inset, float w) {
        insetBottom = inset;
    }

    // ---------------------------------------------------------------- layout

    @Override
    public RenderResult layout(RenderPass pass) throws IOException {
        renderPass = pass;
        LayoutState state = getRenderContext();
        float outer = state == null ? width : state.getCurrentWidth();
        width = computeWidth(outer);
        int n = getCellCount();
        Length tw = getTableWidth();
        // a table of contents keeps the columns its numlen placeholders gave when its page numbers come in
        if (columnPreferred == null || element.getTag() != HtmlParser.TOC) {
            columnPreferred = null;
            content = state == null ? 0 : measureColumns(pass, state, n); // columns share by content at any table width
        }
        if (state != null && (tw == null || tw.isNull() || tw.isAuto())) {
            // auto width: the table is as wide as its columns' content, up to the container
            width = Math.min(width, content + totalHorizontalSpacing() + insetLeft + insetRight);
        }
        extent = (int) width + getMinWidth(outer);
        availableWidth = Math.max(0, width - totalHorizontalSpacing() - insetLeft - insetRight);
        columnWidths = new int[n + 1];
        headerRepeats.clear();
        if (state != null) {
            state.pushWidth(width);
        }
        try {
            columnLayout.layoutCells(pass, state);
            int hs = (int) horizontalSpacing();
            int vs = verticalSpacing();
            int y = 0;
            for (CaptionRenderer caption : captions) {
                if (caption.isCaptionTop()) {
                    y = layoutCaption(caption, pass, y);
                }
            }
            gridTop = y;
            y += vs + insetTop;
            for (TableBox section : sections) {
                section.origin = new LayoutBox(hs + insetLeft, y);
                section.layout(pass);
                if (!section.children.isEmpty()) {
                    y += section.getHeight() + vs;
                }
            }
            y += insetBottom;
            for (CaptionRenderer caption : captions) {
                if (!caption.isCaptionTop()) {
                    y = layoutCaption(caption, pass, y);
                }
            }
            height = y + getMinHeight(outer);
        } finally {
            if (state != null) {
                state.popWidth();
            }
        }
        return RenderResult.DONE;
    }

    /**
     * Sets columnPreferred to each column's content width laid out without a limit and columnMinimum
     * to the width its widest unbreakable part needs; returns the sum of the first.
     */
    private float measureColumns(RenderPass pass, LayoutState state, int n) throws IOException {
        columnPreferred = new float[n];
        columnMinimum = new float[n];
        for (int spans = 0; spans < 2; spans++) {
            for (TableBox section : sections) {
                for (int r = 0; r < section.children.size(); r++) {
                    for (int c = 0; c < n; c++) {
                        TableBox.GridCell slot = section.getCell(r, c);
                        Cell cell = slot.getBox();
                        int span = cell == null ? 1 : Math.min(cell.getColSpan(), n - c);
                        if (cell == null || slot.merged || slot.spanned || (span > 1) != (spans == 1)) {
                            continue;
                        }
                        boolean fixed = state.fixed;
                        RenderResult narrow;
                        try {
                            state.fixed = false;
                            state.pushWidth(1);
                            narrow = cell.layout(pass);
                            state.popWidth();
                            state.fixed = true;
                            state.pushWidth(WIDE);
                            cell.layout(pass);
                        } finally {
                            state.popWidth();
                            state.fixed = fixed;
                        }
                        float min = narrow != null && narrow.requiredWidth > 0 ? narrow.requiredWidth : cell.getMinWidth(1);
                        widen(columnMinimum, c, span, min);
                        widen(columnPreferred, c, span, Math.max(min, contentWidth(cell) + cell.getMinWidth(WIDE)));
                        Length cw = cell.getCssWidth();
                        if (cw.isFixed() || cw.isPercent()) {
                            widen(columnPreferred, c, span, cell.toPixels(cw, getContainerWidth()));
                        }
                    }
                }
            }
        }
        float sum = 0;
        for (int c = 0; c < n; c++) {
            Length l = findCell(c).getSpecifiedWidth();
            if (l.isFixed() || l.isPercent()) {
                columnPreferred[c] = Math.max(columnPreferred[c], l.toFloat(getContainerWidth(), element));
            }
            sum += columnPreferred[c];
        }
        return sum;
    }

    private static final int WIDE = 100000;

    /** A cell wider than the columns it spans widens each of them by an equal part. */
    private void widen(float[] columns, int c, int span, float width) {
        float need = width - horizontalSpacing() * (span - 1);
        for (int k = c; k < c + span; k++) {
            need -= columns[k];
        }
        for (int k = c; k < c + span && need > 0; k++) {
            columns[k] += need / span;
        }
    }

    /** The widest line or block in the render's content box. */
    static int contentWidth(BlockRender r) throws IOException {
        int max = 0;
        if (r instanceof BlockLayoutBox) {
            for (AnnotationGroup line : ((BlockLayoutBox) r).lines) {
                max = Math.max(max, (int) Math.ceil(line.sizing.getPosition().getX() + line.width));
            }
        }
        for (BlockRender c : ((RenderBox) r).children) {
            if (c instanceof BlockLayoutBox && !c.isFloated()) {
                max = Math.max(max, contentWidth(c) + c.getMinWidth(WIDE));
            } else if (c instanceof TableBox2) {
                max = Math.max(max, (int) c.width + c.getMinWidth(WIDE));
            }
        }
        return max;
    }

    private int layoutCaption(CaptionRenderer caption, RenderPass pass, int y) throws IOException {
        caption.layout(pass);
        caption.origin = new LayoutBox(0, y);
        return y + caption.getHeight();
    }

    // ---------------------------------------------------------------- pagination

    /**
     * Finds the break for the page from level down pageHeight: in front of the first row that
     * crosses the page bottom, or inside the tallest cell of a row taller than the page. The header
     * rows are painted again on the next page, so the rows from the break down (and everything below
     * the table) move down by the header height. Returns DONE when the page needs no break here.
     */
    @Override
    public RenderResult collectBreaks(List<LayoutState.BreakPoint> breaks, int level, int pageHeight) throws IOException {
        int contentTop = getTopSpacing() + getMinTop(width) - getMarginTop(width);
        for (TableBox section : sections) {
            for (int i = 0; i < section.children.size(); i++) {
                BlockBox row = section.children.get(i);
                int rowTop = contentTop + (int) section.origin.getY() + row.getY();
                if (rowTop + row.getHeight() <= level + pageHeight) {
                    continue;
                }
                int header = section == headerRow ? 0 : getHeaderHeight(true);
                if (rowTop > level && row.getHeight() + header <= pageHeight) {
                    breaks.add(new LayoutState.BreakPoint(row, true, row.getY()));
                    if (header > 0) {
                        headerRepeats.add(rowTop - contentTop - gridTop);
                        shiftRows(section, i, header);
                    }
                    return new RenderResult(rowTop, false);
                }
                Cell tallest = null;
                for (Cell cell : row.children == null ? new ArrayList<Cell>() : row.children) {
                    if (tallest == null || cell.getHeight() > tallest.getHeight()) {
                        tallest = cell;
                    }
                }
                // only breaks below the row top and above the page bottom split the row; without
                // one, the row is cut at the page bottom
                int before = breaks.size();
                RenderResult r = tallest == null ? RenderResult.DONE : tallest.collectBreaks(breaks, level, pageHeight);
                for (int k = breaks.size() - 1; k >= before; k--) {
                    int at = breaks.get(k).computeLevel();
                    if (at <= Math.max(level, rowTop) || at > level + pageHeight) {
                        breaks.remove(k);
                    }
                }
                if (breaks.size() == before) {
                    breaks.add(new LayoutState.BreakPoint(row, true, level + pageHeight - contentTop - (int) section.origin.getY()));
                }
                allowSplit = true;
                return r != RenderResult.DONE ? r : new RenderResult(breaks.get(before).computeLevel(), false);
            }
        }
        return RenderResult.DONE;
    }

    /** Moves the rows from index i of the section, the groups below it and the content after the table down. */
    private void shiftRows(TableBox section, int i, int shift) {
        for (int k = i; k < section.children.size(); k++) {
            BlockBox row = section.children.get(k);
            row.origin = new LayoutBox(row.origin.getX(), row.origin.getY() + shift);
        }
        section.height += shift;
        for (int s = sections.indexOf(section) + 1; s < sections.size(); s++) {
            TableBox next = sections.get(s);
            next.origin = new LayoutBox(next.origin.getX(), next.origin.getY() + shift);
        }
        for (CaptionRenderer caption : captions) {
            if (!caption.isCaptionTop()) {
                caption.origin = new LayoutBox(caption.origin.getX(), caption.origin.getY() + shift);
            }
        }
        height += shift;
        BlockRender child = this;
        for (RenderBox box = getParentBox(); box != null; child = box, box = box.getParentBox()) {
            int at = box.children.indexOf(child);
            if (at < 0) {
                break;
            }
            for (int k = at + 1; k < box.children.size(); k++) {
                BlockRender next = box.children.get(k);
                next.origin = new LayoutBox(next.origin.getX(), next.origin.getY() + shift);
            }
            box.height += shift;
        }
    }

    // ---------------------------------------------------------------- paint

    /**
     * Paints background and border, the captions and the rows; on a page the table continues on,
     * the header rows again at the top. The RTF output writes the table through draw() instead.
     */
    @Override
    public RenderResult paint() throws IOException {
        LayoutState state = getRenderContext();
        if (!(state instanceof GraphicsState)) {
            return RenderResult.DONE;
        }
        GraphicsState g = (GraphicsState) state;
        if (g.isRtf()) {
            return draw();
        }
        float w = g.getCurrentWidth();
        RenderResult result = RenderResult.DONE;
        g.pushPosition(new LayoutBox(origin.getX(), origin.getY()));
        try {
            paintBackground(g);
            paintBorder(g);
            g.pushPosition(new LayoutBox(getMarginLeft(w) + getBorderLeft(w) + getPaddingLeft(w), getMinTop(w)));
            g.pushWidth(width);
            try {
                for (CaptionRenderer caption : captions) {
                    caption.paint();
                }
                for (TableBox section : sections) {
                    RenderResult r = section.paint();
                    if (r != RenderResult.DONE && result == RenderResult.DONE) {
                        result = r;
                    }
                }
                paintRepeatedHeader(g);
            } finally {
                g.popWidth();
                g.popPosition();
            }
        } finally {
            g.popPosition();
        }
        return result;
    }

    /** Paints the header rows at the page top when the page starts at one of the header breaks. */
    private void paintRepeatedHeader(GraphicsState g) throws IOException {
        if (headerRow == null || headerRepeats.isEmpty()) {
            return;
        }
        g.pushPosition(new LayoutBox(0, gridTop));
        float pageTop = g.pageTop - g.getCurrentY();
        g.popPosition();
        for (int at : headerRepeats) {
            if (Math.abs(at - pageTop) < 1) {
                g.pushPosition(new LayoutBox(0, gridTop + at - headerRow.origin.getY()));
                try {
                    headerRow.paint();
                } finally {
                    g.popPosition();
                }
            }
        }
    }

    @Override
    public StringBuilder dump(int what, int level) {
        StringBuilder sb = super.dump(what, level);
        for (CaptionRenderer caption : captions) {
            sb.append(caption.dump(what, level + 1));
        }
        for (TableBox section : sections) {
            sb.append(section.dump(what, level + 1));
        }
        return sb;
    }
}

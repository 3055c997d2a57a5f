/*
 * Models a table cell that its row sizes and positions. setHeight turns the row's height into
 * allocatedHeight, and painting shifts the content down by verticalOffset, which this class only
 * reads. Column and row spans come from the colspan and rowspan style values, and neighbors and
 * spanned cells are found by index in the row's and the section's children lists. The adjust
 * methods collapse shared borders by moving one edge while the opposite edge stays where it was.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.doc.util.Length;

import java.io.IOException;
import java.util.HashSet;

/**
 * A table cell: a block container placed in a row (BlockBox) spanning columns and rows. The row
 * sets its height (allocatedHeight) and the cell's content is shifted by verticalOffset for
 * vertical-align middle and bottom.
 */
public class Cell extends BlockLayoutBox {

    /**
     * Content height inside the row-given height, after the cell's own margins, borders and
     * paddings; set only by setHeight.
     */
    public int allocatedHeight;
    /**
     * Downward shift applied to the content in paintContent; 0 paints the content at the top.
     */
    public int verticalOffset;

    public Cell(ElementNode element) {
        super(element);
    }

    /** The row sets the cell's height: the content box left inside it is the allocated height. */
    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        // With a row height of 120 and 20 of vertical margins, borders and paddings, 100 is left
        // for content.
        allocatedHeight = height - getMinHeight(containerWidth);
    }

    /** The content goes down by the offset vertical-align gives it within the allocated height. */
    @Override
    public RenderResult paintContent(GraphicsState g) throws IOException {
        // The shift is pushed around the inherited painting and popped in finally, so a failing
        // child cannot leave the offset on the state.
        g.pushPosition(new LayoutBox(0, verticalOffset));
        try {
            return super.paintContent(g);
        } finally {
            g.popPosition();
        }
    }

    /** The row this cell sits in. */
    public BlockBox getRowBox() {
        return parentBox instanceof BlockBox ? (BlockBox) parentBox : null;
    }

    /**
     * Reads a span style value; a missing element or style, a missing value, text that does not
     * parse, and values below 1 all give 1: "3" gives 3, "0" or "-2" gives 1.
     */
    private int span(String name) {
        if (element == null || getStyle() == null) {
            return 1;
        }
        String v = getStyle().getStringValue(name, null);
        try {
            return v == null ? 1 : Math.max(1, Integer.parseInt(v.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    public int getColSpan() {
        return span("colspan");
    }

    public int getRowSpan() {
        return span("rowspan");
    }

    /** Position of the cell in its row. */
    public int getIndex() {
        // -1 when the cell has no parent or is not among its parent's children; the neighbor
        // lookups rely on that.
        return parentBox == null ? -1 : parentBox.children.indexOf(this);
    }

    public Cell getLeftNeighbor() {
        int i = getIndex();
        // Null for the first cell, or when the box before it is not a Cell.
        return i > 0 && parentBox.children.get(i - 1) instanceof Cell ? (Cell) parentBox.children.get(i - 1) : null;
    }

    public Cell getRightNeighbor() {
        int i = getIndex();
        return i >= 0 && i + 1 < parentBox.children.size() && parentBox.children.get(i + 1) instanceof Cell
                ? (Cell) parentBox.children.get(i + 1) : null;
    }

    /** The cells of the following rows that lie in the rows this cell spans. */
    public HashSet<Cell> getSpannedCells() {
        // Rows at+1 up to at+rowSpan-1, capped at the section's size: a cell in row 2 with rowspan
        // 3 collects every Cell of rows 3 and 4; rowspan 1 gives an empty set.
        HashSet<Cell> cells = new HashSet<>();
        BlockBox row = getRowBox();
        RenderBox section = row == null ? null : row.getParentBox();
        if (section == null) {
            return cells;
        }
        int at = section.children.indexOf(row);
        for (int r = at + 1; r < Math.min(section.children.size(), at + getRowSpan()); r++) {
            if (section.children.get(r) instanceof RenderBox) {
                for (BlockRender c : ((RenderBox) section.children.get(r)).children) {
                    if (c instanceof Cell) {
                        cells.add((Cell) c);
                    }
                }
            }
        }
        return cells;
    }

    private String verticalAlign() {
        // Without a style the cell counts as top-aligned, so both checks below are false.
        return getStyle() == null ? "top" : getStyle().getStringValue("vertical-align", "top");
    }

    public boolean isVerticalMiddle() {
        return "middle".equals(verticalAlign());
    }

    public boolean isVerticalBottom() {
        return "bottom".equals(verticalAlign());
    }

    @Override
    public boolean isTableCell() {
        return true;
    }

    /** A cell fills the columns it spans: its CSS width sized the column, not the cell within it. */
    @Override
    public int computeWidth(float containerWidth) throws com.melvatro.ForcedTerminationException {
        // Container width 200 with 30 of horizontal margins, borders and paddings leaves 170;
        // never below 0.
        return Math.max(0, (int) containerWidth - getMinWidth(containerWidth));
    }

    /** Width the cell takes over the given column width. */
    public int getWidth(int columnWidth) {
        // Subtracts the cell's left offset and its right space from the column width.
        return columnWidth - computeX(columnWidth) - getRightSpace(columnWidth);
    }

    public int toPixels(Length l, int reference) {
        return toPixels(l, (float) reference);
    }

    /** Collapses a shared border: the cell's top inset shrinks by the given amount. */
    public void adjustTop(int by, float w) {
        // The origin moves up and the height grows by the same amount, so the bottom edge stays
        // where it was.
        origin = new com.melvatro.html.doc.util.LayoutBox(origin.getX(), origin.getY() - by);
        height += by;
    }

    /**
     * Only the height shrinks, so the top edge stays put.
     */
    public void adjustBottom(int by, float w) {
        height -= by;
    }

    public void adjustStart(int by, float w) {
        // The origin moves left and the width grows by the same amount, so the right edge keeps
        // its place.
        origin = new com.melvatro.html.doc.util.LayoutBox(origin.getX() - by, origin.getY());
        width += by;
    }

    public void adjustEnd(int by, float w) {
        width -= by;
    }
}

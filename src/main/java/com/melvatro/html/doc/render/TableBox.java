package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.GraphicsState;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.doc.render.rtf.RenderResult;
import com.melvatro.html.doc.util.LayoutBox;
import com.melvatro.html.parser.HtmlParser;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A row group of a table (thead, tbody, tfoot, or an anonymous group around rows placed directly in
 * the table). It holds its rows (BlockBox) and the grid that tells which cell covers each column of
 * each row: a cell fills colspan x rowspan slots, the first as owner, the others merged (to the
 * right in the same row) or spanned (in the rows below).
 */
public class TableBox extends RenderBox {

    /** One slot of the grid. */
    public static class GridCell {
        /** The cells in the slot, the owner first; more than one only where spans overlap. */
        public final ArrayList<Cell> boxes = new ArrayList<>();
        /** Covered by the colspan of a cell that starts further left. */
        public boolean merged;
        /** Covered by the rowspan of a cell that starts in a row above. */
        public boolean spanned;

        public Cell getBox() {
            return boxes.isEmpty() ? null : boxes.get(0);
        }
    }

    ArrayList<BlockBox> children = new ArrayList<>();

    /** Index of the first row of this group among all rows of the table. */
    int startIndex;

    private final ArrayList<ArrayList<GridCell>> grid = new ArrayList<>();

    public TableBox(ElementNode element) {
        super(element);
    }

    /**
     * Rows join the group; a cell outside a row gets an anonymous row; other content is kept aside
     * until moveLastChildUp hands it on to the box around the table.
     */
    @Override
    public BlockRender addChild(BlockRender child) {
        if (child == null || (child.element != null && child.element.getDisplay() == CssDisplay.NONE)) {
            return null;
        }
        if (child instanceof BlockBox) {
            BlockBox row = (BlockBox) child;
            row.setParent(this);
            row.setRowIndex(startIndex + children.size());
            children.add(row);
            return row;
        }
        if (child instanceof Cell) {
            BlockBox row = children.isEmpty() ? null : children.get(children.size() - 1);
            if (row == null || row.element != null) {
                row = (BlockBox) addChild(new BlockBox());
            }
            return row.addChild(child);
        }
        return super.addChild(child);
    }

    /**
     * Moves the content last kept aside out of the table, in front of it in the enclosing box; blank
     * text stays aside and is not painted.
     */
    public void moveLastChildUp() {
        if (super.children.isEmpty() || getTable() == null || getTable().getParentBox() == null) {
            return;
        }
        BlockRender last = super.children.get(super.children.size() - 1);
        String text = last.element == null ? null : last.element.getTextContent();
        if (text != null && text.trim().isEmpty()) {
            return;
        }
        BlockRender child = super.children.remove(super.children.size() - 1);
        RenderBox up = getTable().getParentBox();
        int at = up.children.indexOf(getTable());
        child.setParent(up);
        up.children.add(at < 0 ? up.children.size() : at, child);
    }

    public TableBox2 getTable() {
        return getParentBox() instanceof TableBox2 ? (TableBox2) getParentBox() : null;
    }

    public boolean isHeader() {
        return element != null && element.getTag() == HtmlParser.THEAD;
    }

    public boolean isFooter() {
        return element != null && element.getTag() == HtmlParser.TFOOT;
    }

    /** The slot at grid row r (0 = first row of this group) and column c; never null. */
    public GridCell getCell(int r, int c) {
        while (grid.size() <= r) {
            grid.add(new ArrayList<>());
        }
        ArrayList<GridCell> line = grid.get(r);
        while (line.size() <= c) {
            line.add(new GridCell());
        }
        return line.get(c);
    }

    /** The number of grid columns any row of this group reaches. */
    public int getColumnCount() {
        int n = 0;
        for (ArrayList<GridCell> line : grid) {
            for (int c = line.size() - 1; c >= 0; c--) {
                if (line.get(c).getBox() != null) {
                    n = Math.max(n, c + 1);
                    break;
                }
            }
        }
        return n;
    }

    /**
     * Puts a cell of the row on the grid: at the first column of its row that no cell (or the rowspan
     * of a cell above) holds yet, covering its colspan and rowspan.
     */
    public void placeCell(Cell c, BlockBox row) {
        int r = row.rowIndex - startIndex;
        int col = 0;
        while (getCell(r, col).getBox() != null) {
            col++;
        }
        for (int rr = r; rr < r + Math.max(1, c.getRowSpan()); rr++) {
            for (int cc = col; cc < col + Math.max(1, c.getColSpan()); cc++) {
                GridCell slot = getCell(rr, cc);
                slot.boxes.add(c);
                if (slot.boxes.size() == 1) {
                    slot.merged = cc > col;
                    slot.spanned = rr > r;
                }
            }
        }
    }

    /** The first row of this group that has cells, or null. */
    public BlockBox getBody() {
        for (BlockBox row : children) {
            if (row.getChildCount() > 0) {
                return row;
            }
        }
        return null;
    }

    /**
     * The break above this group's first row: below the last row of the group before it, or above
     * the whole table when this is the first group.
     */
    public LayoutState.BreakPoint locate(boolean top, int oddBonus) {
        TableBox2 table = getTable();
        BlockBox prev = startIndex > 0 && table != null ? table.getCellAt(startIndex - 1) : null;
        if (prev != null) {
            return prev.getBreakCursor(false, oddBonus);
        }
        RenderBox box = table != null ? table : this;
        return top ? new LayoutState.BreakPoint(box, true, box.getY()) : new LayoutState.BreakPoint(box, false, oddBonus);
    }

    /** Adds the height a rowspan cell lacks to the last row it covers (grid rows from..to). */
    public void widenColumns(int from, int to, int amount) {
        if (amount > 0 && to >= from && to < children.size()) {
            children.get(to).extendHeight(amount);
            positionRows();
        }
    }

    /** Lays out the rows one below the other, the table's vertical spacing between them. */
    @Override
    public RenderResult layout(RenderPass pass) throws IOException {
        renderPass = pass;
        if (getTable() != null) {
            width = getTable().getHeight2();
        }
        for (BlockBox row : children) {
            row.origin = new LayoutBox(0, 0);
            row.layout(pass);
        }
        positionRows();
        for (BlockBox row : children) {
            row.balanceRowSpans(false);
        }
        positionRows();
        return RenderResult.DONE;
    }

    /** Sets each row's top from the heights above it and the group's height from the last row. */
    void positionRows() {
        int spacing = getTable() == null ? 0 : getTable().verticalSpacing();
        int y = 0;
        for (BlockBox row : children) {
            row.origin = new LayoutBox(0, y);
            y += row.getHeight() + spacing;
        }
        height = children.isEmpty() ? 0 : y - spacing;
    }

    @Override
    public RenderResult paint() throws IOException {
        LayoutState state = getRenderContext();
        if (state != null) {
            state.pushPosition(new LayoutBox(origin.getX(), origin.getY()));
        }
        try {
            RenderResult result = RenderResult.DONE;
            // the group's background under its rows'
            if (state instanceof GraphicsState) {
                extent = (int) width;
                paintBackground((GraphicsState) state);
            }
            for (BlockBox row : children) {
                RenderResult r = row.paint();
                if (r != RenderResult.DONE && result == RenderResult.DONE) {
                    result = r;
                }
            }
            return result;
        } finally {
            if (state != null) {
                state.popPosition();
            }
        }
    }

    @Override
    public StringBuilder dump(int what, int level) {
        StringBuilder sb = super.dump(what, level);
        for (BlockBox row : children) {
            sb.append(row.dump(what, level + 1));
        }
        return sb;
    }
}

/*
 * Turns a table's element tree into grid coordinates and, for a table-of-contents table, into page
 * numbers. finishTable must run after all children are parsed. It counts the declared columns and
 * gathers the rows, whether direct or inside row groups. It then walks the rows in order, keeping
 * for each column a count of rows still covered by row-spanning cells; that count picks each
 * cell's column and the final sizes the getters return. fillPageNumbers walks the tree recursively
 * and carries the nearest in-document link target down to the text nodes.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.doc.render.rtf.LayoutState;
import com.melvatro.html.parser.HtmlTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A table. When it closes, finishTable places every cell on the grid, taking column and row
 * spans into account, and counts the rows and columns (at least as many as its col elements).
 */
public class TableElement extends BoxElement {
    private int rowCount, columnCount;

    public TableElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }

    public void finishTable() {
        List<TableRowElement> rows = new ArrayList<TableRowElement>();
        int declared = 0;
        // One pass sorts the direct children. Cols and colgroups add to the declared count, and
        // rows, including those of row groups, are collected in document order. Any other
        // container adds only the spans of its direct col children.
        for (ElementNode cur : children) {
            if (cur instanceof TableColumnElement) {
                int inner = 0;
                if (cur.getChildren() != null) {
                    for (ElementNode col : cur.getChildren()) {
                        if (col instanceof TableColumnElement) inner += ((TableColumnElement) col).getSpan();
                    }
                }
                // A colgroup holding cols counts their spans and ignores its own. A span=5
                // colgroup with cols of span 2 and 1 declares 3; an empty one declares 5.
                declared += inner > 0 ? inner : ((TableColumnElement) cur).getSpan();
            } else if (cur instanceof TableRowElement) {
                rows.add((TableRowElement) cur);
            } else if (cur instanceof TableRowGroupElement) {
                for (ElementNode row : ((TableRowGroupElement) cur).getChildren()) {
                    if (row instanceof TableRowElement) rows.add((TableRowElement) row);
                }
            } else if (cur instanceof ContainerElement) {
                for (ElementNode col : ((ContainerElement) cur).getChildren()) {
                    if (col instanceof TableColumnElement) declared += ((TableColumnElement) col).getSpan();
                }
            }
        }
        // the slots still taken in each column by cells spanning down from rows above
        List<Integer> pending = new ArrayList<Integer>();
        columnCount = declared;
        for (int r = 0; r < rows.size(); r++) {
            int col = 0;
            for (ElementNode cur : rows.get(r).getChildren()) {
                if (!(cur instanceof TableCellElement)) continue;
                TableCellElement cell = (TableCellElement) cur;
                while (col < pending.size() && pending.get(col) > 0) col++;
                int span = cell.getColSpan();
                cell.setGridPosition(r, col);
                // Marks each column the cell covers with its full row span. The list grows with
                // zeros, so a wide cell can reach past the columns seen so far.
                for (int c = col; c < col + span; c++) {
                    while (pending.size() <= c) pending.add(0);
                    pending.set(c, cell.getRowSpan());
                }
                col += span;
            }
            // The table is as wide as the declared columns or the furthest slot any row reached,
            // whichever is larger.
            columnCount = Math.max(columnCount, pending.size());
            // Counting down once per row frees the slots: a rowspan=1 cell's mark is 0 again
            // before the next row starts.
            for (int c = 0; c < pending.size(); c++) {
                if (pending.get(c) > 0) pending.set(c, pending.get(c) - 1);
            }
        }
        rowCount = rows.size();
        // Counts left after the last row are rows a cell still spans beyond the markup. With 3
        // rows and rowspan=3 in the last row, 2 remain, so rowCount is 5.
        for (int c : pending) {
            rowCount = Math.max(rowCount, rows.size() + c);
        }
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    /**
     * Puts the page numbers into this page-number table of a table of contents: each row links to
     * an anchor, and its placeholder text becomes the anchor's page plus the page-number
     * correction. anchors maps the anchor names to their page number.
     */
    public void fillPageNumbers(LayoutState state, Map<String, ?> anchors) {
        fillPageNumbers(this, null, state, anchors);
    }

    /**
     * target is the name after '#' of the nearest enclosing link. Only text under such a link
     * whose name is a key of anchors gets a number.
     */
    private static void fillPageNumbers(ElementNode node, String target, LayoutState state, Map<String, ?> anchors) {
        if (node instanceof TextNode) {
            if (target != null && anchors.containsKey(target)) {
                // The anchor value's string form must parse as an integer, or parseInt throws
                // NumberFormatException. Anchor page 4 with a correction of -1 shows 3.
                int page = Integer.parseInt(anchors.get(target).toString()) + ((TextNode) node).getContext().getPageNumberCorrection();
                ((TextNode) node).setPageNumber(String.valueOf(page));
            }
            return;
        }
        String href = node.getComputedStyle() == null ? null : node.getComputedStyle().getClassString("href");
        // A nested '#' link replaces the target for its own subtree only, because target is passed
        // by value. Any other href keeps the outer target.
        if (href != null && href.startsWith("#")) {
            target = href.substring(1);
        }
        if (node.getChildren() != null) {
            for (ElementNode child : node.getChildren()) {
                fillPageNumbers(child, target, state, anchors);
            }
        }
    }
}

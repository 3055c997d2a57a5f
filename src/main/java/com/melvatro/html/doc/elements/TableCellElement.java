/*
 * Holds a table cell's place on the grid and reads its colspan and rowspan from the computed
 * style's class strings. A missing, unparsable or non-positive value falls back to 1. Row and
 * column read -1 until TableElement.finishTable calls setGridPosition.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * A td or th. Its place on the table grid is set by TableElement.finishTable.
 */
public class TableCellElement extends BoxElement {
    private int row = -1, column = -1;

    public TableCellElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }

    public int getColSpan() {
        return span("colspan");
    }

    public int getRowSpan() {
        return span("rowspan");
    }

    private int span(String name) {
        String value = getComputedStyle().getClassString(name);
        if (value == null) return 1;
        try {
            // Clamped to at least 1, so "0" or "-2" give 1, and " 3 " gives 3 after trimming.
            return Math.max(1, Integer.parseInt(value.trim()));
        } catch (NumberFormatException x) {
            return 1;
        }
    }

    void setGridPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }
}

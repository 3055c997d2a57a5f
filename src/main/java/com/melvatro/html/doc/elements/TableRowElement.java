/*
 * Marks a row in the table tree. TableElement.finishTable collects these, directly or from row
 * groups, and places their TableCellElement children in order, skipping other children.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * A table row; its cells are the TableCellElement children.
 */
public class TableRowElement extends ContainerElement {
    public TableRowElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }
}

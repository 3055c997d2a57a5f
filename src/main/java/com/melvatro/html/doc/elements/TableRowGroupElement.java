/*
 * Groups rows so that TableElement.finishTable can collect the TableRowElement children it holds;
 * it adds nothing to ContainerElement.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * thead, tbody or tfoot of a table.
 */
public class TableRowGroupElement extends ContainerElement {
    public TableRowGroupElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }
}

/*
 * Stands for one col or colgroup, whose span TableElement.finishTable adds up to find how many
 * columns the table declares.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * A col or colgroup of a table.
 */
public class TableColumnElement extends ContainerElement {
    public TableColumnElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }

    /**
     * The number of grid columns it stands for, from its span attribute.
     */
    public int getSpan() {
        try {
            String span = getComputedStyle().getClassString("span");
            // A missing span counts as 1 and " 4 " gives 4, while "0", "-1" or non-numeric text
            // give 1.
            return span == null ? 1 : Math.max(1, Integer.parseInt(span.trim()));
        } catch (NumberFormatException x) {
            return 1;
        }
    }
}

/*
 * Represents a line-break element: a tag element built with the BR tag and no extra argument,
 * whose style getter marks this element as owner of the shared style before returning it.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlParser;

public final class BreakElement extends TagElement {
    public BreakElement(ContainerElement parent, ComputedStyle init, ParseContext context) {
        super(parent, init, HtmlParser.BR, null, context);
    }

    @Override
    public ComputedStyle getComputedStyle() {
        style.setOwner(this);
        return style;
    }
}

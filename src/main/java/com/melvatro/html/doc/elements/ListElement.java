/*
 * Container whose tag is always HtmlParser.MARKER and whose display is null, whatever element it
 * marks.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlParser;

/**
 * The marker of a list item.
 */
public class ListElement extends ContainerElement {
    public ListElement(ContainerElement parent, ComputedStyle init, ParseContext context) {
        super(parent, init, HtmlParser.MARKER, null, context);
    }
}

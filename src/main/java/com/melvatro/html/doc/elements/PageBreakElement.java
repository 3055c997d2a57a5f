/*
 * Container that passes the builder's display unchanged and adds no state or behaviour of its own;
 * its type alone marks where the page ends.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An element with display: page-break; the page ends where it stands.
 */
public class PageBreakElement extends ContainerElement {
    public PageBreakElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }
}

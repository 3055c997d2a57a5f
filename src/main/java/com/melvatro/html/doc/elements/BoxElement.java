/*
 * Container that passes the display chosen by the builder unchanged to ContainerElement and adds
 * no state or behaviour; subclasses such as BlockElement and HeadingElement fix it to BLOCK.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * A block container: the root, body, head and every block-level element.
 */
public class BoxElement extends ContainerElement {
    public BoxElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, display, context);
    }
}

/*
 * Block container whose display is fixed to BLOCK at construction, whatever the builder chose; it
 * adds nothing else to BoxElement.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * A header element; its content is repeated at the top of the pages.
 */
public class HeadingElement extends BoxElement {
    public HeadingElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, CssDisplay.BLOCK, context);
    }
}

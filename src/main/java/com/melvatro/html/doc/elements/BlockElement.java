/*
 * Note body built with its display fixed to BLOCK whatever the style says; the link to its
 * reference mark is not a constructor argument, so it stays null until setReference is called.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * A footnote or endnote body; its reference is the link placed in the text where the note stands.
 */
public class BlockElement extends BoxElement {
    private ContainerElement reference;

    public BlockElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, CssDisplay.BLOCK, context);
    }

    public void setReference(ContainerElement reference) {
        this.reference = reference;
    }
}

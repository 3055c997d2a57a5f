/*
 * Generated-content node that keeps the note container it points to; the target is not a
 * constructor argument, so it stays null until setTarget is called.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * The reference mark of a footnote or endnote, linked to the note it stands for.
 */
public class LinkElement extends GeneratedContentElement {
    private ContainerElement target;

    public LinkElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, context);
    }

    public void setTarget(ContainerElement target) {
        this.target = target;
    }
}

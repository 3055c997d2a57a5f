/*
 * A container always tagged HtmlParser.TEXTAREA and created with a null display; its value is
 * whatever text children it holds.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlParser;

/**
 * A textarea; its text content is the field's value.
 */
public class TextareaElement extends ContainerElement {
    public TextareaElement(ContainerElement parent, ComputedStyle init, ParseContext context) {
        super(parent, init, HtmlParser.TEXTAREA, null, context);
    }
}

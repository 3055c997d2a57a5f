/*
 * Subclass of GeneratedContentElement with no state of its own; ContainerElement.addChild
 * recognises it by type to keep it last, and ContainerElement.finish leaves its trailing white
 * space alone.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * Generated ::after content. It is created with its element's start tag and stays the last child
 * while the element's content is added (see ContainerElement.addChild).
 */
public class FloatElement extends GeneratedContentElement {
    public FloatElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, context);
    }
}

/*
 * Container with a null display that answers true to isReplaced while still holding its fallback
 * content as ordinary children.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An object element; its content is the fallback shown in its place.
 */
public class ObjectElement extends ContainerElement {
    public ObjectElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, null, context);
    }

    @Override
    public boolean isReplaced() {
        return true;
    }
}

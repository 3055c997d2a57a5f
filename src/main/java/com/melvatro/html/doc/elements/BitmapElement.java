/*
 * Img node: it reaches TagElement with a null display and no extra state, and it differs from
 * TagElement only by answering true to isReplaced.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An img element; the picture comes from its src.
 */
public class BitmapElement extends TagElement {
    public BitmapElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, null, context);
    }

    @Override
    public boolean isReplaced() {
        return true;
    }
}

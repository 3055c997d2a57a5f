/*
 * Node for content drawn by a custom tag handler. The handler instance given to the constructor is
 * kept unchanged for renderers to fetch through getCustomTag. The display passed to TagElement is
 * null, and isReplaced is always true.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.CustomTag;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An element drawn by a custom tag handler (svg, math, user tags), which holds its content.
 */
public class CustomTagElement extends TagElement {
    private final CustomTag customTag;

    public CustomTagElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CustomTag instance, ParseContext context) {
        super(parent, init, tag, null, context);
        this.customTag = instance;
    }

    public CustomTag getCustomTag() {
        return customTag;
    }

    @Override
    public boolean isReplaced() {
        return true;
    }
}

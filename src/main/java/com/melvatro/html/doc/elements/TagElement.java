/*
 * A leaf render element whose isVoid always answers true. It keeps the display it was created with
 * in boxDisplay instead of passing it to RenderElement.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An element without children (br, img, input).
 */
public class TagElement extends RenderElement {
    protected final CssDisplay boxDisplay;

    public TagElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, CssDisplay display, ParseContext context) {
        super(parent, init, tag, context);
        this.boxDisplay = display;
    }

    @Override
    public boolean isVoid() {
        return true;
    }
}

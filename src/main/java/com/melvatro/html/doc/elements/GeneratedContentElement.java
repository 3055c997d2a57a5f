/*
 * A container element for generated content, built with display NONE passed to its superclass;
 * RenderElement descends into such elements when it collects link targets and searches for
 * trailing text.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

public class GeneratedContentElement extends ContainerElement {
    public GeneratedContentElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, CssDisplay.NONE, context);
    }
}

/*
 * Container with a null display; selection is read from the selected attribute on each call, and
 * the attribute's presence alone counts, even with an empty value.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An option of a select box.
 */
public class OptionElement extends ContainerElement {
    public OptionElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, null, context);
    }

    public boolean isSelected() {
        return getComputedStyle().getClassString("selected") != null;
    }
}

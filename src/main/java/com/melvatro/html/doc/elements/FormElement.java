/*
 * Input node whose display is computed on each call from its style and type attribute, not from
 * the display given at construction; the checked state is likewise read from the attribute each
 * time.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * An input field. Its display is the kind of control: TEXT, PASSWORD, CHECKBOX, RADIO, HIDDEN,
 * SUBMIT, RESET or BUTTON, from the type attribute (TEXT when absent or unknown).
 */
public class FormElement extends TagElement {
    public FormElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, null, context);
    }

    @Override
    public CssDisplay getDisplay() {
        // display: none in the style overrides any type.
        if (getComputedStyle().getDisplay() == CssDisplay.NONE) return CssDisplay.NONE;
        String attr = getComputedStyle().getClassString("type");
        // Trimmed and lowercased, so " Radio" gives RADIO; any other result, null included, falls
        // back to TEXT.
        CssDisplay type = attr == null ? null : CssDisplay.fromString(attr.trim().toLowerCase());
        if (type == CssDisplay.PASSWORD || type == CssDisplay.CHECKBOX || type == CssDisplay.RADIO || type == CssDisplay.HIDDEN
                || type == CssDisplay.SUBMIT || type == CssDisplay.RESET || type == CssDisplay.BUTTON) {
            return type;
        }
        return CssDisplay.TEXT;
    }

    public boolean isChecked() {
        // Presence alone counts, so checked="" is checked.
        return getComputedStyle().getClassString("checked") != null;
    }

    @Override
    public boolean isReplaced() {
        return true;
    }
}

/*
 * Select box whose mode and options are worked out on each call. isMultiple and isExpanded read
 * attributes through the computed style, and getOption walks the children and one level of nested
 * containers.
 */
package com.melvatro.html.doc.elements;

import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.ParseContext;
import com.melvatro.html.parser.HtmlTag;

/**
 * A select box; its options are the OptionElement children, also those inside an optgroup.
 */
public class SelectElement extends ContainerElement {
    public SelectElement(ContainerElement parent, ComputedStyle init, HtmlTag tag, ParseContext context) {
        super(parent, init, tag, null, context);
    }

    public boolean isMultiple() {
        return getComputedStyle().getClassString("multiple") != null;
    }

    /**
     * Shown as an open list (several rows or several choices) rather than a drop-down field.
     */
    public boolean isExpanded() {
        // size defaults to 1, so a select with neither attribute is a drop-down.
        return isMultiple() || getComputedStyle().getIntOrDefault("size", 1) > 1;
    }

    /**
     * The option at index in document order, or null past the last one.
     */
    public OptionElement getOption(int index) {
        // Options are counted in order one level deep: with children [a, group{b, c}, d], index 2
        // gives c, 3 gives d, and 4 or any negative index gives null; deeper nesting is not
        // searched.
        int n = 0;
        for (ElementNode cur : children) {
            if (cur instanceof OptionElement) {
                if (n++ == index) return (OptionElement) cur;
            } else if (cur instanceof ContainerElement) {
                for (ElementNode opt : ((ContainerElement) cur).getChildren()) {
                    // The counter moves only for OptionElement children, because && stops before
                    // n++ otherwise.
                    if (opt instanceof OptionElement && n++ == index) return (OptionElement) opt;
                }
            }
        }
        return null;
    }
}

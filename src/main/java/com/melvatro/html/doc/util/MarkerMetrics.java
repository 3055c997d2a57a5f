/*
 * Reads a list marker's visibility, position and width once from a computed style, then answers
 * width queries in pixels. A null style gives a hidden, outside marker with no width set.
 */
package com.melvatro.html.doc.util;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.ComputedStyle;
import com.melvatro.html.doc.elements.ElementNode;

/**
 * The box of a list marker as a style gives it: hidden (list-style-type none), inside the content
 * (list-style-position inside), and its width (the style's width, else the bullet's em box).
 */
public class MarkerMetrics {
    private final boolean hidden;
    private final boolean inside;
    private final Length width;

    public MarkerMetrics(ComputedStyle style) {
        // The keywords are compared by identity against the CssDisplay constants.
        hidden = style == null || style.getCssName("list-style-type") == CssDisplay.NONE;
        inside = style != null && style.getCssName("list-style-position") == CssDisplay.INSIDE;
        width = style == null ? Length.NOT_SET : style.getLengthValue("width");
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isInside() {
        return inside;
    }

    public int getWidth(float parentWidth, ElementNode element) {
        if (width.isNull() || width.isAuto()) {
            // With no usable width the marker is one em wide: the element's font size, or the
            // default font size when no element is given.
            return Math.round(element == null ? ComputedStyle.DEFAULT_FONT_SIZE : element.getFontSize());
        }
        // A percentage width resolves against parentWidth; em widths use the element's font.
        return width.toPixels(parentWidth, element);
    }
}

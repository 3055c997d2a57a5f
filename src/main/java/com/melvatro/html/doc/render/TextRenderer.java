package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/**
 * A text run that covers its element's whole text and is placed on its line as one piece, spaces
 * kept. A line holding only such a run takes the run's leading spaces as its indent, and the run is
 * then stretched over the line.
 */
public class TextRenderer extends TextBox {

    public TextRenderer(ElementNode elementNode, RenderBox parent, AnnotationGroup line, float width) {
        super(elementNode, parent, line, width);
        String text = elementNode.getTextContent();
        textEnd = text == null ? 0 : text.length();
    }

    /** The number of spaces the run starts with. */
    public int getSpaceCount() {
        String text = toString();
        int n = 0;
        while (text != null && n < text.length() && text.charAt(n) == ' ') {
            n++;
        }
        return n;
    }

    /** Widens the run to the width of its line. */
    public void markStretched() {
        if (parentBox != null) {
            width = Math.max(width, parentBox.getWidth());
        }
    }

    /** The height of the glyphs: 1.2 times the font size, rounded up. */
    public int getTextHeight() {
        return (int) Math.ceil(element.getFontSize() * 1.2);
    }
}

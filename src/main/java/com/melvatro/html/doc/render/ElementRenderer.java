/*
 * Factory contract that turns one parsed element into a render attached under a given parent
 * render, or none.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

/**
 * Creates the render for an element of the document under the given parent render; null when the
 * element gets no render (display:none, comments).
 */
public interface ElementRenderer {
    BlockRender createRender(ElementNode element, BlockRender parent);
}

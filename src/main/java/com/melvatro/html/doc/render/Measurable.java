/*
 * Exposes what a driver needs to lay out, position and paint a render outside the normal flow on
 * its own: its element, heights and current y, a position setter, layout and paint calls, and a
 * page-width hint.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.RenderResult;

import java.io.IOException;

/**
 * A render the drivers measure and place on their own: floats taken out of the flow, absolute and
 * fixed items, and the page-margin boxes (header, footer, overlay, watermark).
 */
public interface Measurable {
    ElementNode getElement();

    /** Height of the content without margins. */
    int innerHeight();

    int getContentHeight();

    int getY();

    void setPosition(int x, int y);

    RenderResult layout(BlockRender.RenderPass pass) throws IOException;

    RenderResult paint() throws IOException;

    /** Width the render asks for its page at the given scale (a page-size marker); 0 for none. */
    float getMaxWidth(float scale, ElementNode context);
}

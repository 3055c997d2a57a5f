/*
 * Contract for a box that a table or flow lays out and places: it reports its float width, height
 * and span, lays itself out in a given mode, takes a position and row spacing, and carries
 * anchors.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.HtmlElement;
import com.melvatro.html.doc.render.Box.LayoutMode;
import com.melvatro.html.doc.render.to.LayoutResult;

import java.io.IOException;

public interface Renderable 
{

    public int getFloatWidth();

    public HtmlElement getElement();

    public int getHeight();

    public LayoutResult layout(LayoutMode mode) throws IOException;

    public LayoutResult layoutDefault() throws IOException;

    public void setPosition(int x, int y);

    public void addAnchor(Anchor a);

    public Anchor getAnchor();

    public void setRowSpacing(int rowSpacing);

    public int getSpan();

}

package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

public class BlockLayoutBox extends RenderBox {
    public BlockLayoutBox(ElementNode element) { this.element = element; }
}

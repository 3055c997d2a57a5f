package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

public class Cell extends BlockLayoutBox {
    public Cell(ElementNode element) { super(element); }
}

package com.melvatro.html.doc.render;

public class RenderBox extends BlockRender {
}

package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;

public abstract class BlockRender {
    public enum RenderPass { PreferredWidth, Special, Final, AlignPercentual }
    public ElementNode element;
}

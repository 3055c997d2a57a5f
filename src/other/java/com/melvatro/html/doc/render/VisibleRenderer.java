/*
 * A positioned box that keeps only children whose style has a float value other than NONE. Null or
 * unstyled children are dropped too. Rendering and height calculation pass straight to the
 * superclass.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssValue;
import com.melvatro.html.doc.elements.Element;
import com.melvatro.html.doc.render.to.LayoutBreak;

import java.io.IOException;

public final class VisibleRenderer extends Positioned {

	public VisibleRenderer(Element element) {
        super(element);
    }

    @Override
    public Node addChild(Node div) {
        // Rejected children are not added, and the call returns null.
        if ((div != null && div.style != null) && (div.style.getFloat() != CssValue.NONE))
            return super.addChild(div);
        return null;
    }

    @Override
    public LayoutBreak render(Node.RenderPass model) throws IOException {
        return super.render(model);
    }

    @Override
    public LayoutBreak render() throws IOException {
        return super.render();
    }

    @Override
    public int computeHeight(float availableWidth) throws ForcedTerminationException {
        return super.computeHeight(availableWidth);
    }
}

package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.rtf.RenderResult;

import java.io.IOException;

/**
 * Block box that skips children without a source or with display:none.
 */
final public class WrapperRenderer extends BlockLayoutBox {

    public WrapperRenderer( ElementNode source ) {
        super( source );
    }

    /**
     * Adds box as a child.
     * Children that have no source or whose source is set to display:none are discarded.
     *
     * @param childRenderer child box to add
     * @return result of adding the child, null if not added
     */
    @Override
    public BlockRender addChild( BlockRender childRenderer )
    {
        // A null child, a child without a source, or one whose source has display:none is dropped
        // and null is returned, so callers must accept null.
        if( childRenderer != null )
            if( childRenderer.element != null && childRenderer.element.getDisplay() != CssDisplay.NONE )
                return super.addChild(childRenderer);

        return null;
    }

    /**
     * These overrides only delegate to the block layout, painting and width without changing them.
     */
    @Override
    public RenderResult layout( BlockRender.RenderPass pass ) throws IOException
    {
        return super.layout( pass );
    }

    @Override
    public RenderResult paint() throws IOException
    {
        return super.paint();
    }

    @Override
    public int computeWidth(float parentWidth) throws ForcedTerminationException {
        return super.computeWidth(parentWidth);
    }

}

package com.melvatro.html.doc.render;

import com.melvatro.css.CssDisplay;
import com.melvatro.html.doc.elements.ElementNode;

/**
 * Renders &lt;caption/&gt; table element.
 */
final public class CaptionRenderer extends BlockLayoutBox {

    public CaptionRenderer( ElementNode source ) {
        super( source );
    }

    /**
     * The dump shows only the node name and never layout coordinates, at any level.
     */
    @Override
    public StringBuilder dumpNode( int level, int tab )
    {
        StringBuilder ret = new StringBuilder(indent(tab));

        ret.append( "<" )
                .append( element == null ? "anonymous" : element.getTagName() );

        ret.append( ">\n" );

        return ret;
    }

    /**
     * Determines if the caption-side is top.
     *
     * @return true if it should be rendered on top
     */
    public boolean isCaptionTop(){
        // caption-side is top unless a style says bottom.
        return element.getComputedStyle().getCssName("caption-side") != CssDisplay.BOTTOM;
    }

}

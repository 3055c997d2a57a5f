/*
 * parse reads the SVG into a DOM and builds Batik's graphics tree with a static bridge context,
 * whose user agent reports the given viewport. It then records the size the document declares.
 * paint scales that tree into a box; until parse has succeeded, root is null and paint draws
 * nothing.
 */
package com.melvatro.svg.parser;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.io.InputStream;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.w3c.dom.svg.SVGDocument;

/**
 * An SVG document parsed and built into a graphics tree by Batik, painted on any Graphics2D.
 */
public class SvgDocument {
    private final SAXSVGDocumentFactory factory;
    private GraphicsNode root;
    private float width;
    private float height;

    public SvgDocument(SAXSVGDocumentFactory factory) {
        this.factory = factory;
    }

    /**
     * @param in the SVG source
     * @param width the viewport width that relative sizes of the root refer to
     * @param height the viewport height
     */
    public void parse(InputStream in, int width, int height) throws SvgParseException {
        try {
            // The fixed document URI "file:/" is what relative references in the markup resolve
            // against.
            SVGDocument doc = (SVGDocument) factory.createDocument("file:/", in);
            UserAgentAdapter agent = new UserAgentAdapter() {
                @Override
                public Dimension2D getViewportSize() {
                    return new Dimension(width, height);
                }
            };
            BridgeContext ctx = new BridgeContext(agent);
            // STATIC builds the graphics tree once, without the scripting and animation support of
            // a dynamic context.
            ctx.setDynamicState(BridgeContext.STATIC);
            root = new GVTBuilder().build(ctx, doc);
            Dimension2D size = ctx.getDocumentSize();
            this.width = (float) size.getWidth();
            this.height = (float) size.getHeight();
        } catch (Exception | LinkageError x) {
            throw new SvgParseException(x.getMessage(), x);
        }
    }

    /** @return the width the document gives itself, in px */
    public float getWidth() {
        return width;
    }

    /** @return the height the document gives itself, in px */
    public float getHeight() {
        return height;
    }

    /**
     * Paints the document scaled into the box (x, y, w, h). The transform is left changed: callers
     * paint on a copy or a saved state of their graphics.
     */
    public void paint(Graphics2D g, float x, float y, float w, float h) {
        if (root == null || width <= 0 || height <= 0) {
            return;
        }
        g.translate(x, y);
        // E.g. a 100 x 50 document in a 200 x 50 box is scaled by 2 and 1; the size check above
        // prevents a division by zero.
        g.scale(w / width, h / height);
        root.paint(g);
    }
}

/*
 * The registered instance acts as a factory: getInstance makes a fresh tag with its own
 * SvgDocument for each element. It patches missing namespace declarations into the root, parses
 * the markup with a 300 x 150 viewport and copies the document's own size into the tag's width and
 * height. paint later scales that parsed document into the box the layout assigned, on the PDF
 * graphics or on a copy of the image graphics.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;
import com.melvatro.svg.parser.SvgDocument;
import com.melvatro.svg.parser.SvgParseException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The "svg" tag handler: the element's markup, or the text of an SVG image, parsed by Batik and
 * painted as vector drawing into PDF output or onto page images.
 */
public class BatikSvgCustomTag extends CustomTag {
    /** HTML's default size of a replaced element, the viewport of an SVG that gives itself none */
    private static final int VIEWPORT_WIDTH = 300, VIEWPORT_HEIGHT = 150;

    private final SvgDocument document;

    /**
     * @throws NoClassDefFoundError when Batik is not on the class path
     */
    public BatikSvgCustomTag() {
        // SvgParserFactory links Batik classes, so a missing library fails here when the tag is
        // constructed, not while parsing.
        document = SvgParserFactory.newDocument();
    }

    @Override
    public CustomTag getInstance(String template, Object context) {
        BatikSvgCustomTag tag = new BatikSvgCustomTag();
        try {
            byte[] xml = withNamespaces(template).getBytes(StandardCharsets.UTF_8);
            tag.document.parse(new ByteArrayInputStream(xml), VIEWPORT_WIDTH, VIEWPORT_HEIGHT);
            tag.width = tag.document.getWidth();
            tag.height = tag.document.getHeight();
        } catch (SvgParseException x) {
            // markup Batik cannot read leaves an empty box that draws nothing
        }
        return tag;
    }

    @Override
    public void paint(Graphics g, Object context, float x, float y, float width, float height, Graphics2D rg) {
        if (rg != null) {
            // the PDF's graphics draws straight into the page: undo the transform afterwards
            AffineTransform saved = rg.getTransform();
            document.paint(rg, x, y, width, height);
            rg.setTransform(saved);
        } else if (g != null) {
            // A copy keeps the translate and scale done by SvgDocument.paint off the caller's
            // graphics, and dispose releases it. With both graphics null nothing is drawn.
            Graphics2D g2 = (Graphics2D) g.create();
            document.paint(g2, x, y, width, height);
            g2.dispose();
        }
    }

    /**
     * HTML lets inline SVG leave out its namespace declarations; the XML parser needs them on the
     * root element.
     */
    static String withNamespaces(String svg) {
        int start = svg.indexOf("<svg");
        int end = start < 0 ? -1 : svg.indexOf('>', start);
        if (end < 0) {
            return svg;
        }
        // root runs from "<svg" up to, not including, the first '>', so only the root tag's
        // attributes are checked for existing declarations.
        String root = svg.substring(start, end);
        StringBuilder add = new StringBuilder();
        if (!root.contains("xmlns=")) {
            add.append(" xmlns=\"http://www.w3.org/2000/svg\"");
        }
        // xlink: is searched in the whole markup, since child elements use it while the
        // declaration must sit on the root.
        if (svg.contains("xlink:") && !root.contains("xmlns:xlink")) {
            add.append(" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
        }
        // Declarations go straight after "<svg": e.g. <svg width="10"> gains the SVG declaration
        // as its first attribute, before width.
        return svg.substring(0, start + 4) + add + svg.substring(start + 4);
    }
}

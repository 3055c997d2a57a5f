/*
 * getInstance builds a fresh tag for each element and lays out its JEuclidView once, setting width
 * from the view width and height from ascent plus descent. paint scales that view into the box the
 * layout assigned. It draws on the PDF graphics with the transform restored afterwards, or on a
 * disposable copy of the image graphics. A tag whose markup failed to parse has no view and paints
 * nothing.
 */
package com.melvatro.plugins;

import com.melvatro.CustomTag;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import net.sourceforge.jeuclid.LayoutContext;
import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.layout.JEuclidView;
import org.xml.sax.SAXException;

/**
 * The "math" tag handler: the element's MathML laid out by JEuclid and painted as vector drawing
 * into PDF output or onto page images.
 */
public class MathMLCustomTag extends CustomTag {
    private final LayoutContext layoutContext;
    private JEuclidView view;

    /**
     * @throws NoClassDefFoundError when JEuclid is not on the class path
     */
    public MathMLCustomTag() {
        layoutContext = LayoutContextImpl.getDefaultLayoutContext();
    }

    @Override
    public CustomTag getInstance(String template, Object context) {
        MathMLCustomTag tag = new MathMLCustomTag();
        try {
            // JEuclid measures text with the graphics it lays out on
            Graphics2D measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
            tag.view = new JEuclidView(MathMLParserSupport.parseString(template), layoutContext, measure);
            tag.width = tag.view.getWidth();
            tag.height = tag.view.getAscentHeight() + tag.view.getDescentHeight();
        } catch (SAXException | ParserConfigurationException | IOException x) {
            // markup that is no MathML leaves an empty box that draws nothing
        }
        return tag;
    }

    @Override
    public void paint(Graphics g, Object context, float x, float y, float width, float height, Graphics2D rg) {
        if (view == null) {
            return;
        }
        if (rg != null) {
            // the PDF's graphics draws straight into the page: undo the transform afterwards
            AffineTransform saved = rg.getTransform();
            draw(rg, x, y, width, height);
            rg.setTransform(saved);
        } else if (g != null) {
            Graphics2D g2 = (Graphics2D) g.create();
            draw(g2, x, y, width, height);
            g2.dispose();
        }
    }

    private void draw(Graphics2D g, float x, float y, float width, float height) {
        float w = view.getWidth();
        float h = view.getAscentHeight() + view.getDescentHeight();
        // A zero-sized view would make the scale divide by zero, so it draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.translate(x, y);
        // Maps the natural size onto the box: a 40 x 20 view drawn into 80 x 20 gets scale 2
        // horizontally and 1 vertically.
        g.scale(width / w, height / h);
        // The y passed here is the baseline, so passing the ascent puts the formula's top at the
        // box's top; e.g. ascent 14 draws the baseline 14 view units below y.
        view.draw(g, 0, view.getAscentHeight());
    }
}

package com.melvatro.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.CustomTag;
import com.melvatro.svg.parser.SvgDocument;
import com.melvatro.svg.parser.SvgParseException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PluginsTest {

    private static BufferedImage white(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static int darkPixels(BufferedImage img) {
        int n = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                n += (img.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    void inlineSvgCircleKeepsItsSizeAndPaintsScaledIntoTheBox() {
        // inline HTML markup leaves out the SVG namespace
        CustomTag tag = new BatikSvgCustomTag().getInstance(
                "<svg width=\"100\" height=\"50\"><circle cx=\"25\" cy=\"25\" r=\"20\" fill=\"#00ff00\"/></svg>", null);
        assertEquals(100, tag.getWidth(500));
        assertEquals(50, tag.getHeight(500));
        BufferedImage img = white(300, 120);
        Graphics2D g = img.createGraphics();
        tag.paint(g, null, 100, 20, 200, 100, null);
        assertEquals(0x00ff00, img.getRGB(150, 70) & 0xffffff);
        assertEquals(0xffffff, img.getRGB(40, 70) & 0xffffff);
        assertEquals(0xffffff, img.getRGB(250, 70) & 0xffffff);
    }

    @Test
    void svgDocumentWithoutSizeTakesTheViewportAndOtherXmlIsRefused() throws Exception {
        SvgDocument doc = SvgParserFactory.newDocument();
        doc.parse(new ByteArrayInputStream("<svg xmlns='http://www.w3.org/2000/svg'><rect width='10' height='10'/></svg>"
                .getBytes(StandardCharsets.UTF_8)), 400, 300);
        assertEquals(400, doc.getWidth());
        assertEquals(300, doc.getHeight());
        assertThrows(SvgParseException.class, () -> SvgParserFactory.newDocument()
                .parse(new ByteArrayInputStream("<html><body/></html>".getBytes(StandardCharsets.UTF_8)), 400, 300));
    }

    @Test
    void unreadableMarkupLeavesAnEmptyBox() {
        BufferedImage img = white(40, 40);
        for (CustomTag tag : new CustomTag[] {
                new BatikSvgCustomTag().getInstance("<svg><circle r='5'></svg>", null),
                new MathMLCustomTag().getInstance("<math><mfrac></math>", null)}) {
            assertEquals(0, tag.getWidth(500));
            tag.paint(img.createGraphics(), null, 0, 0, 40, 40, null);
        }
        assertEquals(0, darkPixels(img));
    }
}

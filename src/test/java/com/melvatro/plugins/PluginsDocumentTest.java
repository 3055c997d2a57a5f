/*
 * Renders small HTML bodies through MELVATRO, both to a PDF and to page images, and checks the
 * pixels or text of the result. The bodies hold inline SVG, MathML, an SVG file used as an image,
 * and user custom tags. convert writes a 2:1 SVG file into the temporary directory, reads the body
 * against that directory as its base URL, and registers a Chart handler for chart tags. PDF output
 * is rasterised with pdftoppm or read with pdftotext, which must be installed. find then locates a
 * coloured region by scanning every pixel.
 */
package com.melvatro.plugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.CustomTag;
import com.melvatro.MELVATRO;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** SVG, MathML and a user's custom tag drawn through MELVATRO into PDF pages and page images. */
class PluginsDocumentTest {
    @TempDir
    Path dir;

    /** A user's tag that takes its size from its width and height attributes and records its paints. */
    static class Chart extends CustomTag {
        /**
         * The list passed to the registered handler is handed on to every instance it creates, so
         * paints from all chart tags land in the test's list.
         */
        final List<float[]> painted;

        Chart(List<float[]> painted) {
            this.painted = painted;
        }

        @Override
        public CustomTag getInstance(String template, Object context) {
            // A fresh Chart is made for each tag, sized from its double-quoted width and height
            // attributes; an attribute that is missing or single-quoted leaves that size unset.
            Chart chart = new Chart(painted);
            Matcher m = Pattern.compile("(width|height)=\"(\\d+)\"").matcher(template);
            while (m.find()) {
                if (m.group(1).equals("width")) {
                    chart.setWidth(Integer.parseInt(m.group(2)));
                } else {
                    chart.setHeight(Integer.parseInt(m.group(2)));
                }
            }
            return chart;
        }

        @Override
        public void paint(Graphics g, Object context, float x, float y, float width, float height, Graphics2D rg) {
            // This records the size the layout passes to paint, not the attribute values, so the
            // test can compare the two.
            painted.add(new float[] {width, height});
        }
    }

    private MELVATRO convert(String body, List<float[]> painted) throws Exception {
        // The 80 x 40 file makes the drawn box twice as wide as it is tall, whatever the scale.
        Files.writeString(dir.resolve("box.svg"), "<svg xmlns='http://www.w3.org/2000/svg' width='80' height='40'>"
                + "<rect width='80' height='40' fill='#0000ff'/></svg>");
        MELVATRO m = new MELVATRO();
        m.addCustomTagHandler("chart", new Chart(painted));
        // The directory URL is the base, so img src='box.svg' resolves to the file just written.
        m.readHTML(new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8)),
                dir.toUri().toURL());
        return m;
    }

    /** @return the bounds of the pixels of the colour, or null */
    private static Rectangle find(BufferedImage img, int rgb) {
        // A pixel matches when each channel differs from the target by less than 40, so slightly
        // smoothed edge pixels still count. The result is the bounding box of all matches.
        Rectangle r = null;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int p = img.getRGB(x, y);
                // rgb is given as 0xRRGGBB with no alpha bits, so shifting right by 16 yields the
                // red channel alone.
                if (Math.abs((p >> 16 & 0xff) - (rgb >> 16)) < 40 && Math.abs((p >> 8 & 0xff) - (rgb >> 8 & 0xff)) < 40
                        && Math.abs((p & 0xff) - (rgb & 0xff)) < 40) {
                    r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return r;
    }

    private static void assertDrawn(BufferedImage page) {
        Rectangle circle = find(page, 0xff0000);
        // A circle of radius 45 must come out round and wider than 20 pixels. Its centre must also
        // be red, which shows that it is filled rather than only outlined.
        assertTrue(circle != null && circle.width > 20 && Math.abs(circle.width - circle.height) <= 2, "circle " + circle);
        assertEquals(0xff0000, page.getRGB((int) circle.getCenterX(), (int) circle.getCenterY()) & 0xffffff);
        Rectangle box = find(page, 0x0000ff);
        assertTrue(box != null && Math.abs(box.width - 2 * box.height) <= 2, "svg image " + box);
        Rectangle math = find(page, 0x000000);
        // The fraction's black pixels must lie below the circle and above the box, following the
        // order of the three paragraphs.
        assertTrue(math != null && math.height > 5 && math.y > circle.getMaxY() && math.getMaxY() < box.y, "fraction " + math);
    }

    @Test
    void svgMathAndSvgImageAreDrawnOnPdfPagesAndPageImages() throws Exception {
        String body = "<p><svg width='100' height='100'><circle cx='50' cy='50' r='45' fill='#ff0000'/></svg></p>"
                + "<p><math><mfrac><mn>1</mn><mi>x</mi></mfrac></math></p><p><img src='box.svg'></p>";
        File pdf = dir.resolve("out.pdf").toFile();
        try (OutputStream out = new FileOutputStream(pdf)) {
            // Passing null for the list is enough here because the body has no chart tag.
            convert(body, null).writePDF(out);
        }
        // At 144 dpi and with -singlefile, pdftoppm renders only the first page and names it
        // page.png, with no page-number suffix.
        Process p = new ProcessBuilder("pdftoppm", "-r", "144", "-png", "-singlefile", pdf.getPath(),
                dir.resolve("page").toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        assertDrawn(ImageIO.read(dir.resolve("page.png").toFile()));
        assertDrawn(convert(body, null).renderAsImages()[0]);
    }

    @Test
    void svgWithoutASizeTakesTheDefaultBoxAndUnreadableMarkupTakesNoRoom() throws Exception {
        String body = "<svg><rect width='100%' height='100%' fill='#0000ff'/></svg>"
                + "<p>a<math><mfrac></math>b<svg><circle r='5'></svg>c</p>";
        // An SVG with no size must take the 300 x 150 default, so the blue fill is again twice as
        // wide as tall.
        Rectangle box = find(convert(body, null).renderAsImages()[0], 0x0000ff);
        assertTrue(box != null && Math.abs(box.width - 2 * box.height) <= 2, "300 x 150 px: " + box);
        File pdf = dir.resolve("empty.pdf").toFile();
        try (OutputStream out = new FileOutputStream(pdf)) {
            convert(body, null).writePDF(out);
        }
        Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
        // The broken math and svg between a, b and c must take no room and add no text, so
        // pdftotext reads "abc" without gaps.
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("abc"));
    }

    @Test
    void drawingAfterNestedSvgClipsIsNotClippedInPdf() throws Exception {
        // Clip a covers 0 to 100 and clip b covers 50 to 150, so the red fill may only show in
        // their overlap: a 50 x 50 square. The blue rectangle from 150 to 190 comes after both
        // groups.
        String body = "<svg width='200' height='200'><defs><clipPath id='a'><rect width='100' height='100'/></clipPath>"
                + "<clipPath id='b'><rect x='50' y='50' width='100' height='100'/></clipPath></defs>"
                + "<g clip-path='url(#a)'><g clip-path='url(#b)'><rect width='200' height='200' fill='#ff0000'/></g></g>"
                + "<rect x='150' y='150' width='40' height='40' fill='#0000ff'/></svg>";
        File pdf = dir.resolve("clips.pdf").toFile();
        try (OutputStream out = new FileOutputStream(pdf)) {
            convert(body, null).writePDF(out);
        }
        Process p = new ProcessBuilder("pdftoppm", "-r", "144", "-png", "-singlefile", pdf.getPath(),
                dir.resolve("clips").toString()).inheritIO().start();
        assertEquals(0, p.waitFor());
        BufferedImage page = ImageIO.read(dir.resolve("clips.png").toFile());
        Rectangle red = find(page, 0xff0000), blue = find(page, 0x0000ff);
        assertTrue(red != null && Math.abs(red.width - red.height) <= 2, "both clips " + red);
        // Blue must be a full square to the right of the red one, which holds only if both clips
        // end with their groups.
        assertTrue(blue != null && blue.x > red.getMaxX() && Math.abs(blue.width - blue.height) <= 2, "unclipped " + blue);
    }

    @Test
    void attributedTextOfACustomTagIsDrawnInPdf() throws Exception {
        MELVATRO m = new MELVATRO();
        m.addCustomTagHandler("label", new CustomTag() {
            @Override
            public CustomTag getInstance(String template, Object context) {
                // The handler returns itself with a fixed 100 x 20 size, so no attribute parsing
                // is involved.
                setWidth(100);
                setHeight(20);
                return this;
            }

            @Override
            public void paint(Graphics g, Object context, float x, float y, float width, float height, Graphics2D rg) {
                // Drawing happens only through rg, and the text must reach the PDF as text that
                // pdftotext can read back.
                if (rg != null) {
                    rg.drawString(new AttributedString("Plotted").getIterator(), 0f, 15f);
                }
            }
        });
        m.readHTML(new ByteArrayInputStream("<html><body><p><label></label></p></body></html>".getBytes(StandardCharsets.UTF_8)));
        File pdf = dir.resolve("label.pdf").toFile();
        try (OutputStream out = new FileOutputStream(pdf)) {
            m.writePDF(out);
        }
        Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
        assertTrue(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("Plotted"));
    }

    @Test
    void customTagHandlerPaintsWithTheSizeTheDocumentGivesIt() throws Exception {
        String body = "<p>before <chart width=\"120\" height=\"40\"></chart> after</p>";
        List<float[]> painted = new ArrayList<>();
        convert(body, painted).writePDF(OutputStream.nullOutputStream());
        convert(body, painted).renderAsImages();
        // Each output paints the one chart once, so PDF writing and image rendering together give
        // two entries.
        assertEquals(2, painted.size());
        for (float[] size : painted) {
            // Both outputs must paint at the 120 x 40 set by the attributes, within half a unit.
            assertEquals(120, size[0], 0.5);
            assertEquals(40, size[1], 0.5);
        }
    }
}

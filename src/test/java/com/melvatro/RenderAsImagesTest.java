package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.RenderingHints;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.IntPredicate;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Image output through MELVATRO without a licence: the pages behind the demo watermark. */
class RenderAsImagesTest {
    // 300 x 200 pt pages, no margins: 405 x 270 pixels
    private static final String TWO_PAGES = "<html><body style='margin:0'><p style='font-size:24px'>First page</p>"
            + "<div style='background-color:#ff0000;width:100px;height:60px'></div>"
            + "<p style='page-break-before:always;font-size:24px'>Second page</p></body></html>";
    private static final IntPredicate RED = p -> (p >> 16 & 255) > 200 && (p >> 8 & 255) < 60 && (p & 255) < 60;
    private static final IntPredicate DARK = p -> (p >> 16 & 255) < 90 && (p >> 8 & 255) < 90 && (p & 255) < 90;

    private static MELVATRO read(String html) throws Exception {
        MELVATRO m = new MELVATRO();
        m.setPageSize(new PageSize(300, 200));
        m.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        return m;
    }

    /** pixels matching p between the demo watermarks along the left and right edges */
    private static int count(BufferedImage img, IntPredicate p, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = 30; x < img.getWidth() - 30; x++)
                if (p.test(img.getRGB(x, y)))
                    n++;
        return n;
    }

    @Test
    void twoPagesGiveTwoPageImagesWithTextAndBlock() throws Exception {
        MELVATRO m = read(TWO_PAGES);
        BufferedImage[] pages = m.renderAsImages();
        assertEquals(2, pages.length);
        for (BufferedImage page : pages) {
            assertEquals(405, page.getWidth());
            assertEquals(270, page.getHeight());
        }
        // text in the top part of both pages, the 100 x 60 px red block below the first page's text only
        assertTrue(count(pages[0], DARK, 0, 60) > 20);
        assertTrue(count(pages[1], DARK, 0, 60) > 20);
        assertEquals(0, count(pages[0], DARK, 60, 270));
        int red = count(pages[0], RED, 50, 160);
        assertTrue(red > 3500 && red <= 70 * 60, "red pixels: " + red);
        assertEquals(0, count(pages[1], RED, 0, 270));
        StatusMessage[] status = (StatusMessage[]) m.getLastRenderInfo("melvatro.pdfa.status");
        assertTrue(Arrays.toString(status).contains("image output is not enabled"));
        // a dashed border is painted in dashes
        BufferedImage dashed = read("<html><body style='margin:0'><div style='border:3px dashed #ff0000;height:20px'></div></body></html>").renderAsImages()[0];
        int dashes = 0;
        for (int x = 31; x < 375; x++) if (RED.test(dashed.getRGB(x, 1)) && !RED.test(dashed.getRGB(x - 1, 1))) dashes++;
        assertTrue(dashes > 10, "dashes: " + dashes);
        BufferedImage round = read("<html><body style='margin:0'><div style='margin-left:100px;background:#ff0000;border-radius:20px;height:40px'></div></body></html>").renderAsImages()[0];
        assertTrue(!RED.test(round.getRGB(102, 2)) && RED.test(round.getRGB(200, 2)), "a rounded corner");
    }

    @Test
    void aBlockTallerThanAPageIsPaintedOnceOverItsPagesBeforeAForcedBreak() throws Exception {
        String html = "<html><body style='margin:0'><p style='font-size:24px'>Top</p>"
                + "<div style='background-color:#ff0000;width:100px;height:500px'></div>"
                + "<p style='page-break-before:always;font-size:24px'>After</p></body></html>";
        BufferedImage[] pages = read(html).renderAsImages();
        // the text, the block on the next two pages, the text after the break
        assertEquals(4, pages.length);
        int red = 0;
        for (BufferedImage page : pages)
            red += count(page, RED, 0, 270);
        assertEquals(70 * 500, red, 70 * 2);
        // the text after the forced break alone on the last page
        assertEquals(0, count(pages[pages.length - 1], RED, 0, 270));
        assertTrue(count(pages[pages.length - 1], DARK, 0, 60) > 20);
        // with side margins and an HTML width, an image is as high as the page's content (540 x 540 pixels)
        MELVATRO m = read(html);
        m.setPageMargins(new PageMargins(50, 0, 50, 0));
        m.setHtmlWidth(540);
        pages = m.renderAsImages();
        assertEquals(540, pages[0].getHeight());
        red = 0;
        for (BufferedImage page : pages)
            red += count(page, RED, 0, 540);
        assertEquals(70 * 500, red, 70 * 2);
    }

    @Test
    void smallPagesWrapTheLinesAtTheImageWidthDownToTheLastPagesFoot() throws Exception {
        String html = "<p>" + "Quarterly Parrot Ceremony ".repeat(19) + "End</p>";
        BufferedImage page = new org.wellarel.melvatro.MELVATRO().renderAsImages(new java.io.StringReader(html), null, 300, 300)[0];
        assertEquals(300, page.getWidth());
        // no text cut at the right edge (the body's margin is 8 px), lines down to the foot of the page
        int edge = 0;
        for (int y = 0; y < 300; y++)
            for (int x = 294; x < 300; x++)
                if (DARK.test(page.getRGB(x, y)))
                    edge++;
        assertEquals(0, edge);
        assertTrue(count(page, DARK, 240, 300) > 100);
    }

    @Test
    void imagesBackgroundImagesAndWatermarkImagesAreDrawn(@TempDir Path dir) throws Exception {
        BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 400; i++)
            red.setRGB(i % 20, i / 20, 0xff0000);
        ImageIO.write(red, "png", dir.resolve("r.png").toFile());
        String src = dir.resolve("r.png").toUri().toString();
        MELVATRO m = new MELVATRO();
        m.setPageSize(new PageSize(300, 200));
        m.setWatermark("<img src='" + src + "'>", 200, 100, 1f, 0, 1, true, true, null);
        m.readHTML(new ByteArrayInputStream(("<body style='margin:0'><img src='" + src + "' style='width:80px;height:60px'>"
                + "<div style='background-image:url(" + src + ");width:100px;height:40px'></div></body>").getBytes(StandardCharsets.UTF_8)));
        BufferedImage page = m.renderAsImages()[0];
        // 80 x 60, 100 x 40 and 20 x 20 pixels, less what lies under the demo watermarks (x < 30)
        assertEquals(Arrays.asList(50 * 60, 70 * 40, 20 * 20),
                Arrays.asList(count(page, RED, 0, 60), count(page, RED, 60, 110), count(page, RED, 110, 270)));
        // the demo banners along the edges stay whatever the styles say
        IntPredicate blue = p -> (p & 255) - (p >> 16 & 255) > 40;
        BufferedImage[] styled = {read(TWO_PAGES).renderAsImages()[0],
                read(TWO_PAGES.replace("<body", "<style>b{visibility:hidden} melvatro\\:watermark{display:none}</style><body")).renderAsImages()[0],
                read(TWO_PAGES.replace("<body", "<style>body{display:none}</style><body")).renderAsImages()[0]};
        int[] edges = new int[3];
        for (int i = 0; i < 3; i++)
            for (int y = 0; y < 270; y++)
                for (int x = 0; x < 405; x++)
                    if ((x < 30 || x >= 375) && blue.test(styled[i].getRGB(x, y)))
                        edges[i]++;
        // also on a page whose body is hidden, with no text or block over their left edge
        assertTrue(edges[0] > 1000 && edges[0] == edges[1] && edges[2] > edges[0], Arrays.toString(edges));
        // background-position through the shorthand (right bottom) and the longhand (50px 10px)
        page = read("<body style='margin:0'><div style='background:url(" + src + ") no-repeat 100% 100%;margin-left:40px;width:100px;height:40px'></div>"
                + "<div style='background-image:url(" + src + ");background-repeat:no-repeat;background-position:50px 10px;margin-left:40px;width:100px;height:40px'></div></body>").renderAsImages()[0];
        assertTrue(RED.test(page.getRGB(130, 30)) && !RED.test(page.getRGB(50, 5)), "right bottom");
        assertTrue(RED.test(page.getRGB(100, 60)) && !RED.test(page.getRGB(50, 45)), "50px 10px");
    }

    @Test
    void tableLayersBordersAndGradientsArePainted() throws Exception {
        // row group, then row, then cell backgrounds over the table's
        BufferedImage page = read("<body style='margin:0'><table bgcolor='#00ff00' cellspacing=0 style='margin-left:40px;width:200px'>"
                + "<thead style='background:#ff0000'><tr><td style='height:20px'></td></tr></thead>"
                + "<tr bgcolor='#0000ff'><td style='height:20px;width:150px'></td><td bgcolor='#ffff00' style='width:50px'></td></tr></table></body>").renderAsImages()[0];
        assertEquals(Arrays.asList(0xff0000, 0x0000ff, 0xffff00), Arrays.asList(page.getRGB(100, 10) & 0xffffff,
                page.getRGB(100, 30) & 0xffffff, page.getRGB(220, 30) & 0xffffff));
        // the border takes the element's colour when it names none; groove is solid; double is two thirds of the width
        page = read("<body style='margin:0'><div style='border:3px solid;color:#ff0000;height:20px'></div>"
                + "<div style='border:6px groove #0000ff;height:20px'></div><div style='border:6px double #0000ff;height:20px'></div></body>").renderAsImages()[0];
        assertEquals(Arrays.asList(0xff0000, 0x0000ff, 0x0000ff, 0xffffff, 0x0000ff), Arrays.asList(page.getRGB(100, 1) & 0xffffff,
                page.getRGB(100, 29) & 0xffffff, page.getRGB(100, 59) & 0xffffff, page.getRGB(100, 61) & 0xffffff, page.getRGB(100, 63) & 0xffffff));
        // a linear gradient from red at the left to blue at the right, within the rounded corners
        page = read("<body style='margin:0'><div style='background:linear-gradient(to right, #ff0000, #0000ff);height:20px;"
                + "margin-left:40px;width:300px;border-radius:10px'></div></body>").renderAsImages()[0];
        int right = page.getRGB(335, 10);
        assertTrue(RED.test(page.getRGB(45, 10)) && (right & 255) > 200 && (right >> 16 & 255) < 60, Integer.toHexString(right));
        assertEquals(0xffffff, page.getRGB(40, 0) & 0xffffff, "corner");
        // a float stays over the block beside it, which takes no background from its parent
        page = read("<body style='margin:0'><div style='background:#00ff00'><div style='float:left;width:80px;height:40px;background:#ff0000'></div>"
                + "<p style='margin:0'>beside</p></div></body>").renderAsImages()[0];
        assertEquals(0xff0000, page.getRGB(40, 5) & 0xffffff);
        // and over the background of a later block beside it
        page = read("<body style='margin:0'><div style='float:left;width:80px;height:40px;background:#ff0000'></div>"
                + "<div style='background:#0000ff'>beside</div></body>").renderAsImages()[0];
        assertEquals(0xff0000, page.getRGB(40, 5) & 0xffffff);
        // a text area's scrollbar runs down inside its frame (rows 0 to 42), up arrow at the top, down arrow at the bottom;
        // the lines past rows are cut at the frame
        page = read("<body style='margin:0'><textarea rows=2 cols=8 style='margin-left:40px;color:#0000ff;scrollbar-highlight-color:#ff0000'>"
                + "a\nb\nc\nd\ne</textarea></body>").renderAsImages()[0];
        assertTrue(count(page, RED, 1, 2) > 10 && count(page, RED, 41, 42) > 10 && count(page, DARK, 2, 13) > 10 && count(page, DARK, 29, 41) > 10);
        assertEquals(0, count(page, p -> RED.test(p) || (p & 255) > 150 && (p >> 16 & 255) < 100, 43, 270), "below the frame");
    }

    @Test
    void rowsWithOpacityOverThePageBottomLeaveTheLaterBlocksOpaque() throws Exception {
        BufferedImage[] pages = read("<body style='margin:0'><table>" + "<tr style='opacity:0.5'><td>row</td></tr>".repeat(20)
                + "</table><div style='background:#0000ff;height:20px'></div></body>").renderAsImages();
        assertTrue(count(pages[pages.length - 1], p -> (p & 0xffffff) == 0x0000ff, 0, 270) > 1000);
    }

    @Test
    void aRadioButtonIsRoundAndACheckBoxSquare() throws Exception {
        for (String type : new String[] {"radio", "checkbox"}) {
            BufferedImage page = read("<body style='margin:0 100px'><input type=" + type + " checked style='width:30px;height:30px'></body>").renderAsImages()[0];
            Rectangle box = null;
            for (int y = 0; y < page.getHeight(); y++)
                for (int x = 30; x < page.getWidth() - 30; x++)
                    if ((page.getRGB(x, y) & 0xffffff) != 0xffffff)
                        box = box == null ? new Rectangle(x, y, 1, 1) : box.union(new Rectangle(x, y, 1, 1));
            // the corner of the control's bounds lies on a square's outline, outside a circle
            assertEquals(type.equals("checkbox"), (page.getRGB(box.x + 1, box.y + 1) & 0xffffff) != 0xffffff, type + " " + box);
        }
    }

    @Test
    void anImageWiderThanThePageIsScaledDownToItsWidth(@TempDir Path dir) throws Exception {
        BufferedImage wide = new BufferedImage(1000, 100, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 100000; i++)
            wide.setRGB(i % 1000, i / 1000, 0xff0000);
        ImageIO.write(wide, "png", dir.resolve("w.png").toFile());
        BufferedImage page = read("<body style='margin:0'><img src='" + dir.resolve("w.png").toUri() + "'></body>").renderAsImages()[0];
        // 405 x 40 pixels, whole and in proportion
        assertTrue(RED.test(page.getRGB(370, 39)) && !RED.test(page.getRGB(200, 41)));
    }

    @Test
    void encodedFormatsDecodeWithImageIo() throws Exception {
        java.util.Map<String, Integer> sizes = new java.util.HashMap<>();
        for (String format : new String[]{"png24", "png8", "tiff", "tiffcomp"}) {
            MELVATRO m = read(TWO_PAGES);
            byte[][] pages = m.renderAsImages(format);
            assertEquals(2, pages.length, format);
            assertEquals(2L, m.getLastRenderInfo("melvatro.total.pages"));
            BufferedImage first = ImageIO.read(new ByteArrayInputStream(pages[0]));
            assertEquals(405, first.getWidth(), format);
            assertTrue(count(first, RED, 50, 160) > 3500, format);
            assertEquals("png8".equals(format), first.getColorModel() instanceof IndexColorModel, format);
            assertTrue(!first.getColorModel().hasAlpha(), format);
            sizes.put(format, pages[0].length);
        }
        assertTrue(sizes.get("tiffcomp") < sizes.get("tiff") / 4, sizes.toString());
        byte[][] multi = read(TWO_PAGES).renderAsImages("mpagetiff");
        assertEquals(1, multi.length);
        var reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(multi[0])));
        assertEquals(2, reader.getNumImages(true));
    }

    @Test
    void renderingHintsReachThePages() throws Exception {
        IntPredicate grey = p -> (p & 0xffffff) != 0xffffff && (p & 0xffffff) != 0;
        int smooth = count(read(TWO_PAGES).renderAsImages()[1], grey, 0, 60);
        MELVATRO m = read(TWO_PAGES);
        m.setRenderingHints(java.util.Map.of(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF));
        assertEquals(0, count(m.renderAsImages()[1], grey, 0, 60));
        assertTrue(smooth > 0);
    }

    @Test
    void filesAppearInTheDirectory(@TempDir Path dir) throws Exception {
        File stale = new File(dir.toFile(), "page_7.png");
        assertTrue(stale.createNewFile());
        File first = read(TWO_PAGES).renderAsImages(dir.toFile(), "page", "png24");
        assertEquals(new File(dir.toFile(), "page.png"), first);
        assertNotNull(ImageIO.read(first));
        assertNotNull(ImageIO.read(new File(dir.toFile(), "page_1.png")));
        // pages of an earlier run with the same base name are removed
        assertTrue(!stale.exists());
    }

    @Test
    void heightGrowsWithTheContent() throws Exception {
        int one = read("<p>one</p>").getHeight(400);
        int three = read("<p>one</p><p>two</p><p>three</p>").getHeight(400);
        assertTrue(one > 0 && three > one + 30, one + " / " + three);
    }

    @Test
    void adjustedWidthWidensThePdfLayoutToTheContent() throws Exception {
        String html = "<div style='width:1500px;height:10px'></div><p>" + "word ".repeat(400) + "</p>";
        long[] heights = new long[2];
        for (int i = 0; i < 2; i++) {
            MELVATRO m = read(html);
            m.adjustHtmlWidth(i == 1);
            m.writePDF(new java.io.ByteArrayOutputStream());
            heights[i] = (Long) m.getLastRenderInfo("melvatro.document.height.px");
        }
        // the measured 1500 px width takes longer lines, so the text needs fewer
        assertTrue(heights[1] < heights[0] / 2, Arrays.toString(heights));
    }
}

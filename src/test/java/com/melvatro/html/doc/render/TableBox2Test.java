/*
 * Feeds HTML tables through MELVATRO's parse-and-write chain and checks the result three ways: the
 * render tree dump, the text that the external pdftotext tool pulls from the written PDF, and the
 * pixels of the first rendered page image. Regular expressions take cell sizes, section heights
 * and page break offsets out of the dump. The write helper must run before dump or renderAsImages,
 * since those read the tree that readHTML and writePDF have built. The pdftotext checks need that
 * program on the path, and they first save the PDF into the JUnit temporary directory.
 */
package com.melvatro.html.doc.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.MELVATRO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tables laid out and paginated through MELVATRO's own chain (parse, build, lay out, paginate, write). */
class TableBox2Test {

    @TempDir
    Path dir;

    /**
     * Reads the UTF-8 bytes of the markup and then writes the PDF, so the returned instance holds
     * a laid-out and paginated tree for the caller to inspect.
     */
    private static MELVATRO write(String html, ByteArrayOutputStream out) throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        m.writePDF(out);
        return m;
    }

    /** Width and height of each cell in the render tree dump, in document order. */
    private static List<int[]> cells(String dump) {
        List<int[]> sizes = new ArrayList<>();
        // The width may carry decimals and is rounded, for example 149.6 becomes 150; the height
        // is matched as a whole number only.
        Matcher m = Pattern.compile("CellRenderer td.* w=([0-9.]+) h=([0-9]+)").matcher(dump);
        while (m.find()) {
            sizes.add(new int[] {Math.round(Float.parseFloat(m.group(1))), Integer.parseInt(m.group(2))});
        }
        return sizes;
    }

    @Test
    void columnSpanTakesTwoColumnsAndRowSpanTwoRows() throws Exception {
        MELVATRO m = write("<html><head><style>td { padding: 0 }</style></head><body>"
                + "<table style='width:300px;border-spacing:0'>"
                + "<tr><td colspan=2>A</td><td rowspan=2>B<br>B<br>B<br>B</td></tr>"
                + "<tr><td>C</td><td>DDDD</td></tr></table></body></html>", new ByteArrayOutputStream());
        List<int[]> c = cells(m.dump(4));
        assertEquals(4, c.size(), m.dump(4));
        int[] a = c.get(0), b = c.get(1), cc = c.get(2), d = c.get(3);
        // With zero padding and spacing, the column holding DDDD should take more than twice the
        // width of the column holding C.
        assertTrue(d[0] > 2 * cc[0], "columns share the width by their content");
        // The colspan cell A must be as wide as C and D together, within one unit of rounding.
        assertEquals(cc[0] + d[0], a[0], 1);
        assertTrue(cc[1] > 2 * a[1], "the second row grows to hold the four lines of B");
        // With zero border spacing, the rowspan cell's height is exactly the sum of the two row
        // heights.
        assertEquals(b[1], a[1] + cc[1], "B reaches over both rows");
    }

    @Test
    void headerRepeatsOnEachPageAndBreaksFallBetweenRows() throws Exception {
        StringBuilder html = new StringBuilder("<html><body><table><thead><tr><th>Head</th></tr></thead><tbody>");
        for (int i = 1; i <= 120; i++) {
            html.append("<tr><td>Row ").append(i).append("</td></tr>");
        }
        html.append("</tbody></table></body></html>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String dump = write(html.toString(), out).dump(4);
        File f = dir.resolve("table.pdf").toFile();
        Files.write(f.toPath(), out.toByteArray());
        // -layout keeps the page order, and pdftotext separates pages with form feeds, which the
        // split below relies on.
        Process p = new ProcessBuilder("pdftotext", "-layout", f.getPath(), "-").redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();

        Matcher bm = Pattern.compile("<page breaks> \\[([0-9, ]+)\\]").matcher(dump);
        assertTrue(bm.find(), dump);
        String[] breaks = bm.group(1).split(", ");
        assertTrue(breaks.length >= 2, dump);
        String[] pages = text.split("\f");
        // n breaks make n+1 pages, hence the inclusive bound; on every page the header text must
        // come before the first row text.
        for (int i = 0; i <= breaks.length; i++) {
            assertTrue(pages[i].indexOf("Head") >= 0 && pages[i].indexOf("Head") < pages[i].indexOf("Row "), pages[i]);
        }
        for (int i = 1; i <= 120; i++) {
            Matcher rm = Pattern.compile("Row " + i + "\\b").matcher(text);
            // Finding a row exactly once shows that no row is split across a break or drawn twice;
            // \b stops Row 1 from matching Row 10.
            assertTrue(rm.find() && !rm.find(), "Row " + i + " appears once");
        }

        int header = group(dump, "TableBox thead .* h=([0-9]+)");
        int body = group(dump, "TableBox tbody .* h=([0-9]+)");
        // The second td cell in the dump supplies the height used for every row.
        int row = cells(dump).get(1)[1];
        int spacing = 2;
        // rows sit one spacing apart; each page break adds room for the header and its spacing
        assertEquals(120 * row + 119 * spacing + breaks.length * (header + spacing), body);
        // the pages between two breaks hold whole rows
        int pitch = row + spacing;
        for (int i = 1; i < breaks.length; i++) {
            int page = Integer.parseInt(breaks[i]) - Integer.parseInt(breaks[i - 1]);
            // For example, with a row height of 18 and a header height of 20, the pitch is 20, and
            // a page of 722 leaves 700 after the header and spacing, a whole 35 rows.
            assertEquals(0, (page - header - spacing) % pitch, dump);
        }
    }

    @Test
    void autoWidthTableShrinksToItsContentAndTheBorderAttributeFramesTableAndCells() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String html = "<html><body style='margin:100px'><table border=2><tr><td>alpha</td><td>b</td></tr></table></body></html>";
        MELVATRO m = write(html, out);
        File f = dir.resolve("auto.pdf").toFile();
        Files.write(f.toPath(), out.toByteArray());
        Process p = new ProcessBuilder("pdftotext", "-bbox", f.getPath(), "-").redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        Matcher a = Pattern.compile("xMax=\"([0-9.]+)\"[^>]*>alpha<").matcher(text);
        Matcher b = Pattern.compile("xMin=\"([0-9.]+)\"[^>]*>b<").matcher(text);
        assertTrue(a.find() && b.find(), text);
        // With an auto width, b should start less than 15 units after alpha ends instead of being
        // pushed to a full-width column.
        assertTrue(Float.parseFloat(b.group(1)) - Float.parseFloat(a.group(1)) < 15, "b sits next to alpha: " + text);

        // frames: the table's outset band and each cell's inset border run the full height and width
        java.awt.image.BufferedImage img = m.renderAsImages()[0];
        int columns = 0, rows = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            // Only the top half of the image is scanned; an x position counts as a vertical line
            // when it has at least 15 dark pixels in a row.
            columns += darkRun(img, x, 0, 0, 1, img.getHeight() / 2) >= 15 ? 1 : 0;
        }
        for (int y = 0; y < img.getHeight() / 2; y++) {
            // A y position counts as a horizontal line when it has at least 40 dark pixels in a
            // row across the full width.
            rows += darkRun(img, 0, y, 1, 0, img.getWidth()) >= 40 ? 1 : 0;
        }
        assertTrue(columns >= 8 && rows >= 4, columns + " vertical and " + rows + " horizontal border lines");
    }

    /** The longest run of dark pixels along a line from (x, y) in steps (dx, dy). */
    private static int darkRun(java.awt.image.BufferedImage img, int x, int y, int dx, int dy, int steps) {
        int run = 0, best = 0;
        for (int i = 0; i < steps; i++, x += dx, y += dy) {
            // Only the low byte, the blue channel, is tested; below 160 counts as dark, and any
            // lighter pixel resets the run to zero.
            run = (img.getRGB(x, y) & 0xff) < 160 ? run + 1 : 0;
            best = Math.max(best, run);
        }
        return best;
    }

    private static int group(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // If nothing matches, the assertion fails and shows the whole dump, so no group is read
        // from a failed match.
        assertTrue(m.find(), text);
        return Integer.parseInt(m.group(1));
    }
}

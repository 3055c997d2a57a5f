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

    private static MELVATRO write(String html, ByteArrayOutputStream out) throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        m.writePDF(out);
        return m;
    }

    /** Width and height of each cell in the render tree dump, in document order. */
    private static List<int[]> cells(String dump) {
        List<int[]> sizes = new ArrayList<>();
        Matcher m = Pattern.compile("CellRenderer td.* w=([0-9.]+) h=([0-9]+)").matcher(dump);
        while (m.find()) {
            sizes.add(new int[] {Math.round(Float.parseFloat(m.group(1))), Integer.parseInt(m.group(2))});
        }
        return sizes;
    }

    @Test
    void columnSpanTakesTwoColumnsAndRowSpanTwoRows() throws Exception {
        MELVATRO m = write("<html><body><table style='width:300px;border-spacing:0'>"
                + "<tr><td colspan=2>A</td><td rowspan=2>B<br>B<br>B<br>B</td></tr>"
                + "<tr><td>C</td><td>D</td></tr></table></body></html>", new ByteArrayOutputStream());
        List<int[]> c = cells(m.dump(4));
        assertEquals(4, c.size(), m.dump(4));
        int[] a = c.get(0), b = c.get(1), cc = c.get(2), d = c.get(3);
        assertEquals(100, cc[0], 1);
        assertEquals(cc[0] + d[0], a[0], 1);
        assertTrue(b[1] > a[1] + cc[1] - 2, "the four lines of B do not fit in two one-line rows");
        assertEquals(b[1], a[1] + cc[1], "the rows grow so that together they are as tall as B");
    }

    @Test
    void headerRowsRepeatOnEachPageAndRowsAreNotCut() throws Exception {
        StringBuilder html = new StringBuilder("<html><body><table><thead><tr><th>Head</th></tr></thead><tbody>");
        for (int i = 1; i <= 120; i++) {
            html.append("<tr><td>Row ").append(i).append("</td></tr>");
        }
        html.append("</tbody></table></body></html>");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(html.toString(), out);
        File f = dir.resolve("table.pdf").toFile();
        Files.write(f.toPath(), out.toByteArray());
        Process p = new ProcessBuilder("pdftotext", "-layout", f.getPath(), "-").redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        String[] pages = text.split("\f");
        int withRows = 0;
        for (String page : pages) {
            if (page.contains("Row ")) {
                withRows++;
                assertTrue(page.contains("Head"), page);
            }
        }
        assertTrue(withRows >= 2, text);
        for (int i = 1; i <= 120; i++) {
            assertTrue(Pattern.compile("Row " + i + "\\b").matcher(text).find(), "Row " + i);
        }
    }
}

package com.melvatro.rtf;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class RtfWriterTest {

    static final String HTML = "<html><head><title>Report</title></head><body>"
            + "<h1>Main heading</h1>"
            + "<p>Plain <b>bold words</b> <i>and</i> <span style='color:#ff0000'>red words</span>.</p>"
            + "<table border=1><tr><td colspan=2 style='background-color:#00ff00'>wide cell</td><td>c3</td></tr>"
            + "<tr><td>a1</td><td>a2</td><td>a3</td></tr></table>"
            + "<ul><li>first item</li><li>second item</li></ul>"
            + "<ol type=a start=5><li>e item</li></ol><blockquote style='border-left:2px solid'>quoted</blockquote>"
            + "<p><img src='pic.png' width=20 height=10></p><p><img src='pic.gif'></p><pre>p1\np2</pre><ol><li>i <b>lb</b> <i>lc</i> ld</li><li>" + "wrap ".repeat(40) + "</li></ol>"
            + "<p>after list <a href='x'>A</a> <a href='y'>B</a>, c</p>"
            + "<table border=1 style='margin-left:60px'><tr><td>ml<blockquote style='border:1px solid'>in"
            + "<table border=1><tr><td>deep</td></tr></table></blockquote>tail</td></tr></table>"
            + "<div style='border:1px solid #0000ff;background:#ffff00'>boxed</div></body></html>";

    @TempDir
    static Path dir;

    @BeforeAll
    static void picture() throws Exception {
        BufferedImage img = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        img.setRGB(3, 3, 0xff0000);
        ImageIO.write(img, "png", dir.resolve("pic.png").toFile());
        ImageIO.write(img, "gif", dir.resolve("pic.gif").toFile());
    }

    static String rtf(boolean wmf) throws Exception {
        MELVATRO m = new MELVATRO();
        m.setPageSize(PageSize.A4);
        m.setPageMargins(new PageMargins(36, 36, 36, 36));
        m.setPageHeader("<div>Top line $[page]</div>", 30);
        m.readHTML(new ByteArrayInputStream(HTML.getBytes(StandardCharsets.UTF_8)), new File(dir.toFile(), "doc.html").toURI().toURL(), "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeRTF(out, wmf);
        return out.toString("US-ASCII");
    }

    @Test
    void documentGivesHeadingStylesTableListImageAndHeader() throws Exception {
        String r = rtf(false);
        assertTrue(r.startsWith("{\\rtf1"), r);
        assertTrue(r.trim().endsWith("}"));
        assertTrue(r.contains("{\\title Report}"));
        assertTrue(r.contains("\\paperw11900\\paperh16840") && r.contains("\\margl720"), "page size and margins");
        for (String text : new String[]{"Main heading", "bold words", "red words", "wide cell", "a3", "first item", "second item"}) {
            assertTrue(r.contains(text), text);
        }
        // the single spaces between inline elements stay, in a paragraph and in a list item's lines, also where the
        // item's text wraps and after a link (a control word takes one space as its end; link targets, braces and
        // line ends are no text)
        String plain = r.replaceAll("\\{\\\\\\*\\\\fldinst\\{[^}]*}}|\\\\[a-z]+-?\\d* ?|[{}\n]", "");
        assertTrue(plain.contains("Plain bold words and red words.") && plain.contains("i lb lc ld"), "spaces between inline elements");
        assertTrue(plain.contains("wrap ".repeat(39)) && plain.contains("after list A B, c"), "spaces at a wrap and after links");
        assertTrue(r.contains("{\\fonttbl") && r.indexOf("{\\fonttbl") < r.indexOf("\\f1") && r.contains("\\b"), "fonts before use, bold");
        assertTrue(r.contains("\\red255\\green0\\blue0") && r.contains("\\cf"), "text colour");
        assertTrue(r.contains("\\red0\\green255\\blue0") && r.contains("\\clcbpat"), "cell background");
        // the spanning cell makes its row one cell definition shorter than the other row
        Matcher rows = Pattern.compile("\\\\trowd(.*?)(\\\\pard|$)", Pattern.DOTALL).matcher(r);
        int[] cells = new int[2];
        for (int i = 0; i < 2 && rows.find(); i++) {
            cells[i] = rows.group(1).split("\\\\cellx", -1).length - 1;
        }
        assertArrayEquals(new int[]{2, 3}, cells);
        assertTrue(r.contains("\\row") && r.contains("\\clbrdrl\\brdrs"), "rows, cell borders of border=1");
        assertTrue(r.contains("{\\*\\listtable") && r.contains("\\listtext") && r.contains("\\ls"), "list");
        assertTrue(r.contains("\\levelnfc4\\leveljc0\\levelstartat5"), "ol type=a start=5 counts from e");
        // the blockquote's one-cell table: indented by \trleft too, its cell edge counted from there, between
        // empty paragraphs as high as its margins (no \line running into the next paragraph)
        Matcher q = Pattern.compile("\\\\pard\\\\sl-(\\d+)\\\\slmult0\\\\par\n\\\\trowd\\\\trleft(\\d+)\\\\tblindtype3\\\\tblind\\2\n"
                + "[^\n]*\\\\cellx(\\d+)\n[^\n]*quoted.*?\\\\pard}\n\\\\pard\\\\sl-\\1\\\\slmult0\\\\par}", Pattern.DOTALL).matcher(r);
        assertTrue(q.find() && Integer.parseInt(q.group(2)) > 500, "blockquote");
        // indent + cell edge: the body's width (10460 less 2 x 8px) + the 2px left border; the margins cancel
        assertEquals(10250, Integer.parseInt(q.group(3)) + Integer.parseInt(q.group(2)), 60, "blockquote width");
        int ml = r.lastIndexOf("\\trleft", r.indexOf(" ml"));
        assertEquals(60 * 15, Integer.parseInt(r.substring(ml + 7, r.indexOf('\\', ml + 1))), 60, "table margin-left");
        // a block ending inside a cell leaves an empty cell paragraph as high as its margin, a list no empty paragraph
        assertTrue(r.contains("\\slmult0\\par\\pard\\intbl\\itap1 ") && !r.contains("}\\line"), "nested block");
        assertFalse(Pattern.compile("\\\\par}\\\\q[lrcj]\\{\\\\par}").matcher(r).find(), "list end");
        assertTrue(r.contains("\\pngblip") && !r.contains("\\wmetafile8\\picw20"), "png picture");
        // the PNG and the GIF both as PNG files, each in a paragraph of its own
        assertEquals(2, r.split("\\\\pngblip[^\n]*\n89504e470d0a1a0a", -1).length - 1, "PNG data");
        assertTrue(group(r, "{\\header").contains("Top line {\\field {\\*\\fldinst PAGE") && r.indexOf("Top line") == r.lastIndexOf("Top line"),
                "page header with its page number field, not repeated in the flow");
        assertTrue(r.contains("p1\n\\line"), "a pre line ends in a line break");
        // paragraphs carry half their vertical offsets as space before and after; no automatic-height (\\sl-0) line before a table
        assertTrue(Pattern.compile("\\\\sa[1-9]\\d*\\\\sb[1-9]\\d*\\\\li\\d+\\\\ri\\d+\\\\sl0\\\\slmult0\\{[^\n]*Plain").matcher(r).find(), "paragraph margins");
        assertFalse(r.contains("\\sl-0\\"), "no empty line before a table");
        String box = r.substring(r.lastIndexOf("\\trowd", r.indexOf("boxed")), r.indexOf("boxed"));
        assertTrue(box.contains("\\clbrdrl\\brdrs") && box.contains("\\clcbpat"), "a bordered div is a framed, shaded cell");
        // no licence: the evaluation note is in the footer
        assertTrue(r.contains("evaluation copy"));
    }

    /** The RTF group that starts at the first occurrence of start, braces escaped by a backslash skipped. */
    static String group(String r, String start) {
        int from = r.indexOf(start), depth = 0;
        for (int i = Math.max(from, 0); from >= 0 && i < r.length(); i++) {
            char c = r.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return r.substring(from, i + 1);
            }
        }
        return "";
    }

    @Test
    void underlinedStruckTextClosesItsGroupsAndAFooterIsWritten() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<p><span style='text-decoration: underline line-through'>both</span> plain</p>"
                + "<footer>closing words</footer>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeRTF(out, false);
        String r = out.toString("US-ASCII");
        assertEquals(r.trim().length(), group(r, "{\\rtf1").length(), "the document's group ends at the end");
        assertTrue(r.contains("closing words"), "footer");
    }

    @Test
    void divsOfAListItemAreNumberedInTurn() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream("<ol><li>\n<div>Apple</div>\n<div>Banana</div>\n<div>Cherry</div></li></ol>".getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeRTF(out, false);
        String r = out.toString("US-ASCII");
        Matcher labels = Pattern.compile("\\\\plain +(\\d+)\\. +}[^\n]*?(Apple|Banana|Cherry)").matcher(r);
        StringBuilder found = new StringBuilder();
        while (labels.find()) {
            found.append(labels.group(1)).append(labels.group(2)).append(' ');
        }
        assertEquals("1Apple 2Banana 3Cherry ", found.toString(), r);
    }

    @Test
    void rtfwmfEmbedsTheImageAsMetafile() throws Exception {
        String r = rtf(true);
        assertTrue(r.contains("\\pict\\wmetafile8\\picw20"), r);
        assertFalse(r.contains("\\pngblip"));
    }
}

/*
 * Lays out small HTML bodies through MELVATRO and checks where words land in the PDF, or which
 * pixels are coloured in the page images from renderAsImages. layout() writes each PDF to the
 * temporary directory, runs pdftotext -bbox on it, and turns the XML into Word records with page
 * numbers counted from 1. find(), lines() and tokens() build and query those lists. Expected
 * positions convert CSS pixels to points by dividing by 1.35, so the body's 8 px margin puts the
 * text's left edge at 10 + 8 / 1.35 ≈ 16 pt. pdftotext must be on the path.
 */
package com.melvatro.html.doc.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvatro.MELVATRO;
import com.melvatro.PageMargins;
import com.melvatro.PageSize;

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

/**
 * The layout rules through MELVATRO.writePDF on a 300 x 300 pt page with 10 pt margins, read back
 * word by word with their boxes (pdftotext -bbox). The demo watermark's words are left aside.
 */
class LayoutTest {
    /**
     * Captures xMin, yMin, xMax and the text of each word; yMax is matched but not kept.
     */
    private static final Pattern WORD = Pattern.compile("<word xMin=\"([0-9.]+)\" yMin=\"([0-9.]+)\" xMax=\"([0-9.]+)\" yMax=\"[0-9.]+\">([^<]*)</word>");

    @TempDir
    Path dir;

    /** A word on a page: text and its box (points, y down). */
    static class Word {
        String text;
        float x, y, xMax;
        /**
         * The first page is 1, because of how layout() counts the parts of the XML.
         */
        int page;
    }

    /**
     * Each call builds a fresh MELVATRO, so page setup and headers never carry over between
     * layouts within one test.
     */
    private List<Word> layout(String body, boolean headerAndFooter) throws Exception {
        MELVATRO m = new MELVATRO();
        m.setPageSize(new PageSize(300, 300));
        m.setPageMargins(new PageMargins(10, 10, 10, 10));
        if (headerAndFooter) {
            // Header and footer take 20 each; the header's $[page]/$[total] comes out as one word,
            // such as 2/3.
            m.setPageHeader("<div>Head $[page]/$[total]</div>", 20);
            m.setPageFooter("<div>Foot $[page]</div>", 20);
        }
        m.readHTML(new ByteArrayInputStream(("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out);
        // nanoTime keeps apart the files of several layouts made in one test.
        File f = dir.resolve("layout" + System.nanoTime() + ".pdf").toFile();
        Files.write(f.toPath(), out.toByteArray());
        // "-" sends the XML to standard output. The error stream is merged into it, so one read
        // drains everything before waitFor.
        Process p = new ProcessBuilder("pdftotext", "-bbox", f.getPath(), "-").redirectErrorStream(true).start();
        String xml = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        List<Word> words = new ArrayList<>();
        int page = 0;
        // Splitting on "<page " leaves the prologue as part 0, which holds no words, so the first
        // real page gets number 1.
        for (String part : xml.split("<page ")) {
            Matcher mm = WORD.matcher(part);
            while (mm.find()) {
                // Words are dropped by their text alone, so a body word spelled the same as a
                // watermark word would be dropped too.
                if (mm.group(4).matches("MELVATRO|DEMO|MODE|M")) continue;
                Word w = new Word();
                w.x = Float.parseFloat(mm.group(1));
                w.y = Float.parseFloat(mm.group(2));
                w.xMax = Float.parseFloat(mm.group(3));
                w.text = mm.group(4);
                w.page = page;
                words.add(w);
            }
            page++;
        }
        return words;
    }

    /**
     * For prefix r and n = 3 this gives "r1 r2 r3 ", trailing space included.
     */
    private static String tokens(String prefix, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= n; i++) sb.append(prefix).append(i).append(' ');
        return sb.toString();
    }

    /**
     * Returns the first match in output order; a missing word fails the test.
     */
    private static Word find(List<Word> words, String text) {
        for (Word w : words) if (w.text.equals(text)) return w;
        throw new AssertionError("no word " + text);
    }

    /** The lines of the words with the prefix: each line's words, top to bottom. */
    private static List<List<Word>> lines(List<Word> words, String prefix) {
        List<List<Word>> lines = new ArrayList<>();
        for (Word w : words) {
            // Only the prefix followed by digits matches, so prefix l does not take a word such as
            // "la".
            if (!w.text.matches(prefix + "\\d+")) continue;
            // A new line starts when a word's top differs by more than 1 pt from the top of the
            // current line's first word. This relies on pdftotext giving the words from top to
            // bottom.
            if (lines.isEmpty() || Math.abs(lines.get(lines.size() - 1).get(0).y - w.y) > 1) lines.add(new ArrayList<>());
            lines.get(lines.size() - 1).add(w);
        }
        return lines;
    }

    @Test
    void linesBreakWithinTheWidthAndAlign() throws Exception {
        // Further down, bq is expected 44 px of margin and border in, at 16 + 44 / 1.35 ≈ 48.6 pt.
        // ind is expected at 16 + 20 = 36 pt, because its text-indent is in points.
        List<Word> words = layout("<p style='text-align:right'>" + tokens("r", 40) + "</p><p style='text-align:center'>mid</p>"
                + "<p>" + tokens("l", 40) + "</p><blockquote style='border-left:4px solid'>bq</blockquote><p style='text-indent:20pt'>ind</p>", false);
        List<List<Word>> right = lines(words, "r");
        // 40 words cannot fit in the 268 pt between 16 and 284.
        assertTrue(right.size() >= 3, "the paragraph breaks into lines");
        int n = 0;
        for (List<Word> line : right) {
            n += line.size();
            // every line ends at the right edge of the content box (page 290 pt less the body margin of 8 px)
            assertEquals(284f, line.get(line.size() - 1).xMax, 1.5f);
        }
        assertEquals(40, n, "each word once, in order on its line");
        for (List<Word> line : lines(words, "l")) {
            // Left-aligned lines start at 16 pt: the 10 pt page margin plus 8 / 1.35.
            assertEquals(16f, line.get(0).x, 1f);
            assertTrue(line.get(line.size() - 1).xMax <= 285f);
        }
        Word mid = find(words, "mid");
        // Centred text has its middle at 150, the centre of the 300 pt page, because the body's
        // side margins are equal.
        assertEquals(150f, (mid.x + mid.xMax) / 2, 1.5f);
        // a block's margin and border move its text once; the first line starts after the text indent
        assertTrue(Math.abs(find(words, "bq").x - 16 - 44 / 1.35f) < 1 && Math.abs(find(words, "ind").x - 36) < 1);
    }

    @Test
    void aFloatNarrowsTheLinesBesideIt() throws Exception {
        List<Word> words = layout("<div><div style='float:left;width:60px;height:45px'>box</div>" + tokens("w", 40) + "</div>"
                + "<div><div style='float:right;width:60px'>right</div><p>" + tokens("v", 20) + "</p></div>", false);
        Word box = find(words, "box");
        List<List<Word>> lines = lines(words, "w");
        // 45 px hold three lines of 19 px: they start right of the 60 px float, the ones below at the left edge
        for (int i = 0; i < lines.size(); i++) {
            float x = lines.get(i).get(0).x;
            if (i < 3) {
                // 60 px is 44.4 pt to the right of the float's own left edge, where box starts.
                assertEquals(box.x + 60 / 1.35f, x, 1f);
            } else {
                assertEquals(box.x, x, 1f);
            }
        }
        assertTrue(lines.size() > 3);
        // the lines of a block after a float go beside it too
        List<Word> first = lines(words, "v").get(0);
        // The first v line ends before the right float starts.
        assertTrue(first.get(first.size() - 1).xMax < find(words, "right").x);
        // a float met within a line sits at the line's right end, the text beside it on that line;
        // a paragraph after a left floated image goes right of it
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        words = layout("<p>la lb <span style='float:right'>rf</span> lc ld</p><img src='data:image/png;base64,"
                + java.util.Base64.getEncoder().encodeToString(png.toByteArray()) + "' style='float:left' width='40' height='20'><p>ti</p>", false);
        Word la = find(words, "la"), rf = find(words, "rf"), ld = find(words, "ld");
        assertTrue(Math.abs(rf.y - la.y) < 1 && Math.abs(ld.y - la.y) < 1 && ld.xMax < rf.x, "one line beside the float");
        // The right float ends at the right edge of the content box, 284 pt.
        assertEquals(284f, rf.xMax, 1.5f);
        // ti starts past the 40 px image: 16 + 29.6 ≈ 45.6 pt.
        assertEquals(16 + 40 / 1.35f, find(words, "ti").x, 1f);
        // a float of auto width around a paragraph is as wide as the paragraph's text
        words = layout("<div style='float:left'><p>fp</p></div><p>tb</p>", false);
        // The 5 pt tolerance allows for the gap between the float's text and tb.
        assertEquals(find(words, "fp").xMax, find(words, "tb").x, 5f, "tb right of the float");
    }

    @Test
    void textTransformCaptionSideAndVerticalAlignInCellsApply() throws Exception {
        List<Word> words = layout("<p style='text-transform:uppercase'>upper <span style='text-transform:capitalize'>cap word</span></p>"
                + "<table border=1><caption>capt</caption><tr><td>cell</td></tr></table>"
                + "<table><tr><td style='height:60px'>top</td><td style='height:60px;vertical-align:bottom'>bottom</td>"
                + "<td valign=middle>middle</td></tr></table>", false);
        // find fails the test if a transformed word is missing. The span's capitalize overrides
        // the paragraph's uppercase, so it gives Cap and Word rather than CAP WORD.
        find(words, "UPPER");
        find(words, "Cap");
        find(words, "Word");
        // the caption above its table unless caption-side says bottom
        assertTrue(find(words, "capt").y < find(words, "cell").y);
        // a 60 px cell holds a 19 px line: at the bottom 41 px down, in the middle half that
        float top = find(words, "top").y;
        // 41 / 1.35 ≈ 30.4 pt.
        assertEquals(41 / 1.35f, find(words, "bottom").y - top, 1.5f);
        // 41 / 2 is integer division, 20, giving 14.8 pt; the 1.5 pt tolerance still accepts the
        // exact 20.5 px, or 15.2 pt.
        assertEquals(41 / 2 / 1.35f, find(words, "middle").y - top, 1.5f);
    }

    @Test
    void listItemsCarryTheirMarkers() throws Exception {
        List<Word> words = layout("<ol><li>one</li><li>two</li></ol><ol style='list-style-type:lower-roman'><li>three</li></ol>"
                + "<ol type=a start=5><li>four</li></ol><ol start=7 style='list-style-position:inside'><li>five</li></ol>"
                + "<ul style='list-style-position:inside'><li>six</li></ul>", false);
        // Each marker is paired with its item: lower-roman starts at i, start=5 with type=a gives
        // the fifth letter e, and start=7 gives 7.
        for (String[] pair : new String[][]{{"1.", "one"}, {"2.", "two"}, {"i.", "three"}, {"e.", "four"}, {"7.", "five"}}) {
            Word marker = find(words, pair[0]), item = find(words, pair[1]);
            // Marker and text share a line top within 1.5 pt.
            assertEquals(item.y, marker.y, 1.5f);
            assertTrue(marker.xMax < item.x, pair[0] + " left of the item");
        }
        assertTrue(find(words, "two").y > find(words, "one").y);
        // inside markers open the item's first line where the text of the others starts
        assertEquals(find(words, "one").x, find(words, "7.").x, 1.5f);
        assertTrue(find(words, "six").x > find(words, "one").x + 3, "the disc before the text");
    }

    @Test
    void anItemNumberedZeroIsNumberedDecimally() throws Exception {
        // Roman numerals have no zero, so the marker is written as a decimal digit.
        find(layout("<ol style='list-style-type:lower-roman'><li value=0>zero</li></ol>", false), "0.");
    }

    @Test
    void pagesBreakWhereForcedAndWhenFullWithHeaderAndFooterOnEach() throws Exception {
        // The empty float sits at the top of the body, before the first paragraph.
        StringBuilder body = new StringBuilder("<div style='float:left;width:100px;height:10px'></div><p>first</p><p style='page-break-before:always'>forced</p>");
        for (int i = 1; i <= 12; i++) body.append("<p>p").append(i).append("</p>");
        List<Word> words = layout(body.toString(), true);
        // The page of the last paragraph is taken as the page count, which the header's $[total]
        // must match.
        int pages = find(words, "p12").page;
        assertTrue(pages >= 3, "the paragraphs run over further pages");
        assertEquals(1, find(words, "first").page);
        // the float at the body's top moves neither the header nor the footer
        assertTrue(find(words, "Head").x < 12 && find(words, "Foot").x < 12, "header and footer at the left margin");
        Word forced = find(words, "forced");
        assertEquals(2, forced.page, "a forced break starts a new page");
        Word last = forced;
        for (int i = 1; i <= 12; i++) {
            Word w = find(words, "p" + i);
            // Each paragraph is on a later page than the one before it, or lower on the same page.
            assertTrue(w.page > last.page || w.page == last.page && w.y > last.y, "p" + i + " follows in order");
            last = w;
        }
        for (int page = 1; page <= pages; page++) {
            Word head = null, foot = null;
            for (Word w : words) {
                if (w.page != page) continue;
                // On page 2 of 3 the header word reads 2/3.
                if (w.text.equals(page + "/" + pages)) head = w;
                if (w.text.equals("Foot")) foot = w;
            }
            assertTrue(head != null && foot != null, "header and footer with the page number on page " + page);
            for (Word w : words) {
                if (w.page == page && w.text.matches("first|forced|p\\d+")) {
                    assertTrue(head.y < w.y && w.y < foot.y, w.text + " between header and footer");
                }
            }
        }
    }

    @Test
    void everyLineOnOnePageInOrderBetweenHeaderAndFooter() throws Exception {
        StringBuilder body = new StringBuilder();
        List<String> expected = new ArrayList<>();
        for (int n = 1; n <= 4; n++) {
            // Section 3 is forced onto a new page. Each section has a heading, 100 words in a
            // paragraph and 12 words in one list item.
            body.append(n == 3 ? "<h2 style='page-break-before:always'>" : "<h2>").append("t").append(n).append("</h2><p>")
                    .append(tokens("s" + n + "p", 100)).append("</p><ul><li>").append(tokens("s" + n + "a", 12)).append("</li></ul>");
            expected.add("t" + n);
            // split drops the trailing empty string that the final space would give, so only words
            // enter the expected list.
            for (String k : (tokens("s" + n + "p", 100) + tokens("s" + n + "a", 12)).split(" ")) expected.add(k);
        }
        // The thead row may repeat on each page, so hd is left out of the comparison.
        body.append("<table><thead><tr><th>hd</th></tr></thead>");
        for (int i = 1; i <= 30; i++) {
            body.append("<tr><td>r").append(i).append("</td></tr>");
            expected.add("r" + i);
        }
        List<Word> words = layout(body + "</table>", true);
        words.removeIf(w -> !w.text.matches("t\\d|s\\d[pa]\\d+|r\\d+|hd"));
        // Orders by page, then by line (tops within 1 pt count as one line), then left to right,
        // which gives reading order.
        words.sort((a, b) -> a.page != b.page ? a.page - b.page : Math.abs(a.y - b.y) > 1 ? Float.compare(a.y, b.y) : Float.compare(a.x, b.x));
        List<String> got = new ArrayList<>();
        for (Word w : words) {
            // the body lies between the header (20 px to 24.8 pt) and the footer (from 275.2 pt): no line cut or drawn over them
            assertTrue(w.y > 24 && w.y < 264, w.text + " at " + w.y + " on page " + w.page);
            if (!w.text.equals("hd")) got.add(w.text);
        }
        assertEquals(expected, got, "each line once, in order");
    }

    @Test
    void aParagraphCrossingThePageBottomBreaksBetweenItsLinesUnlessItAvoidsBreaksInside() throws Exception {
        // Paragraph a fills most of page 1, so t and the first line of b still fit there and b
        // runs onto page 2.
        List<Word> w = layout("<p>" + tokens("a", 100) + "</p><h2>t</h2><p>" + tokens("b", 150) + "</p><p>" + tokens("d", 100)
                + "</p><p style='page-break-inside:avoid'>" + tokens("c", 60) + "</p><p style='margin-bottom:120px'>" + tokens("e", 100) + "</p>x", false);
        // e's lines fit on page 3 and only its bottom margin crosses the page bottom: it stays; a block whose first
        // line crosses moves with its border and padding (q below them on page 2)
        Word q = find(layout("<div style='height:340px'></div><p style='border:4px solid;padding:6px'>q</p>", false), "q");
        assertTrue(find(w, "t").page == 1 && find(w, "b1").page == 1 && find(w, "b150").page == 2 && find(w, "d100").page == 2
                && find(w, "c1").page == 3 && find(w, "c60").page == 3 && find(w, "e1").page == 3 && q.page == 2 && q.y > 25,
                "b split at a line, c moved whole, e kept, q moved with its box");
    }

    @Test
    void adjoiningVerticalMarginsCollapseToTheLarger() throws Exception {
        // calc(2 * (1em + 4px)) with a 16 px em gives 2 × (16 + 4) = 40 px.
        List<Word> w = layout("<p style='margin:20px 0'>a</p><p style='margin:30px 0'>b</p><div style='margin-top:10px'>"
                + "<p style='margin:calc(2 * (1em + 4px)) 0 30px'>c</p></div><p style='margin-top:10px'>d</p>", false);
        float ab = find(w, "b").y - find(w, "a").y, bc = find(w, "c").y - find(w, "b").y, cd = find(w, "d").y - find(w, "c").y;
        // a line plus 30, 40 (30, 10 and the first child's 40) and 30 (the last child's 30 with 0 and 10) px between the lines
        assertEquals(10 / 1.35f, bc - ab, 1f);
        assertEquals(ab, cd, 1f);
    }

    @Test
    void formControlsTakeTheRoomOfTheirFramesInTheLine() throws Exception {
        List<Word> w = layout("<p><input type=submit value=One><input type=submit value=Two></p>", false);
        // the right border and padding of the first and the left ones of the second (1 + 1 px each) lie between the labels
        assertEquals(4 / 1.35f, find(w, "Two").x - find(w, "One").xMax, 0.5f);
        // an inline block stands in the line, as wide as its content, its spaces kept
        w = layout("<p>a <span style='display:inline-block;background:#ccc'>ib</span> z</p>", false);
        Word a = find(w, "a"), ib = find(w, "ib"), z = find(w, "z");
        // a, ib and z share one top. Gaps of more than 1 pt show that the spaces around the inline
        // block were kept, and gaps under 6 pt show that nothing wider than a space is there.
        assertTrue(a.y == ib.y && ib.y == z.y && ib.x > a.xMax + 1 && z.x > ib.xMax + 1 && z.x - ib.xMax < 6, "one line a ib z");
    }

    @Test
    void aListBoxScrolledToItsLastOptionShowsItAtTheBottom() throws Exception {
        StringBuilder shown = new StringBuilder();
        // size:4 shows four rows; with a6 selected, the window ends at a6 and starts three rows
        // above it, at a3.
        for (Word o : layout("<select style='size:4;line-height:20px'><option>a1</option><option>a2</option><option>a3</option>"
                + "<option>a4</option><option>a5</option><option selected>a6</option></select>", false)) shown.append(o.text).append(' ');
        assertEquals("a3 a4 a5 a6 ", shown.toString());
    }

    @Test
    void zoomOpensThePrintableHeightToThePageMarginBoxesAndKeepsTheScale() {
        // GraphicsState is built directly; only the scale and the page bounds after the zoom are
        // checked.
        com.melvatro.html.doc.render.rtf.GraphicsState g = new com.melvatro.html.doc.render.rtf.GraphicsState(null, null, 96, 0.75f, 300, 200, null);
        g.applyZoom(1040);
        // The zoom sets the printable height to 1040 from a top of 0 and leaves the scale at 0.75.
        assertTrue(g.scale == 0.75f && g.getAvailableHeight() == 1040 && g.pageBottom == 1040 && g.getPageTop() == 0);
    }

    @Test
    void positionedBoxesSitAtTheirOffsetsAndFixedOnesOnEveryPage() throws Exception {
        List<Word> w = layout("<div style='position:fixed;top:200px;left:120px'>fix</div><p>one</p><div style='position:absolute;top:30px;left:100px'>abs</div>"
                + "<div style='page-break-before:always;position:relative;padding:10px'>two<div style='position:absolute;top:40px;left:60px'>rel</div></div>", false);
        Word one = find(w, "one"), abs = find(w, "abs"), two = find(w, "two"), rel = find(w, "rel");
        // from the page's top left (the line of one lies 8 px right and 24 px down), and from the padding box of the positioned block
        assertTrue(abs.page == 1 && Math.abs(abs.x - one.x - 92 / 1.35f) < 1 && Math.abs(abs.y - one.y - 6 / 1.35f) < 1, "abs " + abs.x + "," + abs.y);
        // rel is placed at 60, 40 px from the padding box, while two's text sits inside the 10 px
        // padding, so rel lies 50 px right of two and 30 px below it.
        assertTrue(rel.page == 2 && Math.abs(rel.x - two.x - 50 / 1.35f) < 1 && Math.abs(rel.y - two.y - 30 / 1.35f) < 1, "rel " + rel.x + "," + rel.y);
        List<Word> fix = new ArrayList<>();
        for (Word f : w) if (f.text.equals("fix")) fix.add(f);
        // A fixed box repeats on each page at the same spot: 10 + 120 / 1.35 ≈ 98.9 pt across and
        // 10 + 200 / 1.35 ≈ 158.1 pt down.
        assertTrue(fix.size() == 2 && fix.get(0).page == 1 && fix.get(1).page == 2 && fix.get(0).y == fix.get(1).y
                && Math.abs(fix.get(0).x - 10 - 120 / 1.35f) < 1 && Math.abs(fix.get(0).y - 10 - 200 / 1.35f) < 3, "fixed on each page");
        // right and bottom place a box as wide as its content from the edges of the positioned block (of the page when fixed);
        // the fixed box keeps its parent's font
        w = layout("<div style='font-family:sans-serif'><p>WWW</p><div style='position:fixed;top:0;right:0'>WWW</div>"
                + "<div style='position:relative;height:50px'>in<div style='position:absolute;right:0;bottom:0'>rb</div>"
                + "<span style='position:absolute;left:150px;top:0'>as</span></div></div>", false);
        // The fixed WWW is taken to be the word right after the flowing one in output order.
        Word flow = find(w, "WWW"), fixed = w.get(w.indexOf(flow) + 1), in = find(w, "in"), rb = find(w, "rb");
        // Its width equals the flowing WWW's, showing the same font, and its right end lies at 289
        // pt.
        assertTrue(fixed.text.equals("WWW") && Math.abs(fixed.xMax - fixed.x - flow.xMax + flow.x) < 0.1f && Math.abs(fixed.xMax - 289) < 1 && fixed.y < flow.y, "fixed " + fixed.x);
        // rb's right end is at 283 pt, and its top is more than 20 px below the top of in.
        assertTrue(Math.abs(rb.xMax - 283) < 1 && rb.y - in.y > 20 / 1.35f, "rb " + rb.xMax + "," + (rb.y - in.y));
        // a float beside the positioned block does not narrow the absolute box's lines; left and right span a box between them
        List<Word> f = layout("<div style='float:right;width:40px;height:90px'></div><div style='position:relative;height:50px'>in"
                + "<div style='position:absolute;right:0;bottom:0'>r1 r2</div><div style='position:absolute;left:0;right:20px;top:0;text-align:center'>st</div></div>", false);
        // r1 and r2 share one line ending at 283 pt: the 40 px float does not push them left.
        assertTrue(find(f, "r1").y == find(f, "r2").y && Math.abs(find(f, "r2").xMax - 283) < 1, "r2 " + find(f, "r2").xMax);
        Word st = find(f, "st");
        // st is centred between the block's left edge, where in starts, and a point 20 px short of
        // the 283 pt right edge.
        assertEquals((find(f, "in").x + 283 - 20 / 1.35f) / 2, (st.x + st.xMax) / 2, 1, "st centred between left and right");
        // an absolute inline element leaves the line too
        assertTrue(Math.abs(find(w, "as").x - in.x - 150 / 1.35f) < 1 && find(w, "as").y == in.y, "as " + find(w, "as").x);
    }

    @Test
    void positionedBoxesTallerThanThePageAddNoPages() throws Exception {
        List<Word> w = layout("<div style='position:fixed;top:0;left:150px;height:900px'>fix</div><p>one</p>"
                + "<div style='position:absolute;top:0;left:200px;height:900px'>abs</div><p>two</p>", false);
        // Four words, all on page 1, and no second page, although both boxes are 900 px tall.
        assertTrue(w.size() == 4 && find(w, "one").page == 1 && find(w, "abs").page == 1 && find(w, "two").page == 1, "one page");
    }

    @Test
    void autoMarginsAndTableAlignCentreOrRightAlignABlock() throws Exception {
        List<Word> w = layout("<div style='width:200px;margin:0 auto'>cd</div><div style='width:200px;margin-left:auto'>rd</div>"
                + "<table border=1 style='margin:0 auto'><tr><td>ct</td></tr></table><table align=center><tr><td>at</td></tr></table>", false);
        // the body's content box is 362 px wide from 8 px: the 200 px boxes start 81 and 162 px in, the tables centred on the page
        assertEquals(10 + 89 / 1.35f, find(w, "cd").x, 1f);
        assertEquals(10 + 170 / 1.35f, find(w, "rd").x, 1f);
        assertEquals(150f, (find(w, "ct").x + find(w, "ct").xMax) / 2, 1f);
        assertEquals(150f, (find(w, "at").x + find(w, "at").xMax) / 2, 1f);
    }

    @Test
    void relativeBoxesMoveWholeInlineOnesKeepTheirPlaceInTheLineAndZIndexOrdersPositionedBoxes() throws Exception {
        List<Word> w = layout("<p>before <span style='position:relative;left:30px;top:10px'>rel</span> after</p>", false);
        Word before = find(w, "before"), rel = find(w, "rel"), after = find(w, "after");
        // rel drops 10 px and reaches past where after starts, while after keeps the place it
        // would have had.
        assertTrue(after.y == before.y && Math.abs(rel.y - before.y - 10 / 1.35f) < 0.5f && rel.xMax > after.x, "one line, rel moved over after");
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body><div style='position:relative;top:20px;left:20px;width:50px;height:10px;background:#0000ff'></div>"
                + "<div style='position:absolute;left:100px;top:100px;width:50px;height:50px;z-index:2;background:#00ff00'></div>"
                + "<div style='position:absolute;left:120px;top:120px;width:50px;height:50px;z-index:1;background:#ff0000'></div></body></html>")
                .getBytes(StandardCharsets.UTF_8)));
        // No page size is set here; the pixel checks use the image's own coordinates.
        java.awt.image.BufferedImage page = m.renderAsImages()[0];
        // the background moves with the box, from 8, 8 to 28, 28; the box of the higher z-index lies on top
        assertTrue((page.getRGB(28, 28) & 0xffffff) == 0x0000ff && (page.getRGB(27, 28) & 0xffffff) != 0x0000ff && (page.getRGB(28, 27) & 0xffffff) != 0x0000ff);
        // At 140,140 the green box (100 to 150) and the red one (120 to 170) overlap, and green
        // with z-index 2 shows; at 160,160 only red covers.
        assertTrue((page.getRGB(140, 140) & 0xffffff) == 0x00ff00 && (page.getRGB(160, 160) & 0xffffff) == 0xff0000);
    }

    @Test
    void minAndMaxSizesBorderBoxSizingAndPercentageHeightsSizeTheBoxes() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<html><body><div style='min-width:300px;width:100px;height:10px;background:#ff0000'></div>"
                + "<div style='max-width:150px;height:10px;background:#00ff00'></div><div style='height:60px;min-height:100px;background:#0000ff'></div>"
                + "<div style='max-height:20px;height:80px;background:#ffff00'></div><div style='width:200px;padding:20px;box-sizing:border-box;background:#ff00ff'></div>"
                + "<div style='height:100px'><div style='height:50%;background:#00ffff'></div></div></body></html>").getBytes(StandardCharsets.UTF_8)));
        java.awt.image.BufferedImage page = m.renderAsImages()[0];
        // each box's extent between its first and last pixel of its colour, right of the watermark down the left edge
        int[] colors = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff}, widths = new int[6], heights = new int[6];
        for (int i = 0; i < 6; i++) {
            // Scans column 40 from top to bottom. Each row in the colour extends the height from
            // the first such row, and sets the width from the colour's last pixel in that row.
            for (int y = 0, top = -1; y < page.getHeight(); y++) {
                if ((page.getRGB(40, y) & 0xffffff) != colors[i]) continue;
                top = top < 0 ? y : top;
                heights[i] = y - top + 1;
                // Boxes start at x = 8, so a last pixel at x gives a width of x − 8 + 1 = x − 7.
                for (int x = 40; x < page.getWidth(); x++) widths[i] = (page.getRGB(x, y) & 0xffffff) == colors[i] ? x - 7 : widths[i];
            }
        }
        // min-width 300 wins over width 100.
        assertEquals(300, widths[0]);
        assertEquals(150, widths[1]);
        // min-height 100 wins over height 60.
        assertEquals(100, heights[2]);
        // max-height 20 wins over height 80.
        assertEquals(20, heights[3]);
        // With border-box the 200 px include the padding, and the empty box's 40 px of height is
        // its padding alone.
        assertTrue(widths[4] == 200 && heights[4] == 40, "border box " + widths[4] + " x " + heights[4]);
        // 50% of the parent's 100 px.
        assertEquals(50, heights[5]);
    }

    @Test
    void anInlineCustomTagInTheBodyKeepsItsPlaceBeforeTheNextParagraph() throws Exception {
        // the svg's 40 px line comes first: the paragraph's line lies 8 + 40 + 16 px down
        assertEquals(10 + 64 / 1.35f, find(layout("<svg width=40 height=40><rect width='40' height='40'/></svg><p>para</p>", false), "para").y, 3f);
    }

    @Test
    void pageImagesClipOverflowHiddenAndShowFixedBoxesOnEachPage() throws Exception {
        MELVATRO m = new MELVATRO();
        m.setPageSize(new PageSize(300, 300));
        m.readHTML(new ByteArrayInputStream(("<html><body><div style='height:20px;overflow:hidden;color:#ff0000'>" + tokens("x", 50) + "</div>"
                + "<div style='position:fixed;top:200px;left:120px;width:50px;height:10px;background:#0000ff'></div>"
                + "<p style='page-break-before:always;border:2px solid #ff0000'>two</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        java.awt.image.BufferedImage[] pages = m.renderAsImages();
        int[][] red = new int[2][], blue = new int[2][];
        // Pixels within 40 px of either side are skipped. red keeps the lowest row holding a red
        // pixel; blue keeps the first blue pixel in row order, which is the fixed box's top left
        // corner.
        for (int i = 0; i < 2; i++) {
            red[i] = new int[] {-1};
            blue[i] = new int[] {-1, -1};
            for (int y = 0; y < pages[i].getHeight(); y++) {
                for (int x = 40; x < pages[i].getWidth() - 40; x++) {
                    int p = pages[i].getRGB(x, y) & 0xffffff;
                    // A red channel above 200 with the low 16 bits under 0x6060 picks out red
                    // pixels that have little green.
                    if (p >> 16 > 200 && (p & 0xffff) < 0x6060) red[i][0] = y;
                    if (p == 0x0000ff && blue[i][0] < 0) blue[i] = new int[] {x, y};
                }
            }
        }
        // the text of the 20 px box (from 8 px) is cut at its bottom, the border of page 2's box stays off page 1's foot;
        // the fixed box at 120, 200 on both pages
        assertTrue(red[0][0] > 8 && red[0][0] <= 28, "clipped at " + red[0][0]);
        assertTrue(java.util.Arrays.equals(blue[0], new int[] {120, 200}) && java.util.Arrays.equals(blue[1], blue[0]), "fixed at " + blue[0][0] + "," + blue[0][1]);
    }
}

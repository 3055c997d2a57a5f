package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * writePDF through MELVATRO as a caller uses it, read back with poppler and qpdf. Without a licence
 * every page carries the demo watermark; the checks look at the output behind it.
 */
class WritePdfTest {
    private static final String TWO_PAGES = "<html><head><title>Doc</title></head><body>"
            + "<h1 id='top'>Chapter One</h1><p>Alpha text</p>"
            + "<h2 style='page-break-before:always'>Chapter Two</h2><p>Beta text</p></body></html>";

    @TempDir
    Path dir;

    interface Setup {
        void apply(MELVATRO m) throws Exception;
    }

    private File pdf(String html, String format, Setup setup) throws Exception {
        MELVATRO m = new MELVATRO();
        setup.apply(m);
        m.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out, format);
        File f = dir.resolve("out" + System.nanoTime() + ".pdf").toFile();
        Files.write(f.toPath(), out.toByteArray());
        return f;
    }

    private static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String s = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return s;
    }

    private static String text(File f, int page) throws Exception {
        return run("pdftotext", "-layout", "-f", "" + page, "-l", "" + page, f.getPath(), "-");
    }

    private static String info(File f, String... extra) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("pdfinfo"));
        cmd.addAll(Arrays.asList(extra));
        cmd.add(f.getPath());
        return run(cmd.toArray(new String[0]));
    }

    /** The file's objects as qpdf's JSON: text strings read "u:...". */
    private static String objects(File f) throws Exception {
        return run("qpdf", "--json", f.getPath());
    }

    /** The file uncompressed, for the text of its streams. */
    private static String streams(File f) throws Exception {
        return run("qpdf", "--qdf", "--object-streams=disable", f.getPath(), "-");
    }

    private static boolean infoHas(String info, String key, String value) {
        return info.matches("(?s).*\\n?" + key + ":\\s+" + value + "\\b.*");
    }

    /** The bounding box (xMin, yMin, xMax, yMax) of the first word on the page. */
    private static float[] box(File f, int page, String word) throws Exception {
        String b = run("pdftotext", "-bbox", "-f", "" + page, "-l", "" + page, f.getPath(), "-");
        int i = b.indexOf(">" + word + "<");
        String w = b.substring(b.lastIndexOf("<word", i), i);
        float[] r = new float[4];
        String[] keys = {"xMin", "yMin", "xMax", "yMax"};
        for (int k = 0; k < 4; k++) {
            r[k] = Float.parseFloat(w.replaceAll("(?s).*" + keys[k] + "=\"([0-9.]+)\".*", "$1"));
        }
        return r;
    }

    @Test
    void textAndPagesInOrder() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> { });
        assertTrue(run("qpdf", "--check", f.getPath()).contains("No syntax or stream encoding errors"));
        assertTrue(infoHas(info(f), "Pages", "2"), info(f));
        String p1 = text(f, 1);
        assertTrue(p1.indexOf("Chapter One") >= 0 && p1.indexOf("Chapter One") < p1.indexOf("Alpha text"), p1);
        assertTrue(text(f, 2).contains("Beta text"));
        assertTrue(text(f, 1).contains("DEMO"), "the demo watermark stays without a licence");
    }

    @Test
    void rightToLeftLinesEndWhereRightAlignedOnesDoAlsoAfterWriteRtf() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(("<p style='text-align:right'>right</p><p dir='rtl'>rtl text</p>"
                + "<div style='direction:rtl'>styled</div>").getBytes(StandardCharsets.UTF_8)));
        m.writeRTF(new ByteArrayOutputStream(), false);
        File f = dir.resolve("rtl.pdf").toFile();
        m.writePDF(new java.io.FileOutputStream(f));
        // the characters in visual order, right-aligned
        float right = box(f, 1, "right")[2];
        assertEquals(right, box(f, 1, "ltr")[2], 1);
        assertEquals(right, box(f, 1, "delyts")[2], 1);
    }

    @Test
    void tableOfContentsPrintsThePagesOfTheHeadings() throws Exception {
        File f = pdf(TWO_PAGES.replace("<body>", "<body><toc pncorr='10'></toc>"), "pdf", m -> { });
        String p1 = text(f, 1);
        assertTrue(p1.contains("11") && p1.contains("12") && !p1.contains("XxYy84") && !p1.contains("#"), p1);
        // each number on its entry's line, entry and number linking to the heading's destination
        assertEquals(box(f, 1, "Two")[1], box(f, 1, "12")[1], 1);
        String o = objects(f);
        assertEquals(2, o.split("\"/D\": \"u:ptoc-1\"").length - 1, "links to the second heading");
        assertTrue(o.matches("(?s).*\"/Dests\".*\"u:ptoc-1\",\\s*\\[.*"), "the second heading's destination");
    }

    @Test
    void watermarkOnThePagesOfItsScope() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> m.setWatermark("<b>CONFIDENTIAL</b>", 100, 300, 0.5f, 0, 1, true, true, "2"));
        assertTrue(!text(f, 1).contains("CONFIDENTIAL") && text(f, 2).contains("CONFIDENTIAL"));
    }

    @Test
    void imagesFromTheBaseUrlAtTheirSizeAsBackgroundsAndPageBackground() throws Exception {
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", dir.resolve("p.png").toFile());
        MELVATRO m = new MELVATRO();
        m.setPageBackground("<img src='p.png'>");
        m.readHTML(new ByteArrayInputStream(("<img src='p.png'><img src='p.png' style='width:80px'>"
                + "<div style='background-image:url(p.png);width:90px;height:40px'></div>").getBytes(StandardCharsets.UTF_8)), dir.toUri().toURL());
        File f = dir.resolve("img.pdf").toFile();
        try (java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
            m.writePDF(out);
        }
        String s = streams(f);
        // intrinsic size once, the background tiled 3 x 2 over its 90 x 40 box, the page background at the page corner
        assertEquals(1 + 6 + 1, s.split("q 40 0 0 -30 ").length - 1, s);
        assertTrue(s.contains("q 80 0 0 -60 ") && s.contains("q 40 0 0 -30 0 30 cm"), s);
    }

    @Test
    void bookmarksFromHeadings() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> m.generateBookmarksFromHeadings(true));
        String o = objects(f);
        assertTrue(o.contains("\"/Outlines\"") && o.contains("u:Chapter One") && o.contains("u:Chapter Two"), "outline entries");
    }

    @Test
    void hyperlinksBecomeLinkAnnotations() throws Exception {
        File f = pdf("<p><a href='http://example.com/x'>external</a> <a href='#end'>internal</a></p>"
                + "<p id='end'>End</p>", "pdf", m -> m.enableHyperlinks(true));
        String o = objects(f);
        assertTrue(o.contains("\"/URI\": \"u:http://example.com/x\""), "URI link");
        assertTrue(o.contains("\"/S\": \"/GoTo\"") && o.contains("u:end"), "link to the anchor");
    }

    @Test
    void authorAndTitleInTheInfo() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> {
            m.setAuthorName("Ann Author");
            m.setDocumentTitle("The Title");
        });
        String i = info(f);
        assertTrue(infoHas(i, "Author", "Ann Author") && infoHas(i, "Title", "The Title"), i);
    }

    @Test
    void permissionsEncryptWithTheUserPassword() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> m.setPermissions("secret", 4));
        assertTrue(info(f).contains("Incorrect password"), "no access without it");
        String i = info(f, "-upw", "secret");
        assertTrue(infoHas(i, "Encrypted", "yes") && i.contains("print:yes") && i.contains("copy:no"), i);
    }

    @Test
    void formsBecomeFields() throws Exception {
        File f = pdf("<form><input type='text' name='given' value='Ann'>"
                + "<input type='checkbox' name='agree' checked></form>", "pdf", m -> m.generateForms(true, "post"));
        String o = objects(f);
        assertTrue(o.contains("\"/AcroForm\"") && o.contains("\"/T\": \"u:given\"") && o.contains("\"/T\": \"u:agree\""), "fields");
        assertTrue(run("qpdf", "--json", "--json-key=acroform", f.getPath()).matches("(?s).*\"ischeckbox\": true,[^}]*\"value\": \"/Yes\".*"), "a checked check box");
    }

    @Test
    void pdfaAndPdfuaIdentifyThemselvesAndNoteTheMissingLicence() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(TWO_PAGES.getBytes(StandardCharsets.UTF_8)));
        File f = dir.resolve("a.pdf").toFile();
        m.writePDF(new java.io.FileOutputStream(f), "pdfa");
        String a = streams(f);
        assertTrue(a.contains("pdfaid:part") && a.contains("/OutputIntents"), "PDF/A metadata and output intent");
        StatusMessage[] status = (StatusMessage[]) m.getLastRenderInfo("melvatro.pdfa.status");
        assertEquals(4, status[0].state, "PDF/A output is not licensed");
        String ua = streams(pdf(TWO_PAGES.replace("<html>", "<html lang='de'>"), "pdfua", x -> { }));
        assertTrue(ua.contains("pdfuaid:part") && ua.contains("/MarkInfo") && ua.contains("/Lang (de)"), "PDF/UA metadata, marking and language");
        assertTrue(!ua.contains("pdfaid:part") && !ua.contains("/OutputIntents") && !a.contains("pdfuaid:part"));
        assertTrue(ua.contains("/StructTreeRoot") && ua.contains("/S /P") && ua.contains("/DisplayDocTitle true"), "structure tags, title shown");
    }

    @Test
    void pageSizeAndMarginsPerScope() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> {
            m.setPageSize(PageSize.A5, "2");
            m.setPageMargins(new PageMargins(100, 120, 20, 20), "2");
            assertEquals(PageSize.A4.height, m.getPageSize(1).height);
            assertEquals(100, m.getPageMargins(2, false).left);
            assertEquals(36, m.getPageMargins(1, false).left);
            assertEquals(0, m.getPageMargins(1, true).left + m.getPageMargins(1, true).top);
        });
        String i = info(f, "-l", "2");
        assertTrue(i.contains("Page    1 size:  595 x 842") && i.contains("Page    2 size:  420 x 595"), i);
        float[] beta = box(f, 2, "Beta");
        assertTrue(beta[0] >= 100 && beta[0] < 120 && beta[1] > 120, Arrays.toString(beta));
        assertTrue(box(f, 1, "Alpha")[0] < 50);
    }

    @Test
    void htmlWidthSetsTheScaleThatPredictScaleAndPredictPageHeightGive() throws Exception {
        float scale = MELVATRO.predictScale(PageMargins.DEFAULT_PAGE_MARGINS, PageSize.A4, 400);
        int height = MELVATRO.predictPageHeight(PageMargins.DEFAULT_PAGE_MARGINS, PageSize.A4, 400);
        assertEquals(523f / 400, scale, 1e-4);
        File f = pdf("<body style='margin:0'><div style='height:" + height + "px;padding-left:100px'>Top</div>"
                + "<div>Next</div></body>", "pdf", m -> m.setHtmlWidth(400));
        assertEquals(36 + 100 * scale, box(f, 1, "Top")[0], 1);
        float[] next = box(f, 2, "Next");
        assertTrue(next[1] < 45, "the block of the predicted page height fills page 1: " + Arrays.toString(next));
    }

    @Test
    void fitPageVerticallyScalesTheDocumentOntoOnePage() throws Exception {
        File f = pdf("<p>" + "Line of text<br>".repeat(80) + "End</p>", "pdf", m -> m.fitPageVertically(1));
        assertTrue(infoHas(info(f), "Pages", "1"), info(f));
        assertTrue(box(f, 1, "End")[3] <= 806, "the last line within the bottom margin");
    }

    @Test
    void initialPageNumberAndOutputRange() throws Exception {
        MELVATRO[] m = new MELVATRO[1];
        File f = pdf(TWO_PAGES.replace("</body>", "<h2 style='page-break-before:always'>Chapter Three</h2></body>"), "pdf", x -> {
            m[0] = x;
            x.setInitialPageNumber(5);
            x.outputRange("1-2");
            x.setPageFooter("<div>Page $[page] of $[total]</div>", 30, null);
        });
        assertTrue(infoHas(info(f), "Pages", "2"), info(f));
        assertTrue(text(f, 1).contains("Page 5 of 6") && text(f, 2).contains("Page 6 of 6"), text(f, 2));
        assertTrue(run("qpdf", "--json", "--json-key=pagelabels", f.getPath()).matches("(?s).*\"/St\": 5\\b.*"), "page labels from 5");
        assertEquals(2L, m[0].getLastRenderInfo("melvatro.total.pages"));
    }

    @Test
    void bookmarksFromAnchors() throws Exception {
        File f = pdf("<p><a name='first'>One</a></p><h1>Heading</h1><p><a name='second'>Two</a></p>", "pdf",
                m -> m.generateBookmarksFromAnchors(true));
        String o = objects(f);
        assertTrue(o.contains("\"title\": \"first\"") && o.contains("\"title\": \"second\""), "outline entries");
        assertTrue(!o.contains("\"title\": \"Heading\""), "headings give none");
    }

    @Test
    void metadataAndDocumentActionsReachTheDocument() throws Exception {
        String s = streams(pdf(TWO_PAGES, "pdf", m -> {
            m.addMetadata("Department", "Sales", false);
            m.addMetadata("Internal", "hidden", true);
            m.addDocumentActionHandler("OpenAction", "app.alert(1);");
            m.addDocumentActionHandler("WP", "app.alert(2);");
        }));
        assertTrue(s.contains("/Department (Sales)") && !s.contains("hidden"), "info entry, internal item left out");
        assertTrue(s.contains("/OpenAction <<\n    /JS (app.alert\\(1\\);)\n    /S /JavaScript"), "open action");
        assertTrue(s.contains("/WP <<") && s.contains("app.alert\\(2\\)"), "after-printing action");
    }

    private PdfDocument source() throws Exception {
        File src = pdf("<h1>Source one</h1><h1 style='page-break-before:always'>Source two</h1>"
                + "<h1 style='page-break-before:always'>Source three</h1>", "pdf", m -> { });
        PdfDocument d = new PdfDocument(Files.readAllBytes(src.toPath()), null);
        d.read();
        return d;
    }

    @Test
    void mergeAppendsOrOverlaysTheSourcePagesAndNotesTheMissingLicence() throws Exception {
        String html = "<p style='margin-top:300px'>Generated</p>";
        PdfDocument first = source();
        MELVATRO[] m = new MELVATRO[1];
        File append = pdf(html, "pdf", x -> (m[0] = x).merge(first, 2, -1, false));
        assertTrue(run("qpdf", "--check", append.getPath()).contains("No syntax or stream encoding errors"));
        assertTrue(infoHas(info(append), "Pages", "3"), info(append));
        assertTrue(text(append, 1).contains("Source two") && text(append, 2).contains("Source three")
                && text(append, 3).contains("Generated") && !text(append, 3).contains("Source"));
        StatusMessage[] status = (StatusMessage[]) m[0].getLastRenderInfo("melvatro.pdfa.status");
        assertEquals(6, status[0].state, "merge needs a Pro licence");

        PdfDocument second = source();
        File overlay = pdf(html, "pdf", x -> (m[0] = x).merge(second, 3, 3, true));
        assertTrue(infoHas(info(overlay), "Pages", "1") && m[0].getLastRenderInfo("melvatro.total.pages").equals(1L), info(overlay));
        String p1 = text(overlay, 1);
        assertTrue(p1.contains("Source three") && p1.contains("Generated"), "generated content over the source page: " + p1);
    }

    @Test
    void progressRenderInfoAndTermination() throws Exception {
        List<Integer> progress = new ArrayList<>();
        MELVATRO[] m = new MELVATRO[1];
        pdf(TWO_PAGES, "pdf", x -> (m[0] = x).monitorProgressWith((percent, note) -> progress.add(percent)));
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1), progress.toString());
        }
        assertTrue(progress.size() > 3 && progress.get(0) < progress.get(progress.size() - 1), progress.toString());
        assertEquals(2L, m[0].getLastRenderInfo("melvatro.total.pages"));
        assertTrue((Long) m[0].getLastRenderInfo("melvatro.document.height.px") > 0);
        assertEquals(706L, m[0].getLastRenderInfo("melvatro.right.edge.px"), "the layout width, not the demo watermark's");
        m[0].terminate();
        assertThrows(ForcedTerminationException.class, () -> m[0].writePDF(new ByteArrayOutputStream()));
    }
}

package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    void pageSizeAndMargins() throws Exception {
        File f = pdf("<p>Margins</p>", "pdf", m -> {
            m.setPageSize(PageSize.A5);
            m.setPageMargins(new PageMargins(100, 150, 20, 20));
        });
        assertTrue(infoHas(info(f), "Page size", "420 x 595 pts"), info(f));
        String layout = run("pdftotext", "-bbox", f.getPath(), "-");
        int i = layout.indexOf(">Margins<");
        String word = layout.substring(layout.lastIndexOf("<word", i), i);
        float xMin = Float.parseFloat(word.replaceAll("(?s).*xMin=\"([0-9.]+)\".*", "$1"));
        float yMin = Float.parseFloat(word.replaceAll("(?s).*yMin=\"([0-9.]+)\".*", "$1"));
        assertTrue(xMin >= 100 && xMin < 130 && yMin >= 150 && yMin < 190, word);
    }

    @Test
    void headerAndFooterWithPageNumbersOnEveryPage() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> {
            m.setPageHeader("<div>Running head</div>", 30, null);
            m.setPageFooter("<div>Page $[page] of $[total]</div>", 30, null);
        });
        for (int page = 1; page <= 2; page++) {
            String t = text(f, page);
            assertTrue(t.contains("Running head") && t.contains("Page " + page + " of 2"), t);
        }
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
        String ua = streams(pdf(TWO_PAGES, "pdfua", x -> { }));
        assertTrue(ua.contains("pdfuaid:part") && ua.contains("/MarkInfo"), "PDF/UA metadata and marking");
        assertTrue(!ua.contains("pdfaid:part"));
    }
}

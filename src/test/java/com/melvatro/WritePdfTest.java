/*
 * Exercises writePDF end to end. pdf builds a fresh MELVATRO, lets a Setup lambda configure it
 * before readHTML, and writes the requested format to a file in the temporary directory. The
 * helpers read that file back through poppler's pdftotext, pdfinfo, pdfimages and pdftoppm, and
 * through qpdf's JSON and uncompressed views. box and rect turn tool output into coordinates, so
 * covers can compare link and field rectangles with word positions. Tests that need the converter
 * after writing capture it in a one-element array, because pdf does not return it.
 */
package com.melvatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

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

    /**
     * Lets setup lambdas call converter methods that throw checked exceptions.
     */
    interface Setup {
        void apply(MELVATRO m) throws Exception;
    }

    /**
     * Setup runs before readHTML, so every setting a test makes is in place when the document is
     * read.
     */
    private File pdf(String html, String format, Setup setup) throws Exception {
        MELVATRO m = new MELVATRO();
        setup.apply(m);
        m.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writePDF(out, format);
        // nanoTime in the name keeps several outputs within one test apart.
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
        // -layout keeps words in their horizontal order, and -f and -l limit the text to the one
        // page.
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
        // Matches the key, a colon, whitespace, and the value as a whole word, as in "Pages:  2".
        return info.matches("(?s).*\\n?" + key + ":\\s+" + value + "\\b.*");
    }

    /** The bounding box (xMin, yMin, xMax, yMax) of the first word on the page. */
    private static float[] box(File f, int page, String word) throws Exception {
        // With -bbox each word is printed as an element carrying xMin, yMin, xMax and yMax
        // attributes, measured from the page's top left.
        String b = run("pdftotext", "-bbox", "-f", "" + page, "-l", "" + page, f.getPath(), "-");
        // Searching for ">word<" matches the whole word only. The element's attributes lie between
        // the last "<word" before the match and the match itself.
        int i = b.indexOf(">" + word + "<");
        String w = b.substring(b.lastIndexOf("<word", i), i);
        float[] r = new float[4];
        String[] keys = {"xMin", "yMin", "xMax", "yMax"};
        for (int k = 0; k < 4; k++) {
            // The regex keeps only the number after each key. A word missing from the page makes
            // the indexOf above return -1 and the substring fail.
            r[k] = Float.parseFloat(w.replaceAll("(?s).*" + keys[k] + "=\"([0-9.]+)\".*", "$1"));
        }
        return r;
    }

    @Test
    void textAndPagesInOrder() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> { });
        // qpdf must find no syntax or stream errors in the file.
        assertTrue(run("qpdf", "--check", f.getPath()).contains("No syntax or stream encoding errors"));
        assertTrue(infoHas(info(f), "Pages", "2"), info(f));
        String p1 = text(f, 1);
        // "Chapter One" must come before "Alpha text" on page 1.
        assertTrue(p1.indexOf("Chapter One") >= 0 && p1.indexOf("Chapter One") < p1.indexOf("Alpha text"), p1);
        assertTrue(text(f, 2).contains("Beta text"));
        assertTrue(text(f, 1).contains("DEMO"), "the demo watermark stays without a licence");
        // A lowercase text-transform on the body must leave the banner in capitals.
        assertTrue(text(pdf("<body style='text-transform:lowercase'>x</body>", "pdf", m -> { }), 1).contains("MELVATRO DEMO"),
                "the document's text-transform leaves the watermark as it is");
    }

    @Test
    void rightToLeftLinesEndWhereRightAlignedOnesDoAlsoAfterWriteRtfAndImages() throws Exception {
        String html = "<p style='text-align:right'>right</p><p dir='rtl'>rtl text</p>"
                + "<div style='direction:rtl'>styled</div>";
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        // RTF and image output run first on the same converter. The PDF written afterwards must
        // still be laid out as if written alone.
        m.writeRTF(new ByteArrayOutputStream(), false);
        m.renderAsImages();
        File f = dir.resolve("rtl.pdf").toFile();
        m.writePDF(new java.io.FileOutputStream(f));
        // the characters in visual order, right-aligned
        float right = box(f, 1, "right")[2];
        // In visual order "rtl text" prints its second word reversed as "ltr", and "styled" prints
        // as "delyts". Both must end at the right edge of the right-aligned "right", within 1 pt.
        assertEquals(right, box(f, 1, "ltr")[2], 1);
        assertEquals(right, box(f, 1, "delyts")[2], 1);
        // laid out as wide as a PDF written alone, not at the width of the images
        assertEquals(box(pdf(html, "pdf", x -> { }), 1, "right")[0], box(f, 1, "right")[0], 0.1f);
    }

    @Test
    void tableOfContentsPrintsThePagesOfTheHeadings() throws Exception {
        // pncorr='10' adds 10 to each heading's page, so headings on pages 1 and 2 print 11 and
        // 12. The right-aligned "edge" paragraph marks the right edge of the text.
        File f = pdf(TWO_PAGES.replace("<body>", "<body><toc pncorr='10' numlen='5'></toc><p align=right>edge</p>"), "pdf", m -> { });
        String p1 = text(f, 1);
        assertTrue(p1.contains("11") && p1.contains("12") && !p1.contains("XxYy84") && !p1.contains("#"), p1);
        // each number on its entry's line in a column as wide as numlen says, at the right edge;
        // entry and number linking to the heading's destination
        float[] number = box(f, 1, "12");
        // The number "12" sits on the same line as the entry "Two".
        assertEquals(box(f, 1, "Two")[1], number[1], 1);
        // "12" is two characters wide, so five characters are 5 / 2 of its width. From its left
        // edge to the right edge must be that column, within 3 pt.
        assertEquals(5 * (number[2] - number[0]) / 2, box(f, 1, "edge")[2] - number[0], 3);
        String o = objects(f);
        // Exactly two link annotations point at ptoc-1: the entry text and its number.
        assertEquals(2, o.split("\"/D\": \"u:ptoc-1\"").length - 1, "links to the second heading");
        assertTrue(o.matches("(?s).*\"/Dests\".*\"u:ptoc-1\",\\s*\\[.*"), "the second heading's destination");
    }

    @Test
    void watermarkOnThePagesOfItsScope() throws Exception {
        // Scope "even" leaves page 1 without the caller's watermark and puts it on page 2.
        File f = pdf(TWO_PAGES, "pdf", m -> m.setWatermark("<b>CONFIDENTIAL</b>", 100, 300, 0.5f, 0, 1, true, true, "even"));
        assertTrue(!text(f, 1).contains("CONFIDENTIAL") && text(f, 2).contains("CONFIDENTIAL"));
        // styles hide the caller's watermark, never the demo banner
        f = pdf(TWO_PAGES.replace("<head>", "<head><style>b{display:none}</style>"), "pdf", m -> {
            // Scope "2" targets page 2, but the added style hides the watermark element, and the
            // document's own style hides b.
            m.setWatermark("<b>CONFIDENTIAL</b>", 100, 300, 0.5f, 0, 1, true, true, "2");
            m.addStyle("melvatro\\:watermark{display:none}", true);
        });
        // The caller's watermark is gone from page 2, and the banner still shows on both pages.
        assertTrue(!text(f, 2).contains("CONFIDENTIAL") && text(f, 1).contains("DEMO") && text(f, 2).contains("DEMO"));
        // a hidden body or root hides the document and the caller's watermark, not the demo banner
        for (String hide : new String[] {"body{display:none}", "*{display:none !important}"}) {
            f = pdf(TWO_PAGES, "pdf", m -> {
                m.setWatermark("<b>CONFIDENTIAL</b>", 100, 300, 0.5f, 0, 1, true, true, "1+");
                m.addStyle(hide, true);
            });
            assertTrue(text(f, 1).contains("DEMO") && !text(f, 1).contains("Alpha") && !text(f, 1).contains("CONFIDENTIAL"), hide);
        }
    }

    @Test
    void imagesFromTheBaseUrlAtTheirSizeAsBackgroundsAndPageBackground() throws Exception {
        // Type 1 is TYPE_INT_RGB, so p.png is a black 40 x 30 image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, 1), "png", dir.resolve("p.png").toFile());
        // a palette PNG and a fax TIFF (CCITT T.6), embedded as their data are
        BufferedImage pal = new BufferedImage(50, 20, BufferedImage.TYPE_BYTE_INDEXED);
        BufferedImage fax = new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_BINARY);
        // One red pixel in the palette image and one white pixel in the bilevel image give the
        // pixel comparison below something to catch.
        pal.setRGB(3, 4, 0xff0000);
        fax.setRGB(5, 6, 0xffffff);
        ImageIO.write(pal, "png", dir.resolve("q.png").toFile());
        ImageWriter tiff = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageWriteParam param = tiff.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // CCITT T.6 compression for the 1-bit TIFF, which the PDF is expected to keep as ccitt
        // data.
        param.setCompressionType("CCITT T.6");
        try (ImageOutputStream o = ImageIO.createImageOutputStream(dir.resolve("f.tif").toFile())) {
            tiff.setOutput(o);
            tiff.write(null, new IIOImage(fax, null, null), param);
        }
        MELVATRO m = new MELVATRO();
        // The page background is set before readHTML and uses the same p.png.
        m.setPageBackground("<img src='p.png'>");
        // The directory's URL is the base, so the relative image names resolve there.
        m.readHTML(new ByteArrayInputStream(("<img src='p.png'><img src='p.png' style='width:80px'><img src='q.png'><img src='f.tif'>"
                + "<div style='background-image:url(p.png);width:90px;height:40px'></div>"
                + "<div style='background:linear-gradient(to right, red, blue);height:20px'></div>").getBytes(StandardCharsets.UTF_8)), dir.toUri().toURL());
        File f = dir.resolve("img.pdf").toFile();
        try (java.io.OutputStream out = Files.newOutputStream(f.toPath())) {
            m.writePDF(out);
        }
        String s = streams(f);
        // intrinsic size once, the background tiled 3 x 2 over its 90 x 40 box, the page background at the page corner
        assertEquals(1 + 6 + 1, s.split("q 40 0 0 -30 ").length - 1, s);
        // width:80px keeps the 4 : 3 ratio, giving 80 x 60. The page background is placed with "0
        // 30 cm", and the TIFF at its 64 x 48.
        assertTrue(s.contains("q 80 0 0 -60 ") && s.contains("q 40 0 0 -30 0 30 cm") && s.contains("q 64 0 0 -48 "), s);
        // a gradient background fills its box with the page's shading pattern
        assertTrue(s.contains("/Pattern cs /Sh1 scn") && s.contains("/ShadingType 3"), s);
        String list = run("pdfimages", "-list", f.getPath());
        // The fax image must be listed as 1-component 1-bit ccitt gray, and the palette image as
        // 1-component 8-bit index.
        assertTrue(list.matches("(?s).*64\\s+48\\s+gray\\s+1\\s+1\\s+ccitt.*") && list.matches("(?s).*50\\s+20\\s+index\\s+1\\s+8\\s+image.*"), list);
        // Extracts every embedded image to PNG files named from the x prefix.
        run("pdfimages", "-png", f.getPath(), dir.resolve("x").toString());
        int same = 0;
        for (File x : dir.toFile().listFiles((d, name) -> name.startsWith("x-"))) {
            // Extracted images are matched to their source by width, and any other width has no
            // source.
            BufferedImage read = ImageIO.read(x), source = read.getWidth() == 64 ? fax : read.getWidth() == 50 ? pal : null;
            // Compares row by row up to the smaller of 64 x 48 and the image's own size: 3072
            // pixels for the fax, 1000 for the palette image.
            for (int i = 0; source != null && i < 64 * 48 && i < read.getWidth() * read.getHeight(); i++) {
                assertEquals(source.getRGB(i % read.getWidth(), i / read.getWidth()), read.getRGB(i % read.getWidth(), i / read.getWidth()), x.getName());
            }
            same += source != null ? 1 : 0;
        }
        // Both sources must have been found among the extracted files.
        assertEquals(2, same, "both images decode to their pixels");
    }

    @Test
    void aBlockIsDrawnAtItsOpacity() throws Exception {
        File f = pdf("<body style='margin:0'><div style='opacity:0.3;background:#000;height:100px'></div>"
                + "<div style='background:transparent;height:100px'></div></body>", "pdf", m -> { });
        // At 72 dpi one output pixel is one pt, so page positions map directly to pixels.
        run("pdftoppm", "-png", "-r", "72", "-singlefile", f.getPath(), dir.resolve("op").toString());
        // its black background at 30 % over the white page; a transparent background paints nothing
        BufferedImage page = ImageIO.read(dir.resolve("op.png").toFile());
        // Black at opacity 0.3 over white leaves 255 x 0.7 = 178.5, so the blue byte must be 179
        // within 3. (300, 60) lies in the first block and (300, 160) in the transparent one.
        assertEquals(179, page.getRGB(300, 60) & 0xff, 3);
        assertEquals(0xffffff, page.getRGB(300, 160) & 0xffffff);
    }

    @Test
    void bookmarksFromHeadings() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> m.generateBookmarksFromHeadings(true));
        String o = objects(f);
        // The outline must exist and hold both chapter headings as entries.
        assertTrue(o.contains("\"/Outlines\"") && o.contains("u:Chapter One") && o.contains("u:Chapter Two"), "outline entries");
    }

    /** The first /Rect (x0, y0, x1, y1) from the given place of qpdf's JSON on. */
    private static float[] rect(String o, int from) {
        // Takes the first /Rect at or after from, then splits the numbers between its brackets on
        // commas or whitespace.
        String r = o.substring(o.indexOf("\"/Rect\"", from));
        String[] n = r.substring(r.indexOf('[') + 1, r.indexOf(']')).trim().split("[,\\s]+");
        return new float[] {Float.parseFloat(n[0]), Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3])};
    }

    /** Whether the annotation rectangle covers the word's box (poppler's box is from the page top). */
    private static boolean covers(float[] r, float[] w, float pageHeight) {
        // poppler's y runs down from the page top, so pageHeight minus y gives PDF's upward y.
        // Each edge has 1 pt of slack.
        return r[0] <= w[0] + 1 && r[2] >= w[2] - 1 && r[1] <= pageHeight - w[3] + 1 && r[3] >= pageHeight - w[1] - 1;
    }

    @Test
    void hyperlinksBecomeLinkAnnotations() throws Exception {
        String html = "<p>Go <a href='http://example.com/x' title='Tip'>external</a> <a href='#end'>internal</a></p>"
                + "<p id='end'>End</p>";
        // Hyperlinks are enabled before the document is read.
        File f = pdf(html, "pdf", m -> m.enableHyperlinks(true));
        String o = objects(f);
        assertTrue(o.contains("\"/URI\": \"u:http://example.com/x\""), "URI link");
        assertTrue(o.contains("\"/S\": \"/GoTo\"") && o.contains("u:end"), "link to the anchor");
        // each area covers its own word, from the line top; the title is the tooltip only when asked for
        assertTrue(covers(rect(o, o.indexOf("u:http://example.com/x")), box(f, 1, "external"), 842), o);
        // 842 pt is the height of the default A4 page. The internal link's area must cover the
        // word "internal".
        assertTrue(covers(rect(o, o.indexOf("\"/D\": \"u:end\"")), box(f, 1, "internal"), 842), o);
        // The link's /Contents is its text, and the title becomes the tooltip only with the
        // tooltips parameter below.
        assertTrue(o.contains("\"/Contents\": \"u:external\"") && !o.contains("u:Tip"), o);
        assertTrue(objects(pdf(html, "pdf", m -> m.setParam("melvatro.generate.tooltips", "true"))).contains("\"/Contents\": \"u:Tip\""));
        // With ids off as destinations, the named anchor "mark" is still a destination and the id
        // "end" is not.
        String off = objects(pdf("<p><a name='mark'>Mark</a></p><p id='end'>End</p>", "pdf", m -> m.setParam("melvatro.ids.as.destinations", "false")));
        assertTrue(off.contains("u:mark") && !off.contains("u:end"), "ids are no destinations");
    }

    @Test
    void authorAndTitleInTheInfo() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> {
            m.setAuthorName("Ann Author");
            m.setDocumentTitle("The Title");
        });
        String i = info(f);
        // pdfinfo must report exactly the author and title that were set.
        assertTrue(infoHas(i, "Author", "Ann Author") && infoHas(i, "Title", "The Title"), i);
    }

    @Test
    void permissionsEncryptWithTheUserPassword() throws Exception {
        // 4 is the print bit among PDF permission flags. The assertions expect printing allowed
        // and copying refused.
        File f = pdf(TWO_PAGES, "pdf", m -> m.setPermissions("secret", 4));
        // Without the user password pdfinfo cannot open the file.
        assertTrue(info(f).contains("Incorrect password"), "no access without it");
        String i = info(f, "-upw", "secret");
        assertTrue(infoHas(i, "Encrypted", "yes") && i.contains("print:yes") && i.contains("copy:no"), i);
    }

    @Test
    void formsBecomeFields() throws Exception {
        File f = pdf("<form action='http://example.com/send'><input type='text' name='given' value='Ann'>"
                + "<input type='checkbox' name='agree' checked>"
                + "<select name='colour'><option>Red</option><option value='g' selected>Green</option></select>"
                + "<p><textarea name='notes'>NotesText</textarea></p><input type='submit' value='Send'></form>",
                "pdf", m -> m.generateForms(true, "GET", "HTML"));
        String o = objects(f);
        assertTrue(o.contains("\"/AcroForm\"") && o.contains("\"/T\": \"u:given\"") && o.contains("\"/T\": \"u:agree\""), "fields");
        // The acroform view lists each field with flags, type and value.
        String a = run("qpdf", "--json", "--json-key=acroform", f.getPath());
        // The checked box must carry the value /Yes.
        assertTrue(a.matches("(?s).*\"ischeckbox\": true,[^}]*\"value\": \"/Yes\".*"), "a checked check box");
        // the options by label and value, the selected one as the value
        assertTrue(o.matches("(?s).*\"/Opt\": \\[\\s*\"u:Red\",\\s*\\[\\s*\"u:g\",\\s*\"u:Green\".*") && a.contains("\"value\": \"u:g\""), o);
        // the text area as a multi-line text field over its text, the submit button sending the form
        assertTrue(a.matches("(?s).*\"fieldflags\": 4096,\\s*\"fieldtype\": \"/Tx\",[^}]*\"value\": \"u:NotesText\".*"), a);
        // The /DA found by searching back from the notes field's /T belongs to that field. The
        // first /Rect after it is taken as the field's rectangle, and it must cover the text
        // area's text.
        assertTrue(covers(rect(o, o.lastIndexOf("\"/DA\"", o.indexOf("\"/T\": \"u:notes\""))), box(f, 1, "NotesText"), 842), o);
        // each value shown once, by its field and not by the page under it
        String t = text(f, 1);
        // A split with limit -1 giving two pieces means each value appears exactly once in the
        // page text.
        assertTrue(t.split("Ann", -1).length == 2 && t.split("NotesText", -1).length == 2, t);
        // 12 is 4 (export as HTML) plus 8 (GET method) among the submit flags, matching
        // generateForms with "GET" and "HTML".
        assertTrue(o.matches("(?s).*\"/F\": \"u:http://example.com/send\",\\s*\"/FS\": \"/URL\"\\s*},\\s*\"/Flags\": 12,\\s*\"/S\": \"/SubmitForm\".*"), o);
    }

    @Test
    void pdfaAndPdfuaIdentifyThemselvesAndNoteTheMissingLicence() throws Exception {
        MELVATRO m = new MELVATRO();
        m.readHTML(new ByteArrayInputStream(TWO_PAGES.getBytes(StandardCharsets.UTF_8)));
        File f = dir.resolve("a.pdf").toFile();
        // The "pdfa" format adds PDF/A metadata and an output intent.
        m.writePDF(new java.io.FileOutputStream(f), "pdfa");
        String a = streams(f);
        assertTrue(a.contains("pdfaid:part") && a.contains("/OutputIntents"), "PDF/A metadata and output intent");
        StatusMessage[] status = (StatusMessage[]) m.getLastRenderInfo("melvatro.pdfa.status");
        // State 4 reports that PDF/A output is not licensed.
        assertEquals(4, status[0].state, "PDF/A output is not licensed");
        // The lang attribute must reach the catalog as /Lang (de).
        String ua = streams(pdf(TWO_PAGES.replace("<html>", "<html lang='de'>"), "pdfua", x -> { }));
        assertTrue(ua.contains("pdfuaid:part") && ua.contains("/MarkInfo") && ua.contains("/Lang (de)"), "PDF/UA metadata, marking and language");
        // Each format carries only its own identification.
        assertTrue(!ua.contains("pdfaid:part") && !ua.contains("/OutputIntents") && !a.contains("pdfuaid:part"));
        assertTrue(ua.contains("/StructTreeRoot") && ua.contains("/S /P") && ua.contains("/DisplayDocTitle true"), "structure tags, title shown");
    }

    @Test
    void pageSizeAndMarginsPerScope() throws Exception {
        File f = pdf(TWO_PAGES, "pdf", m -> {
            // A5 for page 2 onwards, and the wider margins for page 2 only.
            m.setPageSize(PageSize.A5, "2+");
            m.setPageMargins(new PageMargins(100, 120, 20, 20), "2");
            // Page 1 keeps the A4 height.
            assertEquals(PageSize.A4.height, m.getPageSize(1).height);
            assertEquals(100, m.getPageMargins(2, false).left);
            // Page 1 keeps the default 36 pt left margin.
            assertEquals(36, m.getPageMargins(1, false).left);
            assertEquals(0, m.getPageMargins(1, true).left + m.getPageMargins(1, true).top);
        });
        String i = info(f, "-l", "2");
        // pdfinfo reports sizes in pt: 595 x 842 for A4 and 420 x 595 for A5.
        assertTrue(i.contains("Page    1 size:  595 x 842") && i.contains("Page    2 size:  420 x 595"), i);
        float[] beta = box(f, 2, "Beta");
        // The 100 pt left margin on page 2 puts "Beta" between 100 and 120 pt.
        assertTrue(beta[0] >= 100 && beta[0] < 120 && beta[1] > 120, Arrays.toString(beta));
        assertTrue(box(f, 1, "Alpha")[0] < 50);
    }

    @Test
    void htmlWidthSetsTheScaleThatPredictScaleAndPredictPageHeightGive() throws Exception {
        // A4's 595 pt width minus two 36 pt margins leaves 523 pt for 400 px, so one px is about
        // 1.3075 pt.
        float scale = MELVATRO.predictScale(PageMargins.DEFAULT_PAGE_MARGINS, PageSize.A4, 400);
        // The predicted height in px of one page's content at that scale.
        int height = MELVATRO.predictPageHeight(PageMargins.DEFAULT_PAGE_MARGINS, PageSize.A4, 400);
        assertEquals(523f / 400, scale, 1e-4);
        File f = pdf("<body style='margin:0'><div style='height:" + height + "px;padding-left:100px'>Top</div>"
                + "<div>Next</div></body>", "pdf", m -> m.setHtmlWidth(400));
        // 100 px of padding then puts "Top" at 36 + 130.75, about 166.8 pt.
        assertEquals(36 + 100 * scale, box(f, 1, "Top")[0], 1);
        float[] next = box(f, 2, "Next");
        // A block exactly the predicted page height fills page 1, so "Next" starts near the top of
        // page 2.
        assertTrue(next[1] < 45, "the block of the predicted page height fills page 1: " + Arrays.toString(next));
        String cm = "<body style='margin:0;font-size:12pt;line-height:24pt'><p style='margin:0 0 0 10cm'>Word</p><p style='margin:0'>Next</p>";
        float[] scaled = box(pdf(cm, "pdf", m -> m.setHtmlWidth(1600)), 1, "Word");
        // 10 cm is about 283.5 pt, taken as 283.5 x 1.35 ≈ 382.7 px, then scaled by 523 / 1600 to
        // about 125.1 pt. "Word" therefore starts near 161 pt.
        assertEquals(36 + 283.5f * 1.35f * 523 / 1600, scaled[0], 1, "physical units scale with the HTML width");
        File kept = pdf(cm, "pdf", m -> {
            m.setHtmlWidth(1600);
            m.adjustHtmlWidth(true); // its measuring pass lays out at another scale first
            m.protectPhysicalUnitDimensions(true);
        });
        // With physical units protected, 10 cm stays 283.5 pt, so "Word" starts near 319.5 pt.
        float[] word = box(kept, 1, "Word");
        assertEquals(36 + 283.5f, word[0], 1, "10cm kept on the page");
        // pdftotext's box for 12 pt text is about 0.9 of the size, 10.8 pt.
        assertEquals(12 * 0.9f, word[3] - word[1], 1, "12pt text kept");
        assertEquals(24, box(kept, 1, "Next")[1] - word[1], 2, "24pt line height kept");
    }

    @Test
    void fitPageVerticallyScalesTheDocumentOntoOnePage() throws Exception {
        // Eighty short lines plus "End" must be scaled onto one page.
        File f = pdf("<p>" + "Line of text<br>".repeat(80) + "End</p>", "pdf", m -> m.fitPageVertically(1));
        assertTrue(infoHas(info(f), "Pages", "1"), info(f));
        // 806 is the A4 height of 842 minus the 36 pt bottom margin.
        assertTrue(box(f, 1, "End")[3] <= 806, "the last line within the bottom margin");
    }

    @Test
    void initialPageNumberAndOutputRange() throws Exception {
        MELVATRO[] m = new MELVATRO[1];
        // The third chapter makes three pages. Numbering starts at 5, and only the first two pages
        // are output.
        File f = pdf(TWO_PAGES.replace("</body>", "<h2 style='page-break-before:always'>Chapter Three</h2></body>"), "pdf", x -> {
            m[0] = x;
            x.setInitialPageNumber(5);
            x.outputRange("1-2");
            x.setPageFooter("<div>Page $[page] of $[total]</div>", 30, null);
        });
        assertTrue(infoHas(info(f), "Pages", "2"), info(f));
        // The footer numbers the pages 5 and 6 and gives 6 as the total, the number of the last
        // page written.
        assertTrue(text(f, 1).contains("Page 5 of 6") && text(f, 2).contains("Page 6 of 6"), text(f, 2));
        // The page labels must start at 5.
        assertTrue(run("qpdf", "--json", "--json-key=pagelabels", f.getPath()).matches("(?s).*\"/St\": 5\\b.*"), "page labels from 5");
        // The total page count counts only the two pages written.
        assertEquals(2L, m[0].getLastRenderInfo("melvatro.total.pages"));
    }

    @Test
    void bookmarksFromAnchors() throws Exception {
        File f = pdf("<p><a name='first'>One</a></p><h1>Heading</h1><p><a name='second'>Two</a></p>", "pdf",
                m -> m.generateBookmarksFromAnchors(true));
        String o = objects(f);
        // Entries take the anchor names, not the anchors' text, and headings give no entries here.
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
        // An item added with false becomes an info entry, and one added with true is left out.
        assertTrue(s.contains("/Department (Sales)") && !s.contains("hidden"), "info entry, internal item left out");
        // In the PDF string the script's parentheses are escaped with backslashes.
        assertTrue(s.contains("/OpenAction <<\n    /JS (app.alert\\(1\\);)\n    /S /JavaScript"), "open action");
        // WP holds the script to run after printing.
        assertTrue(s.contains("/WP <<") && s.contains("app.alert\\(2\\)"), "after-printing action");
    }

    private PdfDocument source() throws Exception {
        // A three-page PDF whose pages each carry one "Source" heading.
        File src = pdf("<h1>Source one</h1><h1 style='page-break-before:always'>Source two</h1>"
                + "<h1 style='page-break-before:always'>Source three</h1>", "pdf", m -> { });
        // The PDF bytes are parsed by read() before the document is handed to merge.
        PdfDocument d = new PdfDocument(Files.readAllBytes(src.toPath()), null);
        d.read();
        return d;
    }

    @Test
    void mergeAppendsOrOverlaysTheSourcePagesAndNotesTheMissingLicence() throws Exception {
        String html = "<p style='margin-top:300px'>Generated</p>";
        PdfDocument first = source();
        MELVATRO[] m = new MELVATRO[1];
        // Merging from page 2 to -1 puts source pages 2 and 3 before the generated page: 2 + 1 = 3
        // pages.
        File append = pdf(html, "pdf", x -> (m[0] = x).merge(first, 2, -1, false));
        assertTrue(run("qpdf", "--check", append.getPath()).contains("No syntax or stream encoding errors"));
        assertTrue(infoHas(info(append), "Pages", "3"), info(append));
        assertTrue(text(append, 1).contains("Source two") && text(append, 2).contains("Source three")
                && text(append, 3).contains("Generated") && !text(append, 3).contains("Source"));
        StatusMessage[] status = (StatusMessage[]) m[0].getLastRenderInfo("melvatro.pdfa.status");
        // State 6 reports that merging needs a Pro licence.
        assertEquals(6, status[0].state, "merge needs a Pro licence");

        PdfDocument second = source();
        // Page 3 alone, overlaid, leaves one page with the generated text over the source's.
        File overlay = pdf(html, "pdf", x -> (m[0] = x).merge(second, 3, 3, true));
        assertTrue(infoHas(info(overlay), "Pages", "1") && m[0].getLastRenderInfo("melvatro.total.pages").equals(1L), info(overlay));
        String p1 = text(overlay, 1);
        assertTrue(p1.contains("Source three") && p1.contains("Generated"), "generated content over the source page: " + p1);

        PdfDocument third = source();
        File locked = pdf(html, "pdf", x -> {
            x.setPermissions("mergepw", 4);
            // All three source pages plus the generated one make 4 pages, encrypted with the
            // password that was set.
            x.merge(third, 1, -1, false);
        });
        assertTrue(info(locked).contains("Incorrect password") && infoHas(info(locked, "-upw", "mergepw"), "Pages", "4"), "the merged file encrypted");
    }

    @Test
    void progressRenderInfoAndTermination() throws Exception {
        List<Integer> progress = new ArrayList<>();
        MELVATRO[] m = new MELVATRO[1];
        pdf(TWO_PAGES, "pdf", x -> (m[0] = x).monitorProgressWith((percent, note) -> progress.add(percent)));
        // Each progress value must be at least the one before it.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i) >= progress.get(i - 1), progress.toString());
        }
        // More than three reports must arrive, and the last must exceed the first.
        assertTrue(progress.size() > 3 && progress.get(0) < progress.get(progress.size() - 1), progress.toString());
        assertEquals(2L, m[0].getLastRenderInfo("melvatro.total.pages"));
        assertTrue((Long) m[0].getLastRenderInfo("melvatro.document.height.px") > 0);
        // 706 is about 523 x 1.35: the 523 pt content width as px, not the banner's width.
        assertEquals(706L, m[0].getLastRenderInfo("melvatro.right.edge.px"), "the layout width, not the demo watermark's");
        m[0].terminate();
        // After terminate the converter refuses any further write.
        assertThrows(ForcedTerminationException.class, () -> m[0].writePDF(new ByteArrayOutputStream()));
    }
}
